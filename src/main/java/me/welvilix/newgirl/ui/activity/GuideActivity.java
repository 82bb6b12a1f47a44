/*
 * Runs the start screen, where the user picks one of two drawing styles, switches sound on or off,
 * or opens history, settings and the resource download check. Each time the screen returns to the
 * foreground it checks for app updates through UpdateUtils, starts resource initialisation when
 * DrawResourceMgr still needs it, and syncs the feedback conversation. The resFlag and
 * updateTipsFlag fields then decide whether a style choice goes straight to drawing. If
 * DrawResourceMgr.initResource still has to run, that happens on a worker thread, and FaceHandler
 * finishes the same build-and-open steps on the main thread. A WebView in the layout queues its
 * file downloads in DownloadManager, and a broadcast receiver passes each successful download to
 * UpdateUtils.updateApk.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.NotifyService;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.service.ResourceService;
import me.welvilix.newgirl.task.BtnListener;
import me.welvilix.newgirl.task.DownloadTask;
import me.welvilix.newgirl.ui.FeedbackAgentEx;
import me.welvilix.newgirl.ui.util.AnalyAgent;
import me.welvilix.newgirl.ui.util.ResInitUtil;
import me.welvilix.newgirl.util.DialogManager;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.PhoneUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.ToastUtil;
import me.welvilix.newgirl.util.UpdateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideActivity extends Activity implements ResInitUtil.ResInitListener, AdapterView.OnItemClickListener {

	/**
	 * 24*60*60*1000 = 86,400,000 ms. appTop loads the page into the WebView at most once per this
	 * interval.
	 */
	public static final long REPEAT_TIME = 24*60*60*1000;//24h
	/**
	 * Minimum gap, in milliseconds, between two update tips armed by showUpdateTips.
	 */
	public static final long TIPS_TIME = 24*60*60*1000;//24h
	/**
	 * Message sent by ResThread once resources are initialised; FaceHandler reacts to it.
	 */
	private final static int R_HD_RELOAD_DONE = 3;
	private Activity mActivity;
	private Context mContext;
	private ImageView ivGuide;
	private ImageView ivSound;
	private ImageView ivSetting;
	private ImageView iv_history;
	private ImageView iv_tip_download;
	/**
	 * Mirrors the stored sound preference. playMusic plays nothing while it is false.
	 */
	private boolean soundFlag = false;
	/**
	 * True only once drawing resources are ready, set in onResume or onResInitDone. While false,
	 * checkBeforeDraw blocks every style choice.
	 */
	private boolean resFlag = false;
	/**
	 * Armed by showUpdateTips at most once per TIPS_TIME. The next style choice consumes it and
	 * shows the update dialog instead of drawing.
	 */
	private boolean updateTipsFlag = false;
	private DialogManager dialogManager;
	private FaceHandler handler;
	private UpdateUtils upUtil;
	/**
	 * Style waiting for background initialisation; FaceHandler reads it after ResThread finishes.
	 */
	private String goStyle;
	private FeedbackAgentEx agent;
	private GuideDialogMgr dMgr;
	private UMSocialService mController;
	private WebView webview;
	private DownloadManager dm;
	private boolean isCn = false;
	/**
	 * Address loaded into the WebView by appTop; a stored server address replaces the default.
	 */
	private String url = SharedPreferenceUtil.readServerUrl("http://www.apphub.example/download.php?action=ForAndroid&sys=welvilix");
	/**
	 * Registered in initWeb for download-complete broadcasts. A missing id extra falls back to 0,
	 * which queryDownloadStatus then uses as its filter.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            queryDownloadStatus(id);
        }
    };
    /**
     * Makes onResume run the update check once after onCreate and once after each onRestart, not
     * on every resume.
     */
    private boolean needUpdate = true;
    /**
     * Style chosen while drawing was blocked: 0 for dy, 1 for jxd, -1 for none yet.
     * DismissListener retries this choice when the update dialog closes.
     */
    int tmpId = -1;
    //sound
    private int raw_item = -1;
    private int raw_dy = -1;
    private int raw_jxd = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MyApp) MyApp.app()).finishSplashActivity();
		setContentView(R.layout.activity_guide);
		mActivity = this;
		mContext = this;
		handler = new FaceHandler();
		ivGuide = (ImageView) findViewById(R.id.iv_guide_tip);
		ivSound = (ImageView) findViewById(R.id.iv_guide_sound);
		iv_history = (ImageView) findViewById(R.id.guide_history);
		ivSetting = (ImageView) findViewById(R.id.iv_guide_setting);
		iv_tip_download = (ImageView) findViewById(R.id.iv_tip_download);
		isCn = LangUtils.isChinese(LangUtils.getSysLang());
		boolean flag = SharedPreferenceUtil.readNewRes();
		// The download badge shows only while the stored new-resource flag is set.
		iv_tip_download.setVisibility(flag?View.VISIBLE:View.INVISIBLE);
		upUtil = new UpdateUtils(mActivity, new GUpdateListener());
		if(isCn) {
			ivGuide.setImageResource(R.drawable.guide_tip_c);
			iv_history.setImageResource(R.drawable.btn_history_sel_c);
		}else {
			ivGuide.setImageResource(R.drawable.guide_tip_e);
			iv_history.setImageResource(R.drawable.btn_history_sel_e);
		}
		// One stream only, so at most one effect plays at a time.
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		raw_dy = soundPool.load(this, R.raw.dy, 1);
		raw_jxd = soundPool.load(this, R.raw.jxd, 1);
		raw_item = soundPool.load(mContext, R.raw.item, 1);
		// Read before checkSound so the sound icon matches the stored setting.
		soundFlag = SharedPreferenceUtil.readSoundOn();
		checkSound();
		keyhash();
		dialogManager = new DialogManager(mContext);
		mController = UMServiceFactory.getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);
		// Registers the download receiver; onDestroy unregisters it, so this must run during
		// creation.
		initWeb();
		dMgr = new GuideDialogMgr(mContext);
		// animator
		final View roundOL = findViewById(R.id.l_o_round);
		final View roundIL = findViewById(R.id.l_i_round);
		final View roundOR = findViewById(R.id.r_o_round);
		final View roundIR = findViewById(R.id.r_i_round);
		Animation aniOL = AnimationUtils.loadAnimation(mContext, R.anim.guide_round_w);
		Animation aniIL = AnimationUtils.loadAnimation(mContext, R.anim.guide_round_n);
		final Animation aniOR = AnimationUtils.loadAnimation(mContext, R.anim.guide_round_w);
		Animation aniIR = AnimationUtils.loadAnimation(mContext, R.anim.guide_round_n);
		roundOL.startAnimation(aniOL);
		roundIL.startAnimation(aniIL);
		roundOR.startAnimation(aniOR);
		roundIR.startAnimation(aniIR);

		// Makes the first onResume perform the update check.
		needUpdate = true;
		
		//push
		String pushStr = getIntent().getStringExtra("pushUpdate");
		// A launch intent may carry a JSON update description under pushUpdate.
		if(!TextUtils.isEmpty(pushStr)) {
			pushUpdate(pushStr);
		}
	}

	/**
	 * optString yields an empty string for a missing key, and a parse error leaves all four fields
	 * empty. The dialog appears only when both version and url are present and the pushed version
	 * is newer than the installed version name.
	 */
	private void pushUpdate(String pushStr) {
		String version="", size="", info="", url="";
		try {
			JSONObject json = new JSONObject(pushStr);
			version = json.optString("version");
			size = json.optString("size");
			info = json.optString("info");
			url = json.optString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(TextUtils.isEmpty(version) || TextUtils.isEmpty(url)) {
			//error
		} else {
			boolean flag = UpdateUtils.chkIsUpdateByVersionName(UpdateUtils.getVersionName(mContext), version);
			if(flag) {
				upUtil.showNoticeDialog(new DismissListener(), version, size, info, url);
			}
		}
	}

	/**
	 * Starts NotifyService with the notify type as its extra.
	 */
	private void checkUpdateNotify() {
		Intent intent = new Intent(mContext, NotifyService.class);
		intent.putExtra(NotifyService.EXTRA_TYPE, NotifyService.TYPE_NOTIFY);
		startService(intent);
	}

	//Sound
	private void checkSound() {
		if (soundFlag) {
			ivSound.setImageResource(R.drawable.guide_sound_on);
		} else {
			ivSound.setImageResource(R.drawable.guide_sound_off);
		}
	}
	/**
	 * Flips the stored preference, then re-reads it so soundFlag always follows the stored value.
	 */
	private void changeSound() {
		boolean flag = SharedPreferenceUtil.readSoundOn();
		SharedPreferenceUtil.editSoundOn(!flag);
		soundFlag = SharedPreferenceUtil.readSoundOn();
		checkSound();
	}
	//KeyHash
	public void keyhash() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					"me.welvilix.mygirl",
			PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				android.util.Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		AnalyAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * JavaScript is on, links open in the same view, the view becomes visible when progress
	 * reaches 100, and downloads go to DownloadManager.
	 */
	@SuppressLint("SetJavaScriptEnabled") private void initWeb() {
		dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		webview = (WebView) findViewById(R.id.web);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {  
		    @Override  
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
		        // Returning true after loading keeps navigation inside this WebView instead of
		        // handing the link to another app.
		        view.loadUrl(url);  
		        return true;  
		    }
		});
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				if(newProgress==100){
					webview.setVisibility(View.VISIBLE);
				}
			}
		});
		webview.setDownloadListener(new MyWebViewDownLoadListener());
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	@SuppressLint("NewApi")
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
        public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype, long contentLength) {
            Toast.makeText(GuideActivity.this, R.string.cleanwiz_download, Toast.LENGTH_SHORT).show();
            Log.d("demo1", "outUrl:" + url);
            String name = url.substring(url.lastIndexOf("/") + 1);
            
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // These request options exist only from Honeycomb on, so older systems skip them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            dm.enqueue(request);
        }
    }
    
    /**
     * Looks up the download by id. A successful download is handed to UpdateUtils.updateApk, a
     * failed one is removed from DownloadManager, and other states are ignored.
     */
    private void queryDownloadStatus(long realId){
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(realId);
        Cursor c = dm.query(query);
        if(c!=null&&c.moveToFirst()){
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            
            String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            Log.i("test==", "filename:"+filename);
            
            switch(status){
            case DownloadManager.STATUS_SUCCESSFUL:
                UpdateUtils.updateApk(GuideActivity.this, realId);
                break;
            case DownloadManager.STATUS_FAILED:
                dm.remove(realId);
                break;
            default:
                break;
            }
        }
        // The cursor is closed even when moveToFirst found no row.
        if(c!=null) {
            c.close();
        }
    }
	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from another screen triggers a fresh update check in onResume.
		needUpdate = true;
	}
	@Override
	protected void onResume() {
		if(needUpdate) {
			// Cleared first so this resume runs only one update check.
			needUpdate = false;
			upUtil.checkUpdate(this);
		}
		// When initialisation starts here, resFlag stays false until onResInitDone reports
		// completion.
		if(DrawResourceMgr.needResInit()) {
			//check res
			new ResInitUtil().resInit(this, false, PhoneUtil.isNew(this));
			resFlag = false;
		}else {
			resFlag = true;
		}
		// A fresh feedback agent on each resume; developer replies set the stored feedback-new
		// flag through FeedBackListener.
		agent = new FeedbackAgentEx(this);
		agent.getDefaultConversation().sync(new FeedBackListener());
		AnalyAgent.onResume(this);
		super.onResume();
	}

	/** 
	 * click event
	 * @param v
	 */
	public void onClickEvent(View v) {
		// Dispatches by the id of the clicked view; unknown ids do nothing.
		switch (v.getId()) {
		case R.id.iv_guide_sound:
			changeSound();
			break;
		case R.id.guide_history:
			MyApp app = MyApp.getInstance();
			app.getUserInfo();
			//sound
			playMusic(raw_item);
			// Stores the hall wifi preference before HallActivity opens.
			SharedPreferenceUtil.editHallWifi(true);
			startActivity(new Intent(this, HallActivity.class));
			break;
		case R.id.left_girl:
			chooseDy();
			break;
		case R.id.right_girl:
			chooseJxd();
			break;
		case R.id.iv_guide_setting:
			// Restores the normal settings icon that showUpdateTips swapped for the highlighted
			// one.
			ivSetting.setImageResource(R.drawable.guide_btn_setting);
			Intent i = new Intent();
			i.setClass(this, SettingActivity.class);
			startActivity(i);
			break;
		case R.id.iv_guide_download:
			String oldJsonVersion = SharedPreferenceUtil.readOldJsonVer();
			String jsonVersion = SharedPreferenceUtil.readJsonVer();
			// Shows the cache dialog when the stored JSON version differs from the old one, or
			// when the update preference is off. A null old version falls through to the
			// preference test alone; otherwise a no-update toast appears.
			if((oldJsonVersion!=null&&!oldJsonVersion.equals(jsonVersion))||!SharedPreferenceUtil.readUpdate()) {
				dMgr.showCache(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Re-read after the dialog closes, so the badge reflects whatever the
						// dialog stored, tested by the same condition.
						String oldJsonVersion = SharedPreferenceUtil.readOldJsonVer();
						String jsonVersion = SharedPreferenceUtil.readJsonVer();
						if((oldJsonVersion!=null&&!oldJsonVersion.equals(jsonVersion))||!SharedPreferenceUtil.readUpdate()) {
							iv_tip_download.setVisibility(View.VISIBLE);
						}else {
							iv_tip_download.setVisibility(View.INVISIBLE);
						}
					}
					
				});
			}else {
				ToastUtil.showToast(mContext, R.string.soft_update_no);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * If more than REPEAT_TIME has passed since the stored time, loads the page into the WebView
	 * and stores now. For example, a load 10 h ago gives 36,000,000 ≤ 86,400,000, so
	 * WebviewActivity opens with the recommend query instead.
	 */
	private void appTop() {
		long time = new Date().getTime();
		if(time-SharedPreferenceUtil.readCleanWiz()>REPEAT_TIME) {
			webview.loadUrl(url);
			SharedPreferenceUtil.editCleanWiz(time);
		}else {
			try {
				// lang is 0 for a Chinese system language, 1 otherwise.
				String lang = LangUtils.isChinese(LangUtils.getSysLang()) ? "0" : "1";
				String appid = "welvilix";
				String sys = "1";
				String version = MyApp.getVersion(this);
				String channel = "1";
				StringBuffer uriStr = new StringBuffer("http://www.sketchstudio.example/getRecommendUrl.php");
				uriStr.append("?");
				uriStr.append("lang=").append(lang).append("&");
				uriStr.append("appid=").append(appid).append("&");
				uriStr.append("sys=").append(sys).append("&");
				uriStr.append("version=").append(version).append("&");
				uriStr.append("channel=").append(channel);
				Intent intent = new Intent(this, WebviewActivity.class);
				intent.putExtra("url", uriStr.toString());
				startActivity(intent);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * If drawing is blocked, remembers 1 so DismissListener can retry. Otherwise it plays the
	 * style sound, starts drawing and records the analytics event.
	 */
	private void chooseJxd() {
		if(checkBeforeDraw()) {
			tmpId = 1;
			return;
		}
		if(raw_jxd!=-1) {
			playMusic(raw_jxd);
		}
		startDraw("res_style_jxd");
		AnalyAgent.onBtnGuide(this, "gmListJxd");
	}
	
	/**
	 * Same flow as chooseJxd, using 0 and the dy style.
	 */
	private void chooseDy() {
		if(checkBeforeDraw()) {
			tmpId = 0;
			return;
		}
		if(raw_dy!=-1) {
			playMusic(raw_dy);
		}
		startDraw("res_style_dy");
		AnalyAgent.onBtnGuide(this, "gmListDy");
	}
	
	/**
	 * The folder name is the URL's file name without its extension; the default ends in
	 * androidsrc.zip, giving androidsrc under the app files directory. A non-empty folder is used
	 * as a style directly; otherwise a confirm dialog offers to start DownloadTask for the same
	 * address.
	 */
	private void down() {
		String url = SharedPreferenceUtil.readServerUrl("http://sketchstudio.example/android/source-tq/20140826/androidsrc.zip");
		String fileName = url.substring(url.lastIndexOf("/")+1);
		String destName = fileName.substring(0, fileName.lastIndexOf("."));
		File destDir = new File(mContext.getFilesDir().getPath(), destName);
		if(destDir.exists()&&destDir.list().length!=0) {
			String style = destName;
			DrawResourceMgr.buildDownStyleResource(this, destDir.getAbsolutePath(), style);
			gotoDrawFaceActivity(style);
		}else {
			dialogManager.showDownTipDialog(R.string.need_down,
					R.string.btn_cancel, R.string.btn_confrim, new BtnListener() {
						@Override
						public void onBtn2Click() {
							new DownloadTask(GuideActivity.this.mContext, SharedPreferenceUtil.readServerUrl("http://sketchstudio.example/android/source-tq/20140826/androidsrc.zip"), false, dialogManager).execute();
						}
						@Override
						public void onBtn1Click() {
							dialogManager.cancelDownDialog();
						}
					});
		}
	}
	
	/**
	 * An empty stored server version only shows the no-update toast. Otherwise it clears the
	 * pending tip and shows the dialog with no dismiss listener.
	 */
	private void update() {
		String serverVersion = SharedPreferenceUtil.readWebVersion();
		if(TextUtils.isEmpty(serverVersion)) {
			Toast.makeText(this, R.string.soft_update_no, Toast.LENGTH_SHORT).show();
			return;
		}
		updateTipsFlag = false;//user click
		upUtil.showNoticeDialog(null);
	}
	
	/**
	 * @return true when resources are not ready yet, or when the update dialog is shown instead
	 */
	private boolean checkBeforeDraw() {
		if(!resFlag) {
			return true;
		}else {
			if(updateTipsFlag) {
				// Cleared before the dialog shows, so after it closes the same choice, retried by
				// DismissListener, goes through.
				updateTipsFlag = false;
				upUtil.showNoticeDialog(new DismissListener());
				return true;
			}else {
				return false;
			}
		}
	}
	
	/**
	 * Builds the same recommend query as appTop, but hands it to whatever app handles ACTION_VIEW
	 * rather than WebviewActivity.
	 */
	private void go2Rec() {
		try {
			String lang = LangUtils.isChinese(LangUtils.getSysLang()) ? "0" : "1";
			String appid = "welvilix";
			String sys = "1";//Android
			String version = MyApp.getVersion(mActivity);
			String channel = "1";
			StringBuffer uriStr = new StringBuffer("http://www.sketchstudio.example/getRecommendUrl.php");
			uriStr.append("?");
			uriStr.append("lang=").append(lang).append("&");
			uriStr.append("appid=").append(appid).append("&");
			uriStr.append("sys=").append(sys).append("&");
			uriStr.append("version=").append(version).append("&");
			uriStr.append("channel=").append(channel);
			Uri uri = Uri.parse(uriStr.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the feedback screen and clears the stored new-reply flag.
	 */
	private void feedback() {
		agent.startFeedbackActivity();
		SharedPreferenceUtil.editFeedbackNew(false);
	}
	
	/**
	 * Always highlights the settings icon, but arms the tip only after TIPS_TIME. For example, a
	 * last tip 30 h ago gives 108,000,000 > 86,400,000, so the flag is set and the current time
	 * stored.
	 */
	private void showUpdateTips() {
		ivSetting.setImageResource(R.drawable.guide_btn_setting_p);
		long time = new Date().getTime();
		long last = SharedPreferenceUtil.readUpdateTime();
		if(time-last>TIPS_TIME) {
			updateTipsFlag = true;
			SharedPreferenceUtil.editUpdateTime(time);
		}
	}
	
	/**
	 * Retries the style kept in tmpId once an update dialog closes. If still blocked, it keeps the
	 * same id; unlike the choose methods it records no analytics event.
	 */
	class DismissListener implements UpdateUtils.DialogListener {
		@Override
		public void doOnDismiss() {
			if(tmpId==0) {
				if(checkBeforeDraw()) {
					tmpId = 0;
					return;
				}
				if(raw_dy!=-1) {
					playMusic(raw_dy);
				}
				startDraw("res_style_dy");
			}else if(tmpId==1) {
				if(checkBeforeDraw()) {
					tmpId = 1;
					return;
				}
				if(raw_jxd!=-1) {
					playMusic(raw_jxd);
				}
				startDraw("res_style_jxd");
			}
		}
	}
	
	/**
	 * When resources still need initialising, stores the style and leaves the rest to ResThread
	 * and FaceHandler. Otherwise it builds the style and opens drawing at once.
	 */
	private void startDraw(String style) {
		if(DrawResourceMgr.needResInit()) {
			goStyle = style;
			new ResThread().start();
		}else {
			DrawResourceMgr.buildStyleResource(style);
			gotoDrawFaceActivity(style);
		}
	}

	@SuppressLint("HandlerLeak")
	class FaceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R_HD_RELOAD_DONE:
				DrawResourceMgr.buildStyleResource(goStyle);
				gotoDrawFaceActivity(goStyle);
				break;
			}
			super.handleMessage(msg);
		}
	}

	@SuppressLint("HandlerLeak")
	class ResHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R_HD_RELOAD_DONE:
				DrawResourceMgr.buildStyleResource(goStyle);
				gotoDrawFaceActivity(goStyle);
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Initialises resources off the main thread, then signals completion through the activity's
	 * FaceHandler.
	 */
	class ResThread extends Thread {
		public void run() {
			DrawResourceMgr.initResource(mContext);	
			handler.sendEmptyMessage(R_HD_RELOAD_DONE);
			super.run();
		}
	}

	private void gotoDrawFaceActivity(String style) {
		Intent intent = new Intent(mActivity, DrawCanvasActivity.class);
		intent.putExtra("bundle_key_style", style);
		startActivity(intent);
	}
	
	/**
	 * Add Sound music.
	 * @param soundID
	 */
	private SoundPool soundPool;
	/**
	 * Created with the activity on the main thread; updataRes posts its badge change through it so
	 * the view is touched there whichever thread calls.
	 */
	private Handler mHandler = new Handler();
	private boolean clFlag = false;
	private boolean crFlag = false;
	/**
	 * Plays at full volume on both channels, priority 0, no loop, normal rate, on a new thread,
	 * and only while sound is on.
	 */
	private void playMusic(final int soundID) {
		if(soundFlag) {
			new Thread() {
				public void run() {
					soundPool.play(soundID, 1, 1, 0, 0, 1);
				}
			}.start();
		}
	}

	@Override
	public void onResInitDone() {
		// Called by ResInitUtil when the initialisation started in onResume completes, unblocking
		// style choices.
		resFlag = true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions 0, 1 and 2 map to dy, jxd and the resource download; other positions do
		// nothing.
		switch(position) {
		case 0:
			chooseDy();
			break;
		case 1:
			chooseJxd();
			break;
		case 2:
			down();
			break;
		}
	}

	class GUpdateListener implements UpdateUtils.UpdateListener {
		@Override
		public void updateTips() {
			// Arms the update tip and asks NotifyService for a notification.
			showUpdateTips();
			checkUpdateNotify();
		}
		
		@Override
		public void updataRes() {
			// Drops both cached style lists held by DrawResourceMgr.
			DrawResourceMgr.gmListDy = null;
			DrawResourceMgr.gmListJxd = null;
			final boolean flag = SharedPreferenceUtil.readNewRes();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					iv_tip_download.setVisibility(flag?View.VISIBLE:View.INVISIBLE);
				}
			});
			// when wifi and need update download
			Log.d("demo3", "updataRes^^^^^^^^^^^^^^^^^^^^^^");
			// The background resource service starts only on wifi and when the cache-resources
			// preference is on.
			if(NetworkUtil.checkWifi(mActivity) && SharedPreferenceUtil.readCacheRes()) {
				//Resource Service
				Intent intent = new Intent(mContext, ResourceService.class);
				GuideActivity.this.startService(intent);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the social sign-on handler registered for this request code, if
		// there is one.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	class FeedBackListener implements Conversation.SyncListener {
		@Override
		public void onReceiveDevReply(List<DevReply> replies) {
			// Any non-empty list of developer replies sets the stored feedback-new flag; user
			// replies are ignored.
			if(replies!=null&&replies.size()>0) {
				SharedPreferenceUtil.editFeedbackNew(true);
			}
		}
		
		@Override
		public void onSendUserReply(List<Reply> replies) {
			
		}
	}
	
	/**
	 * Time of the last back press that showed the exit toast.
	 */
	private long exitTime=0;  
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    if((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN){  
	        // A second back press within 2000 ms finishes and exits. For example, presses at t and
	        // t+1500 exit, while t+2500 shows the toast again and resets exitTime. Back is always
	        // consumed.
	        if((System.currentTimeMillis()-exitTime) > 2000){  
	            Toast.makeText(getApplicationContext(), getString(R.string.txt_tab_again), Toast.LENGTH_SHORT).show();  
	            exitTime = System.currentTimeMillis();
	        }else{
	            finish();
	            System.exit(0);
	        }
	        return true;  
	    }
	    return super.onKeyDown(keyCode, event);
	}  
}
