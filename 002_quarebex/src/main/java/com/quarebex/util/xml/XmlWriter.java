package com.quarebex.util.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Builds a JDOM tree in memory, and write() serializes it. Each value is a child element holding a
 * "value" attribute, and a null is marked with null="true".
 */
public class XmlWriter {
	static String defAttr = "ID_Def"; // ID Definition
	static String refAttr = "ID_Ref"; // ID Reference
	static String nullAttr = "null";
	static String valueAttr = "value";
	static String lengthAttr = "length";
	
	Element rootElement = null;
	Element currentElement = null;
	
	/**
	 * Holds the ancestors of currentElement; each startElement needs exactly one matching pop.
	 */
	Vector<Element> parentStack = new Vector<Element>();
	Document document = null;
	OutputStream outputStream = null;
	
	/**
	 * HashMap accepts a null key, so a shared null is defined once and referenced afterwards. IDs
	 * start at 1.
	 */
	HashMap<ElementWriter, String> idMap = new HashMap<ElementWriter, String>();
	int nextId = 0;

	public XmlWriter(String rootName) {
		rootElement = new Element(rootName);
		document = new Document(rootElement);
		currentElement = rootElement;
	}

	public void write(OutputStream os) throws IOException {
		XMLOutputter xout = new XMLOutputter();
		Format format = Format.getPrettyFormat();
		xout.setFormat(format);
		xout.output(document, os);
	}

	public void writeDouble(String name, double value) {
		writeLeaf(name, Double.toString(value));
	}

	public void writeInt(String name, int value) {
		writeLeaf(name, Integer.toString(value));
	}
	
	public void writeBoolean(String name, boolean value) {
		writeLeaf(name, Boolean.toString(value));
	}

	public void writeString(String name, String value) {
		writeLeaf(name, value);
	}

	// Write a nested element; a null writer is marked with the null attribute.
	public void writeObject(String name, ElementWriter writer) {
		startElement(name);

		if (writer == null) {
			currentElement.setAttribute(nullAttr, "true");
		} else {
			writer.write(this);
		}
	
		popElement();
	}
	
	// Start an element that records a length.
	// It stays open until endElement() is called.
	public void writeLength(String name, int length) {
		// Later writes nest inside this element until endElement() is called.
		startElement(name);
		currentElement.setAttribute(lengthAttr, Integer.toString(length));
	}

	// Close the current element.
	public void endElement() {
		popElement();
	}

	// Add a child element to the current one and make it current.
	void startElement(String name) {
		Element e = new Element(name);
		currentElement.addContent(e);
		parentStack.add(currentElement);
		currentElement = e;
	}

	void popElement() {
		int sz = parentStack.size();

		// Popping at the root does nothing, so extra endElement() calls stay at the root.
		if (sz > 0) {
			currentElement = parentStack.elementAt(sz-1);
			parentStack.remove(sz-1);
		}
	}
	
	// This is for "shared" objects.
	// When an ElementWriter is referenced more than once, this method gets
	// called repeatedly with the same ElementWriter, but we don't want to
	// write the same data many times.  So we create an ID -- if we've seen
	// that ElementWriter before, then we just write the ID.
	public void writeSharedObject(String name, ElementWriter writer) {
		String idRef = idMap.get(writer);
		if (idRef != null) {
			// If we've already written this object, then write a reference.
			startElement(name);
			currentElement.setAttribute(refAttr, idRef);
			popElement();
		} else {
			nextId++;
			String newIdRef = Integer.toString(nextId);
			// The ID is recorded before the writer runs, so a writer reached again during its own
			// write becomes a reference instead of recursing.
			idMap.put(writer, newIdRef);

			startElement(name);
			currentElement.setAttribute(defAttr, newIdRef);

			if (writer == null) {
				currentElement.setAttribute(nullAttr, "true");
			} else {
				writer.write(this);
			}

			popElement();
		}
	}
	
	void writeLeaf(String name, String data) {
		try {
			Element e = new Element(name);
	
			if (data == null) {
				e.setAttribute(nullAttr, "true");
			} else {
				e.setAttribute(valueAttr, data);
			}
	
			currentElement.addContent(e);
		} catch (Exception ex) {
			throw new IllegalArgumentException("Cannot write element " + name, ex);
		}
	}
}
