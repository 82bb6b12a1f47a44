/*
 * Runs the guide screen, where two animated entry points open the drawing canvas in one of two
 * styles, alongside sound, settings, history and download controls. Every style open first passes
 * through consumePendingUpdate. Once the config is loaded and scheduleUpdateCheck has flagged an
 * update (at most once per day), it shows the update dialog instead, and PendingStyleOpener
 * replays the chosen style after the dialog closes. If the style store still needs loading,
 * StyleSaveThread loads it off the UI thread and StyleHandler opens the canvas on the main thread.
 * The embedded WebView hands downloads to the system DownloadManager, and a completion receiver,
 * registered on the first download, routes finished ids to queryDownloadStatus.
 */
package me.welvilix.mygirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

import me.welvilix.mygirl.MyApp;
import me.welvilix.mygirl.R;
import me.welvilix.mygirl.data.StyleStore;
import me.welvilix.mygirl.ui.FeedbackAgentEx;
import me.welvilix.mygirl.ui.helper.AnalyticsTracker;
import me.welvilix.mygirl.ui.helper.AuthHelper;
import me.welvilix.mygirl.util.AppInfoUtil;
import me.welvilix.mygirl.util.CommentHelper;
import me.welvilix.mygirl.util.LocaleUtils;
import me.welvilix.mygirl.util.MediaUtil;
import me.welvilix.mygirl.util.UpdateHelper;
import me.welvilix.newgirl.util.UpdateUtils;

