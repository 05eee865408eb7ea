package com.tellelio.rpc.util;

public class StringUtil {

	/**
	 * True when the string holds at least one character that is not white space.
	 */
	public static boolean hasText(String str) {
		return str != null && str.trim().length() > 0;
	}

}
