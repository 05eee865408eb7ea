package com.tellelio.rpc.util;

import org.springframework.util.StringUtils;

public class StringUtil {

	/**
	 * True when the string holds at least one character that is not white space.
	 */
	public static boolean hasText(String str) {
		return StringUtils.hasText(str);
	}

}
