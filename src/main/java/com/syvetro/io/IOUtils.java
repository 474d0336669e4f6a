/*
 * Reads streams to their end: copy pumps bytes through an 8 KB buffer, and the toString pair
 * gathers a whole stream in memory through copy and then decodes it, as UTF-8 unless a charset is
 * named.
 */
package com.syvetro.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. None of them closes the streams it is given.
 */
public class IOUtils {

	/**
	 * Copies until the end of input and returns the number of bytes copied.
	 */
	public static int copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8 * 1024];
		int count = 0, len;
		while ((len = input.read(buffer)) != -1) {
			output.write(buffer, 0, len);
			count += len;
		}
		return count;
	}

	public static String toString(InputStream input, String charset) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copy(input, output);
		// An unknown charset name throws UnsupportedEncodingException, which is an IOException.
		return output.toString(charset);
	}

	public static String toString(InputStream input) throws IOException {
		return toString(input, "UTF-8");
	}
}
