/*
 * Builds license key text with fixed header fields and a made-up signature. Checks that the key is
 * refused both by verify on the text and by loadFile on a file holding that text. Neither
 * LicenseKey ends up loaded.
 */
package com.quarebex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseKeyTest {

	/**
	 * Splits the hex signature into lines of at most 46 characters, each indented by two spaces;
	 * 256 characters give five full lines and a last line of 26.
	 */
	static String keyText(String signatureHex) {
		StringBuilder sig = new StringBuilder();
		for (int i = 0; i < signatureHex.length(); i += 46) {
			sig.append("  ").append(signatureHex, i, Math.min(i + 46, signatureHex.length())).append('\n');
		}
		return "==== BEGIN LICENSE KEY ====\n"
			+ "Licensed To: Test User\n"
			+ "Software Name: Stacker\n"
			+ "Licensed Versions: 1.00 through 9.99\n"
			+ "License Type: Professional Edition\n"
			+ "License ID: 0001\n"
			+ "Issue Date: Mon, 1 Jan 2024 00:00:00 +0000\n"
			+ "License Signature:\n" + sig
			+ "==== END LICENSE KEY ====\n";
	}

	@Test
	void keyWithAFailingSignatureIsRefused(@TempDir Path dir) throws Exception {
		// Makes 128 bytes as two hex digits each (256 characters) from a fixed formula, so the key
		// text is the same on every run.
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < 128; i++) {
			hex.append(String.format("%02x", (i * 37 + 11) & 255));
		}
		String text = keyText(hex.toString());

		LicenseKey key = new LicenseKey();
		assertFalse(key.verify(text));
		assertFalse(key.isLoaded());

		File file = dir.resolve("LicenseKey.txt").toFile();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		LicenseKey fromFile = new LicenseKey();
		assertFalse(fromFile.loadFile(file));
		assertFalse(fromFile.isLoaded());
	}
}
