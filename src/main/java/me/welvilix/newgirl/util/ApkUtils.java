/*
 * Helpers for the Play Store build: they check the build channel and whether the store app is
 * installed, open this app's store page, and start the system installer for an apk file. Both
 * launchers add NEW_TASK so any context can start them. When nothing handles the intent, they only
 * print the stack trace.
 */
package me.welvilix.newgirl.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

import me.welvilix.newgirl.MyConstants;

public class ApkUtils {
	private static final String GP_CHANNEL = "googleplay";
	private static final String GP_PACKAGE = "com.android.vending";

	/* this build is the one published on Google Play */
	public static boolean isGooglePlay(Context context) {
		// Decided by the build constant alone; context is not read.
		return GP_CHANNEL.equals(MyConstants.APK_CHANNEL);
	}

	/* the Play Store app is installed */
	public static boolean hasGooglePlay(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GP_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void openStore(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + context.getPackageName()));
		// Limits the market link to the Play Store app, so ActivityNotFoundException is thrown
		// when that app is missing.
		intent.setPackage(GP_PACKAGE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void installApk(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void installApk(Context context, String path) {
		installApk(context, new File(path));
	}
}
