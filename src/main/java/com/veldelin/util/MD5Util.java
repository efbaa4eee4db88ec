/*
 * Hashes strings to lowercase hex MD5, either directly or after joining the signing parts.
 */
package com.veldelin.util;

import java.security.MessageDigest;

public class MD5Util {
	/** 小写十六进制的 MD5 */
	public static String getMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns the signed byte into 0..255, and %02x pads it to two
				// digits, giving 32 characters for the 16-byte digest.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 流量模式的签名：依次拼接非空的参数后取 MD5 */
	public static String getSignMessage(String secret, String courseId, String courseItemId) {
		StringBuilder sb = new StringBuilder();
		// Nulls are skipped and the parts are joined with no separator, so secret "k", courseId
		// null and item "5" hash the string "k5".
		for (String part : new String[] { secret, courseId, courseItemId }) {
			if (part != null) {
				sb.append(part);
			}
		}
		return getMD5(sb.toString());
	}
}
