/*
 * Runs the main screen: a three-page pager with a tab bar, where the first two pages can be
 * refreshed and the third shows stored records. It also serves as the bridge listener. importGirl
 * decodes and parses an incoming record, renders a preview bitmap and saves it to disk.
 * SaveHandler then receives the saved path, stores the record in girlStore and refreshes the
 * pager. pendingGirl and previewBitmap carry state from importGirl to SaveHandler. girlStore lives
 * from onCreate to onDestroy and is shared with the pager adapter.
 */
package me.welvilix.mygirl.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.welvilix.mygirl.R;
import me.welvilix.mygirl.db.CommentDatabase;
import me.welvilix.mygirl.model.Girl;
import me.welvilix.mygirl.ui.bean.ExtraData;
import me.welvilix.mygirl.ui.image.ImageUtils;
import me.welvilix.mygirl.ui.page.GirlFragment;
import me.welvilix.mygirl.ui.page.HallPagerAdapter;
import me.welvilix.mygirl.ui.page.HotFragment;
import me.welvilix.mygirl.ui.widget.LoadingView;
import me.welvilix.mygirl.util.GirlParser;
import me.welvilix.mygirl.util.ImageDataUtils;
import me.welvilix.mygirl.util.StorageUtil;
import me.welvilix.mygirl.util.ToastUtil;

/**
 * Hall Activity
 */

public class HallActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, Bridge.JsBridgeListener{

	/**
	 * Built with this activity as its listener, so importGirl calls arrive through it.
	 */
	private Bridge bridge;
	private HallPagerAdapter pagerAdapter;
	private FragmentManager fragmentManager;
	private ViewPager pager;
	private HallActivity activity;

	private View hallLayout,hotLayout,mineLayout;
	private TextView hallTabText,hotTabText,mineTabText,deleteText, refreshText;
	private ImageView hallIcon,hotIcon,mineIcon;
	private RelativeLayout loadingLayout,loadingBg;

	/**
	 * Set by importGirl and read later by SaveHandler when the save message arrives, so it must
	 * still hold the imported record at that point.
	 */
	private Girl pendingGirl;
	/**
	 * Rendered image of pendingGirl, kept only until the save message, where it is recycled and
	 * set to null.
	 */
	private Bitmap previewBitmap;
	/**
	 * Opened here and closed in onDestroy; the pager adapter and SaveHandler both use this same
	 * instance.
	 */
	private CommentDatabase girlStore;

	private boolean loading = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState means saved fragment state is never restored,
		// so the adapter builds its pages afresh on every creation.
		super.onCreate(null);

		activity = this;
		bridge = new Bridge(activity, this);

		fragmentManager = getSupportFragmentManager();
		girlStore = new CommentDatabase(activity);

		setContentView(R.layout.activity_hall);

		pager = (ViewPager)findViewById(R.id.hall_pager);

		hallTabText = (TextView)findViewById(R.id.tv_hall);
		hallIcon = (ImageView)findViewById(R.id.iv_hall);
		hotTabText = (TextView)findViewById(R.id.tv_hot);
		hotIcon = (ImageView)findViewById(R.id.iv_hot);
		mineTabText = (TextView)findViewById(R.id.tv_mine);
		mineIcon = (ImageView)findViewById(R.id.iv_mine);
		deleteText = (TextView)findViewById(R.id.tv_del);
		refreshText = (TextView)findViewById(R.id.tv_refresh);

		hallLayout = findViewById(R.id.layout_hall);
		hotLayout = findViewById(R.id.layout_hot);
		mineLayout = findViewById(R.id.layout_mine);

