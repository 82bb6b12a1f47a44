// Replacement for the Tencent Weibo SDK's MD5Tools: MD5 of a string's UTF-8 bytes.
package com.tencent.weibo.sdk.android.component.sso.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Tools {
	/** The digest as 32 lower-case hex digits. */
	public static String toMD5(String source) {
		StringBuilder sb = new StringBuilder();
		for (byte b : toMD5Byte(source)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static byte[] toMD5Byte(String source) {
		try {
			return MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
