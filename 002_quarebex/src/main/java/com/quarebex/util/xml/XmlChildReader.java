/*
 * Reader for one nested element that also tracks shared-object identity. A referenced child
 * carries the ElementWriter that was looked up by ID. setReference registers an object under this
 * element's ID_Def value in the object map that every reader of the document shares.
 */
package com.quarebex.util.xml;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;
import org.jdom2.Element;

public class XmlChildReader extends XmlReader {
	ElementWriter reference = null;
	boolean isReferenced = false;

	XmlChildReader(XmlReader parent, Element elt) {
		super(parent, elt);
	}
	
	XmlChildReader(XmlReader parent, Element elt, ElementWriter reference) {
		super(parent, elt);
		this.reference = reference;
		isReferenced = true;
	}
	
	public ElementWriter getReference() {
		if (isReferenced) {
			// A null reference is stored as a null mapping under this element's definition ID, so
			// later ID_Ref elements naming that ID resolve instead of failing.
			if (reference == null) {
				setReference(null);
			}
		}
		
		return reference;
	}
	
	public boolean hasReference() {
		return isReferenced;
	}
	
	public void setReference(ElementWriter writer) {
		Attribute a = element.getAttribute(XmlWriter.defAttr);
		if (a != null) {
			String id = a.getValue();
			objectMap.put(id, writer);
		}
	}
	
	/**
	 * Returns -1 when the element has no length attribute, and throws when the attribute is not an
	 * integer.
	 */
	public int readLength() throws DataConversionException {
		int len = -1;
		Attribute a = element.getAttribute(XmlWriter.lengthAttr);
		if (a != null) {
			len = a.getIntValue();
		}
		return len;
	}
}
