// Stand-in for the Facebook SDK (com.facebook): app event logging, which records nothing here.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
	public static void activateApp(Context context) {
	}

	public static void deactivateApp(Context context) {
	}
}
