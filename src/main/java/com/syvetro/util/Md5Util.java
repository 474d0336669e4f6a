/*
 * Hashes strings with MD5 into lower-case hex text.
 */
package com.syvetro.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	/**
	 * Returns the MD5 of the string's UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String md5(String input) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					input.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking gives 0 to 255, so each byte prints as exactly two digits, e.g. -1 as
				// ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Wraps the checked exception as an unchecked one.
			throw new RuntimeException(e);
		}
	}
}
