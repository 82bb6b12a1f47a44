/*
 * Downloads one style archive from url on a background thread and reports its percentage to the
 * dialogs held by dialogManager. When the percentage reaches 100, it unzips the archive and then
 * opens the drawing screen for that style. doInBackground returns either a status keyword from
 * NetworkUtil.downloadRes or the name returned by the unzip. onPostExecute turns each keyword into
 * a dialog and treats any other string as a finished file name. For the mobile-network prompt,
 * confirming starts a fresh task with isMobile set to true.
 */
package me.welvilix.newgirl.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.activity.DrawCanvasActivity;
import me.welvilix.newgirl.util.DialogManager;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.NetworkUtil;

@SuppressWarnings("deprecation")
public class DownloadTask extends AsyncTask<Object, Integer, String> {

    private final String url;
    private final Context mContext;
    /**
     * Passed straight to NetworkUtil.downloadRes. The retry from the mobile-network prompt builds
     * a new task with this set to true.
     */
    private final boolean isMobile;
    private DialogManager dialogManager;

    public DownloadTask(Context context, String url, boolean isMobile, DialogManager dialogManager) {
        this.mContext = context;
        this.url = url;
        this.isMobile = isMobile;
        this.dialogManager = dialogManager;
    }

    @Override
    protected String doInBackground(final Object... params) {
        return NetworkUtil.downloadRes(url, mContext, isMobile, new MyProgressListener() {

            @Override
            public String onProgress(long totalSize, long downSize) {
                // The multiply happens in long before the divide, so large sizes do not overflow
                // int: 512 of 2048 bytes gives 51200 / 2048 = 25. A totalSize of zero throws
                // ArithmeticException.
                int progress = (int) ((100 * downSize) / totalSize);
                publishProgress(progress);
                // Only the call that reaches exactly 100 triggers the unzip and returns its
                // result. Every other call returns the percentage as text.
                return progress == 100 ? unZipZipFile() : String.valueOf(progress);
            }

            private String unZipZipFile() {
                // From ".../style1.zip" this gives fileName "style1.zip" and destName "style1". A
                // name with no "." makes lastIndexOf -1, and substring(0, -1) throws.
                String fileName = url.substring(url.lastIndexOf("/") + 1);
                String destName = fileName.substring(0, fileName.lastIndexOf("."));
                return FileUtil.unZipInSD(mContext, fileName, destName);
            }
        });
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Any call that does not carry exactly one value shows the download-error dialog instead.
        if (values != null && values.length == 1) {
            int progress = values[0];
            // Each update below 100 re-shows the progress dialog with a single cancel button. The
            // value 100 swaps it for the loading tip while the unzip runs.
            if (progress < 100)
                // 下载中
                dialogManager.showDownProgressDialog(progress, R.string.btn_cancel, -1, new MyBtnListener() {
                    @Override
                    public void onBtn1Click() {
                        // The task is not cancelled here; the button only sets the shared static
                        // status in NetworkUtil.
                        NetworkUtil.down_stats = NetworkUtil.DOWN_CANCEL;
                    }
                });
            else
                // 下载完成，准备解压
                dialogManager.showDownTipDialog(R.string.down_loading, -1, -1, null);
        } else {
            dialogManager.showDownTipDialog(R.string.down_error, R.string.btn_confrim, -1, new MyBtnListener());
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // These keywords come from the download; anything not matched below is taken as the
        // unzipped file name.
        if ("network_no".equals(result)) {
            dialogManager.showDownTipDialog(R.string.network_no, R.string.btn_confrim, -1, new MyBtnListener());

        } else if ("network_mobile".equals(result)) {
            dialogManager.showDownTipDialog(R.string.network_mobile, R.string.btn_cancel, R.string.btn_confrim, new MyBtnListener() {

                @Override
                public void onBtn1Click() {
                    dialogManager.cancelDownDialog();
                }

                @Override
                public void onBtn2Click() {
                    // A new task is needed because an AsyncTask instance can only be executed
                    // once.
                    new DownloadTask(mContext, url, true, dialogManager).execute();
                }
            });

        } else if ("sd_no".equals(result)) {
            dialogManager.showDownTipDialog(R.string.sd_no, R.string.btn_confrim, -1, new MyBtnListener());

        } else if ("sd_space".equals(result)) {
            dialogManager.showDownTipDialog(R.string.sd_space, R.string.btn_confrim, -1, new MyBtnListener());

        } else if ("mkdir_fail".equals(result)) {
            dialogManager.showDownTipDialog(R.string.dir_error, R.string.btn_confrim, -1, new MyBtnListener());

        } else if ("download_fail".equals(result)) {
            dialogManager.showDownTipDialog(R.string.down_error, R.string.btn_confrim, -1, new MyBtnListener());

        } else if ("download_cancel".equals(result)) {
            dialogManager.cancelDownDialog();
        } else if ("load_error".equals(result)) {
            dialogManager.showDownTipDialog(R.string.load_error, R.string.btn_confrim, -1, new MyBtnListener());
        } else {
            dialogManager.cancelDownDialog();

            String fileName = result;//下载后的文件名称
            // For "style1.zip" the style is "style1", and its resources are built from the app
            // files directory plus "style1". This happens before DrawCanvasActivity is opened with
            // that style as "bundle_key_style".
            String destName = fileName.substring(0, fileName.lastIndexOf("."));//风格的名称
            File destDir = new File(mContext.getFilesDir().getPath(), destName);
            String style = destName;
            DrawResourceMgr.buildDownStyleResource(mContext, destDir.getAbsolutePath(), style);

            Intent intent = new Intent(mContext, DrawCanvasActivity.class);
            intent.putExtra("bundle_key_style", style);
            mContext.startActivity(intent);

        }
    }

    /**
     * Default buttons: the first closes the download dialog and the second does nothing. The
     * anonymous subclasses above override them where a prompt needs other actions.
     */
    private class MyBtnListener implements BtnListener {

        @Override
        public void onBtn1Click() {
            dialogManager.cancelDownDialog();
        }

        @Override
        public void onBtn2Click() {
        }
    }
}
