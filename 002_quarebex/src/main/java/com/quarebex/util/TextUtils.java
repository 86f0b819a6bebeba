package com.quarebex.util;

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
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stores the rectangle as "x,y,width,height", the format parseRectangle reads back.
 */
public class TextUtils {
	public static String rectangleToString(Rectangle r) {
		int[] a = new int[4];
		a[0] = r.x;
		a[1] = r.y;
		a[2] = r.width;
		a[3] = r.height;

		return intArrayToString(a);
	}

	// Convert an array of integers to a comma-separated string.
	public static String intArrayToString(int[] a) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < a.length; i++) {
			if (i > 0)
				sb.append(",");

			String s = Integer.toString(a[i]);
			sb.append(s);
		}

		return sb.toString();
	}

	// Parse an array of integers out of a string.
	public static int[] parseIntArray(String s) {
		int[] iArray = null;

		// Two passes over the same text: the first counts numeric tokens to size the array, the
		// second fills it. Any non-number tokens, such as commas or words, are skipped.
		for (int pass = 1; pass <= 2; pass++) {
			BufferedReader br = new BufferedReader(new StringReader(s));
			StreamTokenizer tok = new StreamTokenizer(br);
			tok.parseNumbers();

			int i = 0;
			try {
				while (true) {
					int tokTyp = tok.nextToken();

					if (tokTyp == StreamTokenizer.TT_EOF) {
						break;
					}

					if (tokTyp == StreamTokenizer.TT_NUMBER) {
						if (pass == 2) {
							// StreamTokenizer yields doubles, so the cast truncates "2.9" to 2 and
							// clamps out-of-range values to the int limits.
							iArray[i] = (int) tok.nval;
						}

						i++;
					}
				}

				// Text with no numbers at all, including the empty string, is rejected.
				if (i <= 0) {
					throw new RuntimeException("Bad string: " + s);
				}

				if (pass == 1) {
					iArray = new int[i];
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		return iArray;
	}

	public static Rectangle parseRectangle(String s) {
		int[] a = parseIntArray(s);
		// Needs at least four numbers; fewer throws ArrayIndexOutOfBoundsException, and extra ones
		// are ignored.
		return new Rectangle(a[0], a[1], a[2], a[3]);
	}

	// Produce the MD5 of a string as a string, encoded in hex.
	public static String md5Hex(String s) {
		MessageDigest md;

		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		}

		// getBytes() uses the platform default charset, so the hash of non-ASCII text depends on
		// it.
		md.update(s.getBytes());

		byte[] mda = md.digest();
		return bytesToHex(mda);
	}

	// Hex encoding.
	public static String bytesToHex(byte[] b) {
		String result = "";

		for (int i = 0; i < b.length; i++) {
			// Masking treats the byte as unsigned, so -1 gives "ff" rather than "ffffffff"; 10
			// gives "a", which is padded to "0a".
			String hex = Integer.toHexString(0xff & b[i]);
			if (hex.length() == 1)
				hex = "0" + hex;

			result += hex;
		}

		return result;
	}

	// Escape backslashes, double-quotes and newlines.
	public static String escapeText(String text) {
		// In a replaceAll replacement a backslash is itself an escape, so four source backslashes
		// produce one backslash in the output.
		text = text.replace("\\", "\\\\");
		text = text.replaceAll("\n", "\\\\n");
		text = text.replaceAll("\"", "\\\\\"");

		return text;
	}

	// Restore the backslashes, double-quotes and newlines that we previously escaped, in one pass
	// so that an escaped backslash followed by n stays a backslash and an n.
	public static String unescapeText(String text) {
		return Pattern.compile("\\\\(.)").matcher(text).replaceAll(m -> m.group(1).equals("n") ? "\n" : Matcher.quoteReplacement(m.group(1)));
	}

	// Escape regex special characters and newlines in literal text.
	static String escapeRegex(String text) {
		char[] specialChars = { '(', '[', '{', '\\', '^', '$', '|', ')', '?', '*', '+', '.', ')', '"' };
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (new String(specialChars).indexOf(c) >= 0) {
				sb.append('\\');
				sb.append(c);
			} else {
				if (c == '\n') {
					sb.append("\\n");
				} else {
					sb.append(c);
				}
			}
		}

		return sb.toString();
	}

	// URL-decode a string, keeping '+' characters literal.
	// Returns the original string if decoding is not possible.
	public static String urlDecode(String s) {
		String result = s;

		try {
			// URLDecoder turns '+' into a space; encoding it as %2B first keeps it a plus. A
			// malformed escape such as "%G1" falls back to the original string.
			s = s.replace("+", "%2B");
			s = URLDecoder.decode(s, "UTF-8");

			result = s;
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			// result still holds the original string.
		}

		return result;
	}

	/**
	 * Pads with zeros only: (7, 3) gives "007", and (12345, 3) is returned unchanged.
	 */
	public static String padLeft(int num, int width) {
		String result = Integer.toString(num);

		while (result.length() < width) {
			result = "0" + result;
		}

		return result;
	}

	// Append the current local time as yyyyMMddHHmmss (plus milliseconds if requested).
	public static String appendTimestamp(String prefix, boolean needMillis) {
		long now = System.currentTimeMillis();
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(now);
		// MONTH is zero-based, hence the +1. Fourteen digits fit easily in a long, and so do the
		// seventeen digits after the millisecond step.
		long millisStamp = (((((((((cal.get(GregorianCalendar.YEAR) * 100L)
				+ cal.get(GregorianCalendar.MONTH) + 1L) * 100L) + cal.get(GregorianCalendar.DAY_OF_MONTH)) * 100L) + cal
				.get(GregorianCalendar.HOUR_OF_DAY)) * 100L) + cal
				.get(GregorianCalendar.MINUTE)) * 100L) + cal.get(GregorianCalendar.SECOND);

		if (needMillis) {
			millisStamp *= 1000;
			// Uses the same 'now' that set the calendar, so the millisecond digits belong to the
			// same second.
			millisStamp += (now % 1000);
		}
		String result = prefix + millisStamp;

		return result;
	}

	/**
	 * Compare two version strings, treating runs of digits as numbers.
	 * A common file extension is ignored.
	 * Returns -1, 0 or 1, like string comparison.
	 */
	public static int compareVersions(String s1, String s2) {
		// The suffix match ignores case. Example: "v1.10.ZIP" vs "v1.9.zip" strips both suffixes,
		// then 10 > 9 gives 1.
		int i1 = s1.lastIndexOf('.');
		int i2 = s2.lastIndexOf('.');
		if ( i1 >= 0 && i2 >= 0 ) {
			String sfx1 = s1.substring(i1).toLowerCase();
			String sfx2 = s2.substring(i2).toLowerCase();
			if ( sfx1.equals(sfx2))  {
				s1 = s1.substring(0, i1);
				s2 = s2.substring(0, i2);
			}
		}

		int result = 0;
		int p1=0, p2=0;

		while ( p1 < s1.length() && p2 < s2.length() ) {
			char c1 = s1.charAt(p1);
			char c2 = s2.charAt(p2);

			if ( c1 >= '0' && c1 <= '9' ) {
				// A digit sorts after characters below '0' and before those above '9', matching
				// plain character order.
				if (c2 < '0' ) {
					result = 1;
					break;
				} else if (c2 <= '9' ) {
					// Both are digits... compare the numerical values.
					long v1 = 0;
					// Runs longer than 18 digits overflow the long.
					while (p1 < s1.length()) {
						c1 = s1.charAt(p1);
						if ( c1 < '0' || c1 > '9')
							break;
						v1 = v1 * 10 + (c1-'0'); 
						p1++;
					}

					long v2 = 0;
					while (p2 < s2.length()) {
						c2 = s2.charAt(p2);
						if ( c2 < '0' || c2 > '9')
							break;
						v2 = v2 * 10 + (c2-'0'); 
						p2++;
					}

					if (v1 != v2) {
						if (v1 < v2)
							result = -1;
						else
							result = 1;
						break;
					} 

					// Equal values at different positions mean extra leading zeros: "a01" vs "a1"
					// gives -1.
					if (p1 != p2 ) {
						if ( p1 < p2)
							result = 1;
						else
							result = -1;
						break;
					}
				} else {
					result = -1;
					break;
				}
			} else {
				// Not a digit -- compare the characters,
				// and move forward by one character in each.
				if ( c1 != c2 ) {
					if (c1 < c2 ) 
						result = -1;
					else 
						result = 1;
					break;
				} 

				p1++;
				p2++;
			}
		}

		// If we got all the way through, call the shorter string smaller.
		if (result == 0 && (p1 < s1.length() || p2 < s2.length() )) {
			if ( s1.length() < s2.length())
				result = -1;
			else
				result = 1;
		}

		return result;
	}

	/**
	 * Manual test: prints a round trip, then compares pairs of lines read from standard input
	 * forever.
	 */
	public static void main(String[] argv) {
		System.out.println("foo!");

		String s = rectangleToString(new Rectangle(1, 2, 3, 4));
		System.out.println("rectToString " + s);

		int[] a = parseIntArray(s);
		for (int i = 0; i < a.length; i++) {
			System.out.println("v[" + i + "] = " + a[i]);
		}

		Rectangle r = parseRectangle(s);
		System.out.println("Rectangle = " + r);

		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			try {
				System.out.println("s1?");
				s = br.readLine();

				System.out.println("s2?");
				String s2 = br.readLine();

				int res = compareVersions(s, s2);
				System.out.println("comparison result = " + res);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
}
