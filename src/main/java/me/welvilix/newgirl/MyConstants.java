package me.welvilix.newgirl;

import android.os.Environment;

import java.io.File;

public class MyConstants {
	/* external storage root; the save folder NAME_CN or NAME_EN lies under it */
	public static final String SDPATH = Environment.getExternalStorageDirectory().getPath();
	public static final String NAME_CN = "WelviLix_cn";
	public static final String NAME_EN = "WelviLix";
	/* preference key of the chosen save folder */
	public static final String NAME_KEY = "save_path";

	private static final String APP_DIR = SDPATH + File.separator + ".welvilix" + File.separator;
	/* downloaded parts and res1.json / res2.json */
	public static final String CACHE_PATH = APP_DIR + "cache" + File.separator;
	/* photos turned into backgrounds */
	public static final String CACHE_PHOTO_DIR = APP_DIR + "photo" + File.separator;

	public static final String VALUE_UUID = "welvilix";
	public static final String APK_CHANNEL = "welvilix";

	/* danmaku text colours */
	public static final int[] COLORS = { 0xFFFFFFFF, 0xFFFF5A5A, 0xFFFFE14D, 0xFF7CE85A,
			0xFF5AD2FF, 0xFFC98BFF, 0xFFFF9CD2 };
}
