/*
 * Reads, checks and saves a signed license key text block. Text from a file or class resource is
 * joined into one string, and normalize rewrites it into a canonical layout with one keyword field
 * per line. verify takes the text between the begin marker and the signature line, hex-decodes the
 * signature and checks it with SHA1withRSA against an embedded public key. The field getters,
 * version and expiry checks and save read the state that verify stores, so they are meaningful
 * only after a load or verify call.
 */
package com.quarebex.util;

import com.quarebex.stacker.gui.MainFrame;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LicenseKey {

	/**
	 * Normalized text between the begin marker and the signature line; findField searches it.
	 */
	String parameters;
	String fullText;
	String hexSignature;
	boolean valid = false;

	BufferedReader reader;
	/**
	 * save writes this as the first line, and loadFile checks for it to choose UTF-8 decoding.
	 */
	private static String CHARSET_HEADER = "Charset:UTF-8";

	/**
	 * Strips all whitespace, including characters that are not matched by
	 * regex \s.
	 */
	private static String stripWhitespace(String s) {
		String[] uncommonSpaces = { "\uFFFD\uFFFD", // replacement characters
				" ", // plain space

				"\u00A0", // no-break space
				"\u1680", // ogham space mark
				"\u180E", // Mongolian vowel separator
				"\u2000", // en quad
				"\u2001", // em quad
				"\u2002", // en space
				"\u2003", // em space
				"\u2004", // three-per-em space
				"\u2005", // four-per-em space
				"\u2006", // six per-em space
				"\u2007", // figure space
				"\u2008", // punctuation space
				"\u2009", // thin space
				"\u200A", // hair space
				"\u200B", // zero-width space
				"\u2028", // line separator
				"\u202F", // narrow no-break space
				"\u205F", // medium mathematical space
				"\uFEFF", // zero width no-break space
		};

		// Without Unicode flags, \s matches only ASCII whitespace, so the listed characters are
		// removed separately afterwards.
		String r = s.replaceAll("\\s", "");
		for (String uncommon : uncommonSpaces) {
			r = r.replace(uncommon, "");
		}
		return r;
	}

	static int debugCount = 0;
	static int maxDebugCount = 5000;

	private void debugPrint(String tab, String s, String name) {
		System.out.println("---- start of debug printout ----");

		System.out.println(tab + name + "=[" + s + "]");
		System.out.println(name + " hashcode = " + s.hashCode());

		System.out.println(name + " length = " + s.length());

		// debugCount is static, so once more than 5000 characters have been listed across all
		// instances, later printouts show only the summary lines.
		if (debugCount > maxDebugCount) {
			System.out
					.println("  (character-by-character printout skipped because of excessive diagnostics");
		} else {
			System.out.println(name + " as characters:");

			for (int i = 0; i < s.length(); i++) {

				System.out.println((int) s.charAt(i));
				debugCount++;
			}
		}

		System.out.println("---- end of debug printout ----");
	}

	public static String normalize(String s) {
		String orig = "";
		String[] keywords = { "==== BEGIN LICENSE KEY ====", "Copyright 20",
				"This key is unique --", "Licensed To:", "Software Name:",
				"Licensed Versions:", "License Type:", "Special Terms:",
				"License ID:", "Payment ID:", "Issue Date:",
				"Expiration Date:", "Purchaser Reference:",
				"Supplier Reference:", "License Signature:",
				"==== END LICENSE KEY ====" };

		// Repeats until a pass changes nothing, because one removal can expose another; for
		// example, three newlines need two passes to become one. Leading '>' and '<' quote marks
		// are stripped along with indentation.
		while (!s.equals(orig)) {
			orig = s;

			// treat Unicode hyphens as ASCII hyphens
			s = s.replaceAll("\u2011", "-").replaceAll("\u2010", "-");

			// collapse blank lines; "^" matches only the start of the
			// string, so replace leading junk there with a newline
			s = s.replaceAll("\n\n", "\n").replaceAll("^[\\s><]*", "\n");

			// remove leading white space from all lines
			s = s.replaceAll("\n[\\s><]*", "\n");
		}

		// strip newlines by translating each newline char into a space.
		// then match translate space+keyword into newline+keyword
		s = s.replaceAll("\n", " ").replaceAll(" +", " ");
		// Each keyword is moved to the start of its own line, so a key whose line breaks were lost
		// or rewrapped still reaches the same layout; for example, "Payment ID: X Issue Date: Y"
		// splits into two lines.
		for (String keyword : keywords) {
			s = s.replaceAll(keyword, "\n" + keyword);
		}

		// without "Special Terms:", put "Terms:" on a line of its own
		if (!s.contains("Special Terms:")) {
			// This step runs only when Special Terms is absent, since otherwise the "Terms:"
			// inside that keyword would be split.
			s = s.replaceAll("Terms:", "\nTerms:");
		}

		// remove trailing spaces at the end of each line
		s = s.replaceAll(" *\n", "\n");

		// The keyword insertion leaves a newline before the begin marker, and this drops it.
		if (s.length() > 0 && s.charAt(0) == '\n') {
			s = s.substring(1);
		}

		final String SIG_TEXT = "\nLicense Signature:";
		final String END_TEXT = "==== END LICENSE KEY ====";
		int sigTextPos = s.indexOf(SIG_TEXT);
		int endTextPos = s.indexOf(END_TEXT);

		// The signature is rebuilt with all whitespace removed, in lines of 46 characters indented
		// by two spaces, so hex wrapped at any width normalizes the same way; for example, 256
		// digits become five lines of 46 and one of 26.
		if (sigTextPos >= 0 && endTextPos > sigTextPos) {

			String hexSigPart = s.substring(sigTextPos + SIG_TEXT.length(),
					endTextPos);

			String hexSigClean = stripWhitespace(hexSigPart);

			final int LINE_LEN = 46;
			String reformatted = "";
			for (int i = 0; i < hexSigClean.length(); i += LINE_LEN) {
				reformatted += "\n  "
						+ hexSigClean.substring(i,
								Math.min(i + LINE_LEN, hexSigClean.length()));
			}

			s = s.substring(0, sigTextPos) + SIG_TEXT + reformatted + "\n"
					+ END_TEXT;

		}

		return s;
	}

	public boolean verify(String s) {
		boolean verified = false;

		s = normalize(s);

		// find the "BEGIN LICENSE KEY" marker, looking for a marker
		// that actually precedes the beginning text of the key
		String beginMarker = "==== BEGIN LICENSE KEY ====";
		String endMarker = "==== END LICENSE KEY ====";
		String sigMarker = "\nLicense Signature:";

		int beginPos = s.indexOf(beginMarker);
		// The end and signature searches start at the begin marker, so text before the key is
		// ignored. If the begin marker is missing, the check below rejects the text.
		int endPos = s.indexOf(endMarker, beginPos);

		int sigPos = s.indexOf(sigMarker, beginPos);

		if (beginPos >= 0 && sigPos > beginPos && endPos > sigPos) {
			fullText = s.substring(beginPos, endPos + endMarker.length());

			// extract the text to verify
			parameters = s.substring(beginPos + beginMarker.length(), sigPos);

			// assemble the hex-formatted signature
			String hexSig = s.substring(sigPos + sigMarker.length(), endPos);
			hexSig = stripWhitespace(hexSig);
			hexSignature = hexSig;

			// Two hex digits make each byte, and an odd trailing digit is dropped. Masking with
			// 255 keeps the low 8 bits, so "ff" becomes -1.
			byte[] sigBytes = new byte[hexSig.length() / 2];
			for (int i = 0; i < sigBytes.length; i++) {
				try {
					String val = hexSig.substring(2 * i, 2 * i + 2);
					int x = Integer.valueOf(val, 16);
					byte b = (byte) (x & 255);
					sigBytes[i] = b;
				} catch (NumberFormatException n) {
					// leave this byte as zero
				}
			}

			byte[] paramBytes = null;
			try {
				// The signed message is the parameter text with every kind of whitespace removed,
				// so line layout does not affect the check.
				paramBytes = stripWhitespace(parameters).getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				paramBytes = stripWhitespace(parameters).getBytes();
			}

			// X.509-encoded RSA public key used to check the signature
			byte[] asciiPublicKeyBytes = { 0 /* PUBLIC_KEY_PLACEHOLDER */ };

			try {
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");

				X509EncodedKeySpec keySpec = new X509EncodedKeySpec(
						asciiPublicKeyBytes);

				RSAPublicKey publicKey = (RSAPublicKey) keyFactory
						.generatePublic(keySpec);

				Signature sig = Signature.getInstance("SHA1withRSA");

				sig.initVerify(publicKey);
				sig.update(paramBytes);

				// Only a 128-byte signature, which is 256 hex digits, is checked; any other length
				// stays unverified.
				if (sigBytes.length == 128) {
					verified = sig.verify(sigBytes);
				}

				// A correctly signed key still fails when its expiration field is present but is
				// neither a "days from first use" phrase nor a date that parseExpirationDate can
				// read.
				if (verified
						&& getExpirationDate() != null
						&& !getExpirationDate().contains("days from first use")
						&& parseExpirationDate() == null) {
					System.out.println("Invalid expiration date: "
							+ getExpirationDate());
					verified = false;
				}

				if (!verified) {
					System.out
							.println("License key signature failed verification");
					debugPrint(" ", fullText, "mLicenseKeyFullText");
					debugPrint(" ", parameters, "mLicenseKeyParameters");
					debugPrint(" ", hexSig, "hexSig");
					System.out.println("  message length = " + paramBytes.length);
					// Each byte is weighted by its index, so two messages of equal length with
					// different contents usually log different checksums.
					int sum = 0;
					for (int i = 0; i < paramBytes.length; i++) {
						sum += paramBytes[i] * i;
					}
					System.out.println("  message checksum = " + sum);
				}

			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
			} catch (SignatureException e) {
				e.printStackTrace();
			}
		}

		// Any failure, such as a missing marker or a caught security exception, leaves valid
		// false.
		valid = verified;

		return valid;
	}

	public String getSignature() {
		return hexSignature;
	}

	public boolean isLoaded() {
		return valid;
	}

	public String getFullText() {
		return fullText;
	}

	private String findField(String field) {
		String result = null;
		String searchFor = "\n" + field;
		// lastIndexOf makes a repeated field use its last occurrence. The value runs to the end of
		// that line, is trimmed, and has \' turned into a plain apostrophe.
		int pos = parameters.lastIndexOf(searchFor);
		if (pos >= 0) {
			int endl = parameters.indexOf("\n", pos + 1);
			if (endl < 0) {
				endl = parameters.length();
			}
			result = parameters.substring(pos + searchFor.length(), endl);
			result = result.trim().replaceAll("\\\\'", "'");
		}
		return result;
	}

	public String getLicensee() {
		return findField("Licensed To:");
	}

	public String getSpecialTerms() {
		String r = findField("Special Terms:");
		if (r == null) {
			r = findField("Terms:");
		}
		return r;
	}

	public String getLicenseType() {
		return findField("License Type:");
	}

	public String getExpirationDate() {
		return findField("Expiration Date:");
	}

	public Date parseExpirationDate() {
		Date parsedDate = null;
		String dateStr = getExpirationDate();
		if (dateStr != null) {
			// The expected form is a day name, day, month, year, time and numeric zone in US
			// English; text that does not parse gives null.
			SimpleDateFormat df = new SimpleDateFormat(
					"EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
			try {
				parsedDate = df.parse(dateStr);
			} catch (ParseException e) {
			}
		}
		return parsedDate;
	}

	String currentVersion;

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public boolean isVersionCovered() {
		boolean result = false;

		String versionField = findField("Licensed Versions:");
		// The result is true only when the field contains "through " or "to " and the text after
		// its first space sorts at or after currentVersion as a string, or is a prefix of
		// currentVersion. setCurrentVersion must be called first.
		int foundAt = versionField.indexOf("through ");
		if (foundAt < 0) {
			foundAt = versionField.indexOf("to ");
		}
		if (foundAt >= 0) {
			String expiredAfter = versionField.substring(versionField
					.indexOf(" ") + 1);
			result = (expiredAfter.compareTo(currentVersion) >= 0 || currentVersion
					.startsWith(expiredAfter));
		}
		return result;
	}

	public boolean isNotExpired() {
		boolean isNotExpired = false;
		String expiration = getExpirationDate();
		// A key with no expiration field never expires, while a field that cannot be parsed counts
		// as expired.
		if (expiration == null) {
			isNotExpired = true;
		} else {
			Date expirationDate = parseExpirationDate();
			if (expirationDate != null) {
				isNotExpired = expirationDate.after(new Date());
			}
		}
		return isNotExpired;
	}

	/**
	 * Clearing these before each load keeps a failed load from reporting the previous key's text
	 * or validity.
	 */
	private void reset() {
		valid = false;
		fullText = "";
		parameters = "";
	}

	/**
	 * Reads and loads license key from stream
	 */
	private void load(Reader iReader) {
		String line;
		StringBuffer s = new StringBuffer();
		try {
			reader = new BufferedReader(iReader);

			// Lines are rejoined with \n whatever the source line endings were, and normalize
			// splits on that character.
			while ((line = reader.readLine()) != null) {
				s.append(line);
				s.append("\n");
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		verify(s.toString());
	}

	public boolean loadFile(File file) {
		reset();

		if (file.exists() && file.canRead()) {

			InputStreamReader iReader = null;
			try {
				// peek at the file to see if it is Unicode
				BufferedReader r = new BufferedReader(
						new InputStreamReader(new FileInputStream(file),
								"UTF-8"));
				String line = r.readLine();
				r.close();
				if (line.equals(CHARSET_HEADER)) {
					// file was saved with the UTF-8 header
					iReader = new InputStreamReader(new FileInputStream(file),
							"UTF-8");
				} else {
					// otherwise use the platform default encoding
					iReader = new FileReader(file);
				}
				if (iReader != null) {
					load(iReader);
				}

			} catch (Exception ee) {
			}
		}

		return valid;
	}

	public boolean loadResource(String name) {
		reset();
		// The path is resolved relative to MainFrame's package, and the text is decoded with the
		// platform default charset.
		InputStream iStream = MainFrame.class
				.getResourceAsStream("resources/" + name);
		if (iStream != null) {
			InputStreamReader iReader = new InputStreamReader(iStream);
			if (iReader != null) {

				load(iReader);
			}
		}
		return valid;
	}

	public boolean save(File file) {

		boolean success = false;
		try {
			BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8"));
			w.write(CHARSET_HEADER);
			w.newLine();

			// Each \n in fullText is written as the platform line separator through newLine.
			for (int i = 0; i < fullText.length(); i++) {
				char c = fullText.charAt(i);
				if (c == '\n') {
					w.newLine();
				} else {
					w.write(c);
				}
			}
			w.close();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

}
