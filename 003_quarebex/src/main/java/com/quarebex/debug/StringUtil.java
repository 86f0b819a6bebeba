package com.quarebex.debug;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Gives "x,y,width,height"; Rectangle(1,2,3,4) gives "1,2,3,4", which parseRectangle reads
	 * back.
	 */
	public static String rectangleToString (Rectangle r) {
		int[] v = new int[4];
		v[0] = r.x;
		v[1] = r.y;
		v[2] = r.width;
		v[3] = r.height;
		return intArrayToString(v);
	}
	
	public static String intArrayToString (int[] v) {
		StringBuffer result = new StringBuffer();
		for (int i=0; i<v.length; i++) {
			if (i > 0) result.append(",");
			result.append(Integer.toString(v[i]));
		}
		return result.toString();
	}

	/**
	 * Any non-numeric text separates the values. Numbers are read as doubles and truncated, so
	 * "1.7" gives 1. A string with no numbers throws RuntimeException.
	 */
	public static int[] parseIntArray (String s) {
		int[] result = null;
		// First pass counts the numbers, second pass stores them
		for (int k=1; k<=2; k++) {
			BufferedReader is = new BufferedReader(new StringReader(s));
			StreamTokenizer st = new StreamTokenizer(is);
			st.parseNumbers();
			int nZ = 0;
			try {
				while (true) {
					int tt = st.nextToken();
					if (tt == StreamTokenizer.TT_EOF) break;
					if (tt == StreamTokenizer.TT_NUMBER) {
						if (k == 2) result[nZ] = (int) st.nval;
						nZ++;	
					}
				}
				if (nZ <= 0) {
					throw new RuntimeException("Bad string: " + s);
				}
				if (k == 1) result = new int[nZ];
			}catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return result;
	}
	
	public static Rectangle parseRectangle (String s) {
		int[] v = parseIntArray(s);
		// Needs at least four numbers; any extra ones are ignored.
		Rectangle r = new Rectangle(v[0], v[1], v[2], v[3]);
		return r;
	}

	/** Compute the MD5 checksum of a string. */
	public static String md5 (String input) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		}catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		// getBytes uses the platform default charset, so non-ASCII input can hash differently on
		// different platforms.
		md.update(input.getBytes());
		String result = toHex(md.digest());
		return result;
	}

	/**
	 * Two lowercase digits per byte, so 0x0A gives "0a"; an empty array gives "".
	 */
	public static String toHex (byte[] input) {
		String result = "";
		for (int i=0; i<input.length; i++) {
			String sByte = Integer.toHexString(input[i] & 0xFF);
			if (sByte.length() == 1) sByte = "0" + sByte;
			result += sByte;
		}
		return result;
	}

	public static String escapeNewlines (String input) {
		/*
		 * The replacement strings are escaped once for the Java literal
		 * and once for the regex replacement syntax, so "\\\\n" produces
		 * the two chars backslash-n (not a newline).
		 */
		String result = input.replace("\\", "\\\\");
		result = result.replaceAll("\n", "\\\\n");
		result = result.replaceAll("\"", "\\\\\"");
		return result;
	}
	
	/**
	 * Reverses escapeNewlines in one pass, so an escaped backslash followed by n stays a backslash
	 * and an n.
	 */
	public static String unescapeNewlines (String input) {
		return Pattern.compile("\\\\(.)").matcher(input).replaceAll(m -> m.group(1).equals("n") ? "\n" : Matcher.quoteReplacement(m.group(1)));
	}

	/** Escape a string for regex parsing. */
	static String escapeRegex (String input) {
		StringBuffer fileNameBuf = new StringBuffer();
		for (int k=0; k<input.length(); k++) {
			char c = input.charAt(k);
			if ("([{\\^$|)?*+.)\"".indexOf(c) >= 0) {
				fileNameBuf.append('\\');
				fileNameBuf.append(c);
			}else if (c == '\n') {
				fileNameBuf.append("\\n");
			}else {
				fileNameBuf.append(c);
			}
		}
		return fileNameBuf.toString();
	}
	
	/** Convert %xx into corresponding char.  A '+' is kept as a literal plus sign.
	 * @param encoded The input percent-encoded URI text string.
	 * @return The unescaped form of <code>encoded</code>
	 */
	public static String urlDecode (String encoded) {
		String result = encoded;
		try {
			// The plus is encoded as %2B first so URLDecoder keeps it instead of turning it into a
			// space. If decoding fails, the input is returned unchanged.
			result = URLDecoder.decode(encoded.replace("+", "%2B"), "UTF-8");
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (IllegalArgumentException e) {
			// result still holds the original string.
		}
		return result;
	}
	
	/** Alternative zero-padding format. */
	public static String zeroPad(int n, int width) {
		String result = Integer.toString(n);
		while (result.length() < width) result = "0" + result;
		return result;
	}
	
	/** Append the current time as a yyyyMMddHHmmss number, optionally followed by milliseconds. */
	public static String appendTimestamp (String prefix, boolean includeMilliseconds) {
		long t = System.currentTimeMillis();
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(t);
		long v = cal.get(Calendar.YEAR);
		v = 100L * v + (cal.get(Calendar.MONTH) + 1);
		v = 100L * v + (cal.get(Calendar.DAY_OF_MONTH));
		v = 100L * v + (cal.get(Calendar.HOUR_OF_DAY));
		v = 100L * v + (cal.get(Calendar.MINUTE));
		v = 100L * v + (cal.get(Calendar.SECOND));
		if (includeMilliseconds) v = 1000L * v + (t % 1000L);
		return prefix + v;
	}
	
	/** Compare strings so that embedded numbers are ordered by numeric value. */
	public static int compareNatural (String s1, String s2) {
		int result = 0;
		int i1 = 0;
		int i2 = 0;
		while ((i1 < s1.length()) && (i2 < s2.length())) {
			char c1 = s1.charAt(i1);
			char c2 = s2.charAt(i2);
			int ifResult = 0;
			if (('0' <= c1) && (c1 <= '9')) {
				if (c2 < '0') {
					ifResult = 1;
				}else if (c2 <= '9') {
					// We're looking at two numbers: pull them out and compare
					long v1 = 0;
					while (i1 < s1.length()) {
						c1 = s1.charAt(i1);
						if ((c1 < '0') || (c1 > '9')) break;
						v1 = (10 * v1) + (c1 - '0');
						i1++;
					}
					long v2 = 0;
					while (i2 < s2.length()) {
						c2 = s2.charAt(i2);
						if ((c2 < '0') || (c2 > '9')) break;
						v2 = (10 * v2) + (c2 - '0');
						i2++;
					}
					if (v1 != v2) {
						if (v1 < v2) {
							ifResult = -1;
						}else {
							ifResult = 1;
						}
					}else {
						// Equal values: decide by the positions reached in each string
						int zeroComp = (i1 < i2) ? 1 : ((i1 == i2) ? 0 : -1);
						if (0 == zeroComp) {
							continue;
						}else {
							ifResult = zeroComp;
						}
					}
				}else {
					ifResult = -1;
				}
			}else if (c1 == c2) {
				i1++;
				i2++;
				continue;
			}else if (c1 < c2) {
				ifResult = -1;
			}else {
				ifResult = 1;
			}
			result = ifResult;
			break;
		}
		// When one string is a prefix of the other, the shorter one sorts first: "ab" before
		// "abc".
		if ((result == 0) && ((i1 < s1.length()) || (i2 < s2.length()))) {
			if (s1.length() < s2.length()) {
				result = -1;
			}else {
				result = 1;
			}
		}
		return result;
	}
	

	/**
	 * @param args the command line arguments
	 */
	public static void main (String[] args) {
		System.out.println("foo!");
		String s = rectangleToString(new Rectangle(1,2,3,4));
		System.out.println("rectToString " + s);
		int[] v = parseIntArray(s);
		for (int i = 0; i < v.length; i++) {
			System.out.println("v[" + i + "] = " + v[i]);
		}
		Rectangle r = parseRectangle(s);
		System.out.println("Rectangle = " + r);
		BufferedReader input =  new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			try {
				System.out.println("s1?");
				String s1 = input.readLine();
				System.out.println("s2?");
				String s2 = input.readLine();
				int compResult = compareNatural(s1, s2);
				System.out.println("comparison result = " + compResult);
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
}
