/*
 * Writes a Properties set in the standard store format but with entry lines sorted, optionally
 * keeping only entries that start with a prefix. writeFiltered stores the properties into memory
 * and splits that text into comment lines and entry lines. It then sorts the entries as strings
 * and prints comments first, then entries. main prints an unsorted and a sorted dump for
 * comparison.
 */
package com.quarebex.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

public class PropertiesWriter {
	Properties p;
	
	public PropertiesWriter(Properties p) {
		this.p = p;
	}
	
	public void write(OutputStream stream, String header) throws IOException {
		writeFiltered(stream, header, null);
	}
	
	public void writeFiltered(OutputStream stream, String header, String filterPrefix) throws IOException {
		ByteArrayOutputStream bytesOfProperties = new ByteArrayOutputStream();
		
		// Properties.store does the key and value escaping and writes the header and date
		// comments, so the re-read lines keep the format that Properties.load reads.
		p.store(bytesOfProperties, header);
		byte[] bytes = bytesOfProperties.toByteArray();
		ByteArrayInputStream bai = new ByteArrayInputStream(bytes);
		BufferedReader propsReader = new BufferedReader(new InputStreamReader(bai));
		String line = null;
		Vector<String> comments = new Vector<String>();
		Vector<String> nonComments = new Vector<String>();
		while ((line = propsReader.readLine()) != null) {
			if (line.startsWith("#")) {
				comments.add(line);
			} else if (filterPrefix == null || line.startsWith(filterPrefix)) {
				nonComments.add(line);
			}
		}
		
		String[] s = nonComments.toArray(new String[nonComments.size()]);
		// Sorting compares whole lines as strings, so "tag10=..." comes before "tag2=...".
		Arrays.sort(s);
		PrintStream out;
		// An existing PrintStream such as System.out is reused rather than wrapped. The stream is
		// flushed but not closed, which leaves closing to the caller.
		if (stream instanceof PrintStream) {
			out = (PrintStream)stream;
		} else {
			out = new PrintStream(stream);
		}
		for (String comment : comments) {
			out.println(comment);
		}
		for (String keyAndValue : s) {
			out.println(keyAndValue);
		}
		out.flush();
	}
	
	public static void main(String[] args) {
		Properties p = new Properties();
		
		for (int i=0; i<20; i++) {
			p.setProperty("tag"+i, "value "+i);
		}
		
		p.setProperty("ScreenLayout.Bounds", "value");
		p.setProperty("ScreenLayout.MainDivider.Percent", "value");
		p.setProperty("ScreenLayout.FilesDivider.percent", "value");
		p.setProperty("SourceFileChooser.LastDirectory", "value");
		p.setProperty("ScreenLayout.SourceImageWindow.Bounds", "value");
		p.setProperty("ScreenLayout.SourceImageWindow.ImageScale", "value");
		p.setProperty("ScreenLayout.OutputImageWindow.Bounds", "value");
		p.setProperty("ScreenLayout.OutputImageWindow.ImageScale", "value");
		p.setProperty("ScreenLayout.ConsoleLogsWindow.Bounds", "value");
		p.setProperty("ScreenLayout.ConsoleLogs.Minimized", "value");
		p.setProperty("ScreenLayout.ConsoleLogs.Maximixed", "value");
		p.setProperty("ScreenLayout.ConsoleLogs.Visible", "value");
		
		try {
			p.store(System.out, "without sorting...");
			System.out.println("-------------------------------------------");
			PropertiesWriter pw = new PropertiesWriter(p);
			pw.write(System.out, "with sorting...");
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
