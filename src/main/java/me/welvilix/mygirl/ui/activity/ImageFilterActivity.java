/*
 * Lets the user preview filters on a cached picture and then share a full-size filtered copy. At
 * start the cached JPEG is decoded once to build a half-size preview and an eighth-size thumbnail
 * for the filter strip, then released. Picking a filter runs PreviewThread on the small copy. The
 * share button runs FilterThread, which decodes the full file again. Each thread writes a bitmap
 * field and posts a code to FilterHandler, which updates the view or saves and opens a share
 * screen on the main thread.
 */
package me.welvilix.mygirl.ui.activity;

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
import java.util.Locale;

import me.welvilix.mygirl.R;
import me.welvilix.mygirl.filter.ImageFilters;
import me.welvilix.mygirl.ui.image.ImageUtils;
import me.welvilix.mygirl.ui.page.FilterAdapter;
import me.welvilix.mygirl.ui.widget.LoadingView;
import me.welvilix.mygirl.util.LocaleUtils;
import me.welvilix.mygirl.util.StorageUtil;

/**
 * Filter Activity
 *
 */

public class ImageFilterActivity extends Activity implements FilterAdapter.FilterListener {
	/**
	 * Codes the worker threads post to FilterHandler; the handler picks its action by these
	 * values.
	 */
	public final static int MSG_PREVIEW_READY = 0x00;
	public final static int MSG_SAVE_READY = 0x01;
	public final static String FILTER_BITMAP_KEY = "filter_bitmap";

	private Context context;
	private ImageView sourceImage;
	private ViewPager filterPager;

	/**
	 * Full-resolution image: released once the scaled copies exist, then decoded and filtered
	 * again by FilterThread for saving.
	 */
	private Bitmap sourceBitmap;
	private Bitmap smallBitmap;
	private Bitmap thumbBitmap;
	private Bitmap filteredBitmap;

	private RelativeLayout loadingLayout,loadingBg;
	private TextView tipText;

	private Handler handler;
	/**
	 * Written on the main thread by onFilterSelected and read by both worker threads; it is 0
	 * until a filter is picked.
	 */
	private int filterType;

	private UMSocialService socialService;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);

		context = this;
		handler = new FilterHandler();
		initViews();

		// Kept so onActivityResult can pass sign-in results to the handler registered for the
		// request code.
		socialService = UMServiceFactory.getUMSocialService("me.welvilix.mygirl",
				RequestType.SOCIAL);
	}

	@Override
    protected void onStop() {
		// Finishing on stop ends this screen whenever it is left, for example after it starts a
		// share screen.
		finish();
		super.onStop();
	}

	private void initViews(){
		sourceImage = (ImageView)findViewById(R.id.iv_src);
		filterPager = (ViewPager)findViewById(R.id.filter_bottom);
		loadingBg = (RelativeLayout)findViewById(R.id.loading_bg);
		tipText = (TextView)findViewById(R.id.tv_tip);
		loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);

		String dir = context.getCacheDir().getAbsolutePath();
		String name = "tmp_bitmap.jpg";
		String file = dir.concat("/").concat(name);
		// decodeFile returns null for a missing or unreadable file, and the size calls below would
		// then throw, so the cached file must exist before this screen opens.
		sourceBitmap = BitmapFactory.decodeFile(file);

		// Example: a 1000 x 800 source gives a 500 x 400 preview and a 125 x 100 thumbnail;
		// integer division drops any remainder.
		smallBitmap = ImageUtils.scaleBitmap(sourceBitmap,
				sourceBitmap.getWidth()/2, sourceBitmap.getHeight()/2);
		thumbBitmap = ImageUtils.scaleBitmap(sourceBitmap,
				sourceBitmap.getWidth()/8, sourceBitmap.getHeight()/8);
		sourceImage.setImageBitmap(smallBitmap);
		// Only the scaled copies are needed for previews, so the full bitmap is freed at once;
		// FilterThread decodes the file again for the final image.
		sourceBitmap.recycle();
		sourceBitmap = null;
	}

	public void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.title_btn_share:
			showLoading(true,R.string.draw_saving_tx);
			new FilterThread().start();
			break;
		case R.id.title_btn_back:
			finish();
			break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The pager has a width only after layout, so the adapter is built on focus; it is rebuilt
		// each time focus returns.
		if(hasFocus){
			setupFilterAdapter();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	private void setupFilterAdapter(){
		// Each thumbnail gets a fifth of the pager width, e.g. 1080 px gives 216 px.
		int width =filterPager.getWidth() / 5;
		FilterAdapter adapter = new FilterAdapter(context,thumbBitmap,width,this);
		filterPager.setAdapter(adapter);
	}

	@SuppressLint("SimpleDateFormat")
	private void shareImage() {
		DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String filepath = StorageUtil.getSaveDir();
		String filename = "WelviLix_" + df.format(new Date()) + ".jpg";
		// Saved synchronously with no handler, and the returned path is what the share screen
		// receives; the bitmap written is the full-size result from FilterThread.
		String path = ImageUtils.saveBitmap(context, sourceBitmap, filepath,
				filename, null);

		Locale l = LocaleUtils.getLocale();
		// Chinese locales open a different share screen; both receive the saved path under
		// imgPath.
		if (LocaleUtils.isChineseLocale(l)) {
			Intent intent = new Intent(this, CnShareActivity.class);
			intent.putExtra("imgPath", path);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, ShareActivity.class);
			intent.putExtra("imgPath", path);
			startActivity(intent);
		}
	}

	private void showLoading(boolean show,int resID){
		if(show){
			loadingLayout.removeAllViews();
			loadingBg.setVisibility(View.VISIBLE);
			tipText.setText(resID);
			LoadingView loadingView = new LoadingView(context,loadingLayout.getWidth(),loadingLayout.getHeight());
			loadingLayout.addView(loadingView);
			loadingView.start();
		}else{
			loadingLayout.removeAllViews();
			loadingBg.setVisibility(View.INVISIBLE);
		}
	}

	class FilterThread extends Thread{
		@Override
	    public void run() {
			String dir = context.getCacheDir().getAbsolutePath();
			String name = "tmp_bitmap.jpg";
			String file = dir.concat("/").concat(name);

			// Runs off the main thread; the filtered result is handed over through the field and
			// read by shareImage after MSG_SAVE_READY.
			sourceBitmap = BitmapFactory.decodeFile(file);
			sourceBitmap = ImageFilters.applyFilter(filterType, sourceBitmap);
			handler.sendEmptyMessage(MSG_SAVE_READY);
			super.run();
		}
	}

	class PreviewThread extends Thread{
		@Override
		public void run() {
			// Filters the half-size copy so the preview is quicker than a full-size pass;
			// FilterHandler then shows it and hides the loading view.
			filteredBitmap = ImageFilters.applyFilter(filterType, smallBitmap);
			handler.sendEmptyMessage(MSG_PREVIEW_READY);
			super.run();
		}
	}

	@SuppressLint("HandlerLeak")
	class FilterHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_PREVIEW_READY:
				sourceImage.setImageBitmap(filteredBitmap);
				showLoading(false,0);
				break;
			case MSG_SAVE_READY:
				shareImage();
				showLoading(false,0);
				break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	public void onFilterSelected(int type) {
		filterType = type;
		showLoading(true,R.string.draw_loading_tx);
		new PreviewThread().start();
	}


	/**
	 * 根据requestCode获取相应的SsoHandler
	 * 当SsoHandler成功接收后调用authorizeCallBack方法，并返回resultCode
	 */
 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode) ;
			if(ssoHandler != null){
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
	}
}
