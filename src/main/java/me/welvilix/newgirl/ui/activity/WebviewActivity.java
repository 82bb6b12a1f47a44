/*
 * Shows the page from the url extra in a WebView with JavaScript enabled, keeping navigation
 * inside the view and showing a loading layout while a page loads. When the page starts a
 * download, DownloadManager saves the file to the public Downloads folder, a completion receiver
 * is registered on the application context and the screen closes. On the completion broadcast the
 * receiver unregisters and calls handleDownloadStatus with the download id. That method installs
 * the file through ApkUtils or removes a failed download.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.util.ApkUtils;

@SuppressLint("NewApi")
public class WebviewActivity extends Activity implements View.OnClickListener{
    WebView webView;
    RelativeLayout loadingLayout;
    private DownloadManager downloadManager;
    public static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");
    /**
     * Required url extra; when it is empty or missing the screen closes before any view is set.
     */
    private String url;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url=getIntent().getStringExtra("url");
        if(TextUtils.isEmpty(url)){
            finish();
        }else{
            setContentView(R.layout.activity_webview);
            downloadManager=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
            loadingLayout=(RelativeLayout)findViewById(R.id.layout_load);
            findViewById(R.id.title_btn_back).setOnClickListener(this);
            webView=(WebView)findViewById(R.id.webview);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebPageClient(this));
            webView.setWebChromeClient(new WebChromeHandler(this));
            webView.setDownloadListener(new DownloadStarter());
            webView.loadUrl(url);
        }
    }
    /**
     * Holds this activity so handleDownloadStatus can still run after the screen has finished.
     */
    private BroadcastReceiver downloadReceiver=new DownloadCompleteReceiver(this);

   /**
    * Looks up one download by id and acts on its state: a failed download is removed, a successful
    * one is installed from its local file, and any other state or a missing row does nothing. The
    * cursor is closed either way.
    */
   final void handleDownloadStatus(long downloadId) {
        DownloadManager.Query downloadQuery = new DownloadManager.Query();
        //set the query filter to our previously Enqueued download
        downloadQuery.setFilterById(downloadId);

        //Query the download manager about downloads that have been requested.
        Cursor cursor = downloadManager.query(downloadQuery);
        if(cursor!=null && cursor.moveToFirst()){
        int status = cursor.getInt(
                cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Absolute path of the downloaded file, passed to ApkUtils.installApk on success.
            String filename=cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            Log.i("test==","filename:"+filename);
        switch (status) {
            case DownloadManager.STATUS_FAILED:
                downloadManager.remove(downloadId);
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                ApkUtils.installApk(WebviewActivity.this, filename);
                break;
        }
        }
        if(cursor!=null){
            cursor.close();
        }
    }

    private class DownloadStarter implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimeType, long contentLength) {
            Toast.makeText(WebviewActivity.this, R.string.down, Toast.LENGTH_SHORT).show();
            Log.d("demo1", "outUrl:" + url);
            // Takes the text after the last slash, so a URL ending in /files/app.apk saves as
            // app.apk. A query string stays in the name, and a URL with no slash is used whole,
            // since lastIndexOf gives -1.
            String filename=  url.substring(url.lastIndexOf("/") + 1);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // These two request settings exist only from API 11, hence the version check.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            downloadManager.enqueue(request);
            // Registered on the application context so the receiver outlives this activity, which
            // finishes on the next line.
            getApplicationContext().registerReceiver(downloadReceiver, new IntentFilter(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.title_btn_back:
                finish();
                break;
            default:
                break;
        }
    }

    /** Keeps links in this view and shows the loading layout when a page starts. */
    static class WebPageClient extends WebViewClient {
        private final WebviewActivity activity;

        WebPageClient(WebviewActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every link in this same view and returns true so no other app handles it.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            activity.loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /** Hides the loading layout once the page is fully loaded. */
    static class WebChromeHandler extends WebChromeClient {
        private final WebviewActivity activity;

        WebChromeHandler(WebviewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Only full progress hides the layout; onPageStarted shows it again for each new page.
            if (newProgress == 100) {
                activity.loadingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes a finished download on to handleDownloadStatus. It is registered on the application,
     * as the screen closes once the download starts, and unregisters itself when a download
     * completes.
     */
    static class DownloadCompleteReceiver extends BroadcastReceiver {
        private final WebviewActivity activity;

        DownloadCompleteReceiver(WebviewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.getApplicationContext().unregisterReceiver(this);
            // A broadcast without the id extra yields 0.
            activity.handleDownloadStatus(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
        }
    }
}
