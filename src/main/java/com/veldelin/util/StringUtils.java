/*
 * Treats null and the zero-length string as empty; a string of spaces is not empty.
 */
package com.veldelin.util;

public class StringUtils {
	public static boolean isEmpty(String str) {
		return str == null || "".equals(str);
	}
}
