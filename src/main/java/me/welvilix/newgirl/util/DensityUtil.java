/*
 * Converts between dp and pixels with the display density, and reads the screen size from the
 * application's resources.
 */
package me.welvilix.newgirl.util;

import android.content.Context;

import me.welvilix.newgirl.MyApp;

public class DensityUtil {

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 rounds to the nearest pixel: at density 2.0, 10.3 dp gives 21.1, which is
		// kept as 21.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dip(Context context, float px) {
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth() {
		return MyApp.app().getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return MyApp.app().getResources().getDisplayMetrics().heightPixels;
	}
}
