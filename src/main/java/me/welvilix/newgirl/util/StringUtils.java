package me.welvilix.newgirl.util;

public class StringUtils {

	/* a phone number: 7 to 15 digits, optionally after a '+' */
	public static boolean isPhone(String str) {
		return str != null && str.matches("\\+?\\d{7,15}");
	}
}
