package me.welvilix.mygirl;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import me.welvilix.mygirl.util.AnalyticsHelper;
import me.welvilix.mygirl.util.MediaUtil;
import me.welvilix.mygirl.util.Notifier;
import me.welvilix.mygirl.util.UpdateChecker;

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
	 * Selects the action in onStartCommand. If the extra is absent, -1 is read and no action runs.
	 */
	public final static String EXTRA_TYPE = "type";

	private UpdateChecker checker;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// On API 17 and below the service runs in the foreground with a blank notification.
		// onDestroy undoes this under the same condition.
		if (Build.VERSION.SDK_INT <= 17) {
			startForeground(0x1001, new Notification());
		}
		AnalyticsHelper.register(this);
		checker = new UpdateChecker(this, new SilentUpdateListener());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			int type = intent.getIntExtra(EXTRA_TYPE, -1);
			Log.i("test", "onStartCommand,type:"+type);
			if (type == TYPE_NOTIFY) {
				notifyNewVersion();
			} else if (type == TYPE_DOWNLOAD) {
				download();
			} else if (type == TYPE_CHECK) {
				checker.check(this);
			}
		}
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	private void download() {
		String newVersion = MediaUtil.getNewVersion();
		String downloadUrl = MediaUtil.getDownloadUrl();
		// Downloading needs both the new version and its URL, which are read from MediaUtil.
		if (!TextUtils.isEmpty(newVersion) && !TextUtils.isEmpty(downloadUrl)) {
			checker.download(this, downloadUrl, newVersion);
		}
	}

	public void notifyNewVersion() {
		String newVersion = MediaUtil.getNewVersion();
		if (!TextUtils.isEmpty(newVersion)) {
			String oldVersion = MediaUtil.getNotifiedVersion();
			boolean notify = false;
			// Notifies when no version was announced yet or the version differs. The version is
			// stored before showing, so each version is announced once.
			if (TextUtils.isEmpty(oldVersion)) {
				notify = true;
			} else if (!newVersion.equals(oldVersion)) {
				notify = true;
			}
			if (notify) {
				MediaUtil.setNotifiedVersion(newVersion);
				String content = String.format(
						getString(R.string.new_version_content), newVersion);
				Notifier notifier = Notifier.getInstance();
				notifier.show(content);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (Build.VERSION.SDK_INT <= 17) {
			stopForeground(true);
		}
		AnalyticsHelper.unregister(this);
		// Starts the service again when it is destroyed, so it keeps running in the background.
		startService(new Intent(this, NotifyService.class));
	}

	/**
	 * Both callbacks are empty, so a check started from the service gives no visible progress.
	 */
	class SilentUpdateListener implements UpdateChecker.UpdateListener {

		@Override
		public void onCheckFinished() {
		}

		@Override
		public void onCheckStarted() {
		}
	}
}
