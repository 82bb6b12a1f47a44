/*
 * Holds the process-wide state the screens share. onCreate stores the singleton, reads the screen
 * width, sets up the image loader once per process, and registers a receiver for finished
 * downloads. The user info is read lazily from preferences. The splash activity is kept so it can
 * be finished later. Two hall item lists and their notify tags are kept alongside. The download
 * receiver acts only after setDownid has given a non-zero id.
 */
package me.welvilix.newgirl;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.UpdateUtils;

public class MyApp extends Application {
	private static MyApp instance;
	/* side of the square pictures in the lists */
	public static int width;

	public Activity sRActivity;
	public Activity faceCameraActivity;

	private UserInfo userInfo;
	private Activity splashActivity;
	private List<HallItem> hallItems, secondItems;
	private String notify, secondNotify;
	/**
	 * Zero until setDownid is called, which leaves the receiver idle.
	 */
	private long downid;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Read once here, so it keeps the width the app started with.
		width = getResources().getDisplayMetrics().widthPixels;
		ImageLoader loader = ImageLoader.getInstance();
		if (loader.isInited()) {
			loader.destroy(); // an earlier Application in the same VM (tests)
		}
		loader.init(ImageLoaderConfiguration.createDefault(this));
		// the APK that UpdateUtils queued is offered for install when it is downloaded
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra yields -1, so it can never match a real id, and zero means
				// nothing is queued.
				if (downid != 0 && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downid) {
					UpdateUtils.updateApk(context, downid);
				}
			}
		}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	/**
	 * Same object as getInstance; both are null until onCreate has run.
	 */
	public static Context app() {
		return instance;
	}

	public static MyApp getInstance() {
		return instance;
	}

	public static String getVersion(Context context) {
		return UpdateUtils.getVersionName(context);
	}

	/* read back from the preferences on first use */
	public UserInfo getUserInfo() {
		// A null result from the preferences leaves the field null, so the read is tried again on
		// the next call.
		if (userInfo == null) {
			userInfo = SharedPreferenceUtil.readUserInfo();
		}
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public void setSplashActivity(Activity activity) {
		splashActivity = activity;
	}

	public void finishSplashActivity() {
		if (splashActivity != null) {
			splashActivity.finish();
			// Cleared after finishing, so a second call does nothing.
			splashActivity = null;
		}
	}

	public List<HallItem> getHallItems() {
		return hallItems;
	}

	public void setHallItems(List<HallItem> items) {
		hallItems = items;
	}

	public List<HallItem> getSecondHallItems() {
		return secondItems;
	}

	public void setSecondItems(List<HallItem> items) {
		secondItems = items;
	}

	public String getNotify() {
		return notify;
	}

	public void setNotify(String tag) {
		notify = tag;
	}

	public String getSecondHallNotify() {
		return secondNotify;
	}

	public void setSecondHallNotify(String tag) {
		secondNotify = tag;
	}

	/* DownloadManager id of the APK being downloaded */
	public void setDownid(long id) {
		downid = id;
	}
}
