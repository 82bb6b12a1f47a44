/*
 * Checks a remote server for a newer app build, downloads it and installs it only after a
 * signature check. checkUpdate starts a CheckThread that posts device and app details to the
 * stored update URL. doCheckUpdate then parses the JSON reply, and downUrl copies its msg fields
 * into static fields and preferences, refreshing two cached resource JSON files when the jsontime
 * value changes. The thread reports to mHandler with VERSION_UPDATE, VERSION_NEWEST or
 * VERSION_ERROR. showNoticeDialog shows the values from the last check and calls update, which
 * opens the store or queues a DownloadManager download whose id updateApk later uses to find and
 * install the file.
 */
package me.welvilix.newgirl.util;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.MyConstants;
import me.welvilix.rescache.MyImageLoader;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtils {
    private UpdateListener listener = null;
	/**
	 * These static fields are shared by every instance: downUrl writes them on the check thread,
	 * and CheckThread and showNoticeDialog read them later. They stay null until a check gets a
	 * reply with status ok.
	 */
	private static String apkInfo;
	private static String apksize;
	private static String serverVersion;
	private static String resourcezip;
	private static String jsonVersion;
	private static String serviceurl;
	private static String downApkUrl;
	
	   /**
	    * Values of Message.what that the check thread sends to mHandler.
	    */
	   public static final int VERSION_NEWEST = 3;
	    public static final int VERSION_UPDATE = 4;
	    public static final int VERSION_ERROR = 5;
		private final Context mContext;
	    /**
	     * Created without a Looper argument, so it binds to the thread that builds this object,
	     * which must therefore have a Looper. Toasts for NEWEST and ERROR appear only when
	     * inBackground is false, while UPDATE always reaches listener.updateTips.
	     */
	    private Handler mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case VERSION_NEWEST:
	                    if (!inBackground)
	                        Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_SHORT).show();
	                    break;
	                case VERSION_UPDATE:
	                    Log.d("demo1", "VERSION_UPDATE");
	                    if (listener != null) {
	                        listener.updateTips();
	                    }
	                    break;
	                case VERSION_ERROR:
	                    if (!inBackground)
	                        Toast.makeText(mContext, R.string.soft_update_again, Toast.LENGTH_SHORT).show();
	                    break;
	            }
	        }
	    };
	    
	    /**
	     * Id of the last queued download; it stays 0 until an enqueue succeeds.
	     */
	    private long downid = 0;
	    /**
	     * Written by checkUpdate before the thread starts and read on the handler thread, so a
	     * second checkUpdate call before the first one finishes also changes whether the first one
	     * shows toasts.
	     */
	    private boolean inBackground = true;
	    
	    /**
	     * updataRes is called from downUrl on the check thread, not the UI thread; updateTips is
	     * called on mHandler's thread.
	     */
	    public interface UpdateListener{
	        void updataRes();
	        void updateTips();
	    }

	    public UpdateUtils(Context context) {
	        this.mContext = context;
	        try {
	            TelephonyManager telephonyManager = (TelephonyManager) context
	                    .getSystemService(Context.TELEPHONY_SERVICE);
	            String versionname = "";
	            PackageManager pm = context.getPackageManager();
	            PackageInfo pInfo = pm.getPackageInfo("me.welvilix.mygirl", 0);
	            versionname = pInfo.versionName;
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	    public UpdateUtils(Context context, UpdateListener listener) {
	        this(context);
	        this.listener = listener;
	    }

	    /**
	     * With this handler the built-in toasts and the listener are skipped; an update message
	     * carries the keys info, size, version and downurl in its Bundle.
	     */
	    public UpdateUtils(Context context, Handler msgHandler) {
	        this(context);
	        this.mHandler = msgHandler;
	    }

	    /**
	     * isGooglePlay gates the choice. When it is true, the store is used only if hasGooglePlay
	     * finds it on the device. Otherwise a Chinese system language always forces the direct
	     * download, and any other language uses the store when it is present.
	     */
	    public void update(Context context, String downurl, String version){
	        boolean isSupportGP = ApkUtils.isGooglePlay(context);
	        
            if (isSupportGP) {
                isSupportGP = ApkUtils.hasGooglePlay(context);
            // 不是中文，才判断手机里是否有google play商店
            } else if (LangUtils.isChinese(LangUtils.getSysLang())) {
                isSupportGP = false;
            } else {
                isSupportGP = ApkUtils.hasGooglePlay(context);
            }
	        
	        
	        if (isSupportGP) {
	            // 用google play 更新
	            ApkUtils.openStore(context);
	            
	        } else {
	         // 用sd卡更新
                welvilixUpdate(context, downurl, version);
	        }
	    }
	    
	    /**
	     * Only URLs starting with "http" (https included) are queued; any other string does
	     * nothing, with no message. For version "2.1" the file goes to the public Downloads folder
	     * as WelviLix_2.1.apk.
	     */
	    public void welvilixUpdate(Context context, String downurl, String version) {

	        if (downurl.startsWith("http")) {
	            DownloadManager.Request down = new DownloadManager.Request(Uri.parse(downurl));
	            down.setShowRunningNotification(true);
	            String title = new StringBuilder().append(context.getString(R.string.app_name))
	                    .append(context.getString(R.string.soft_updating)).toString();
	            down.setTitle(title);
	            down.setVisibleInDownloadsUi(true);
	            down.setDescription(version);

	            down.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "WelviLix_"
	                    +version
	                    +".apk");

	            DownloadManager manager = (DownloadManager) context
	                    .getSystemService(Context.DOWNLOAD_SERVICE);

	            // The id is kept both here and in MyApp so that updateApk can be given it later;
	            // if enqueue throws, the exception is printed and downid keeps its earlier value.
	            try {
	                downid = manager.enqueue(down);
	                MyApp.getInstance().setDownid(downid);
	            } catch (RuntimeException e) {
	                e.printStackTrace();
	            }
	            
	        }
	    }
	    
	    /**
	     * Looks up the download row by id, turns its local URI into a File and installs it only
	     * when the archive is signed like this app. If no row matches the id, nothing happens, and
	     * any exception is printed.
	     */
	    public static void updateApk(Context context, long downid){
	        try {
	            DownloadManager manager = (DownloadManager) context
	                    .getSystemService(Context.DOWNLOAD_SERVICE);
	            DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
	            myDownloadQuery.setFilterById(downid);

	             Cursor myDownload = manager.query(myDownloadQuery);
	             if (myDownload.moveToFirst()) {
	                 int fileUriIdx =
	                         myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

	                 String fileUri = myDownload.getString(fileUriIdx);

	                 File file = new File(Uri.parse(fileUri).getPath());
	                 // Handle a downloaded file. The download manager queue
	                 // re-attempts and provides user notification for
	                 // completed/failed downloads.
	                 if (isSignedLikeInstalledApp(context, fileUri)) {
	                     ApkUtils.installApk(context, file);
	                 } else {
	                     Log.w("UpdateUtils", "downloaded apk signature does not match installed app");
	                 }
	             }
	             myDownload.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	    /**
	     * A file: URI is reduced to its path, and any other string is passed to the archive parser
	     * unchanged. The result is true only if the archive has at least one signature, has this
	     * app's package name, and its signature array equals the installed one element by element
	     * and in order.
	     */
	    private static boolean isSignedLikeInstalledApp(Context context, String fileUri) {
	        if (fileUri == null) {
	            return false;
	        }
	        Uri uri = Uri.parse(fileUri);
	        String path = "file".equalsIgnoreCase(uri.getScheme()) ? uri.getPath() : fileUri;
	        if (path == null) {
	            return false;
	        }
	        try {
	            PackageManager pm = context.getPackageManager();
	            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
	            if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
	                return false;
	            }
	            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
	            return context.getPackageName().equals(archive.packageName)
	                    && installed.signatures != null
	                    && Arrays.equals(installed.signatures, archive.signatures);
	        } catch (PackageManager.NameNotFoundException e) {
	            return false;
	        }
	    }
	    
	    /**
	     * Defaults to a background check, so only the listener hears about updates, with no
	     * toasts.
	     */
	    public void checkUpdate(Context context){
	        checkUpdate(context, true);
	    }

	    public void checkUpdate(Context context, boolean background) {
	        inBackground = background;
	        new CheckThread().start();
	    }

	    // 校验
	    public boolean doCheckUpdate(Context context) {
	        // postSync blocks, so this must run off the main thread, as CheckThread does. It
	        // returns true only when the reply is JSON with status ok, every required msg field is
	        // present and the server version is higher than the installed one.
	        boolean isupdate = false;
	        FinalHttp fh = new FinalHttp();
	        AjaxParams params = new AjaxParams();
            params.put("uid", AndroidUtil.getUdid(context));

            // 校验的事件类型
            params.put("action", "checkfile");
            // 平台信息
            params.put("version", MyApp.getVersion(context));
            params.put("type", "android");
            params.put("channel", MyConstants.APK_CHANNEL);
            params.put("lang", LangUtils.getSysLang());

            // 用户信息
            params.put("token", SharedPreferenceUtil.readTpushToken());
	        // The server URL comes from preferences, with a built-in default; a null reply means
	        // no update.
	        String result = (String) fh.postSync(SharedPreferenceUtil.readServerUrl("http://update.example/android/truecheckfile.php"), params);
	        isupdate = false;
	        if (result == null) {
	            return isupdate;
	        }
	        
	        boolean isJson = false;
			try {
				// This first parse only tests whether the reply is valid JSON, and the object is
				// built again below.
				if (new JSONObject(result) instanceof JSONObject) {
				    isJson = true;
				}
			} catch (JSONException e) {
			}
			
			if(isJson) {
				isupdate = false;
		        JSONObject jsonObject = null;
		        try {
		       
		            jsonObject = new JSONObject(result);
		        } catch (JSONException e2) {
		        }
		        // A status other than "ok" returns early and leaves the stored web version and URL
		        // as they were.
		        boolean isNew = checkIsNew(jsonObject);
		        if (!isNew) {
		            return false;
		        }
		        try {
		            // If a required msg field is missing, downUrl throws and isupdate stays false.
		            // Static fields assigned before the missing one keep their new values.
		            downUrl(jsonObject);
		            String curversion = getVersionName(context);
		            isupdate = chkIsUpdateByVersionName(curversion, serverVersion);

		        // On a newer version the offer is saved; otherwise both values are cleared to ""
		        // so a stale offer does not remain.
		        if(isupdate){
		                SharedPreferenceUtil.editWebVersion(serverVersion);
		                SharedPreferenceUtil.editWebUrl(downApkUrl);
		        } else {
		                SharedPreferenceUtil.editWebVersion("");
		                SharedPreferenceUtil.editWebUrl("");
		        }
		        } catch (JSONException e) {
		        }

			} else {
				isupdate = false;
			}
	        return isupdate;
	    }

	    /**
	     * Any exception thrown while checking turns into VERSION_ERROR instead of ending the
	     * thread without a report.
	     */
	    private class CheckThread extends Thread {

	        public CheckThread() {
	        }

	        @Override
	        public void run() {
	            try {
                    if (doCheckUpdate(mContext)) {
                        Message message = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putString("info", apkInfo);
                        bundle.putString("size", apksize);
                        bundle.putString("version", serverVersion);
                        bundle.putString("downurl", downApkUrl);
                        message.setData(bundle);
                        message.what = VERSION_UPDATE;
                        // 当前版本比服务器版本低，需要更新的情况
                        mHandler.sendMessage(message);
                    } else {
                        // 不需要更新的情况
                        mHandler.sendEmptyMessage(VERSION_NEWEST);
                    }

	            } catch (Exception e) {
	                e.printStackTrace();
	                mHandler.sendEmptyMessage(VERSION_ERROR);
	            }

	        }
	    }

	    /**
	     * A local name containing "test" anywhere past index 0 never updates, and equal names
	     * (ignoring case) don't either. Parts are compared as integers from the left. For example,
	     * local "1.2" against server "1.10" gives 1=1, then 10>2, so true; local "1.2" against
	     * server "1.2.1" reads the missing local part as 0, so 1>0 is true.
	     */
	    public static boolean chkIsUpdateByVersionName(String local, String server) {
	        if (local.indexOf("test") > 0) {
	            return false;
	        }
	        if (local.equalsIgnoreCase(server)) {
	            return false;
	        }
	        String[] lastarr = server.split("\\.");
	        String[] curarr = local.split("\\.");
	        if (lastarr == null || curarr == null) {
	            return false;
	        }
	        int lastnum = 0;
	        int curnum = 0;
	        // a part that one side lacks reads as 0: the index error is caught below
	        for (int i = 0; i < Math.max(curarr.length, lastarr.length); i++) {
	            lastnum = 0;
	            curnum = 0;
	            try {
	                // The server part is parsed first, so when it is missing or non-numeric the
	                // local part is never parsed and both sides read 0; for example, server "3a"
	                // against local "2" compares 0 with 0 and moves on.
	                lastnum = Integer.parseInt(lastarr[i]);
	                curnum = Integer.parseInt(curarr[i]);
	            } catch (Exception e) {
	            }
	            if (lastnum > curnum) {
	                return true;
	            }
	            // a higher local part means the server version is older
	            if (lastnum < curnum) {
	                return false;
	            }
	        }
	        return false;
	    }

	    /**
	     * True only for a non-null object whose status string equals "ok" in any case; a missing
	     * status is printed and counts as false.
	     */
	    private static boolean checkIsNew(JSONObject jobj) {
	        if (jobj == null) {
	            return false;
	        }

	        String status = null;

	        try {
	            status = jobj.getString("status");
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	        if (status != null && status.equalsIgnoreCase("ok")) {
	            return true;
	        } else {
	            return false;
	        }
	    }

	    /**
	     * url, intro, size, version, serviceurl and resourcezip are required because getString
	     * throws when a key is missing, while jsontime falls back to "1.0". The resource refresh
	     * runs when no JSON version is stored or the stored one differs.
	     */
	    private void downUrl(JSONObject jobj) throws JSONException {
	        JSONObject json = jobj.getJSONObject("msg");

	        downApkUrl = json.getString("url");
	        apkInfo = json.getString("intro");
	        apksize = json.getString("size");
	        serverVersion = json.getString("version");
	        serviceurl = json.getString("serviceurl");
	        resourcezip = json.getString("resourcezip");
	        jsonVersion = json.optString("jsontime", "1.0");

	        SharedPreferenceUtil.editServiceUrl(serviceurl);
	        SharedPreferenceUtil.editResUrl(resourcezip);
	        
	        String oldJsonVersion = SharedPreferenceUtil.readOldJsonVer();
			if (TextUtils.isEmpty(oldJsonVersion)
					|| !oldJsonVersion.equals(jsonVersion)) {// 不一致
				MyImageLoader iLoader = new MyImageLoader(MyApp.app());
				
				 Log.d("tttttttttttttt", "url js:"+resourcezip+"res1.json");
				
				 // resourcezip is joined directly with the file name, so it has to end with a path
				 // separator.
				 iLoader.getJsonPath(resourcezip+"res1.json");
				    iLoader.getJsonPath(resourcezip+"res2.json");
					File js1 = new File(MyConstants.CACHE_PATH+"res1.json");
					File js2 = new File(MyConstants.CACHE_PATH+"res2.json");
					// The old copies are deleted first so the .djt files can take their names;
					// renameTo's result is not checked, so if a .djt file is absent the cached
					// copy is simply gone.
					js1.delete();
					js2.delete();
					File new_js1 = new File(MyConstants.CACHE_PATH+"res1.json"+".djt");
					File new_js2 = new File(MyConstants.CACHE_PATH+"res2.json"+".djt");
					new_js1.renameTo(js1);
					new_js2.renameTo(js2);
	        	
				// Storing jsonVersion last means the next check with the same jsontime skips this
				// refresh.
				SharedPreferenceUtil.editUpdate(false);//更新之前置为false；
				SharedPreferenceUtil.editNewRes(true);
				SharedPreferenceUtil.editCacheRes(true);
				SharedPreferenceUtil.editJsonVer(jsonVersion);
	            if (listener != null) {
	                listener.updataRes();
	            }
			}
	    }


	    /**
	     * Returns "" when the package lookup fails.
	     */
	    public static String getVersionName(Context context) {
	        String versionname = "";
	        try {
	            PackageManager pm = context.getPackageManager();
	            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
	            versionname = pi.versionName;
	        } catch (PackageManager.NameNotFoundException e) {
	        }
	        return versionname;
	    }
	    
	    /**
	     * doOnDismiss runs only from the "later" button, not after the update button or a cancel.
	     */
	    public interface DialogListener{
	        void doOnDismiss();
	    }
	    /**
	     * Uses only the values kept from the last check.
	     */
	    public void showNoticeDialog(final DialogListener listener) {
	    	showNoticeDialog(listener,null,null,null,null);
	    }
	    /**
	     * With an empty versionString, the texts come from the static fields, and the sizeString
	     * and infoString arguments are ignored. The ""+ concatenations show "null" when no check
	     * has filled the fields. A non-empty downUrl argument overrides the stored download URL.
	     */
	    public void showNoticeDialog(final DialogListener listener,String versionString,String sizeString,String infoString,String downUrl) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	        // 设置软件更新提示信息
	        builder.setTitle(R.string.soft_update_title);

	        View detailV = LayoutInflater.from(mContext).inflate(R.layout.updateinfo, null);
	        TextView tv = (TextView) detailV.findViewById(R.id.update_tip);
	        TextView newVersion = (TextView) detailV.findViewById(R.id.update_new_version);
	        TextView newSize = (TextView) detailV.findViewById(R.id.update_new_size);
	        TextView newDes = (TextView) detailV.findViewById(R.id.update_new_des);
	        tv.setText(""+mContext.getResources().getString(R.string.soft_update_info));
	        
	        // This starting value is always replaced by the branch below.
	        String downurl = downApkUrl;
	        
	        if(TextUtils.isEmpty(versionString)){
		        newVersion.setText(""+serverVersion);
		        newSize.setText(""+apksize);
		        newDes.setText(""+apkInfo);

	        }else{
	        	 newVersion.setText(""+versionString);
			     newSize.setText(""+sizeString);
			     newDes.setText(""+infoString);
	        }

	        if(TextUtils.isEmpty(downUrl)){
	            downurl = downApkUrl;
	        }else{
	            downurl = downUrl;
	        }
	        
	        builder.setView(detailV);

	        final String downUrl2 = downurl;
	        // The same version string names the downloaded file in welvilixUpdate, so it should be
	        // non-null to give a readable name.
	        final String version2 = TextUtils.isEmpty(versionString) ? serverVersion : versionString;
	        // 更新
	        builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                update(mContext, downUrl2, version2);
	            }
	        });
	        // 稍后更新
	        builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                if (listener != null) {
	                    listener.doOnDismiss();
	                }
	            }
	        });
	        AlertDialog noticeDialog = builder.create();
	        noticeDialog.show();
	    }
	    
	    
}
