package me.welvilix.newgirl.util;

import android.app.ActivityManager;
import android.content.Context;

public class PhoneUtil {

	/* a recent phone: at least 64 MB of heap per app */
	public static boolean isNew(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getMemoryClass() >= 64;
	}
}
