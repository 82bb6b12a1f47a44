/*
 * Runs the settings screen: version display, push toggle, update check, app sharing, feedback and
 * downloading a new package. openStore loads a download page into the WebView. When that page
 * starts a download, ApkDownloadListener hands it to the system DownloadManager and registers the
 * completion receiver once. handleDownloadComplete looks the download up by id and installs,
 * removes or ignores it by status. Push and update-check state persist through MediaUtil, and the
 * receiver is unregistered in onDestroy only if it was registered.
 */
package me.welvilix.mygirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.welvilix.mygirl.MyApp;
import me.welvilix.mygirl.R;
import me.welvilix.mygirl.ui.FeedbackAgentEx;
import me.welvilix.mygirl.util.LocaleUtils;
import me.welvilix.mygirl.util.MediaUtil;
import me.welvilix.mygirl.util.UpdateChecker;
import me.welvilix.newgirl.util.UpdateUtils;

/**
 * Setting and Preferences Activity
 */

public class SettingActivity extends Activity {
	/**
	 * 24 h x 60 min x 60 s x 1000 ms = 86,400,000 ms, the minimum gap between recorded update
	 * checks.
	 */
	public static final long ONE_DAY_MILLIS = 86400000L;
	private static final String FEEDBACK_EMAIL = "contact@mail.example";

	private UpdateChecker updateChecker;
	private FeedbackAgentEx feedbackAgent;
	private ImageView updateIcon;
	private ImageView pushIcon;
	/**
	 * Set when an update is found more than a day after the last recorded check, and cleared
	 * before each manual check.
	 */
	private boolean updateChecking = false;
	private String downloadUrl = "http://www.tools.example/download.php?action=ForAndroid&sys=welvilix";
	private BroadcastReceiver downloadReceiver = new DownloadReceiver(this);
	/**
	 * Ensures the receiver is registered at most once and unregistered only if registered;
	 * unregistering a receiver that was never registered throws.
	 */
	private boolean receiverRegistered = false;
	private DownloadManager downloadManager;

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		updateIcon = (ImageView)findViewById(R.id.iv_update);
		pushIcon = (ImageView)findViewById(R.id.iv_tpush);
		// The icon follows the stored preference; the push service itself is not queried here.
		boolean pushEnabled = MediaUtil.isPushEnabled();
		if(pushEnabled){
			pushIcon.setImageResource(R.drawable.setting_on);
		}else{
			pushIcon.setImageResource(R.drawable.setting_off);
		}

		updateChecker = new UpdateChecker(SettingActivity.this,new UpdateCallback());
		downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
		feedbackAgent = new FeedbackAgentEx(SettingActivity.this);
		TextView versionText = (TextView)findViewById(R.id.tv_version);