		loadingBg = (RelativeLayout)findViewById(R.id.loading_bg);
		loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);

		hallLayout.setOnClickListener(this);
		hotLayout.setOnClickListener(this);
		mineLayout.setOnClickListener(this);
		refreshText.setOnClickListener(this);
		findViewById(R.id.title_btn_back).setOnClickListener(this);

		pager.setOnPageChangeListener(this);
		// The adapter gets the same store instance that SaveHandler writes to, so its refresh can
		// show newly saved records.
		pagerAdapter = new HallPagerAdapter(fragmentManager, activity,girlStore);
		pager.setAdapter(pagerAdapter);

		loading = false;
	}

	@Override
    protected void onDestroy() {
		girlStore.close();
	    super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
        Log.i("demo==","arg0:"+position);
		// Indexes 0 and 1 highlight their own tab and keep refresh visible. Any other index is
		// treated as the third tab: refresh is hidden and the delete text gets a click listener
		// while staying hidden.
		if(position == 0){
			hallTabText.setTextColor(getResources().getColor(R.color.text_red));
			hallIcon.setVisibility(View.VISIBLE);
			refreshText.setVisibility(View.VISIBLE);
			mineTabText.setTextColor(getResources().getColor(R.color.main_text_gray));
			mineIcon.setVisibility(View.INVISIBLE);
			hotTabText.setTextColor(getResources().getColor(R.color.main_text_gray));
			hotIcon.setVisibility(View.INVISIBLE);
			deleteText.setOnClickListener(null);
			deleteText.setVisibility(View.GONE);
		}else if(position == 1){
			hotTabText.setTextColor(getResources().getColor(R.color.text_red));
			hotIcon.setVisibility(View.VISIBLE);
			refreshText.setVisibility(View.VISIBLE);
			hallTabText.setTextColor(getResources().getColor(R.color.main_text_gray));
			hallIcon.setVisibility(View.INVISIBLE);
			mineTabText.setTextColor(getResources().getColor(R.color.main_text_gray));
			mineIcon.setVisibility(View.INVISIBLE);
			deleteText.setOnClickListener(null);
			deleteText.setVisibility(View.GONE);
		}else{
			hallTabText.setTextColor(getResources().getColor(R.color.main_text_gray));
			hallIcon.setVisibility(View.INVISIBLE);
			hotTabText.setTextColor(getResources().getColor(R.color.main_text_gray));
			hotIcon.setVisibility(View.INVISIBLE);
			refreshText.setVisibility(View.GONE);

			mineTabText.setTextColor(getResources().getColor(R.color.text_red));
			mineIcon.setVisibility(View.VISIBLE);

			deleteText.setVisibility(View.GONE);
			// The delete control starts from a false tag each time the third page is selected.
			deleteText.setTag(false);
			deleteText.setOnClickListener(this);

		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.title_btn_back){
			finish();
		}else if(v.getId() == R.id.tv_del){

		}else if(v.getId() == R.id.layout_hall){
			pager.setCurrentItem(0);
		}else if(v.getId() == R.id.layout_mine){
			pager.setCurrentItem(2);
		}else if(v.getId() == R.id.tv_refresh){
			// Refresh is forwarded only on the first two pages, and only when getItem returns the
			// expected fragment type; on the third page the button is hidden.
			int currentIndex = pager.getCurrentItem();
			if(currentIndex == 0){
				Fragment page = pagerAdapter.getItem(currentIndex);
				if(page instanceof GirlFragment){
					((GirlFragment)page).refresh();
				}
			}else if(currentIndex == 1){
				Fragment page = pagerAdapter.getItem(currentIndex);
				if(page instanceof HotFragment){
					((HotFragment)page).refresh();
				}
			}

		}else if(v.getId() == R.id.layout_hot){
			pager.setCurrentItem(1);
		}
	}

	/**
	 * The LoadingView is sized from the container's current width and height, so the container
	 * must already be laid out. Hiding clears the views and resets the loading flag.
	 */
	private void showLoading(boolean show){
		if(show){
			loadingLayout.removeAllViews();
			loadingBg.setVisibility(View.VISIBLE);
			LoadingView loadingView = new LoadingView(HallActivity.this,loadingLayout.getWidth(),loadingLayout.getHeight());
			loadingLayout.addView(loadingView);
			loadingView.start();
		}else{
			loadingLayout.removeAllViews();
			loadingBg.setVisibility(View.GONE);
			loading = false;
		}
	}

	@Override
	public void importGirl(final String encodedData){
		// Cleared first so that a decode or parse exception, caught below, leaves it null and
		// leads to the error toast.
		pendingGirl = null;
		try{
			String json = ImageDataUtils.decode(encodedData);
			Log.i("test==","importGirl js:"+json);
			pendingGirl = GirlParser.parseGirl(json);
		}catch(Exception e){
			e.printStackTrace();
		}
		if(pendingGirl == null){
			showLoading(false);
			ToastUtil.show(activity, R.string.paste_error);
		}else{
			// A null render is reported with the same paste error as a failed parse, and the
			// loading view is hidden.
			previewBitmap = ImageUtils.renderGirl(pendingGirl, getAssets());
			if(previewBitmap != null){
				// The file name carries the current time to the second under the shared save
				// directory. The result arrives later as a message to SaveHandler, not as a return
				// value.
				DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String filepath = StorageUtil.getSaveDir();
				String filename = "WelviLix_"+df.format(new Date())+".jpg";
				ImageUtils.saveBitmap(activity, previewBitmap, filepath, filename, new SaveHandler());
			}else{
				showLoading(false);
				Toast.makeText(HallActivity.this, R.string.paste_error, Toast.LENGTH_SHORT).show();
			}
		}

	}


	/**
	 * Handles messages on the thread that created it. Case 999 expects msg.obj to be the saved
	 * file path and finishes the import started by importGirl; other codes are ignored.
	 */
	@SuppressLint("HandlerLeak")
	class SaveHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 999:
				if(previewBitmap != null){
					previewBitmap.recycle();
					previewBitmap = null;
				}
				String filepath = (String)msg.obj;
				// A type of 0 maps to res_style_dy; every other value maps to res_style_jxd.
				String type = pendingGirl.type == 0 ? "res_style_dy" : "res_style_jxd";
				ExtraData extra = null;
				// Extra data is parsed only when the record carries extra JSON, and is then
				// flagged with hasExtra; otherwise null is stored.
				if(pendingGirl.extraJson != null){
					extra = GirlParser.parseExtra(pendingGirl.extraJson, activity);
					extra.hasExtra = true;
				}

				girlStore.saveGirl(activity, type, pendingGirl, extra, filepath);
				// Refreshing after the save lets the pages pick up the newly stored record before
				// the loading view is hidden.
				pagerAdapter.refresh();

				showLoading(false);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

}
