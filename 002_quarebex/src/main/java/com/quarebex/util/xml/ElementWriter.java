/*
 * Callback that serializes one object by emitting child elements through an XmlWriter.
 */
package com.quarebex.util.xml;

public interface ElementWriter {
	public void write(XmlWriter xwriter);
}