public class GuideActivity extends Activity implements
		AdapterView.OnItemClickListener, AuthHelper.UshareContext {

	/**
	 * True once style config is available; onResume and onConfigLoaded set it, and while it is
	 * false consumePendingUpdate never interrupts a style open.
	 */
	private boolean configLoaded = false;
	Context appContext;
	private boolean startupCheckDone = false;
	private boolean feedbackPending = false;
	SoundPool soundPool;
	/**
	 * Sound ids start at -1, and the style openers skip playback while an id is still -1.
	 */
	private int itemSoundId = -1;
	private int dySoundId = -1;
	private int jxdSoundId = -1;
	private ImageView soundIcon;
	private ImageView settingButton;
	private ImageView tipIcon;
	private ImageView historyIcon;

	private boolean isChinese = false;
	private boolean soundEnabled = false;
	CommentHelper confirmDialog;
	private UMSocialService socialService;
	private FeedbackAgentEx feedbackAgent;
	private StyleHandler styleHandler;
	/**
	 * Style key kept across the background load so the handler can apply and open it on the main
	 * thread.
	 */
	private String pendingStyle;
	private UpdateHelper updateManager;
	/**
	 * Set by scheduleUpdateCheck when more than a day has passed; the next style tap clears it by
	 * showing the update dialog.
	 */
	private boolean updatePending = false;
	WebView webView;
	private Activity hostActivity;
	private DownloadHelper downloadHelper;
	/**
	 * Page loaded into the web view by showRecommendation; openSourceDownload uses its own local
	 * URL of the same name.
	 */
	private String downloadUrl = "http://www.appmaker.example/download.php?action=ForAndroid&sys=welvilix";

	private DownloadManager downloadManager;
	/**
	 * Created eagerly but registered only on the first download; receiverRegistered records
	 * whether onDestroy must unregister it.
	 */
	private BroadcastReceiver downloadReceiver = new DownloadReceiver(this);
	private boolean receiverRegistered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		hostActivity = this;
		appContext = this;
		styleHandler = new StyleHandler();
		// The update check starts here; its callback runs scheduleUpdateCheck, which writes to
		// settingButton.
		updateManager = new UpdateHelper(hostActivity, new CheckUpdateCallback());
		updateManager.checkUpdate(this);
		tipIcon = (ImageView) findViewById(R.id.iv_guide_tip);
		soundIcon = (ImageView) findViewById(R.id.iv_guide_sound);
		historyIcon = (ImageView) findViewById(R.id.guide_history);
		settingButton = (ImageView) findViewById(R.id.iv_guide_setting);
		// The locale chooses between the Chinese (_c) and English (_e) drawables for the tip and
		// history icons.
		isChinese = LocaleUtils.isChinese(LocaleUtils.getLanguage());
		if (isChinese) {
			tipIcon.setImageResource(R.drawable.guide_tip_c);
			historyIcon.setImageResource(R.drawable.btn_history_sel_c);
		} else {
			tipIcon.setImageResource(R.drawable.guide_tip_e);
			historyIcon.setImageResource(R.drawable.btn_history_sel_e);
		}
		// maxStreams is 1, so at most one of the three loaded sounds plays at a time.
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		dySoundId = soundPool.load(this, R.raw.dy, 1);
		jxdSoundId = soundPool.load(this, R.raw.jxd, 1);
		itemSoundId = soundPool.load(appContext, R.raw.item, 1);
		// Cached copy of the persisted sound setting; playSound reads only this field.
		soundEnabled = MediaUtil.isSoundOn();
		updateSoundIcon();
		logKeyHashes();
		confirmDialog = new CommentHelper(appContext);
		// The social service is kept so onActivityResult can pass SSO results to its handler.
		socialService = UMServiceFactory.getUMSocialService(
				"me.welvilix.mygirl", RequestType.SOCIAL);
		this.initWebView();
		downloadHelper = new DownloadHelper(appContext);

		//start left and right girl animation
		View l_o_round = findViewById(R.id.l_o_round);
		View l_i_round = findViewById(R.id.l_i_round);
		View r_o_round = findViewById(R.id.r_o_round);
		View r_i_round = findViewById(R.id.r_i_round);
		// Each view gets its own Animation instance, with the outer (w) and inner (n) ring
		// animations reused on both sides.
		Animation l_o_anim = AnimationUtils.loadAnimation(appContext, R.anim.guide_round_w);
		Animation l_i_anim = AnimationUtils.loadAnimation(appContext, R.anim.guide_round_n);
		Animation r_o_anim = AnimationUtils.loadAnimation(appContext, R.anim.guide_round_w);
		Animation r_i_anim = AnimationUtils.loadAnimation(appContext, R.anim.guide_round_n);
		l_o_round.startAnimation(l_o_anim);
		l_i_round.startAnimation(l_i_anim);		
		r_o_round.startAnimation(r_o_anim);
		r_i_round.startAnimation(r_i_anim);
	}

	/**
	 * Empty hook called after scheduleUpdateCheck from the update callback.
	 */
	private void onUpdateFinished() {
	}	

	private void updateSoundIcon() {
		if (soundEnabled) {
			soundIcon.setImageResource(R.drawable.guide_sound_on);
		} else {
			soundIcon.setImageResource(R.drawable.guide_sound_off);
		}
	}

	/**
	 * Flips the persisted setting, then reads it back, so the cached flag and the icon follow what
	 * MediaUtil actually stored.
	 */
	private void toggleSound() {
		MediaUtil.setSoundOn(!MediaUtil.isSoundOn());
		soundEnabled = MediaUtil.isSoundOn();
		updateSoundIcon();
	}

	@Override
	public void onConfigLoaded() {
		configLoaded = true;
	}

	/**
	 * print key hash.
	 */
	public void logKeyHashes() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					"me.welvilix.mygirl", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:",
						Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions 0, 1 and 2 map to the dy style, the jxd style and the source download.
		switch (position) {
		case 0:
			openDyStyle();
			break;
		case 1:
			openJxdStyle();
			break;
		case 2:
			openSourceDownload();
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		AnalyticsTracker.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregistering a receiver that was never registered throws, so the flag guards this call.
		if (receiverRegistered) {
			unregisterReceiver(downloadReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// A fresh config load marks config as not loaded until onConfigLoaded, so no update dialog
		// interrupts a tap in the meantime.
		if (StyleStore.needsLoad()) {
			new AuthHelper().loadConfig(this, false, AppInfoUtil.getChannel(this));
			configLoaded = false;
		} else {
			configLoaded = true;
		}
		// Recreated on each resume; syncing the default conversation lets FeedbackSyncListener
		// flag new developer replies.
		feedbackAgent = new FeedbackAgentEx(this);
		feedbackAgent.getDefaultConversation().sync(new FeedbackSyncListener());
		AnalyticsTracker.onResume(this);
		super.onResume();
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	public static final long ONE_DAY = 86400000L;
	public static final long DAY_MILLIS = ONE_DAY;

	/**
	 * If more than a day has passed since the last recommendation, it loads downloadUrl in the web
	 * view and stores the time. Otherwise it opens WebviewActivity on the recommend URL, where
	 * lang is 0 for Chinese and 1 for anything else. With no stored time (0), the first call takes
	 * the web view branch.
	 */
	private void showRecommendation() {
		long currentTime = new Date().getTime();
		long deltaTime = currentTime - MediaUtil.getLastRecommendTime();
		if (deltaTime > DAY_MILLIS) {
			webView.loadUrl(downloadUrl);
			MediaUtil.setLastRecommendTime(currentTime);
		} else {
			try {
				String lang = LocaleUtils.isChinese(LocaleUtils.getLanguage()) ? "0"
						: "1";
				String appid = "welvilix";
				String sys = "1";
				String version = MyApp.getVersionName(this);
				String channel = "1";
				StringBuffer url = new StringBuffer(
						"http://www.sketchapp.example/getRecommendUrl.php");
				url.append("?");
				url.append("lang=").append(lang).append("&");
				url.append("appid=").append(appid).append("&");
				url.append("sys=").append(sys).append("&");
				url.append("version=").append(version).append("&");
				url.append("channel=").append(channel);
				Intent intent = new Intent(this, WebviewActivity.class);
				intent.putExtra("url", url.toString());
				startActivity(intent);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void openJxdStyle() {
		// When the update dialog was shown instead, it records 1 so PendingStyleOpener reopens the
		// jxd style once the dialog is dismissed.
		if (consumePendingUpdate()) {
			selectedStyle = 1;
			return;
		}
		if (jxdSoundId != -1) {
			playSound(jxdSoundId);
		}
		openStyle("res_style_jxd");
		AnalyticsTracker.onEvent(this, "gmListJxd");
	}

	private void openDyStyle() {
		// Same flow as openJxdStyle, recording 0 for the dy style.
		if (consumePendingUpdate()) {
			selectedStyle = 0;
			return;
		}
		if (dySoundId != -1) {
			playSound(dySoundId);
		}
		openStyle("res_style_dy");
		AnalyticsTracker.onEvent(this, "gmListDy");
	}
	
	/**
	 * download local source files
	 */	
	private void openSourceDownload(){
		String downloadUrl="http://sketchapp.example/android/source-tq/20140826/androidsrc.zip";
		// The name after the last slash, "androidsrc.zip", becomes the base "androidsrc", giving
		// the directory filesDir/androidsrc that is also used as the style key.
		String zipName = downloadUrl.substring(downloadUrl.lastIndexOf("/")+1);
		String basename = zipName.substring(0, zipName.lastIndexOf("."));
		File sourceDir =new File(appContext.getFilesDir().getPath(), basename);	
		// A directory that exists and is non-empty counts as already fetched. It is imported and
		// opened directly; otherwise the confirm dialog's listener takes over.
		if (sourceDir.exists() && sourceDir.list().length != 0)
		{
			StyleStore.importFromDir(this, sourceDir.getAbsolutePath(), basename);
			this.openDrawCanvas(basename);		
		}
		else
		{
		confirmDialog.showConfirmDialog(R.string.need_down,
				R.string.btn_cancel, R.string.btn_confrim,
				new DownloadConfirmListener(this));
		}
	}

	private void checkSoftUpdate() {
		// An empty stored new-version string means there is nothing to offer. Otherwise the
		// pending flag is cleared so a later style tap does not show the dialog again.
		if (TextUtils.isEmpty(MediaUtil.getNewVersion())) {
			Toast.makeText(this, R.string.soft_update_no, Toast.LENGTH_SHORT)
					.show();
			return;
		} else {
			updatePending = false;
			updateManager.showUpdateDialog(null);
		}
	}

	class CheckUpdateCallback implements UpdateHelper.UpdateListener {

		@Override
		public void onUpdateCheck() {
			GuideActivity.this.scheduleUpdateCheck();
			GuideActivity.this.onUpdateFinished();
		}

		@Override
		public void onUpdateDismissed() {
			// Dismissing the update clears the cached update info and file in StyleStore.
			StyleStore.updateInfo = null;
			StyleStore.updateFile = null;
		}

	}

	/**
	 * Returns true only when config is loaded and an update is pending. In that case it clears the
	 * flag and shows the dialog, and the caller must stop opening the style. Every other
	 * combination returns false.
	 */
	private boolean consumePendingUpdate() {
		boolean ret = true;
		if (configLoaded) {
			if (updatePending) {
				updatePending = false;
				updateManager.showUpdateDialog(new PendingStyleOpener());
			} else {
				ret = false;
			}
		} else {
			ret = false;
		}
		return ret;
	}

	@SuppressLint("HandlerLeak")
	class StyleHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STYLE_SAVE:
				StyleStore.setStyle(pendingStyle);
				GuideActivity.this.openDrawCanvas(pendingStyle);
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Handle click event.
	 * 
	 * @param view
	 */
	public void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.left_girl:
			openDyStyle();
			break;
		case R.id.right_girl:
			openJxdStyle();
			break;
		case R.id.iv_guide_setting:
			// Restores the normal settings drawable, which scheduleUpdateCheck swaps for its _p
			// variant.
			settingButton.setImageResource(R.drawable.guide_btn_setting);
			Intent intent = new Intent();
			intent.setClass(this, SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_guide_sound:
			toggleSound();
			break;

		case R.id.guide_history:
			playSound(itemSoundId);
			Intent history = new Intent(this, HallActivity.class);
			startActivity(history);
			break;
			
		case R.id.iv_guide_download:
			downloadHelper.startDownload();
		default:
			break;
		}
	}

	private static final int MSG_STYLE_SAVE = 3;

	/**
	 * Builds the same recommend URL as showRecommendation, with version taken from hostActivity,
	 * but opens it through ACTION_VIEW in an external app.
	 */
	private void openRecommendInBrowser() {
		try {
			String lang = LocaleUtils.isChinese(LocaleUtils.getLanguage()) ? "0"
					: "1";
			String appid = "welvilix";
			String sys = "1";
			String version = MyApp.getVersionName(hostActivity);
			String channel = "1";
			StringBuffer url = new StringBuffer(
					"http://www.sketchapp.example/getRecommendUrl.php");
			url.append("?");
			url.append("lang=").append(lang).append("&");
			url.append("appid=").append(appid).append("&");
			url.append("sys=").append(sys).append("&");
			url.append("version=").append(version).append("&");
			url.append("channel=").append(channel);
			Uri uri = Uri.parse(url.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);

		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startFeedback() {
		feedbackAgent.startFeedbackActivity();
		// The new-reply flag set by FeedbackSyncListener is cleared once the feedback screen is
		// opened.
		MediaUtil.setHasNewReply(false);
	}

	private void scheduleUpdateCheck() {
		// The settings button shows its _p variant from the first callback on, regardless of
		// elapsed time.
		settingButton.setImageResource(R.drawable.guide_btn_setting_p);
		long currentTime = (new Date()).getTime();
		long deltaTime = currentTime - MediaUtil.getLastUpdateCheckTime();
		// The pending flag is set only when more than a day has passed, e.g. last check at
		// 10:00:00 yesterday and now 10:00:01 today gives 86,401,000 ms, which is over DAY_MILLIS.
		if (deltaTime > DAY_MILLIS) {
			updatePending = true;
			MediaUtil.setLastUpdateCheckTime(currentTime);
		}
	}

	private void openStyle(String pendingStyle) {
		// When the store needs loading, the key is stashed and loaded on a worker thread;
		// otherwise the style is applied and the canvas opens immediately.
		if (StyleStore.needsLoad()) {
			this.pendingStyle = pendingStyle;
			new StyleSaveThread().start();
		} else {
			StyleStore.setStyle(pendingStyle);
			openDrawCanvas(pendingStyle);
		}
	}

	private void openDrawCanvas(String style) {
		Intent intent = new Intent(hostActivity, DrawCanvasActivity.class);
		// The canvas activity receives the style key under "bundle_key_style".
		intent.putExtra("bundle_key_style", style);
		startActivity(intent);
	}

	private void playSound(int soundID) {
		if (soundEnabled) {
			// Playback runs on its own thread and only when the cached setting is on.
			new PlaySoundThread(this, soundID).start();
		}
	}

	class FeedbackSyncListener implements Conversation.SyncListener {

		@Override
		public void onReceiveDevReply(List<DevReply> replies) {
			// Only a non-empty reply list raises the new-reply flag; null or empty lists leave it
			// untouched.
			if (replies != null && replies.size() > 0) {
				MediaUtil.setHasNewReply(true);
			}
		}

		@Override
		public void onSendUserReply(List<Reply> replies) {
		}
	}

	class StyleSaveThread extends Thread {
		@Override
		public void run() {
			// Loads the store off the UI thread, then posts MSG_STYLE_SAVE so the stashed
			// pendingStyle is applied on the main thread.
			StyleStore.load(appContext);
			styleHandler.sendEmptyMessage(MSG_STYLE_SAVE);
			super.run();
		}
	}

	/**
	 * Style chosen before an update dialog interrupted it: -1 none, 0 dy, 1 jxd.
	 */
	int selectedStyle = -1;

	class PendingStyleOpener implements UpdateHelper.DismissListener {

		@Override
		public void onUpdateDismissed() {
			// Replays the interrupted choice through consumePendingUpdate, sound and openStyle,
			// but without the analytics event the direct openers send.
			if (selectedStyle == 0) {
				if (consumePendingUpdate()) {
					selectedStyle = 0;
					return;
				}
				if (dySoundId != -1) {
					playSound(dySoundId);
				}
				openStyle("res_style_dy");
			} else if (selectedStyle == 1) {
				if (consumePendingUpdate()) {
					selectedStyle = 1;
					return;
				}
				if (jxdSoundId != -1) {
					playSound(jxdSoundId);
				}
				openStyle("res_style_jxd");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the SSO handler registered for this request code, if there is one.
		UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Time of the last back press that showed the hint; 0 means none yet.
	 */
	private long lastBackPressTime = 0L;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
		    long currentTime = System.currentTimeMillis();
			// A second back press within 2000 ms finishes the screen, e.g. presses at t and t+1500
			// exit, while t and t+2500 only show the hint again.
			if ((currentTime - lastBackPressTime) > 2000) {
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.txt_tab_again),
						Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				finish();
			}
		} else {
			// Keys other than a back key-down go to the default handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@SuppressLint("HandlerLeak")
	class ReloadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Handles MSG_STYLE_SAVE the same way as StyleHandler: apply pendingStyle, then open
			// the canvas.
			switch (msg.what) {
			case MSG_STYLE_SAVE:
				StyleStore.setStyle(pendingStyle);
				openDrawCanvas(pendingStyle);
				break;
			}
			super.handleMessage(msg);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		// The download manager is fetched before the listener is set, because the listener and
		// queryDownloadStatus both use it.
		this.downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		webView = (WebView) findViewById(R.id.web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new DownloadWebViewClient(this));
		webView.setWebChromeClient(new GuideChromeClient(this));
		webView.setDownloadListener(new GuideDownloadListener());
	}

	// Called by the download receiver once a download has finished.
	static void onDownloadFinished(GuideActivity activity, long downloadId) {
		// Static entry point used by the download receiver to reach the activity's cursor query.
		activity.queryDownloadStatus(downloadId);
	}

	/**
	 * Installs the downloaded APK on success when it is signed like this app, removes the entry on
	 * failure.
	 */
	private void queryDownloadStatus(long downloadId) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor cursor = downloadManager.query(query);
		// A null or empty cursor does nothing. Success hands the id to UpdateUtils.updateApk,
		// failure removes the entry, and other statuses are ignored.
		if (cursor != null && cursor.moveToFirst()) {
			int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			String fileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
			Log.i("test==", "filename:" + fileName);
			switch (status) {
			case DownloadManager.STATUS_SUCCESSFUL:
				UpdateUtils.updateApk(this, downloadId);
				break;
			case DownloadManager.STATUS_FAILED:
				downloadManager.remove(downloadId);
				break;
			default:
				break;
			}
		}
		// The cursor is closed whenever it exists, including when moveToFirst found no row.
		if (cursor != null) {
			cursor.close();
		}
	}

	@SuppressLint("NewApi") private class GuideDownloadListener implements
			DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
								String contentDisposition, String mimetype, long contentLength) {
			Toast.makeText(GuideActivity.this, R.string.cleanwiz_download, Toast.LENGTH_SHORT).show();
			Log.d("demo1", "outUrl:" + url);
			// The file is saved under the last URL segment, e.g. ".../files/app.apk" is stored as
			// "app.apk" in public Downloads.
			String name = url.substring(url.lastIndexOf("/") + 1);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

			// The media scan and the completion notification are applied only on API 11 and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			}
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
			GuideActivity.this.downloadManager.enqueue(request);
			// The receiver is registered once per activity, and the flag tells onDestroy to
			// unregister it.
			if (!receiverRegistered) {
				receiverRegistered = true;
				registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			}
		}
	}
}
