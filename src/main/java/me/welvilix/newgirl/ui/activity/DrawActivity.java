/*
 * Decides where an app launch goes and prepares it. With no user record and no no-signin flag it
 * hands off to SRActivity and finishes. Otherwise it may register push, shows a language-specific
 * splash image, stores a save path and starts resource initialisation, which reports back through
 * onResInitDone. That callback opens GuideActivity, unless the guide is not yet marked finished;
 * then feelingFlag lets the last guide page's button open it instead. A "result" intent extra can
 * reroute the launch: push-update payloads are forwarded to GuideActivity, and picture payloads
 * fetch and save a record, then open ShowPicActivity.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.ui.util.AnalyAgent;
import me.welvilix.newgirl.ui.util.ResInitUtil;
import me.welvilix.newgirl.ui.widget.LoadingAniView;
import me.welvilix.newgirl.util.DialogManager;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.PhoneUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawActivity extends FragmentActivity implements ResInitUtil.ResInitListener{

	/**
	 * Key for the guide-finished flag. It is set true on a new install and by the last guide
	 * button. onResInitDone reads it with a default of true, so an unset key counts as finished.
	 */
	public static String SP_FEELING_END = "SharedPreference_feeling_end"; //引导是否已结束
	private Activity mActivity;
	private ImageView ivSplash;
	private View feelingsLayout;
	private ViewPager fPager;
	private FeelingsAdapter fAdapter;
	private boolean feelingFlag = false;//资源初始化已完成但引导未结束
	private List<ImageView> stepIvList;
	private boolean isChinese;
	private RelativeLayout loadingLayout;
	/**
	 * Holds the raw "result" extra only when it contains "pushUpdate"; gotoMain forwards it under
	 * that name, and null means there is nothing to forward.
	 */
	private String pushUpdate = null;
	private DialogManager dialogManager;
	private WelvilixDBMgr dbMgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserInfo ui = MyApp.getInstance().getUserInfo();
		// Sign-in gate: a missing user is let through only when the no-signin flag is set.
		if(ui == null && !SharedPreferenceUtil.readNoSignin()) {
			startActivity(new Intent(this,SRActivity.class));
			this.finish();
		} else {
			SharedPreferenceUtil.editNoSignin(false);
			// 注册tpush
			if(SharedPreferenceUtil.readTpushEnable()) {
				// The push library's failures, including NoClassDefFoundError and other Errors,
				// are caught and printed so they cannot stop the launch.
				try {
					XGPushManager.registerPush(getApplicationContext());
					String token = XGPushConfig.getToken(this);
					// The token can still be empty right after registering, so only a non-empty
					// one is stored.
					if(!TextUtils.isEmpty(token)) {
						SharedPreferenceUtil.editTpushToken(token);
					}
					Intent service = new Intent(this, XGPushService.class);
					startService(service);
				} catch(NoClassDefFoundError e) {
					e.printStackTrace();
				} catch(Exception e) {
					e.printStackTrace();
				} catch(Error e) {
					e.printStackTrace();
				}
			}
			
			setContentView(R.layout.activity_splash);
			
			mActivity = this;
			feelingsLayout = findViewById(R.id.feelings_layout);
			loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
			ivSplash = (ImageView) findViewById(R.id.iv_splash);
			isChinese = LangUtils.isChinese(LangUtils.getSysLang());
			if(isChinese) {
				ivSplash.setImageResource(R.drawable.guide_tip_c);
			} else {
				ivSplash.setImageResource(R.drawable.guide_tip_e);
			}

			// Runs after isChinese is set, because the fallback folder name depends on it.
			setSavePath();
			// UpdateXqTask below saves into it
			dbMgr = new WelvilixDBMgr(this);
			
			// An empty result starts normal init. One containing "pushUpdate" is kept and
			// forwarded to GuideActivity. One containing "ShowPicActivity" fetches the picture
			// first. Any other value starts normal init too.
			String result = getIntent().getStringExtra("result");
			Log.i("test", "result:"+result);
			// 初始化资源
			if(TextUtils.isEmpty(result)) {
				initRes();
			} else {
				if(result.contains("pushUpdate")) {
					pushUpdate = result;
					initRes();
				} else if(result.contains("ShowPicActivity")){
					//显示图片
					new UpdateXqTask(result).execute();
				} else {
					initRes();
				}
				
			}
			
			//添加桌面快捷方式
			if(!SharedPreferenceUtil.readShortCut()) {
				// createDeskShortCut writes the shortcut flag itself, so this branch runs only
				// until that flag is stored.
				createDeskShortCut();
			}
		}
		
	}
	/**
	 * Builds a sample push-update payload. Its text contains "pushUpdate", so passed as the
	 * "result" extra it would take the forwarding branch in onCreate.
	 */
	private String testPushUpdate() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", "pushUpdate");
			json.put("version", "3.3.0");
			json.put("size", "20M");
			json.put("info", "hahaha");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("demo3", "push json:"+json.toString());
		return json.toString();
	}
	/**
	 * A new install is marked as having finished the guide, so onResInitDone goes straight to
	 * GuideActivity. This activity implements ResInitUtil.ResInitListener and is passed in, and
	 * onResInitDone handles completion.
	 */
	private void initRes() {
		boolean isNew = false;
		if(PhoneUtil.isNew(this)) {
			isNew = true;
			SharedPreferenceUtil.putKeyBoolean(SP_FEELING_END, true);
		}
		new ResInitUtil().resInit(this, true, isNew);
	}

    /**
     * setIntent makes later getIntent calls see the new intent, but onCreate does not run again,
     * so the "result" routing is not repeated.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Log.i("demo1", "intent:"+intent);
    }
	/**
	 * Runs only while NAME_KEY is unset. It prefers an existing folder under the Chinese name,
	 * then one under the English name. Otherwise it picks the name by system language and stores
	 * the full path string without creating anything.
	 */
	private void setSavePath() {
		String name_key = SharedPreferenceUtil.getKeyString(MyConstants.NAME_KEY, null);
		if(TextUtils.isEmpty(name_key)) {
			String path_cn = MyConstants.SDPATH+File.separator+MyConstants.NAME_CN;
			File file_cn= new File(path_cn);
			if(file_cn.exists()) {
				SharedPreferenceUtil.putKeyString(MyConstants.NAME_KEY, path_cn);
			} else {
				String path_en = MyConstants.SDPATH+File.separator+MyConstants.NAME_EN;
				File file_en= new File(path_en);
				if(file_en.exists()) {
					SharedPreferenceUtil.putKeyString(MyConstants.NAME_KEY, path_en);
				} else {
					String s = isChinese ? MyConstants.NAME_CN : MyConstants.NAME_EN;
					String path = MyConstants.SDPATH+File.separator+s;
					SharedPreferenceUtil.putKeyString(MyConstants.NAME_KEY, path);
				}
			}
		}
	}
	/**
	 * Width and height are read here rather than in onCreate, since the layout has been measured
	 * once the window has focus. A new animation view is added each time focus is gained.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus) {
			LoadingAniView aniview = new LoadingAniView(mActivity, loadingLayout.getWidth(), loadingLayout.getHeight(), Color.GRAY);
			loadingLayout.addView(aniview);
			aniview.startAni();
		}
	    super.onWindowFocusChanged(hasFocus);
	}
	@Override
	protected void onPause() {
		AnalyAgent.onPause(this);
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		AnalyAgent.onResume(this);
	}
	/**
	 * Wires the guide pager and its three step indicators, then shows the guide layout.
	 */
	private void initFeeling() {

		fPager = (ViewPager) findViewById(R.id.welvilix_feelings);
		fAdapter = new FeelingsAdapter(getSupportFragmentManager());
		fPager.setOnPageChangeListener(new feelingListener());
		fPager.setAdapter(fAdapter);
		stepIvList = new ArrayList<ImageView>();
		stepIvList.add((ImageView)findViewById(R.id.feelings_step1));
		stepIvList.add((ImageView)findViewById(R.id.feelings_step2));
		stepIvList.add((ImageView)findViewById(R.id.feelings_step3));
		feelingsLayout.setVisibility(View.VISIBLE);
	}
	class feelingListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		/**
		 * Marks the indicator whose index equals the selected page and clears the others. For
		 * example, position 1 highlights step2; a position past 2 leaves all three cleared.
		 */
		@Override
		public void onPageSelected(int position) {
			int index = 0;
			for(ImageView iv:stepIvList) {
				if(index++ == position) {
					iv.setImageResource(R.drawable.step_point_d);
				} else {
					iv.setImageResource(R.drawable.step_point_u);
				}
			}
		}
		
	}
	/**
	 * Pages come from the steps list, which starts empty, so getCount is 0 until items are added.
	 */
	class FeelingsAdapter extends FragmentPagerAdapter{

		private final List<FeelingFragment> steps = new ArrayList<FeelingFragment>();
		
		public FeelingsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return steps.get(position);
		}

		@Override
		public int getCount() {
			return steps.size();
		}
		
	}
	/**
	 * With the guide finished, move on now; otherwise record that resources are ready, so the last
	 * guide button can call gotoMain itself.
	 */
	@Override
	public void onResInitDone() {
		if(SharedPreferenceUtil.getKeyBoolean(SP_FEELING_END, true)) {
			gotoMain();
		} else {
			feelingFlag = true;
		}
	}

	/**
	 * Registers this activity with MyApp before starting GuideActivity, and does not finish itself
	 * here.
	 */
	private void gotoMain() {
		((MyApp)MyApp.app()).setSplashActivity(this);
		Intent intent = new Intent(mActivity,GuideActivity.class);
		if (pushUpdate != null) {
			intent.putExtra("pushUpdate", pushUpdate);
		}
		startActivity(intent);
	}
	/**
	 * Left empty so the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {

	}
	/**
	 * One guide page: imgId is a drawable resource and text1 a string resource, both read by
	 * FeelingFragment.
	 */
	class FeelStep{

		int imgId;
		int text1;
		int text2;
		
		private FeelStep(int imgId, int text1, int text2) {
			super();
			this.imgId = imgId;
			this.text1 = text1;
			this.text2 = text2;
		}

	}
	/**
	 * The lint warning is suppressed because this is an inner class with a non-default
	 * constructor. The no-argument constructor leaves step null.
	 */
	@SuppressLint("ValidFragment")
	class FeelingFragment extends Fragment{
		public FeelingFragment(){}
		public FeelingFragment(FeelStep step,boolean lastStep) {
			this.step = step;
			this.lastStep = lastStep;
		}
		ImageView feelingIv;
		TextView feelingTv1;
		Button feelingBtn;
		FeelStep step;
		boolean lastStep = false;//是否是引导的最后一步
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_feeling, container, false);
			initView(view);
			return view;
		}
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
		}
		/**
		 * Fills the page's image, caption and, on the last page, the start button from step.
		 */
		private void initView(View view) {
			feelingIv = (ImageView) view.findViewById(R.id.fragment_iv);
			feelingBtn = (Button) view.findViewById(R.id.fragment_btn);
			feelingTv1 = (TextView) view.findViewById(R.id.fragment_tv1);
			feelingTv1.setText(step.text1);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Decodes at the resource's own pixel size, without density scaling, before it is
			// stretched below.
			opt.inScaled = false;
			Bitmap bm = BitmapFactory.decodeResource(getResources(), step.imgId,opt);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			// 将引导图缩放到全屏大小
			Bitmap cBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(cBm);
			Paint p = new Paint();
			p.setFilterBitmap(true);
			p.setDither(true);
			c.drawBitmap(bm, null, new Rect(0, 0, width, height), p);
			bm.recycle();
			feelingIv.setImageBitmap(cBm);

			// Only the last page shows the button, with a Chinese background when needed, and
			// hides the caption.
			if(lastStep) {
				if(isChinese) {
					feelingBtn.setBackgroundResource(R.drawable.feel_start_btn_c);
				}
				feelingBtn.setVisibility(View.VISIBLE);
				feelingBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharedPreferenceUtil.putKeyBoolean(SP_FEELING_END, true);
						// If resources are already ready, continue to GuideActivity. Otherwise
						// just hide the guide; onResInitDone later finds the flag true and calls
						// gotoMain.
						if(feelingFlag) {
							gotoMain();
						} else {
							feelingsLayout.setVisibility(View.INVISIBLE);
						}
					}
				});
				feelingTv1.setVisibility(View.INVISIBLE);
			}
		}
	}


	/**
	 * 创建桌面快捷方式
	 */
	public void createDeskShortCut(){
		// The flag is written first, so the attempt is recorded even if the broadcast has no
		// effect.
		SharedPreferenceUtil.editShortCut(true);
		final String action = getIntent().getAction();  
		Intent intent = new Intent();
		intent.setClass(this, SRActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);  
        intent.setAction(Intent.ACTION_MAIN);  
          
        intent.addCategory(Intent.CATEGORY_LAUNCHER);  
          
        Intent result = new Intent();  
        // "duplicate" false asks the launcher not to add a second copy of the shortcut.
        result.putExtra("duplicate", false);  
        result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher));  
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));  
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);  
      
        // When launched to create a shortcut, the shortcut is returned as this activity's result
        // and it finishes. Otherwise it is broadcast to the launcher with the install action.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {  
        	setResult(RESULT_OK, result);  
            finish();  
        } else {  
            result.setAction("com.android.launcher.action.INSTALL_SHORTCUT");  
            sendBroadcast(result); 
        }

    }
	/**
	 * Fetches the picture record named by the payload's mykey, saves it locally, then opens
	 * ShowPicActivity; on any failure it falls back to normal initialisation.
	 */
	private class UpdateXqTask extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * -1 marks "no key". It stays -1 only if content is empty or fails to parse, because
		 * optInt yields 0 for a missing key.
		 */
		private int mykey = -1;
		private String content;
		
		public UpdateXqTask(String content) {
			this.content = content;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
				if (TextUtils.isEmpty(content)) {
					return false;
				}
				try {
					// For example, content {"mykey":42} sends the request "[42]".
					mykey = new JSONObject(content).optInt("mykey");

				String result = NetworkUtil.updateImgData(DrawActivity.this,
						"[" + mykey + "]");
				Log.d("demo1", "h result:" + result);

				List<HallItem> list = new ArrayList<HallItem>();
				if (!TextUtils.isEmpty(result)) {
					JSONObject json = new JSONObject(result);
					String status = json.optString("status");
					// Status "1" means success; any other status leaves the list empty, and an
					// empty list returns false.
					if ("1".equals(status)) {
						//更新成功
						SharedPreferenceUtil.editHasGet(true);
						JSONObject msg = json.optJSONObject("msg");
						JSONArray aryRes = msg.optJSONArray("res");
						// A missing "msg" or "res" throws here; the catch below turns that into
						// false.
						for (int i = 0; i < aryRes.length(); i++) {
							JSONObject res = aryRes.optJSONObject(i);
							HallItem item = new HallItem();
							item.setCategory(res.optString("category"));
							// Only category 0 entries get their detail fields; other entries are
							// still added, with just the category set.
							if (item.getCategory() == 0) {
								item.setMykey(res.optString("mykey"));
								item.setUid(res.optString("uid"));
								item.setVersion(res.optString("version"));
								item.setLikeNum(res.optString("likeNum"));
								item.setViewNum(res.optString("viewNum"));
								item.setCommentsNum(res.optString("commentsNum"));
								item.setCreatetime(res.optString("createtime"));
								String base_url = SharedPreferenceUtil
										.readBaseUrl();
								String path = res.optString("path");
								if (!TextUtils.isEmpty(base_url)
										&& !TextUtils.isEmpty(path)) {
									// The stored path is "url:" + base URL + relative path, and
									// stays unset if either part is empty.
									item.setPath("url:" + base_url + path);
								}
								item.setUserId(res.optString("userNum"));
								item.setUserNick(res.optString("nickname"));
							}
							list.add(item);
						}
					}
				}
				Log.d("demo1", "list:" + list.size());
				if (!list.isEmpty()) {
					dbMgr.saveXqs(list);
				}
				// True only when at least one item was parsed and saved.
				return !list.isEmpty();
				} catch (Exception e) {
					e.printStackTrace();
				}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// On success the saved record is read back by mykey and handed to ShowPicActivity, and
			// this screen finishes. On failure initRes runs, so the launch still proceeds.
			if(result != null && result && mykey != -1) {
				HallItem hi = dbMgr.queryXq(mykey);
				Intent intent = new Intent(DrawActivity.this, ShowPicActivity.class);
				intent.putExtra("hi", hi);
				startActivity(intent);
				DrawActivity.this.finish();
			} else {
				initRes();
			}
			
		}

		
	}
}