		versionText.setText("v" + UpdateChecker.getVersionName(this));
		setupWebView();
	}

	@Override
	protected void onDestroy() {
		if (receiverRegistered) {
			unregisterReceiver(downloadReceiver);
		}
		super.onDestroy();
	}

	private void setupWebView(){
		webView = (WebView) findViewById(R.id.web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new DownloadWebViewClient(this));
		webView.setWebChromeClient(new DownloadChromeClient(this));
		webView.setDownloadListener(new ApkDownloadListener());
	}

	/**
	 * 检查更新
	 */
	class UpdateCallback implements UpdateChecker.UpdateListener {

		@Override
		public void onUpdateAvailable(){
			onUpdateFound();
		}

		@Override
		public void onNoUpdate(){

		}

	}

	/**
	 * Example: a last check 90,000,000 ms ago exceeds ONE_DAY_MILLIS, so the flag is set and now
	 * is stored. A check 3,600,000 ms ago changes only the icon.
	 */
	private void onUpdateFound(){
		updateIcon.setImageResource(R.drawable.guide_b_btn_update_p);
		long now = new Date().getTime();
		long lastTime = MediaUtil.getLastUpdateCheck();
		long elapse = now - lastTime;
		if(elapse > ONE_DAY_MILLIS){
			updateChecking = true;
			MediaUtil.setLastUpdateCheck(now);
		}
	}

	/**
	 * Response click event
	 *
	 * @param v
	 */
	public void onClickEvent(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_btn_back:
			finish();
			break;
		case R.id.setting_update:
			checkUpdate();
			break;
		case R.id.setting_share:
			shareApp();
			break;
		case R.id.setting_store:
			openStore();
			break;
		case R.id.setting_contact:
			openFeedback();
			break;
		case R.id.setting_tpush:
			toggleTpush();
			break;
		}
	}

	/**
	 * The stored preference is flipped first and the push service then follows it. Enabling
	 * registers and keeps any token already available; disabling unregisters and stores an empty
	 * token.
	 */
	private void toggleTpush(){
		boolean pushEnabled = MediaUtil.isPushEnabled();
		pushEnabled = !pushEnabled;
		MediaUtil.setPushEnabled(pushEnabled);
		if(pushEnabled){
			pushIcon.setImageResource(R.drawable.setting_on);
			XGPushManager.registerPush(getApplicationContext());
			String token = XGPushConfig.getToken(this);
			// A token may not be ready right after registering, and an empty one is not saved.
			if(!TextUtils.isEmpty(token)){
				MediaUtil.saveToken(token);
			}
		}else{
			pushIcon.setImageResource(R.drawable.setting_off);
			XGPushManager.unregisterPush(getApplicationContext());
			MediaUtil.saveToken("");
		}
	}

	/**
	 * 打开用户反馈功能
	 */
	private void openFeedback(){
		feedbackAgent.startFeedbackActivity();
	}

	/**
	 * Check update
	 */
	public void checkUpdate() {
		String latestVersion = MediaUtil.getLatestVersion();
		// An empty stored latest version counts as no update, and the checker is not started.
		if(TextUtils.isEmpty(latestVersion)){
			Toast.makeText(SettingActivity.this, R.string.soft_update_no, Toast.LENGTH_SHORT).show();
		}else{
			updateChecking = false;
			updateChecker.checkForUpdate(null);
		}
	}

	/**
	 * Share application
	 */
	public void shareApp() {
		// Same locale split as the image share; here the share text is passed under content
		// instead of a path.
		Locale l = LocaleUtils.getLocale();
		if(LocaleUtils.isChineseLocale(l)){
			Intent intent = new Intent(SettingActivity.this, CnShareActivity.class);
			intent.putExtra("content", getString(R.string.share_content));
			startActivity(intent);
		}else{
			Intent intent = new Intent(SettingActivity.this, ShareActivity.class);
			intent.putExtra("content", getString(R.string.share_content));
			startActivity(intent);
		}
	}


	/**
	 * Send feedback by email
	 */
	public void sendFeedbackEmail() {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String subject = getString(R.string.feedback_title);
		String mailBody = getString(R.string.feedback_msg);

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] {FEEDBACK_EMAIL});
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailBody);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.setType("message/rfc822");

		// The email is sent only if some installed activity can handle it; otherwise the site URL
		// is opened so startActivity still has a target.
		final PackageManager pm = getPackageManager();
		final List matches = pm.queryIntentActivities(emailIntent, 0);
		Boolean isIntentSafe = matches.size() > 0;

		if(isIntentSafe){
			startActivity(emailIntent);
		}else{
			Uri uri = Uri.parse(getString(R.string.welvilix_url));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	public void openRecommend() {
		try {
			Locale l = LocaleUtils.getLocale();
			// lang is 0 for Chinese locales and 1 otherwise; apart from the app version, the other
			// query values are fixed.
			String lang = LocaleUtils.isChineseLocale(l) ? "0" : "1";
			String cversion = MyApp.getVersionName(this);
			StringBuffer sb = new StringBuffer("http://www.app.example/getRecommendUrl.php");
			sb.append("?");
			sb.append("lang=").append(lang).append("&");
			sb.append("appid=").append("YOUR_APP_ID").append("&");
			sb.append("sys=").append("1").append("&");
			sb.append("version=").append(cversion).append("&");
			sb.append("channel=").append("1");

			Intent intent = new Intent(SettingActivity.this, WebviewActivity.class);
			intent.putExtra("url", sb.toString());
			startActivity(intent);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void openStore(){
		// A download link on this page reaches ApkDownloadListener, the WebView's download
		// listener.
		webView.loadUrl(downloadUrl);
	}

	/**
	 * Reads the status of the download with this id. Paused, pending and running fall through to
	 * the same break and do nothing; success hands the id to UpdateUtils and failure removes the
	 * entry.
	 */
	final void handleDownloadComplete(long id) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		Cursor c = downloadManager.query(query);
		// The query can return null or an empty cursor; a non-null cursor is closed after use.
		if (c != null) {
			if (c.moveToFirst()) {
				int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
				Log.i("test==","filename:"+filename);
				switch (status) {
				case DownloadManager.STATUS_PAUSED:

				case DownloadManager.STATUS_PENDING:

				case DownloadManager.STATUS_RUNNING:

					break;
				case DownloadManager.STATUS_SUCCESSFUL:

					// installed only when it is an APK signed like this app
					UpdateUtils.updateApk(this, id);
					break;
				case DownloadManager.STATUS_FAILED:
					downloadManager.remove(id);
					break;
				}
			}
			c.close();
		}
	}

	@SuppressLint("NewApi")
	private class ApkDownloadListener implements DownloadListener{

		@SuppressLint("NewApi")
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition,
				String mimetype, long contentLength) {
			Toast.makeText(SettingActivity.this, R.string.down, Toast.LENGTH_SHORT).show(); //开始下载
			Log.d("demo1","outUrl:" +url);
			// The name is the text after the last slash, e.g. .../pkg/app.apk gives app.apk; with
			// no slash, lastIndexOf returns -1 and the whole URL is used.
			String filename = url.substring(url.lastIndexOf("/")+1);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			// Media scanning and the completion notification are requested only on API 11 and
			// later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			}
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
			downloadManager.enqueue(request);
			if (!receiverRegistered) {
				receiverRegistered = true;
				registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			}
		}
	}

}
