/*
 * Runs in the background and acts on the EXTRA_TYPE of each start intent. It shows a new-version
 * notice, downloads the stored update, or asks UpdateUtils to check for one. The version and URL
 * come from SharedPreferenceUtil, and a single UpdateUtils built in onCreate with a no-op listener
 * does the checking and downloading. On API 17 and below it runs in the foreground with an empty
 * Notification, and onDestroy starts the service again.
 */
package me.welvilix.newgirl;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.util.NotifyMgr;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.UpdateUtils;

/**
 * 通知服务类, 用来在后台运行.
 * 
 */
public class NotifyService extends Service {

	/** 简单通知类型值. */
	public final static int TYPE_NOTIFY = 1;
	/** 下载类型值. */
	public final static int TYPE_DOWNLOAD = 2;
	/** 检查升级类型值. */
	public final static int TYPE_CHECK = 3;

	/**
	 * An intent without this extra reads as -1, which matches no type and does nothing.
	 */
	public final static String EXTRA_TYPE = "type";

	private UpdateUtils checker;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Paired with the stopForeground call in onDestroy under the same version test.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			startForeground(0x1001, new Notification());
		}
		checker = new UpdateUtils(this, new SilentUpdateListener());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart can deliver a null intent, which here does nothing.
		if (intent != null) {
			int type = intent.getIntExtra(EXTRA_TYPE, -1);
			Log.i("test", "onStartCommand,type:"+type);
			if (type == TYPE_NOTIFY) {
				notifyNewVersion();
			} else if (type == TYPE_DOWNLOAD) {
				download();
			} else if (type == TYPE_CHECK) {
				checker.checkUpdate(this);
			}
		}
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	private void download() {
		String newVersion = SharedPreferenceUtil.readWebVersion();
		String downloadUrl = SharedPreferenceUtil.readWebUrl();
		// Downloading needs both the new version and its URL, which the update check stored.
		if (!TextUtils.isEmpty(newVersion) && !TextUtils.isEmpty(downloadUrl)) {
			checker.update(this, downloadUrl, newVersion);
		}
	}

	/**
	 * Shows the notice at most once per web version. For example, with web version 2.1 stored and
	 * 2.0 last notified, it notifies and records 2.1; a second call then finds 2.1 on both sides
	 * and stays silent.
	 */
	public void notifyNewVersion() {
		String newVersion = SharedPreferenceUtil.readWebVersion();
		if (!TextUtils.isEmpty(newVersion)) {
			String oldVersion = SharedPreferenceUtil.readUpdateNotify();
			boolean notify = false;
			if (TextUtils.isEmpty(oldVersion)) {
				notify = true;
			} else if (!newVersion.equals(oldVersion)) {
				notify = true;
			}
			if (notify) {
				// The version is recorded before showing, so the same version is never announced
				// twice.
				SharedPreferenceUtil.editUpdateNotify(newVersion);
				String content = String.format(
						getString(R.string.new_version_content), newVersion);
				NotifyMgr.getInstance().showUpdateNotify(content);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			stopForeground(true);
		}
		// Starts the service again as soon as it is destroyed.
		startService(new Intent(this, NotifyService.class));
	}

	/**
	 * Both callbacks do nothing, so checks run without any on-screen prompt.
	 */
	class SilentUpdateListener implements UpdateUtils.UpdateListener {

		@Override
		public void updataRes() {
		}

		@Override
		public void updateTips() {
		}
	}
}
