/*
 * Shows a dialog that checks every drawing resource item and downloads the missing ones into the
 * image loader's cache. The dialog only offers to start when the device is online and the loader
 * has a server URL. Otherwise it shows an error text with a single OK button. The work runs in
 * CacheTask on a background thread. It reports its phase through integer codes passed to
 * publishProgress, and onProgressUpdate turns those codes into progress bar and text changes on
 * the UI thread. Closing the dialog sets a quit flag that the background loops poll. It also
 * writes preference values that depend on whether the task reached a final phase.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.rescache.MyImageLoader;

public class GuideDialogMgr {
    /**
     * Holds the dialog built by the latest showCache call, and each call replaces it.
     */
    private Dialog cacheDialog;

    private Context context;

    public GuideDialogMgr(Context context) {
        this.context = context;
    }

    /**
     * Checks the resources and downloads the missing ones into the cache.
     */
    public class CacheDialog extends Dialog implements View.OnClickListener {
        /**
         * Phase codes are sent as values[0] of publishProgress. For CHECK_UPDATE and LOAD_UPDATE,
         * values[1] carries a 1-based item counter.
         */
        private static final int MODEL_LOAD_DONE = 0;
        private static final int MODEL_LOAD_NONE = 1;
        private static final int MODEL_CHECK_UPDATE = 2;
        private static final int MODEL_CHECK_DONE = 3;
        private static final int MODEL_LOAD_UPDATE = 4;
        private static final int MODEL_ERROR = 5;

        private View dialog;
        private Button btnStop, btnCancel, btnStart;
        private ImageView dialog_close;
        private ProgressBar pBar;
        private TextView tv_up, tv_down, tv_done;
        private View tipLayout, loadLayout, proLayout;

        /**
         * Set by dismiss and read by the background thread after each item in both loops, so
         * closing the dialog stops the task at the next item boundary.
         */
        private boolean quit = false;
        /**
         * Becomes true only when onProgressUpdate handles LOAD_DONE or LOAD_NONE, and dismiss uses
         * it to choose which preferences to write.
         */
        private boolean isFinished = false;

        private MyImageLoader iLoader;
        private AssetManager aMgr;

        /**
         * Loaded once in the constructor, then used as label and percentage prefixes in
         * onProgressUpdate.
         */
        private String strCheck, strCheckNow, strLoad, strLoadNow;

        /**
         * The loader and asset manager are created here, before onCreate, because doInBackground
         * relies on both.
         */
        public CacheDialog(Context context) {
            super(context, R.style.MyDialog);
            iLoader = new MyImageLoader(context);
            aMgr = context.getAssets();

            initString(context.getResources());
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_cache_all);
            btnStop = (Button) findViewById(R.id.btn_stop);
            pBar = (ProgressBar) findViewById(R.id.pb_progress);
            tv_up = (TextView) findViewById(R.id.tv_p_up);
            tv_down = (TextView) findViewById(R.id.tv_p_down);
            tipLayout = findViewById(R.id.layout_tip);
            loadLayout = findViewById(R.id.layout_download);
            btnStart = (Button) findViewById(R.id.btn_start);
            btnCancel = (Button) findViewById(R.id.btn_cancel);
            dialog_close = (ImageView) findViewById(R.id.dialog_close);
            tv_done = (TextView) findViewById(R.id.tv_d_done);
            proLayout = findViewById(R.id.layout_pro);
            dialog = findViewById(R.id.lay_dialog);

            btnStop.setOnClickListener(this);
            btnStart.setOnClickListener(this);
            btnCancel.setOnClickListener(this);
            dialog_close.setOnClickListener(this);
            dialog.setOnClickListener(this);

            // Reset on every creation, so a new dialog never inherits a finished state.
            isFinished = false;

            // There are three start states. Offline shows one error and online with an empty
            // server URL shows another; in both, btnStop becomes OK and its click dismisses
            // without isFinished. Only the third state, online with a URL, shows the start and
            // cancel tip.
            if (isNetworkConnected(context)) {
                if (TextUtils.isEmpty(iLoader.getServerUrl())) {
                    tipLayout.setVisibility(View.INVISIBLE);
                    loadLayout.setVisibility(View.VISIBLE);
                    proLayout.setVisibility(View.INVISIBLE);
                    tv_done.setVisibility(View.VISIBLE);
                    tv_done.setText(R.string.download_tip_error1);
                    tv_done.setGravity(Gravity.CENTER);
                    btnStop.setText(R.string.download_ok);
                } else {
                    tipLayout.setVisibility(View.VISIBLE);
                    loadLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                tipLayout.setVisibility(View.INVISIBLE);
                loadLayout.setVisibility(View.VISIBLE);
                proLayout.setVisibility(View.INVISIBLE);
                tv_done.setVisibility(View.VISIBLE);
                tv_done.setText(R.string.download_tip_error);
                tv_done.setGravity(Gravity.CENTER);
                btnStop.setText(R.string.download_ok);
            }
        }

        /**
         * Resolves the four progress strings from the dialog's resources.
         */
        private void initString(Resources res) {
            strCheck = res.getString(R.string.download_check);
            strCheckNow = res.getString(R.string.download_check_now);
            strLoad = res.getString(R.string.download_load);
            strLoadNow = res.getString(R.string.download_load_now);
        }

        /**
         * The lay_dialog view is registered but has no case, so taps on it do nothing. Start hides
         * the tip layout, which holds the start button, so a second task cannot be launched from
         * that view.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_close:
                    dismiss();
                    break;
                case R.id.btn_stop:
                    dismiss();
                    break;
                case R.id.btn_start:
                    tipLayout.setVisibility(View.INVISIBLE);
                    loadLayout.setVisibility(View.VISIBLE);

                    new CacheTask().execute();
                    break;
                case R.id.btn_cancel:
                    dismiss();
                    break;
            }
        }

        /**
         * quit is set before anything else so the background loops stop. A finished run copies the
         * current json version into the old one, sets update to true and clears new-res. Any other
         * close writes "0" as the json version.
         */
        @Override
        public void dismiss() {
            quit = true;
            super.dismiss();

            if (isFinished) {
                SharedPreferenceUtil.editOldJsonVer(SharedPreferenceUtil.readJsonVer());
                SharedPreferenceUtil.editUpdate(true);
                SharedPreferenceUtil.editNewRes(false);
            } else {
                SharedPreferenceUtil.editJsonVer("0");
            }
        }

        /**
         * loadCount and resCount are written on the background thread and read in onProgressUpdate
         * as percentage denominators.
         */
        class CacheTask extends AsyncTask<String, Integer, String> {
            int loadCount = 0;
            int resCount = 0;
            int thumbsPresent = 0;
            int resPresent = 0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                // When readCacheRes is false, no check or download happens: resources are
                // initialised and LOAD_NONE is reported.
                if (SharedPreferenceUtil.readCacheRes()) {
                    List<GroupModel> resList = new ArrayList<GroupModel>();
                    List<DrawResourceMgr.Item> downList = new ArrayList<DrawResourceMgr.Item>();

                    // The group lists must be populated before they are copied below, so
                    // initialisation runs first when needResInit says so.
                    if (DrawResourceMgr.needResInit()) DrawResourceMgr.initResource(context);

                    resList.addAll(DrawResourceMgr.gmListDy);
                    resList.addAll(DrawResourceMgr.gmListJxd);
                    resCount = DrawResourceMgr.res_count;
                    int checkId = 0, loadId = 0;

                    // Each item publishes CHECK_UPDATE with its running count. For example, with
                    // resCount 200 the 50th item shows 25 %.
                    for (GroupModel group : resList) {
                        for (DrawResourceMgr.Item i : group.getResList()) {
                            publishProgress(MODEL_CHECK_UPDATE, ++checkId);

                            String path = i.rid;
                            String thumb = i.thumb;
                            boolean needLoad = false;

                            // A thumbnail counts as present when it is in assets or empty.
                            // Otherwise the URL is the server URL plus the part after the last
                            // slash, so "a/b/c.png" becomes "c.png", and the item needs loading if
                            // the loader reports it absent.
                            if (BitmapUtil.checkThumbByAss(aMgr, thumb) || TextUtils.isEmpty(thumb)) {
                                thumbsPresent++;
                            } else {
                                String urlT = iLoader.getServerUrl() + thumb.substring(thumb.lastIndexOf("/") + 1);
                                if (!iLoader.isExists(urlT)) needLoad = true;
                            }

                            if (BitmapUtil.checkResByAss(aMgr, path) || TextUtils.isEmpty(path)) {
                                resPresent++;
                            } else {
                                String urlP = iLoader.getServerUrl() + path.substring(path.lastIndexOf("/") + 1);
                                if (!iLoader.isExists(urlP)) needLoad = true;
                            }

                            // Hand items are inserted at index 0, so among themselves they end up
                            // in reverse discovery order.
                            if (needLoad) {
                                // hand items are downloaded first
                                if (DrawItemType.HAND.equals(group.getType()))
                                    downList.add(0, i);
                                else
                                    downList.add(i);
                            }

                            if (quit) return null;
                        }
                    }

                    loadCount = downList.size();

                    // Each queued item calls getSrcPath for its non-empty thumbnail and path URLs.
                    // The returned value is not used.
                    if (loadCount > 0) {
                        publishProgress(MODEL_CHECK_DONE);

                        for (DrawResourceMgr.Item i : downList) {
                            String path = i.rid;
                            String thumb = i.thumb;

                            if (!TextUtils.isEmpty(thumb)) {
                                String urlT = iLoader.getServerUrl() + thumb.substring(thumb.lastIndexOf("/") + 1);
                                iLoader.getSrcPath(urlT);
                            }

                            if (!TextUtils.isEmpty(path)) {
                                String urlP = iLoader.getServerUrl() + path.substring(path.lastIndexOf("/") + 1);
                                iLoader.getSrcPath(urlP);
                            }

                            // For example, with loadCount 4 the third item shows 75 %.
                            publishProgress(MODEL_LOAD_UPDATE, ++loadId);
                            if (quit) return null;
                        }

                        // Resources are re-initialised after the downloads. The counter sent with
                        // LOAD_DONE is not read by onProgressUpdate.
                        DrawResourceMgr.initResource(context);
                        publishProgress(MODEL_LOAD_DONE, ++loadId);
                    } else {
                        DrawResourceMgr.initResource(context);
                        publishProgress(MODEL_LOAD_NONE);
                    }

                } else {
                    DrawResourceMgr.initResource(context);
                    publishProgress(MODEL_LOAD_NONE);
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                int model = values[0];
                switch (model) {
                    case MODEL_LOAD_DONE:
                        proLayout.setVisibility(View.INVISIBLE);
                        tv_done.setVisibility(View.VISIBLE);
                        tv_done.setText(R.string.download_tip2);
                        btnStop.setText(R.string.download_ok);
                        isFinished = true;
                        break;
                    case MODEL_LOAD_NONE:
                        proLayout.setVisibility(View.INVISIBLE);
                        tv_done.setVisibility(View.VISIBLE);
                        tv_done.setText(R.string.download_tip_none);
                        btnStop.setText(R.string.download_ok);
                        isFinished = true;
                        break;
                    case MODEL_CHECK_UPDATE:
                        // The resCount guard avoids division by zero. The clamp at 100 covers
                        // checkId exceeding res_count, since checkId counts items across both
                        // group lists.
                        if (resCount > 0) {
                            int check = values[1];
                            tv_up.setText(strCheck);

                            int p = 100 * check / resCount;
                            if (p > 100) p = 100;

                            tv_down.setText(strCheckNow + p + " %");
                            pBar.setProgress(p);
                        }
                        break;
                    case MODEL_CHECK_DONE:
                        break;
                    case MODEL_LOAD_UPDATE:
                        // The loadCount guard avoids division by zero, as in the check phase.
                        if (loadCount > 0) {
                            int load = values[1];
                            tv_up.setText(strLoad);

                            int p = 100 * load / loadCount;
                            if (p > 100) p = 100;

                            tv_down.setText(strLoadNow + p + " %");
                            pBar.setProgress(p);
                        }
                        break;

                }
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
            }
        }

    }

    /**
     * Back-key and outside-touch cancelling are disabled, so the dialog closes only through its
     * buttons. Those buttons call the overridden dismiss, which then notifies the caller's
     * listener.
     */
    public void showCache(DialogInterface.OnDismissListener listener) {
        cacheDialog = new CacheDialog(context);
        cacheDialog.setCancelable(false);
        cacheDialog.setCanceledOnTouchOutside(false);
        cacheDialog.setOnCancelListener(null);
        cacheDialog.setOnDismissListener(listener);
        cacheDialog.show();
    }

    /**
     * Returns false for a null context or when there is no active network. Otherwise it returns
     * the active network's isAvailable.
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }

        return false;
    }
}
