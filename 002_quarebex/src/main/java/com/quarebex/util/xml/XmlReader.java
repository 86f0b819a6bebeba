/*
 * Reads values back from the element tree that XmlWriter produces, where each named value is a
 * child element holding a value attribute. Reads consume those children in document order. A
 * cursor (currentName, children, childIndex) walks the children that have one name and restarts
 * from the first whenever a different name is requested. Nested objects come back as
 * XmlChildReader instances that share the root's object map, so an ID defined in one subtree
 * resolves references met later anywhere in the document.
 */
package com.quarebex.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class XmlReader {
	
	Element element = null;
	
	Document document;
	XmlReader parent;

	String currentName = null;
	List<Element> children;
	int childIndex;
	
	HashMap<String,ElementWriter> objectMap;
	
	int lastIndex;
	
	public class FormatException extends Exception {
		FormatException(String message) {
			super(message);
		}
	}
	
	public XmlReader(InputStream is) throws IOException, JDOMException {
		SAXBuilder builder = new SAXBuilder();
		// Don't resolve external entities or DTDs.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		// Create the document
		document = builder.build(is);
		// The root becomes this reader's element, and the new map created below is owned here and
		// handed on to every child reader.
		element = document.getRootElement();
		
		objectMap = new HashMap<String,ElementWriter>();
	}
	
	XmlReader(XmlReader parent, Element elt) {
		this.parent = parent;
		// Child readers start with an empty cursor but reuse the parent's map instance, so a
		// registration made in any subtree is visible to all readers.
		this.objectMap = parent.objectMap;
		this.element = elt;
	}
	
	public double readDouble(String name) throws FormatException  {
		String s = requireString(name);
		return Double.parseDouble(s);
	}
	
	public int readInt(String name) throws FormatException {
		String s = requireString(name);
		return Integer.parseInt(s);
	}

	/**
	 * A missing value yields 0, but a value that is present and not numeric still throws
	 * NumberFormatException.
	 */
	public int readIntOrDefault(String name) {
		int v = 0;
		String s = nextAttributeValue(name);

		if (s != null) {
			v = Integer.parseInt(s);
		}

		return v;
	}

	public boolean readBoolean(String name) throws FormatException {
		String s = requireString(name);
		// Boolean.parseBoolean gives false for any text other than a case-insensitive "true".
		return Boolean.parseBoolean(s);
	}
	
	public String readString(String name) throws FormatException {
		return requireString(name);
	}
	
	// Same as readString, but returns null if there's no such string,
	// rather than throwing an exception.
	public String readStringOrNull(String name) {
		return nextAttributeValue(name);
	}
	
	protected String requireString(String name) throws FormatException {
		String s = nextAttributeValue(name);
		
		if (s == null) {
			throw new FormatException("name = [" + name + "]");
		}
		
		return s;
	}
		
	// Returns the value of the next child element with this name,
	// or null once there are no more.
	protected String nextAttributeValue(String name) {
		// Switching names resets the cursor. Reading a, then b, then a again returns the first a
		// rather than the second, so values with one name must be read one after another.
		if (!name.equals(currentName)) {
			children = element.getChildren(name);
			childIndex = 0;
			currentName = name;
		}
		
		// Once the children with this name run out, null is returned, and requireString turns that
		// into a FormatException.
		if (childIndex < children.size()) {
			Element e = children.get(childIndex);
			childIndex++;
			
			if (e != null) {
				String s = null;
				// A child without a value attribute, such as a leaf written with the null marker,
				// yields null.
				Attribute a = e.getAttribute(XmlWriter.valueAttr);
				
				if (a != null) {
					s = a.getValue();
				}
				return s;
			}
		}
		
		return null;	
	}
	
	public XmlChildReader readObject(String name) throws FormatException {
		return readNestedObject(name);
	}
	
	/**
	 * Shares the name cursor with the value reads, but when no child is left it throws instead of
	 * returning null.
	 */
	public XmlChildReader readNestedObject(String name) throws FormatException {
		XmlChildReader result = null;
		Element e = null;
		
		if (!name.equals(currentName)) {
			children = element.getChildren(name);
			childIndex = 0;
			currentName = name;
		}
		
		if (childIndex < children.size()) {
			e = children.get(childIndex);
			childIndex++;
		} else {
			throw new FormatException("name = [" + name + "], position " + childIndex);
		}
		
		// An ID_Ref must name an ID that setReference has already registered. A definition that
		// appears later in the document does not count.
		Attribute a = e.getAttribute(XmlWriter.refAttr);
		if (a != null) {
			String idref = a.getValue();
			boolean hasMapping = false;

			ElementWriter obj = objectMap.get(idref);
			if (obj == null) {
				// There's no such object -- however, maybe there's an
				// entry in the object map for that key, but with a null value.
				hasMapping = objectMap.containsKey(idref);
				if (!hasMapping) {
					throw new FormatException("No such object defined, idRef = " + idref);
				}
			}

			result = new XmlChildReader(this, e, obj);
		} else {
			// An element marked null becomes a referenced reader with a null writer, so its
			// hasReference returns true. Any other element gives a plain reader with no reference.
			a = e.getAttribute(XmlWriter.nullAttr);
			if (a != null) {
				ElementWriter obj = null;
				result = new XmlChildReader(this, e, obj);
			} else {
				result = new XmlChildReader(this, e);
			}
		}
		
		return result;
	}
}
