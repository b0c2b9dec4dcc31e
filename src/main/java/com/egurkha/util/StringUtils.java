package com.egurkha.util;

import java.util.ArrayList;

public class StringUtils {

	/**
	 * Returns the fields between the delimiters, empty fields kept, so a field can be read by its
	 * position. The delimiter is one whole string, such as "~#~".
	 */
	public static ArrayList egTokenizer(String s, String delim) {
		// egTokenizer("a~#~~#~b", "~#~") gives ["a", "", "b"]. A string without the delimiter
		// gives one field, and "" gives [""].
		ArrayList tokens = new ArrayList();
		int start = 0;
		int index = s.indexOf(delim);
		while (index != -1) {
			tokens.add(s.substring(start, index));
			start = index + delim.length();
			index = s.indexOf(delim, start);
		}
		tokens.add(s.substring(start));
		return tokens;
	}

	public static String[] getTokens(String s, String delim) {
		ArrayList tokens = egTokenizer(s, delim);
		return (String[]) tokens.toArray(new String[tokens.size()]);
	}

	public static boolean isNull(String s) {
		// A string of only whitespace counts as null.
		return s == null || s.trim().length() == 0;
	}
}
