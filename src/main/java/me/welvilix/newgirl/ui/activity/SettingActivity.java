package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.util.Date;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.ui.FeedbackAgentEx;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.ToastUtil;
import me.welvilix.newgirl.util.UpdateUtils;

public class SettingActivity extends Activity {
	/**
	 * One day in milliseconds, 1000*60*60*24 = 86,400,000, the minimum gap between update tips.
	 */
	public static final long TIPS_TIME=1000*60*60*24;;
	private static final String MSG_SENDTO = "feedback@mail.example";
	private UpdateUtils upUtil;	
	private ImageView ivUpdate,ivTpush;
	private boolean updateTipsFlag = false;//更新标志
	private FeedbackAgentEx agent;
	private WebView webview;	
	/**
	 * Read through SharedPreferenceUtil with the built-in address as its argument, once when the
	 * activity instance is constructed.
	 */
	private String url=SharedPreferenceUtil.readServerUrl("http://download.example/download.php?action=ForAndroid&sys=welvilix");
	private DownloadManager dm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		ivUpdate = (ImageView) findViewById(R.id.iv_update);
		ivTpush = (ImageView) findViewById(R.id.iv_tpush);
		// The icon mirrors the persisted push setting, so the screen opens in the state last
		// chosen.
		boolean enable = SharedPreferenceUtil.readTpushEnable();
		if(enable){
			ivTpush.setImageResource(R.drawable.setting_on);
		}else{
			ivTpush.setImageResource(R.drawable.setting_off);
		}
		// UpdateUtils reports back through GUpdateListener; its updateTips callback highlights the
		// update icon.
		upUtil = new UpdateUtils(this,new GUpdateListener());
		dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);	
		//User 反馈
		agent=new FeedbackAgentEx(this);
		TextView tv_version = (TextView) findViewById(R.id.tv_version);
		String version = UpdateUtils.getVersionName(this);
		tv_version.setText("v"+version);
		
		initWeb();
	}
	private void initWeb(){
		webview=(WebView)findViewById(R.id.web);
		webview.getSettings().setJavaScriptEnabled(true);
		// Returning true after loading the URL in the same view keeps link navigation inside this
		// WebView instead of handing it to another app.
		webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {       
                view.loadUrl(url);                
                return true;
            }
        });
		webview.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int newProgress) {
				// Reveals the WebView once the page reports 100 percent progress.
				if (newProgress ==100) {
					webview.setVisibility(View.VISIBLE);
				}
			}
		});
		webview.setDownloadListener(new MyWebViewDownLoadListener());
		// Paired with unregisterReceiver in onDestroy; each completion broadcast is passed to
		// queryDownloadStatus with its id.
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	@SuppressLint("NewApi")
	private class MyWebViewDownLoadListener implements  DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype, long contentLength) {
            try {
            	Toast.makeText(SettingActivity.this, R.string.down, Toast.LENGTH_SHORT).show();
            	Log.d("demo1", "outUrl:"+url);
            	// The file name is the text after the last slash, so a/b/app.apk gives app.apk;
            	// with no slash, lastIndexOf returns -1 and the whole URL is used.
            	String name=url.substring(url.lastIndexOf("/")+1);	
            	DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            	// Media scanning and the completion notification are set only from Honeycomb on.
            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            		request.allowScanningByMediaScanner();
            		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            	}
            	// Saves under the public Downloads directory with that name; the id of the queued
            	// download later arrives in the completion broadcast.
            	request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            	dm.enqueue(request);
            	
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	class GUpdateListener implements UpdateUtils.UpdateListener{
		@Override
		public void updataRes() {
		}
		@Override
		public void updateTips() {
			showUpdateTips();			
		}
	}
	/**
	 * Always switches the icon to the highlighted image. It sets the tip flag and stores the new
	 * timestamp only when more than TIPS_TIME has passed; for example, a stored time 90,000,000 ms
	 * earlier exceeds 86,400,000 and is refreshed.
	 */
	private void showUpdateTips(){
		ivUpdate.setImageResource(R.drawable.guide_b_btn_update_p);
		long time=new Date().getTime();
		long last=SharedPreferenceUtil.readUpdateTime();
		if((time-last)>TIPS_TIME){
			updateTipsFlag=true;	
			SharedPreferenceUtil.editUpdateTime(time);
		}		
	}
	public void onClickEvent(View v){
		final int viewId = v.getId();								
		switch (viewId) {
		case R.id.title_btn_back:
			finish();
			break;				
		case R.id.iv_update:
			// The update icon only shows a toast with the current Wi-Fi state.
			ToastUtil.showToast(this,"wifi:"+NetworkUtil.isWifiConnected(this));
			break;
		case R.id.setting_update:
			update();
			break;
		case R.id.setting_share:
			share();
			break;
		case R.id.setting_store:
			loadStorePage();
			break;		
		case R.id.setting_contact:
			feedback();
			break;	
		case R.id.setting_tpush:
			setTpush();
			break;	
		case R.id.setting_copyright:
			copyRight();
			break;	
		default:
			break;
		}		
	}
	private void copyRight(){
		Intent intent = new Intent(this,CopyRightActivity.class);
		startActivity(intent);
	}
	private void setTpush(){
		boolean enable = SharedPreferenceUtil.readTpushEnable();
		// Flips the stored flag; registration with the push service and the saved token then
		// follow the new value.
		enable = enable ? false : true;
		SharedPreferenceUtil.editTpushEnable(enable);
		if(enable){
			ivTpush.setImageResource(R.drawable.setting_on);
			XGPushManager.registerPush(getApplicationContext());
			String token = XGPushConfig.getToken(this);
			// The token may still be empty right after registerPush, in which case nothing is
			// stored.
			if(!TextUtils.isEmpty(token)){
				SharedPreferenceUtil.editTpushToken(token);
			}
		}else{
			ivTpush.setImageResource(R.drawable.setting_off);
			XGPushManager.unregisterPush(getApplicationContext());
			// Disabling clears the stored token to an empty string.
			SharedPreferenceUtil.editTpushToken("");			
		}
		
	}
	private void feedback(){
		agent.startFeedbackActivity();
	}
	public void update(){		
		String serverVersion = SharedPreferenceUtil.readWebVersion();
		// An empty stored server version shows the no-update toast instead of the dialog.
		if(TextUtils.isEmpty(serverVersion)){
			Toast.makeText(this, R.string.soft_update_no,Toast.LENGTH_SHORT).show();
		}else{			
			// Opening the dialog resets the tip flag.
			updateTipsFlag=false;
			upUtil.showNoticeDialog(null);
		}		
	}
	
	public void share(){
		// A Chinese system language picks CnShareActivity and any other picks ShareActivity; both
		// receive the same share text under the content extra.
		if (LangUtils.isChinese(LangUtils.getSysLang())) {
			Intent intent = new Intent(this, CnShareActivity.class);
			intent.putExtra("content", getString(R.string.share_content));
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, ShareActivity.class);
			intent.putExtra("content", getString(R.string.share_content));
			startActivity(intent);
		}
	}		
	public void mail(){
		 Intent theIntent = new Intent(android.content.Intent.ACTION_SEND);  
		 String theSubject = getString(R.string.feedback_title);
		 String theBody = getString(R.string.feedback_msg);  
		 theIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{MSG_SENDTO});  
		 theIntent.putExtra(android.content.Intent.EXTRA_TEXT, theBody);  
		 theIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, theSubject);  
		 theIntent.setType("message/rfc822");  
		 // Checks whether any activity can handle the mail intent; if none can, the app's web
		 // address opens in a viewer instead.
		 Boolean hasSendRecipients = (getPackageManager().queryIntentActivities(theIntent, 0).size() > 0);  
		 if (hasSendRecipients)  
		   startActivity(theIntent);  
		 else{  
		  Uri uri = Uri.parse(getString(R.string.welvilix_url));
		  Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		  startActivity(intent);  
		 }
	}		
	public void store(){
		try {
			// Builds the recommendation query with lang 0 for Chinese and 1 otherwise, fixed
			// appid, sys and channel values and the app version, then opens it in WebviewActivity.
			String lang = LangUtils.isChinese(LangUtils.getSysLang()) ? "0" : "1";
			String appid = "welvilix";
			String sys = "1";
			String version = MyApp.getVersion(this);
			String channel = "1";

			StringBuffer url = new StringBuffer("http://recommend.example/getRecommendUrl.php");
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
	public void loadStorePage(){		
		webview.loadUrl(url);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing id yields 0, which is then looked up like any other id.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			queryDownloadStatus(id);//查询下载状态
		}	
	};

	/**
	 * 查询下载状态
	 * @param id
	 */
	private void queryDownloadStatus(long id){
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);//筛选下载任务，传入任务ID，可变参数
		Cursor c = dm.query(query);
		// moveToFirst is false when no row matches the id, so nothing is acted on; the cursor is
		// still closed below.
		if(c!=null && c.moveToFirst()){
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));//获取下载状态
			String  filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
			Log.i("test==", "filename:"+filename);
			switch(status){
			case DownloadManager.STATUS_SUCCESSFUL:
				UpdateUtils.updateApk(this, id);//启动安装程序
				break;
			case DownloadManager.STATUS_FAILED:
				// Failed downloads are removed; other states, such as running or paused, are
				// ignored.
				dm.remove(id);//删除下载失败的文件
			}
		}
		if(c!=null){
			c.close();
		}
	}
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
