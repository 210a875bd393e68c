/*
 * Computes MD5 digests of strings as lowercase hex text.
 */
package com.evvonor.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public class Md5 {

	/**
	 * 字符串（UTF-8）的 MD5，小写十六进制
	 */
	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking maps a negative byte into 0..255, and %02x keeps leading zeros. So -1
				// becomes "ff", 10 becomes "0a", and the 16 digest bytes always give 32
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
