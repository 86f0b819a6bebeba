/*
 * Writes a string, a counted list holding the same Point twice through writeSharedObject, and a
 * null object. It reads them back in the same order. The first read of a shared object carries no
 * reference, and the test attaches one; the second read resolves to that same instance. The null
 * object reads as an element whose reference is null. Asking for a name that was not written
 * throws FormatException.
 */
package com.quarebex.util.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class XmlRoundTripTest {

	static class Point implements ElementWriter {
		int x, y;
		Point(int x, int y) { this.x = x; this.y = y; }
		public void write(XmlWriter w) {
			w.writeInt("x", x);
			w.writeInt("y", y);
		}
	}

	@Test
	void nestedAndSharedObjectsReadBack() throws Exception {
		Point shared = new Point(3, 4);
		XmlWriter w = new XmlWriter("root");
		w.writeString("name", "stack");
		w.writeLength("points", 2);
		w.writeSharedObject("point", shared);
		w.writeSharedObject("point", shared);
		// Closes the "points" element opened by writeLength, so "missing" is written at the root
		// level, where r.readObject finds it.
		w.endElement();
		w.writeObject("missing", null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		w.write(out);

		XmlReader r = new XmlReader(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("stack", r.readString("name"));
		XmlChildReader list = r.readObject("points");
		assertEquals(2, list.readLength());
		XmlChildReader first = list.readObject("point");
		assertFalse(first.hasReference());
		Point p = new Point(first.readInt("x"), first.readInt("y"));
		// Must happen before the second "point" is read, because that entry resolves to whatever
		// reference the first one was given.
		first.setReference(p);
		XmlChildReader second = list.readObject("point");
		assertSame(p, second.getReference());
		XmlChildReader missing = r.readObject("missing");
		assertTrue(missing.hasReference());
		assertNull(missing.getReference());
		assertThrows(XmlReader.FormatException.class, () -> r.readString("absent"));
	}
}
