/*
 * Reads a whole input stream into memory, either as text in a given charset or as raw bytes. Both
 * methods copy through a fixed-size buffer until read returns -1.
 */
package com.app.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class StreamUtils {
	public static String readString(InputStream in, String charset) throws IOException {
		Writer writer = new StringWriter();

		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(in, charset));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			// readString always closes the input stream, even on failure, whereas readBytes leaves
			// closing to the caller.
			in.close();
		}
		return writer.toString();
	}

	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16 * 1024];

		int n;
		while ((n = in.read(buffer, 0, buffer.length)) != -1) {
			out.write(buffer, 0, n);
		}
		out.flush();
		return out.toByteArray();
	}
}
