package me.welvilix.newgirl.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class BASE64Util {

	/* a null text or photo is sent as an empty value */
	public static String encoded(String str) {
		try {
			return str == null ? "" : encoded(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static String encoded(byte[] data) {
		return data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/* null when str is not Base64 of UTF-8 text */
	public static String decode(String str) {
		try {
			return new String(Base64.decode(str, Base64.DEFAULT), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
