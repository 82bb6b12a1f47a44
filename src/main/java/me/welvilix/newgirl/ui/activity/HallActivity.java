/*
 * Hosts a three-page ViewPager, with hall at 0, hot at 1 and mine at 2. The tab headers are
 * recoloured in onPageSelected, and a shared action button opens search on pages 0 and 1 or drafts
 * on page 2. The pager adapter is created either in onCreate or, when a Wi-Fi prompt is shown, in
 * that prompt's dismiss, and it receives the autoRefresh choice. The import callback decodes a
 * base64 string into a CopyModel and renders it to a bitmap, then saves that bitmap
 * asynchronously. DrawHandler then stores the record in the database and refreshes the mine page.
 * The database manager opened in onCreate is closed in onDestroy.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.ui.adapter.HallPagerAdapter;
import me.welvilix.newgirl.ui.drawmodel.PaoModel;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.widget.LoadingAniView;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.ToastUtil;

public class HallActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, HistoryDialogMgr.WelvilixImport {
    private ViewPager hPager;
    private TextView tv_hall, tv_hot, tv_mine, tv_del, tv_refresh;
    private View hallView, hotView, mineView;
    private HallPagerAdapter adapter;

    private ImageView iv_hall, iv_hot, iv_mine;
    private HallActivity mContext;

    /**
     * True when Wi-Fi is up or the user accepts in WifiDialog. It is passed to every
     * HallPagerAdapter built here.
     */
    private boolean autoRefresh;

    private WelvilixDBMgr dbMgr;

    /**
     * bmTmp and cm carry state from importGirl to DrawHandler. The handler recycles the bitmap and
     * reads cm, so a second import before the save finishes would overwrite both.
     */
    private Bitmap bmTmp;
    private CopyModel cm;

    private boolean isImport = false;
    private RelativeLayout loadingBg, loadingLayout;

    private FragmentManager fMgr;

    @Override
    protected void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        mContext = this;
        fMgr = getSupportFragmentManager();

        dbMgr = new WelvilixDBMgr(mContext);

        setContentView(R.layout.activity_hall);
        hPager = (ViewPager) findViewById(R.id.hall_pager);
        tv_hall = (TextView) findViewById(R.id.tv_hall);
        iv_hall = (ImageView) findViewById(R.id.iv_hall);
        tv_hot = (TextView) findViewById(R.id.tv_hot);
        iv_hot = (ImageView) findViewById(R.id.iv_hot);
        tv_mine = (TextView) findViewById(R.id.tv_mine);
        iv_mine = (ImageView) findViewById(R.id.iv_mine);
        tv_del = (TextView) findViewById(R.id.tv_del);
        tv_refresh = (TextView) findViewById(R.id.tv_refresh);
        hallView = findViewById(R.id.layout_hall);
        hotView = findViewById(R.id.layout_hot);
        mineView = findViewById(R.id.layout_mine);

        loadingBg = (RelativeLayout) findViewById(R.id.loading_bg);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);

        hallView.setOnClickListener(this);
        hotView.setOnClickListener(this);
        mineView.setOnClickListener(this);
        tv_refresh.setOnClickListener(this);
        findViewById(R.id.title_btn_back).setOnClickListener(this);

        hPager.setOnPageChangeListener(this);

        isImport = false;

        // checkWifi decides autoRefresh; the two log lines compare it with isWifiConnected.
        autoRefresh = NetworkUtil.checkWifi(mContext);
        Log.i("demo3", "wifi1:" + NetworkUtil.isWifiConnected(mContext));
        Log.i("demo3", "wifi2:" + NetworkUtil.checkWifi(mContext));
        Log.i("demo3", "enter:" + SharedPreferenceUtil.readHallWifi());

        // The prompt flag is cleared before the dialog is shown, so the prompt appears once. Later
        // visits without Wi-Fi build the adapter directly with autoRefresh false. Until the dialog
        // closes, adapter stays null.
        if (!autoRefresh && SharedPreferenceUtil.readHallWifi()) {
            SharedPreferenceUtil.editHallWifi(false);
            new WifiDialog(mContext).show();
        } else {
            adapter = new HallPagerAdapter(fMgr, mContext, dbMgr, autoRefresh);
            hPager.setAdapter(adapter);
        }
    }

    @Override
    protected void onDestroy() {
        // The database is closed before super.onDestroy.
        dbMgr.close();
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Pages 0 and 1 label the action button as search and detach tv_del. Page 2 labels it as
     * draft, tags tv_del false and attaches this listener. tv_del stays GONE on every page.
     */
    @Override
    public void onPageSelected(int position) {
        if (position == 0) {
            tv_hall.setTextColor(getResources().getColor(R.color.text_red));
            iv_hall.setVisibility(View.VISIBLE);
            tv_refresh.setText(R.string.txt_search);

            tv_mine.setTextColor(getResources().getColor(R.color.main_text_gray));
            iv_mine.setVisibility(View.INVISIBLE);

            tv_hot.setTextColor(getResources().getColor(R.color.main_text_gray));
            iv_hot.setVisibility(View.INVISIBLE);
            tv_del.setOnClickListener(null);
            tv_del.setVisibility(View.GONE);
        } else if (position == 1) {
            tv_hot.setTextColor(getResources().getColor(R.color.text_red));
            iv_hot.setVisibility(View.VISIBLE);
            tv_refresh.setText(R.string.txt_search);

            tv_hall.setTextColor(getResources().getColor(R.color.main_text_gray));
            iv_hall.setVisibility(View.INVISIBLE);

            tv_mine.setTextColor(getResources().getColor(R.color.main_text_gray));
            iv_mine.setVisibility(View.INVISIBLE);

            tv_del.setOnClickListener(null);
            tv_del.setVisibility(View.GONE);
        } else {
            tv_hall.setTextColor(getResources().getColor(R.color.main_text_gray));
            iv_hall.setVisibility(View.INVISIBLE);

            tv_hot.setTextColor(getResources().getColor(R.color.main_text_gray));
            iv_hot.setVisibility(View.INVISIBLE);

            tv_refresh.setText(R.string.txt_draft);

            tv_mine.setTextColor(getResources().getColor(R.color.text_red));
            iv_mine.setVisibility(View.VISIBLE);

            tv_del.setVisibility(View.GONE);
            tv_del.setTag(false);
            tv_del.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_btn_back) finish();
        else if (v.getId() == R.id.tv_del) {

        } else if (v.getId() == R.id.layout_hall) {
            hPager.setCurrentItem(0);
        } else if (v.getId() == R.id.layout_mine) {
            hPager.setCurrentItem(2);
        } else if (v.getId() == R.id.tv_refresh) {
            int cur = hPager.getCurrentItem();
            if (cur == 0) {
                Intent intent = new Intent(mContext, HallSearchActivity.class);
                startActivity(intent);
            } else if (cur == 1) {
                Intent intent = new Intent(mContext, HallSearchActivity.class);
                startActivity(intent);
            } else if (cur == 2) {
                startActivity(new Intent(this, DraftActivity.class));
            }
        } else if (v.getId() == R.id.layout_hot) {
            hPager.setCurrentItem(1);
        }
    }

    /**
     * The animation view is sized from loadingLayout's current width and height, so the layout
     * must already be measured. Hiding removes the views and clears isImport.
     */
    private void showLoading(boolean display) {
        if (display) {
            loadingLayout.removeAllViews();

            loadingBg.setVisibility(View.VISIBLE);
            LoadingAniView aniview = new LoadingAniView(this, loadingLayout.getWidth(), loadingLayout.getHeight());
            loadingLayout.addView(aniview);

            aniview.startAni();
        } else {
            loadingLayout.removeAllViews();
            loadingBg.setVisibility(View.GONE);
            isImport = false;
        }
    }

    @Override
    public void importGirl(String json) {
        // cm is cleared first, so a decode or parse exception leaves it null and takes the error
        // branch below.
        cm = null;
        try {
            String js = BASE64Util.decode(json);
            Log.i("test==", "importGirl js:" + js);
            cm = ImportUtil.json2cModel(js);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cm == null) {
            showLoading(false);
            ToastUtil.showToast(mContext, R.string.paste_error);
        } else {
            bmTmp = BitmapUtil.buildPic(cm, getAssets());
            if (bmTmp != null) {
                // File names follow WelviLix_yyyyMMdd_HHmmss.jpg, so two saves within the same
                // second get the same name.
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String dStr = dateFormat.format(new Date());
                String imgName = "WelviLix_" + dStr + ".jpg";
                // saveImage reports completion to a new DrawHandler, which finishes the import.
                String path = FileUtil.getDrawPath();
                BitmapUtil.saveImage(mContext, bmTmp, path, imgName, new DrawHandler());
            } else {
                showLoading(false);
                Toast.makeText(this, R.string.paste_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * calls importGirl. It handles only the save-done message.
     */
    @SuppressLint("HandlerLeak")
    class DrawHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BitmapUtil.BM_HANDLER_SAVE_DONE:
                    // the composed picture has been saved, msg.obj holds its path
                    if (bmTmp != null) {
                        bmTmp.recycle();
                        bmTmp = null;
                    }

                    String thumb = (String) msg.obj;

                    // Style 0 stores under the dy tag, and any other style stores under jxd.
                    String tag = "res_style_dy";
                    if (cm.style != 0) {
                        tag = "res_style_jxd";
                    }

                    PaoModel pao = null;
                    // A PaoModel is built and flagged hasPao only when the copy has a pop model;
                    // otherwise null is stored.
                    if (cm.pModel != null) {
                        pao = ImportUtil.copyPop2pao(cm.pModel, mContext);
                        pao.hasPao = true;
                    }
                    dbMgr.saveCopyModel(mContext, tag, cm, pao, thumb);

                    adapter.refreshMine();
                    showLoading(false);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Asks whether to load the hall without Wi-Fi. The background view with id dialog is
     * registered but has no case, so only the two buttons close the dialog.
     */
    public class WifiDialog extends Dialog implements View.OnClickListener {
        private Button btnCancel, btnStart;

        public WifiDialog(Context context) {
            super(context, R.style.MyDialog);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_wifi_hall);
            btnStart = (Button) findViewById(R.id.btn_start);
            btnCancel = (Button) findViewById(R.id.btn_cancel);

            btnStart.setOnClickListener(this);
            btnCancel.setOnClickListener(this);
            findViewById(R.id.dialog).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_start:
                    // Accepting switches autoRefresh on before dismiss builds the adapter with it.
                    autoRefresh = true;
                    dismiss();
                    break;
                case R.id.btn_cancel:
                    dismiss();
                    break;
            }
        }

        /**
         * The adapter is created here so the pager gets one however the dialog closes, with
         * autoRefresh already reflecting the user's choice.
         */
        @Override
        public void dismiss() {
            adapter = new HallPagerAdapter(fMgr, mContext, dbMgr, autoRefresh);
            hPager.setAdapter(adapter);
            super.dismiss();
        }

    }
}
