/*
 * Formats times as local text. Each call makes its own SimpleDateFormat, so no formatter is shared
 * between threads.
 */
package me.welvilix.newgirl.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/* today, e.g. "2014-08-26" */
	public static String getNow() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	public static String formatDate(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}
}
