/*
 * Finds the first regex match in a string.
 */
package com.syvetro.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Returns the first match of regex in input, or null when input is null or nothing matches.
	 */
	public static String findString(String regex, String input) {
		if (input == null) {
			return null;
		}
		Matcher matcher = Pattern.compile(regex).matcher(input);
		// group() is the whole match, so findString("\\d+", "ab12c34") returns "12".
		return matcher.find() ? matcher.group() : null;
	}
}
