/*
 * Loads the image cached as tmp_bitmap.jpg and shows a half-size preview, with an eighth-size
 * thumbnail feeding the filter strip. Tapping a filter runs FilterMgr.applyStyle on the preview in
 * a worker thread, and ChangeHandler swaps the result in on the UI thread. Share rereads the
 * full-size cached file, applies the last chosen filter in another worker thread, then the handler
 * saves it and opens a share screen chosen by the system language. The threads and the handler
 * share tmpFilter, bmChange and bmSrc, and the two message codes mark each hand-off.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.mgr.FilterMgr;
import me.welvilix.newgirl.ui.adapter.FilterAdapter;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.widget.LoadingAniView;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.LangUtils;

public class ImageFilterActivity extends Activity implements
		FilterAdapter.FilterClick {
	private ImageView ivSrc;
	private ViewPager filterPager;

	private RelativeLayout loadingLayout;
	private RelativeLayout loadingBg;
	private TextView tv_tip;

	private Context mContext;
	private Bitmap bmSrc;
	private Bitmap bmShow;
	private Bitmap bmChange;
	private Bitmap bmThumb;

	/**
	 * Index of the last filter tapped, set in filterClick and read by both worker threads, so the
	 * shared image gets the same filter the preview last showed; it stays 0 if nothing was tapped.
	 */
	private int tmpFilter;

	private Handler handler;

	/**
	 * Message codes that the worker threads post to ChangeHandler when their bitmap is ready.
	 */
	public final static int CHANGE_SHOW_DONE = 0x00;
	public final static int CHANGE_SRC_DONE = 0x01;
	public final static String FILTER_BITMAP = "filter_bitmap";
	
	private UMSocialService mController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);

		mContext = this;
		// Created on the main thread, so handleMessage runs there and may touch views that the
		// worker threads must not.
		handler = new ChangeHandler();
		initView();
		mController = UMServiceFactory
				.getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);
	}

	/**
	 * Finishing in onStop means any screen that covers this one, including the share screen it
	 * starts, closes it.
	 */
	@Override
	protected void onStop() {
		// 退出
		finish();
		super.onStop();
	}

	private void initView() {
		ivSrc = (ImageView) findViewById(R.id.iv_src);
		filterPager = (ViewPager) findViewById(R.id.filter_bottom);
		loadingBg = (RelativeLayout) findViewById(R.id.loading_bg);
		tv_tip = (TextView) findViewById(R.id.tv_tip);
		loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);

		// The same cache path is read again by ChangeSrcThread, because the full-size bitmap is
		// not kept in memory.
		String srcPath = mContext.getCacheDir().getAbsolutePath() + "/"
				+ "tmp_bitmap.jpg";
		bmSrc = BitmapFactory.decodeFile(srcPath);
		// The preview is half size and the thumbnails are an eighth. For example, 2000x1600 gives
		// a 1000x800 preview and 250x200 thumbnails.
		// createScaledBitmap keeps bmSrc for the second copy (resizedBitmap would recycle it).
		bmShow = Bitmap.createScaledBitmap(bmSrc, bmSrc.getWidth() / 2,
				bmSrc.getHeight() / 2, false);
		bmThumb = Bitmap.createScaledBitmap(bmSrc, bmSrc.getWidth() / 8,
				bmSrc.getHeight() / 8, false);
		ivSrc.setImageBitmap(bmShow);
		// Only the scaled copies are needed from here on, so the full-size source is freed right
		// after they are made.
		bmSrc.recycle();
		bmSrc = null;
	}

	public void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.title_btn_back:
			finish();
			break;
		// Filtering and saving the full-size image is slow, so the overlay goes up first and the
		// work runs in ChangeSrcThread.
		case R.id.title_btn_share:
			showLoading(true, R.string.draw_saving_tx);
			new ChangeSrcThread().start();
			break;
		default:
			break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The pager's width is only known after layout, so the strip is built when the window
		// gains focus, and again on each later gain of focus.
		if (hasFocus) {
			showFilters();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	private void showFilters() {
		// Five thumbnail cells per page; for example, a 1080 px wide pager gives 216 px cells.
		int width = filterPager.getWidth() / 5;
		FilterAdapter fAdapter = new FilterAdapter(mContext, bmThumb, width,
				this);
		filterPager.setAdapter(fAdapter);
	}

	@SuppressLint("SimpleDateFormat")
	private void share() {
		DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String path = FileUtil.getDrawPath();
		String imgPath = BitmapUtil.saveImage(mContext, bmSrc, path, "WelviLix_"
				+ format.format(new Date()) + ".jpg", null);
		// Both share screens get the same two extras, the title text and the saved file path; only
		// the target activity depends on the language.
		if (LangUtils.isChinese(LangUtils.getSysLang())){
			Intent intent = new Intent(this, CnShareActivity.class);
			intent.putExtra("content",
					getString(R.string.share_txt_title));
			intent.putExtra("imgPath", imgPath);
			startActivity(intent);
		}else{
			Intent intent = new Intent(this, ShareActivity.class);
			intent.putExtra("content",
					getString(R.string.share_txt_title));
			intent.putExtra("imgPath", imgPath);
			startActivity(intent);
		}
		
	}

	/**
	 * With true, it removes any old animation, shows the dimmed background and tip, and adds a new
	 * animation sized to the layout's current size; with false, it clears the animation and hides
	 * the background, and resId is not used.
	 */
	private void showLoading(boolean flag, int resId) {
		if (flag) {
			loadingLayout.removeAllViews();
			loadingBg.setVisibility(View.VISIBLE);
			tv_tip.setText(resId);
			LoadingAniView aniview = new LoadingAniView(mContext,
					loadingLayout.getWidth(), loadingLayout.getHeight());
			loadingLayout.addView(aniview);
			aniview.startAni();
		} else {
			loadingLayout.removeAllViews();
			loadingBg.setVisibility(View.INVISIBLE);
		}
	}

	class ChangeThread extends Thread {
		@Override
		public void run() {
			// The filter always starts from bmShow, not from the last result, so choosing another
			// filter replaces the look instead of adding to it.
			bmChange = FilterMgr.applyStyle(tmpFilter, bmShow);
			handler.sendEmptyMessage(CHANGE_SHOW_DONE);
			super.run();
		}
	}

	@Override
	public void filterClick(int index) {
		tmpFilter = index;
		showLoading(true, R.string.draw_loading_tx);
		new ChangeThread().start();
	}

	@SuppressLint("HandlerLeak")
	class ChangeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHANGE_SHOW_DONE:
				// Runs on the UI thread after ChangeThread has set bmChange.
				ivSrc.setImageBitmap(bmChange);
				showLoading(false, 0);
				break;
			case CHANGE_SRC_DONE:
				// By now ChangeSrcThread has put the filtered full-size image in bmSrc, which
				// share saves.
				share();
				showLoading(false, 0);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	class ChangeSrcThread extends Thread {
		@Override
		public void run() {
			String srcPath = mContext.getCacheDir().getAbsolutePath() + "/"
					+ "tmp_bitmap.jpg";
			bmSrc = BitmapFactory.decodeFile(srcPath);
			bmSrc = FilterMgr.applyStyle(tmpFilter, bmSrc);
			handler.sendEmptyMessage(CHANGE_SRC_DONE);
			super.run();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the social service's single sign-on handler for this request code,
		// if there is one.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
