package com.quarebex.util;

import java.io.BufferedReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Properties;

/** Parser for convenient toy Properties strings.
 * It's like a Properties but as an alternative it
 * parses a text string like:<pre>
 *   foo = 1,bar=2,baz =3
 * </pre>
 * To use keys or values containing other characters, use quotations:<pre>
 *   title = "Some text", "Key with spaces" = 12345
 * </pre>
 * In case of error the actual exception can be retrieved via <code>getLoadError()</code>.
 * The most recent key read in the input string can be retrieved via <code>getLastKey()</code>.
 * The original input string is retrieved via <code>getSource()</code>.
 */
public class GuiProperties extends Properties {

	private Exception loadError = null;
	private String lastKey = null; // Key read most recently
	private String source = null; // Input String  
	/**
	 * Gives toString a per-instance id, since Properties.hashCode depends on the contents.
	 */
	private Object lock = new Object();	// Identity shown by toString()
	
	public GuiProperties() {
		super();
	}
	
	public GuiProperties(Properties defaultProperties) {
		super(defaultProperties);
	}
	
	public Exception getLoadError() {
		return loadError;
	}
	
	public String getLastKey() {
		return lastKey;
	}
	
	public String getSource() {
		return source;
	}
	
	/**
	 * The load result is dropped; check getLoadError to see whether parsing failed.
	 */
	public GuiProperties (String input) {
		super();
		load(input);
	}

	/**
	 * Existing entries are cleared first, and pairs parsed before an error stay in place. A
	 * trailing comma is accepted, and empty input loads no entries and returns true.
	 */
	public boolean load (String input) {
		boolean result = true;
		clear();
		loadError = null;
		source = input;
		BufferedReader is =  new BufferedReader(new StringReader(input));
		StreamTokenizer st = new StreamTokenizer(is);
		// After the reset every character is ordinary, so '=' and ',' come back as
		// single-character tokens. Digits are word characters, so values such as -1.5 stay
		// strings.
		st.resetSyntax();
		st.wordChars('a', 'z');
		st.wordChars('A', 'Z');
		st.wordChars('0', '9');
		st.wordChars('.', '.');
		st.wordChars('+', '+');
		st.wordChars('-', '-');
		st.wordChars('_', '_');
		st.quoteChar('\"');
		st.whitespaceChars(' ', ' ' );
		st.whitespaceChars('\n', '\n');
		st.whitespaceChars('\r', '\r');
		st.whitespaceChars('\t', '\t');
		lastKey = null;
		try {
			while (true) {
				int tt = st.nextToken();
				if (tt == StreamTokenizer.TT_EOF) {
					break;
				}
				// sval is null when the token is an ordinary character, and setProperty then
				// throws NullPointerException, which makes load return false.
				String name = st.sval;
				lastKey = name;
				tt = st.nextToken();
				if (tt != '=') {
					throw new Exception("Missing equals");
				}
				tt = st.nextToken();
				String value = st.sval;	// value
				setProperty ( name, value );
				tt = st.nextToken();
				if ((tt != ',') && (tt != StreamTokenizer.TT_EOF)) {
					throw new Exception("Missing comma");
				}
			}
		}catch (Exception e) {
			loadError = e;
			result = false;
		}
		return result;
	}

	/**
	 * Any value other than "true", ignoring case, gives false.
	 */
	public boolean getBoolean (String key) {
		return Boolean.parseBoolean(requireProperty(key));
	}
	
	public int getInt (String key) {
		return Integer.parseInt(requireProperty(key));
	}
	
	public long getLong (String key) {
		return Long.parseLong(requireProperty(key));
	}
	
	public float getFloat (String key) {
		return Float.parseFloat(requireProperty(key));
	}
	
	public double getDouble (String key) {
		// A missing key reaches Double.parseDouble as null and throws NullPointerException instead
		// of the requireProperty message.
		return Double.parseDouble(this.getProperty(key));
	}
	
	String getLowerCaseString (String key) {
		return this.getProperty(key).toLowerCase();
	}
	
	public void setBoolean (String key, boolean value) {
		this.setProperty(key, Boolean.toString(value));
	}
	
	public void setInt (String key, int value) {
		this.setProperty(key, Integer.toString(value));
	}
	
	public void setLong (String key, long value) {
		this.setProperty(key, Long.toString(value));
	}
	
	public void setFloat (String key, float value) {
		this.setProperty(key, Float.toString(value));
	}
	
	/**
	 * Unlike getProperty, this ignores the defaults.
	 */
	boolean hasKey (String key) {
		return super.containsKey( key );
	}
	
	String requireProperty (String key) {
		String v = this.getProperty(key);
		if (v == null) {
			throw new RuntimeException("Missing configuration value for " + key);
		}
		return v;
	}
	
	/** Returns the defaults */
	public Properties getDefaults () {
		return this.defaults;
	}
	
	@Override
	public String toString() {
		return "ParsedNameEqualValueProperties,id=" + lock.hashCode() + super.toString();
	}

	/** Make a shallow copy. */
	@Override
	public GuiProperties clone () {
		return (GuiProperties) super.clone();
	}
}
