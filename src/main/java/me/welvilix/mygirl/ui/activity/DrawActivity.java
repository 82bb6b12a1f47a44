/*
 * The launch screen: it registers for push messages, shows a splash image chosen by locale,
 * remembers a splash file path and adds a home-screen shortcut once. It then picks a route. With
 * no "result" extra it goes through openNextScreen to AuthHelper login, which calls back
 * onSplashFinished to open GuideActivity when the feeling-end flag allows it. With a "result" that
 * names ShowPicActivity, a LoadPicTask fetches that picture's data, saves it and opens
 * ShowPicActivity, and falls back to openNextScreen when the fetch fails. The inner classes build
 * a swipeable page set whose step indicators follow the selected page.
 */
package me.welvilix.mygirl.ui.activity;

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

import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.welvilix.mygirl.AppConstants;
import me.welvilix.mygirl.R;
import me.welvilix.mygirl.model.Girl;
import me.welvilix.mygirl.model.PicItem;
import me.welvilix.mygirl.db.CommentDatabase;
import me.welvilix.mygirl.ui.helper.AnalyticsTracker;
import me.welvilix.mygirl.ui.helper.AuthHelper;
import me.welvilix.mygirl.ui.widget.LoadingView;
import me.welvilix.mygirl.util.AppInfoUtil;
import me.welvilix.mygirl.util.GirlParser;
import me.welvilix.mygirl.util.HttpUtil;
import me.welvilix.mygirl.util.ImageDataUtils;
import me.welvilix.mygirl.util.LocaleUtils;
import me.welvilix.mygirl.util.MediaUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawActivity extends FragmentActivity implements AuthHelper.AuthCallback {
    /**
     * Set by onSplashFinished when the feeling-end flag is false, in place of opening the guide.
     */
    boolean guidePending = false;
    /**
     * Preference key for the flag read in onSplashFinished (default true). openNextScreen writes
     * true whenever AppInfoUtil reports a new version.
     */
    public static String feelingEndKey = "SharedPreference_feeling_end";
    private Activity activity;
    private ViewPager viewPager;
    private FeelingPagerAdapter pagerAdapter;
    private List<ImageView> stepIndicators;
    View feelingsLayout;
    private RelativeLayout loadingLayout;
    private CommentDatabase picDao;
    private ImageView splashImage;
    /**
     * Chooses the splash drawable, the fallback splash file in initSplashPath and the start-button
     * background in FeelingFragment.
     */
    private boolean chineseLocale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The push token is stored only when it is non-empty, so an empty token never overwrites a
        // stored one.
        if (MediaUtil.isPushEnabled()) {
            XGPushManager.registerPush(getApplicationContext());
            String token = XGPushConfig.getToken(this);
            if (!TextUtils.isEmpty(token))
                MediaUtil.setPushToken(token);
        }

        setContentView(R.layout.activity_splash);
        activity = this;
        feelingsLayout = findViewById(R.id.feelings_layout);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);

        splashImage = (ImageView) findViewById(R.id.iv_splash);
        chineseLocale = LocaleUtils.isChinese(LocaleUtils.getLocale());
        if (chineseLocale) {
            splashImage.setImageResource(R.drawable.splash_c);
        } else {
            splashImage.setImageResource(R.drawable.splash_e);
        }
        // Must run after chineseLocale is assigned, because the fallback branch of initSplashPath
        // reads it.
        initSplashPath();
        // LoadPicTask below reads and saves through it
        picDao = new CommentDatabase(this);

        String result = getIntent().getStringExtra("result");
        Log.i("test", "result:" + result);
        // An empty result goes straight to login, and one containing "ShowPicActivity" loads that
        // picture first. Any other non-empty result starts neither path.
        if (TextUtils.isEmpty(result)) {
            openNextScreen();
        } else if (result.contains("ShowPicActivity")){
            new LoadPicTask(result).execute();
        }

        // createShortcut sets the stored flag first, so the shortcut is requested on one launch
        // only, even if the broadcast has no effect.
        if (!MediaUtil.hasShortcut()) {
            createShortcut();
        }
    }

    /**
     * The new-version flag is written before login, so the onSplashFinished callback that follows
     * sees true and opens the guide.
     */
    private void openNextScreen() {
        boolean newVersion = false;
        if (AppInfoUtil.isNewVersion(this)) {
            MediaUtil.putBoolean(feelingEndKey, true);
            newVersion = true;
        }
        new AuthHelper().login(this, true, newVersion);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one; onCreate does not run
        // again, so its "result" is not acted on here.
        setIntent(intent);
        Log.i("demo1", "intent:" + intent);
    }

    /**
     * Runs only while no splash path is stored. It prefers an existing Chinese splash file, then
     * an existing English one, and otherwise stores the locale's path even though the file is
     * absent. Example: an English locale with neither file present stores
     * STORAGE_DIR/SPLASH_EN_FILE.
     */
    private void initSplashPath() {
        if (TextUtils.isEmpty(MediaUtil.getString(AppConstants.SPLASH_PATH_KEY, null))) {
            String path = AppConstants.STORAGE_DIR + File.separator + AppConstants.SPLASH_CN_FILE;
            File f = new File(path);
            if (f.exists()) {
                MediaUtil.putString(AppConstants.SPLASH_PATH_KEY, path);
            } else {
                 path = AppConstants.STORAGE_DIR + File.separator + AppConstants.SPLASH_EN_FILE;
                  f = new File(path);
                if (f.exists()) {
                    MediaUtil.putString(AppConstants.SPLASH_PATH_KEY, path);
                } else {
                    if (!chineseLocale) {
                        path = AppConstants.STORAGE_DIR + File.separator + AppConstants.SPLASH_EN_FILE;
                    } else {
                        path = AppConstants.STORAGE_DIR + File.separator + AppConstants.SPLASH_CN_FILE;
                    }
                    MediaUtil.putString(AppConstants.SPLASH_PATH_KEY, path);
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus arrives after layout, so loadingLayout has its measured size when the view is
        // built. Each gain of focus adds one more LoadingView to the layout.
        if (hasFocus) {
            LoadingView loadingView = new LoadingView(activity, loadingLayout.getWidth(), loadingLayout.getHeight(), Color.WHITE);
            loadingLayout.addView(loadingView);
            loadingView.start();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        AnalyticsTracker.trackPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackResume(this);
    }

    /**
     * A clicked notification yields custom content, which is handed to LoadPicTask as its JSON. A
     * null result means the launch did not come from a notification, so the normal login route
     * runs.
     */
    private void handlePushResult() {
        //有两种情况，1、点开了通知 2、什么不操作。
//                  跳转显示图片,保存图片
        XGPushClickedResult result = XGPushManager.onActivityStarted(activity);
        if (result != null) {
            String json = result.getCustomContent();
            Log.d("demo1", "json:"+json);

            new LoadPicTask(json).execute();
        } else {
            openNextScreen();
        }
    }

    /**
     * Builds the feeling pages and three step indicators; the listener is set before the adapter,
     * and the indicator list is filled before the layout is shown.
     */
    private void initFeelings() {
        viewPager = (ViewPager) findViewById(R.id.welvilix_feelings);
        pagerAdapter = new FeelingPagerAdapter(getSupportFragmentManager());

        viewPager.setOnPageChangeListener(new StepPageListener());
        viewPager.setAdapter(pagerAdapter);

        stepIndicators = new ArrayList<ImageView>();
        stepIndicators.add((ImageView) findViewById(R.id.feelings_step1));
        stepIndicators.add((ImageView) findViewById(R.id.feelings_step2));
        stepIndicators.add((ImageView) findViewById(R.id.feelings_step3));
        feelingsLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void onSplashFinished() {
        // A missing flag counts as true, so the guide opens unless the flag was explicitly stored
        // as false.
        if (MediaUtil.getBoolean(feelingEndKey, true)) {
            goToGuide();
        } else {
             guidePending = true;
        }
    }

    final void goToGuide() {
        //goto guide
        startActivity(new Intent(activity, GuideActivity.class));
        // Finishing removes the splash from the back stack, so Back from the guide does not return
        // here.
        finish();
    }

    /**
     * Works in two modes. When launched with ACTION_CREATE_SHORTCUT, the shortcut description goes
     * back as the activity result and the screen finishes. Otherwise it is broadcast as an install
     * request with "duplicate" false. Either way the shortcut reopens this activity as a
     * MAIN/LAUNCHER entry, excluded from recents.
     */
    public void createShortcut() {
        MediaUtil.setShortcutCreated(true);
        final String ACTION_INSTALL_SHORTCUT =
                "com.android.launcher.action.INSTALL_SHORTCUT";
        String action = getIntent().getAction();

        Intent shortcutIntent = new Intent();
        shortcutIntent.setClass(this, DrawActivity.class);
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent intent = new Intent();
        intent.putExtra("duplicate", false);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this,
                        R.drawable.ic_launcher));
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            DrawActivity.this.setResult(RESULT_OK, intent);
            finish();
        } else {
            intent.setAction(ACTION_INSTALL_SHORTCUT);
            sendBroadcast(intent);
        }
    }

    /**
     * One full-screen page. The two-argument constructor supplies the page data and whether the
     * start button shows, and bindViews reads feeling directly when the view is created.
     */
    class FeelingFragment extends Fragment {
        boolean showStartButton = false;
        FeelingPageData feeling;
        ImageView imageView;
        TextView textView;
        Button button;

        public FeelingFragment(FeelingPageData feeling, boolean showStartButton) {
            this.feeling = feeling;
            this.showStartButton = showStartButton;
        }

        public FeelingFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.fragment_feeling, container, false);
            bindViews(view);
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        private void bindViews(View view) {
            imageView = (ImageView) view.findViewById(R.id.fragment_iv);
            button = (Button) view.findViewById(R.id.fragment_btn);
            textView = (TextView) view.findViewById(R.id.fragment_tv1);
            textView.setText(feeling.textRes);

            // inScaled false decodes the image at its stored pixel size. It is then stretched to
            // the full display size, without keeping the aspect ratio, into a new ARGB_8888
            // bitmap. A 720x1280 display needs 720*1280*4 = 3,686,400 bytes for it. The source is
            // recycled because only the stretched copy is shown.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), feeling.imageRes, options);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            Bitmap destbmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(destbmp);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setDither(true);
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);
            bitmap.recycle();
            imageView.setImageBitmap(destbmp);
            // Only the page built with showStartButton gets the button. A Chinese locale swaps its
            // background, and the caption is hidden but keeps its space.
            if (showStartButton) {
                if (chineseLocale)
                    button.setBackgroundResource(R.drawable.feel_start_btn_c);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new StartClickListener(this));
                textView.setVisibility(View.INVISIBLE);
            }
        }

    }

    class StepPageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int index) {
            int i = 0;
            for (Iterator<ImageView> iter = stepIndicators.iterator(); iter.hasNext(); ) {
                ImageView iv = iter.next();
                if (i++ == index) {
                    iv.setImageResource(R.drawable.step_point_d);
                } else {
                    iv.setImageResource(R.drawable.step_point_u);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    class FeelingPagerAdapter extends FragmentPagerAdapter {

        /**
         * getItem and getCount both read this list, so the pager shows exactly the fragments it
         * holds.
         */
        private final List<FeelingFragment> fragments = new ArrayList<FeelingFragment>();

        public FeelingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    class FeelingPageData {
        int imageRes;
        int textRes;
        int colorRes;

        private FeelingPageData(int imageRes, int textRes, int colorRes) {
            this.imageRes = imageRes;
            this.textRes = textRes;
            this.colorRes = colorRes;
        }
    }

    /**
     * loadPic runs in the background, and onFetched runs on the main thread with its result. picId
     * stays -1 until the JSON is parsed, and onFetched uses that to tell whether parsing got that
     * far.
     */
    private class LoadPicTask extends AsyncTask<Void, Void, Boolean> {
        private String json;
        private int picId = -1;

        public LoadPicTask(String json) {
            this.json = json;
        }

        /**
         * Returns false for an empty or unparseable JSON string and when the picture id has no
         * local row. Otherwise it requests the id as a one-element array (id 42 sends "[42]") and
         * returns true even if the reply is empty or its status is not "1". Only a status of "1"
         * parses the "res" entries into items and saves them.
         */
        protected Boolean loadPic(Void... voids) {
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject dataJson = new JSONObject(json);
                    // optInt gives 0 when "mykey" is missing or not numeric, so picId becomes 0
                    // rather than staying -1.
                    picId = dataJson.optInt("mykey"); //请求图片的id
                    Log.d("demo1", "mykey:"+picId);
                    PicItem item = picDao.getPicItem(picId);
                    if (item == null) {
                        return false;
                    }
                    String result = HttpUtil.request(DrawActivity.this, "[" + picId + "]");
                    Log.d("demo1", "h result:"+result);
                    List<PicItem> list = new ArrayList<PicItem>();
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsResult = new JSONObject(result);
                        if ("1".equals(jsResult.optString("status"))) {
                            MediaUtil.setFeelingsLoaded(true);
                            JSONObject msg = jsResult.optJSONObject("msg");
                            JSONArray res = msg != null ? msg.optJSONArray("res") : null;
                            for (int i = 0; res != null && i < res.length(); i++) {
                                JSONObject obj = res.optJSONObject(i);
                                String imgData = obj.optString("imgData");
                                PicItem pic = new PicItem();
                                pic.setCategory(obj.optString("category"));
                                // Only category type 0 decodes imgData into a Girl and fills the
                                // other fields; an entry whose data does not parse is skipped.
                                // Entries of other types are added with just their category set.
                                if (pic.getCategoryType() == 0) {
                                    String girlInfo = ImageDataUtils.decodeImageData(imgData);
                                    Girl girl = GirlParser.parseGirl(girlInfo);
                                    if (girl == null) {
                                        continue;
                                    }
                                    pic.setGirl(girl);
                                    pic.setMykey(obj.optString("mykey"));
                                    pic.setUid(obj.optString("uid"));
                                    pic.setVersion(obj.optString("version"));
                                    pic.setImgData(girlInfo);
                                    pic.setLikeNum(obj.optString("likeNum"));
                                    pic.setViewNum(obj.optString("viewNum"));
                                    pic.setCommentsNum(obj.optString("commentsNum"));
                                    pic.setCreateTime(obj.optString("createtime"));
                                    String imgBaseUrl = MediaUtil.getImageBaseUrl();
                                    String path = obj.optString("path");
                                    // The url is set only when both the base url and the path are
                                    // non-empty, and it is prefixed with "url:".
                                    if (!TextUtils.isEmpty(imgBaseUrl) && !TextUtils.isEmpty(path))
                                        pic.setUrl("url:"+(imgBaseUrl + path));
                                }
                                list.add(pic);
                            }
                        }

                    }
                    Log.d("demo1", "list:"+list.size());
                    if (!list.isEmpty()) {
                        picDao.savePicItems(list);
                    }
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        protected void onFetched(Boolean status) {
            // Reads the row again after the save, so ShowPicActivity receives the refreshed counts
            // and data. Any failure falls back to the normal login route.
            if (status && picId != -1) {
                PicItem picDO = picDao.getPicItem(picId);

                Intent data = new Intent(DrawActivity.this, ShowPicActivity.class);
                data.putExtra("mykey", String.valueOf(picDO.getMykey()));
                data.putExtra("likeNum", picDO.getLikeNum());
                data.putExtra("replyNum", picDO.getCommentsNum());
                data.putExtra("data_json", picDO.getDataJson());
                data.putExtra("path", picDO.getPath());

                startActivity(data);
                finish();
            } else {
                openNextScreen();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return loadPic(voids);
        }

        @Override
        protected void onPostExecute(Boolean status) {
            onFetched(status);
        }
    }
}
