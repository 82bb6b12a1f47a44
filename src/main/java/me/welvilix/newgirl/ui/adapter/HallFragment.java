/*
 * Shows a pull-to-refresh list of hall rows, fed from JSON the server returns and from rows kept
 * in WelvilixDBMgr. Becoming visible starts a TYPE_DATA load, pulling down starts TYPE_NEW, and
 * reaching the last row starts TYPE_MORE; each runs a GetDataTask. GetDataTask reads in the
 * background through dealResult or loadData, which parse, save and trim rows, then merges them
 * into mListItems on the UI thread. PullAdapter draws mListItems, which both the tasks and the
 * adapter share, and keeps one category-1 row at index 2 or last. DelTask and ReportTask remove
 * rows, and resetListItems then moves the category-1 row back into place.
 */
package me.welvilix.newgirl.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.dialog.TipDialog;
import me.welvilix.newgirl.ui.activity.DisplayPicActivity;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.ShareUtils;
import me.welvilix.newgirl.ui.util.TopBitmapLoadCallBack;
import me.welvilix.newgirl.util.AsyncLoadIcon;
import me.welvilix.newgirl.util.DateUtil;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class HallFragment extends Fragment {

    /**
     * Bundle key that onSaveInstanceState writes typeName under and onCreate reads it back from.
     */
    private static final String KEY_CONTENT = "HallFragment:Content";
    /**
     * Task types: TYPE_DATA is the first load when the page becomes visible, TYPE_MORE appends
     * rows at the list end, and TYPE_NEW merges newer rows in at the top.
     */
    public static final String TYPE_DATA = "data";
    public static final String TYPE_MORE = "more";
    public static final String TYPE_NEW = "new";
    /**
     * First request argument for the TYPE_DATA and TYPE_NEW requests; the TYPE_MORE network
     * request passes NetworkUtil.ACT_OLD in its place.
     */
    public static final String TYPE_STATUS = "1";

    private PullToRefreshListView pListView;
    private PullAdapter pAdapter;
    private String typeName;
    private RelativeLayout layout_root;
    private RelativeLayout layout_load, layout_error;
    private View layout_none;
    private ImageView iv_pic, iv_error;
    /**
     * Backing list for PullAdapter. The TYPE_NEW merge can swap it for a new list object, so code
     * must read this field each time and not hold an older reference.
     */
    private List<HallItem> mListItems;
    private DisplayImageOptions options;

    private UserInfo userInfo;

    /**
     * Read once in onCreate; changing the sound setting later has no effect on this fragment until
     * it is created again.
     */
    private boolean soundFlag;
    private SoundPool soundPool;
    private int raw_item;
    /**
     * Set true only after a TYPE_DATA load returns rows, and reset when the page is hidden, so
     * each later show loads again.
     */
    private boolean isInit;
    /**
     * When true, TYPE_DATA always asks the server; when false, it reads the database if a last
     * stored id exists.
     */
    private boolean autoRefresh;
    private WelvilixDBMgr dbMgr;

    /**
     * The framework recreates fragments through this public no-argument constructor; only typeName
     * is restored, from saved state, and onCreate opens its own dbMgr.
     */
    public HallFragment() {
    }

    /**
     * Stores the load mode, type name and shared database manager before onCreate runs; onCreate
     * keeps this dbMgr and does not open a second one.
     */
    public HallFragment(String type, Activity act, WelvilixDBMgr dbMgr, boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
        this.typeName = type;
        this.dbMgr = dbMgr;
    }

    /**
     * Plays a loaded sound on a fresh thread, at full volume on both channels, with no loop and
     * normal rate, only when the sound setting was on at creation; -1 skips playback.
     */
    private void playMusic(final int soundID) {
        if (this.soundFlag) {
            new Thread() {
                public void run() {
                    if (soundID != -1) {
                        soundPool.play(soundID, 1, 1, 0, 0, 1);
                    }
                }
            }.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the framework through the no-argument constructor: no dbMgr was passed in.
        if (dbMgr == null) dbMgr = new WelvilixDBMgr(getActivity());
        // One stream at a time on the system stream; load returns the id that the heart click
        // later hands to playMusic.
        this.soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        this.raw_item = this.soundPool.load(getActivity(), R.raw.item, 1);
        this.soundFlag = SharedPreferenceUtil.readSoundOn();

        // On re-creation the saved typeName replaces whatever the constructor set.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
            typeName = savedInstanceState.getString(KEY_CONTENT);
        }
        // Starting false means the first setUserVisibleHint(true) starts a TYPE_DATA load.
        this.isInit = false;
        this.mListItems = new ArrayList<HallItem>();
        this.options = BitmapUtil.getDisplayImageOptions();
        this.userInfo = MyApp.getInstance().getUserInfo();
        // Read once; getView uses it to pick the Chinese or English tag drawables.
        isCn = LangUtils.isChinese();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root layout parameters are not applied; the
        // lint warning is suppressed above.
        View view = inflater.inflate(R.layout.pager_hall, null);

        layout_root = (RelativeLayout) view.findViewById(R.id.layout_root);
        layout_root.setBackgroundColor(Color.WHITE);
        layout_load = (RelativeLayout) view.findViewById(R.id.layout_load);
        layout_error = (RelativeLayout) view.findViewById(R.id.layout_error);
        layout_none = view.findViewById(R.id.layout_none);
        iv_pic = (ImageView) view.findViewById(R.id.iv_pic);
        iv_error = (ImageView) view.findViewById(R.id.iv_error);
        pListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        pListView.setScrollingWhileRefreshingEnabled(false);
        pListView.setShowViewWhileRefreshing(true);
        pListView.setPullToRefreshOverScrollEnabled(false);

        // isRefreshing blocks overlapping refreshes. It is cleared by the TYPE_NEW result, by the
        // delayed runnable below, or by onStop, so a refresh stuck without one of these blocks
        // later pulls.
        pListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!isRefreshing) {
                    isRefreshing = true;
                    long nowDate = System.currentTimeMillis();
                    // Abbreviated date and time of this pull, shown as the header's last-updated
                    // label.
                    String label = DateUtils.formatDateTime(getActivity(), nowDate, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                    // The refresh date is stored before the request starts, so it is stored even
                    // if the request then fails.
                    if (NetworkUtil.isNeedRefresh()) {
                        SharedPreferenceUtil.editRefreshDate(nowDate);
                        new GetDataTask(TYPE_NEW).execute();
                    } else {
                        Log.i("test==", "post");
                        // With no request needed, the header still closes after 1000 ms, so the
                        // pull does not stay open.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pListView.onRefreshComplete();
                                isRefreshing = false;
                            }
                        }, 1000);
                    }
                }
            }
        });

        // Only NetworkUtil.isNeedLoadMore gates this callback; each pass shows a toast, stores the
        // refresh date and starts a TYPE_MORE task.
        pListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if (NetworkUtil.isNeedLoadMore()) {
                    Toast.makeText(getActivity(), R.string.txt_load_more, Toast.LENGTH_SHORT).show();
                    SharedPreferenceUtil.editRefreshDate(System.currentTimeMillis());
                    new GetDataTask(TYPE_MORE).execute();
                }
            }
        });

        pAdapter = new PullAdapter();
        pListView.setAdapter(pAdapter);
        // Arguments (loader, false, true) keep images loading during slow scrolls and pause
        // loading only while the list flings.
        pListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        return view;
    }

    /**
     * Each time the page becomes visible with isInit false, a TYPE_DATA load starts. After an
     * empty or failed first load isInit stays false, so the next show tries again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (!isInit) {
                new GetDataTask(TYPE_DATA).execute();
            }
        } else {
            isInit = false;
        }
    }

    /**
     * A "hall" notify value set elsewhere asks for a redraw. It is cleared first, so it is handled
     * once, and the redraw picks up like states read from preferences in getView.
     */
    @Override
    public void onStart() {
        super.onStart();
        if ("hall".equals(MyApp.getInstance().getNotify())) {
            MyApp.getInstance().setNotify(null);
            pAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the refresh guard so a refresh cut short by leaving the screen does not block later
     * pulls or refresh() calls.
     */
    @Override
    public void onStop() {
        super.onStop();
        this.isRefreshing = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, typeName);
    }

    /**
     * One task per request. The type picks the branch in both phases, and a null result means
     * failure.
     */
    private class GetDataTask extends AsyncTask<Void, Void, List<HallItem>> {
        private String type;

        public GetDataTask(String type) {
            this.type = type;
        }

        /**
         * Paths that return early (rows from the database) skip dealResult. With TYPE_MORE and an
         * empty list no request is made, result stays null, dealResult returns null and
         * onPostExecute shows the error toast.
         */
        @Override
        protected List<HallItem> doInBackground(Void... params) {
            String result = null;
            int lastId = -1;
            List<HallItem> list = null;
            // Asks for rows newer than the key of the row at index 0, or from key 0 when nothing
            // is shown yet.
            if (TYPE_NEW.equals(this.type)) {
                if (!mListItems.isEmpty()) {
                    HallItem item = mListItems.get(0);
                    result = NetworkUtil.getImgData(getActivity(), TYPE_STATUS, item.getMykey(), NetworkUtil.NEW);
                } else {
                    result = NetworkUtil.getImgData(getActivity(), TYPE_STATUS, 0, NetworkUtil.NEW);
                }
            } else if (TYPE_MORE.equals(this.type)) {
                // 先从db里面查找，如果db里面没有数据，则去请求新的数据
                if (!mListItems.isEmpty()) {
                    // The database is asked first with the last row's createtime. Only when it
                    // returns nothing is the server asked for rows older than that row's key.
                    HallItem hi = mListItems.get(mListItems.size() - 1);
                    list = dbMgr.queryXqs(hi.getCreatetime());
                    if (list == null || list.isEmpty()) {
                        result = NetworkUtil.getImgData(getActivity(), NetworkUtil.ACT_OLD, hi.getMykey(), NetworkUtil.NEW);
                    } else {
                        return list;
                    }
                }
            } else if (TYPE_DATA.equals(this.type)) {
                // lastId stays 0 until a successful response has stored hasGet; after that it is
                // the database's last id. Example: autoRefresh off and lastId 57 gives loadData
                // with no request; lastId 0 gives a request from 0.
                boolean hasGet = SharedPreferenceUtil.readHasGet();
                lastId = 0;
                if (hasGet) lastId = dbMgr.queryLastXq();
                // 如果是自动更新的话，则直接请求，否则，则判断是否有数据，没有数据去请求，有数据就从db里面取数据

                if (autoRefresh) {
                    // Auto mode asks the server from lastId even when rows are stored; dealResult
                    // later fills the list up to 25 from the database.
                    result = NetworkUtil.getImgData(getActivity(), TYPE_STATUS, lastId, NetworkUtil.NEW);
                } else {
                    if (lastId > 0) {
                        return loadData();
                    } else {
                        result = NetworkUtil.getImgData(getActivity(), TYPE_STATUS, lastId, NetworkUtil.NEW);
                    }
                }
            }
            Log.i("test", this.type + "==" + result);
            // lastId is -1 for TYPE_NEW and TYPE_MORE; dealResult only uses it on the TYPE_DATA
            // path.
            return dealResult(this.type, result, lastId);
        }

        /**
         * Runs on the UI thread and handles three outcomes (null, empty, rows) for each type. Only
         * TYPE_DATA switches full-screen states. TYPE_NEW closes the refresh header in every
         * outcome, and TYPE_MORE only toasts or appends.
         */
        @Override
        protected void onPostExecute(List<HallItem> result) {
            if (result == null) {
                if (TYPE_DATA.equals(this.type)) {
                    // A failed first load hides the list and the other states and shows the error
                    // screen, with the language-specific picture.
                    layout_load.setVisibility(View.GONE);
                    layout_none.setVisibility(View.GONE);
                    layout_error.setVisibility(View.VISIBLE);
                    setListViewVisibility(View.GONE);
                    iv_pic.setImageResource(R.drawable.unconnected_pic_gray);
                    iv_error.setImageResource(LangUtils.isChinese() ? R.drawable.unconnected_cn : R.drawable.unconnected);
                    layout_root.setBackgroundColor(Color.WHITE);
                } else {
                    ToastUtil.showToast(getActivity(), R.string.hall_error);
                    if (TYPE_NEW.equals(this.type)) {
                        pListView.onRefreshComplete();
                        isRefreshing = false;
                    }
                }
            } else {
                // Empty means the server answered with num 0, or TYPE_MORE found nothing; a
                // failure arrives as null instead.
                if (result.isEmpty()) {
                    if (TYPE_NEW.equals(this.type)) {
                        ToastUtil.showToast(getActivity(), R.string.hall_has_no_new);
                        pListView.onRefreshComplete();
                        isRefreshing = false;
                    } else if (TYPE_MORE.equals(this.type)) {
                        ToastUtil.showToast(getActivity(), R.string.hall_has_no_more);
                    } else if (TYPE_DATA.equals(this.type)) {

                        layout_none.setVisibility(View.VISIBLE);
                        layout_error.setVisibility(View.GONE);
                        layout_load.setVisibility(View.GONE);
                        setListViewVisibility(View.GONE);
                    }
                } else {
                    // Any non-empty result shows the list on a light gray background, whatever the
                    // type.
                    layout_load.setVisibility(View.GONE);
                    layout_error.setVisibility(View.GONE);
                    layout_none.setVisibility(View.GONE);
                    setListViewVisibility(View.VISIBLE);
                    layout_root.setBackgroundColor(Color.LTGRAY);
                    // Merging newer items works in steps: pull the first category-1 item out of
                    // the fresh results, drop the first one from the current list (keeping the
                    // fresh one if both exist), put the fresh items in front, sort, dedupe, cap at
                    // 25 and put the category-1 item back at index 2 (or last, in a shorter list).
                    // Example: 25 rows plus 10 new gives 35, which become 25 after the cap and 26
                    // once the category-1 item is added.
                    if (TYPE_NEW.equals(this.type)) {
                        HallItem hdItem = null;
                        try {
                            Iterator<HallItem> resIter = result.iterator();
                            while (resIter.hasNext()) {
                                HallItem hi = resIter.next();
                                if (hi.getCategory() == 1) {
                                    hdItem = hi;
                                    resIter.remove();
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Iterator<HallItem> iter = mListItems.iterator();
                        while (iter.hasNext()) {
                            HallItem hi = iter.next();
                            if (hi.getCategory() == 1) {
                                if (hdItem == null) {
                                    hdItem = hi;
                                }
                                iter.remove();
                                break;
                            }
                        }

                        if (!result.isEmpty()) {
                            mListItems.addAll(0, result);
                        }
                        Collections.sort(mListItems);
                        mListItems = removeDuplicateWithOrder(mListItems);
                        if (mListItems.size() > 25) {
                            mListItems = mListItems.subList(0, 25);
                        }
                        if (hdItem != null) {
                            mListItems.add(Math.min(2, mListItems.size()), hdItem);
                        }
                        pAdapter.notifyDataSetChanged();
                        pListView.onRefreshComplete();
                        isRefreshing = false;
                    } else if (TYPE_MORE.equals(this.type)) {
                        // Older rows go onto the end in the order returned; unlike the TYPE_NEW
                        // path, this one does no sort, dedupe or cap.
                        mListItems.addAll(mListItems.size(), result);
                        pAdapter.notifyDataSetChanged();
                    } else if (TYPE_DATA.equals(this.type)) {
                        // The only place isInit becomes true; the list's contents are replaced in
                        // place, so the adapter keeps the same list object.
                        isInit = true;
                        mListItems.clear();
                        mListItems.addAll(result);
                        pAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Turns a response into rows, or null on failure. Only status "1" counts as success. A missing
     * msg object, a non-numeric num or any other exception is caught and falls through to the end,
     * where TYPE_DATA reads from the database and the other types get null.
     */
    private List<HallItem> dealResult(String type, String strJson, int lastId) {
        List<HallItem> list = null;
        if (!TextUtils.isEmpty(strJson)) {
            try {
                JSONObject json = new JSONObject(strJson);
                String status = json.optString("status");
                if ("1".equals(status)) {
                    // Set on any successful answer, even one with num 0, so later TYPE_DATA loads
                    // start from the database's last id.
                    SharedPreferenceUtil.editHasGet(true);
                    JSONObject jsonMsg = json.optJSONObject("msg");
                    JSONArray aryRes = jsonMsg.optJSONArray("res");

                    // TYPE_MORE answers do not overwrite the stored last update time; only
                    // TYPE_DATA and TYPE_NEW answers do.
                    if (!TYPE_MORE.equals(type)) {
                        String time = jsonMsg.optString("lastupdatetime");
                        SharedPreferenceUtil.editLastRefresh(time);
                    }

                    String sNum = jsonMsg.optString("num");
                    int num = Integer.parseInt(sNum);
                    // num 0 with TYPE_DATA falls back to stored rows, which is null when the
                    // database is empty; the other types get an empty list, which shows the "no
                    // new" or "no more" toast.
                    if (num == 0) {
                        if (TYPE_DATA.equals(type)) {
                            return loadData();
                        } else {
                            return new ArrayList<HallItem>();
                        }
                    } else {
                        list = new ArrayList<HallItem>();
                        Log.d("demo3", "nimeide:" + aryRes.length());
                        // Each entry becomes a HallItem whose category picks which fields are
                        // read; entries of any other category are still added, with only the
                        // category set.
                        for (int i = 0; i < aryRes.length(); i++) {
                            JSONObject res = aryRes.optJSONObject(i);
                            HallItem item = new HallItem();
                            item.setCategory(res.optString("category"));
                            if (item.getCategory() == 0) {
                                item.setMykey(res.optString("mykey"));
                                item.setUid(res.optString("uid"));
                                item.setVersion(res.optString("version"));
                                item.setLikeNum(res.optString("likeNum"));
                                item.setViewNum(res.optString("viewNum"));
                                item.setCommentsNum(res.optString("commentsNum"));
                                item.setCreatetime(res.optString("createtime"));

                                String base_url = SharedPreferenceUtil.readBaseUrl();
                                String path = res.optString("path");
                                // The "url:" prefix is added only when both the base URL and path
                                // are non-empty; getView strips it again before loading the image.
                                if (!TextUtils.isEmpty(base_url) && !TextUtils.isEmpty(path)) {
                                    item.setPath("url:" + base_url + path);
                                }

                                item.setUserId(res.optString("userNum"));
                                item.setUserNick(res.optString("nickname"));
                                item.setMarkup(res.optInt("markup", 0)); // 1：精选，2未知，3:热门
                            } else if (item.getCategory() == 1) {
                                item.setTitle(res.optString("title"));
                                // The category-1 image gets a "url2:" prefix. Title and image are
                                // also saved to preferences so getHdItem can rebuild this row when
                                // a later answer lacks one.
                                item.setImage("url2:" + res.optString("image"));
                                SharedPreferenceUtil.putKeyString("hd_title", item.getTitle());
                                SharedPreferenceUtil.putKeyString("hd_image", item.getImage());
                            }
                            list.add(item);
                        }

                        // Every parsed row, the category-1 one included, is saved before any
                        // trimming below.
                        dbMgr.saveXqs(list);

                        // The first load builds at most 25 regular rows. Example: 10 parsed rows
                        // including one category-1 row leave 9, so the database is asked for up to
                        // 16 rows from lastId; then sort, dedupe and put the category-1 row back
                        // at index 2.
                        if (TYPE_DATA.equals(type)) {
                            HallItem hdItem = null;
                            Iterator<HallItem> iter = list.iterator();
                            while (iter.hasNext()) {
                                HallItem hi = iter.next();
                                if (hi.getCategory() == 1) {
                                    hdItem = hi;
                                    iter.remove();
                                    break;
                                }
                            }
                            if (list.size() > 25) {
                                list = list.subList(0, 25);
                            } else {
                                int len = 25 - list.size();
                                if (len >= 0) {
                                    List<HallItem> his = dbMgr.queryXqsFromIdLen(lastId, len);
                                    if (his != null && !his.isEmpty()) {
                                        list.addAll(list.size(), his);
                                    }
                                }
                            }
                            // With no category-1 row in this answer, the one last saved in
                            // preferences is used; when none was saved, no such row is added.
                            if (hdItem == null) {
                                hdItem = getHdItem();
                            }
                            Collections.sort(list);
                            list = removeDuplicateWithOrder(list);
                            if (hdItem != null) list.add(Math.min(2, list.size()), hdItem);
                        }
                        // For each regular row, a non-empty path stored in the database for the
                        // same key replaces the parsed path.
                        for (HallItem hi : list) {
                            if (hi.getCategory() == 0) {
                                HallItem temp = dbMgr.queryXq(hi.getMykey());
                                if (temp != null && !TextUtils.isEmpty(temp.getPath())) {
                                    hi.setPath(temp.getPath());
                                }
                            }
                        }
                        return list;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached on an empty string, a non-success status or a caught exception.
        if (TYPE_DATA.equals(type)) {
            list = loadData();
        } else {
            list = null;
        }

        return list;
    }

    /**
     * Returns every stored row created before now, with the stored category-1 item at index 2
     * (last when fewer rows are stored).
     * Returns null when the database is empty, so the caller shows the error screen.
     */
    private List<HallItem> loadData() {
        List<HallItem> list = null;
        // The current time is passed to queryXqs as the cut-off, so every stored row it returns
        // for that time is used.
        list = dbMgr.queryXqs(System.currentTimeMillis());
        if (list == null || list.isEmpty()) {
            return null;
        } else {
            HallItem hdItem = getHdItem();
            if (hdItem != null) list.add(Math.min(2, list.size()), hdItem);
            return list;
        }
    }

    /**
     * Rebuilds the category-1 row from the two preference keys that dealResult writes; returns
     * null unless both title and image are non-empty.
     */
    private HallItem getHdItem() {
        HallItem item = null;
        String hd_title = SharedPreferenceUtil.getKeyString("hd_title", null);
        String hd_image = SharedPreferenceUtil.getKeyString("hd_image", null);
        if (!TextUtils.isEmpty(hd_image) && !TextUtils.isEmpty(hd_title)) {
            item = new HallItem();
            item.setCategory(1);
            item.setTitle(hd_title);
            item.setImage(hd_image);
        }
        return item;
    }

    /**
     * Draws mListItems with two layouts: category 0 uses item_hall, and any other category uses
     * item_huo.
     */
    class PullAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private AsyncLoadIcon asyncLoadIcon;

        public PullAdapter() {
            this.inflater = LayoutInflater.from(getActivity());
            this.asyncLoadIcon = AsyncLoadIcon.asyncLoad();
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView asks for no rows before the first load.
            return mListItems == null ? 0 : mListItems.size();
        }

        @Override
        public HallItem getItem(int position) {
            return mListItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is only the position, so it changes when rows move; nothing here should store
            // it as a lasting key.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            HallItem hi = getItem(position);
            // The category is the view type, so ListView recycling needs every category to be 0 or
            // 1, inside the count of 2 below.
            return hi != null ? hi.getCategory() : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final HallItem item = getItem(position);
            if (item == null) {
                // A null row gets back whatever view was passed in, which is null when nothing is
                // being recycled.
                return convertView;
            }
            ViewHolder vh;
            final int type = getItemViewType(position);
            // A recycled view always has the same type as this row, so its holder has the fields
            // that type needs.
            if (convertView == null) {
                vh = new ViewHolder();
                if (type == 0) {
                    convertView = inflater.inflate(R.layout.item_hall, parent, false);
                    vh.listitem_layout = (RelativeLayout) convertView.findViewById(R.id.listitem_layout);
                    vh.iv_bg = (ImageView) convertView.findViewById(R.id.iv_bg);
                    vh.iv_tag = (ImageView) convertView.findViewById(R.id.iv_tag);
                    vh.view_gap = convertView.findViewById(R.id.view_gap);
                    vh.tv_con = (TextView) convertView.findViewById(R.id.tv_con);
                    vh.tv_report = (TextView) convertView.findViewById(R.id.tv_report);
                    vh.tv_hall = (TextView) convertView.findViewById(R.id.tv_hall);
                    vh.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                    vh.tv_reply = (TextView) convertView.findViewById(R.id.tv_reply);
                    vh.view_divider = convertView.findViewById(R.id.view_divider);
                    vh.tv_heart = (TextView) convertView.findViewById(R.id.tv_heart);
                    vh.iv_heart = (ImageView) convertView.findViewById(R.id.iv_heart);
                    vh.tv_ver = (TextView) convertView.findViewById(R.id.tv_ver);
                    vh.tv_mykey = (TextView) convertView.findViewById(R.id.tv_mykey);
                } else {
                    convertView = inflater.inflate(R.layout.item_huo, parent, false);
                    vh.listitem_layout = (RelativeLayout) convertView.findViewById(R.id.listitem_layout);
                    // The item_huo row is a square as wide as the screen width stored in MyApp.
                    vh.listitem_layout.setLayoutParams(new AbsListView.LayoutParams(MyApp.width, MyApp.width));
                    vh.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
                    vh.layout_title = (RelativeLayout) convertView.findViewById(R.id.layout_title);
                    vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                    vh.ib_draw = (Button) convertView.findViewById(R.id.ib_draw);
                    vh.ib_share = (Button) convertView.findViewById(R.id.ib_share);
                    vh.view_divider = convertView.findViewById(R.id.view_divider);
                }
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            if (type == 0) {
                // The divider is hidden on the last row only.
                if (position == getCount() - 1) {
                    vh.view_divider.setVisibility(View.GONE);
                } else {
                    vh.view_divider.setVisibility(View.VISIBLE);
                }
                String path = item.getPath();
                if (!TextUtils.isEmpty(path)) {
                    // The image view's tag holds the path already requested, so binding the same
                    // row again does not restart its load. A path such as "url:" plus a link loses
                    // its first four characters before the link is loaded.
                    String tag = (String) vh.iv_bg.getTag();
                    if (TextUtils.isEmpty(tag) || !tag.equalsIgnoreCase(path)) {
                        String url = path;
                        if (path.startsWith("url")) {
                            url = path.substring("url:".length());
                        }
                        ImageLoader.getInstance().displayImage(url, vh.iv_bg, options, new TopBitmapLoadCallBack());
                        vh.iv_bg.setTag(path);
                    }
                    // Regular images are drawn as squares of MyApp.width on each side.
                    vh.iv_bg.setLayoutParams(new RelativeLayout.LayoutParams(MyApp.width, MyApp.width));
                    vh.iv_bg.setVisibility(View.VISIBLE);
                    vh.iv_tag.setVisibility(View.VISIBLE);
                    // markup 1 shows the "good" tag and 3 the "hot" tag, each in the current
                    // language; other values clear the tag image.
                    if (item.getMarkup() == 1) {
                        vh.iv_tag.setImageResource(isCn ? R.drawable.hall_good_c : R.drawable.hall_good_e);
                    } else if (item.getMarkup() == 3) {
                        vh.iv_tag.setImageResource(isCn ? R.drawable.hall_hot_c : R.drawable.hall_hot_e);
                    } else {
                        vh.iv_tag.setImageDrawable(null);
                    }
                    vh.tv_hall.setVisibility(View.INVISIBLE);
                    vh.view_gap.setVisibility(View.INVISIBLE);
                    vh.tv_con.setVisibility(View.VISIBLE);
                } else {
                    // Rows without a path show text only; the old image and its path tag are cleared
                    // so a recycled view does not keep it and loads it again for a row with it.
                    vh.iv_bg.clearAnimation();
                    vh.iv_bg.setVisibility(View.GONE);
                    vh.iv_bg.setImageDrawable(null);
                    vh.iv_bg.setTag(null);
                    vh.iv_tag.setVisibility(View.GONE);
                    vh.iv_tag.setImageDrawable(null);
                    vh.tv_hall.setVisibility(View.VISIBLE);
                    vh.view_gap.setVisibility(View.VISIBLE);
                    vh.tv_con.setVisibility(View.GONE);

                }
                vh.tv_date.setText(DateUtil.formatDate(item.getCreatetime()));
                vh.tv_mykey.setText("ID:" + item.getMykey());
                String version = item.getVersion();
                if (TextUtils.isEmpty(version)) {
                    vh.tv_ver.setText("");
                } else {
                    vh.tv_ver.setText(getString(R.string.txt_version) + item.getVersion());
                }
                vh.tv_reply.setText(item.getCommentsNum() + "");
                // The detail screen gets the whole shared list and this position; the position
                // counts the category-1 row, since it is an index into mListItems.
                vh.listitem_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyApp.getInstance().setNotify(null);
                        MyApp.getInstance().setHallItems(mListItems);

                        Intent intent = new Intent(getActivity(), DisplayPicActivity.class);
                        intent.putExtra("position", position);
                        intent.putExtra("type", "hall");
                        startActivity(intent);
                    }
                });

                // Like state is kept per row in preferences under "mykey" plus the row key, so it
                // survives reloads of the list.
                if (SharedPreferenceUtil.getKeyBoolean("mykey" + item.getMykey(), false)) {
                    vh.iv_heart.setImageResource(R.drawable.heart_red);
                } else {
                    vh.iv_heart.setImageResource(R.drawable.heart_gray);
                }

                // The toggle updates the heart, count and stored state at once, then sends LIKE or
                // UNLIKE on a background thread whose answer is only logged. Example: 5 likes, not
                // liked gives a red heart, 6 and a LIKE request.
                vh.iv_heart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playMusic(raw_item);
                        boolean hasLike = SharedPreferenceUtil.getKeyBoolean("mykey" + item.getMykey(), false);

                        String like = NetworkUtil.LIKE;
                        if (hasLike) {
                            vh.iv_heart.setImageResource(R.drawable.heart_gray);
                            int likeDrawNum = item.getLikeNum();
                            likeDrawNum = likeDrawNum - 1;
                            item.setLikeNum(likeDrawNum);
                            vh.tv_heart.setText(String.valueOf(likeDrawNum));
                            like = NetworkUtil.UNLIKE;
                        } else {
                            vh.iv_heart.setImageResource(R.drawable.heart_red);
                            int likeDrawNum = item.getLikeNum();
                            likeDrawNum = likeDrawNum + 1;
                            item.setLikeNum(likeDrawNum);
                            vh.tv_heart.setText(String.valueOf(likeDrawNum));
                        }
                        SharedPreferenceUtil.putKeyBoolean("mykey" + item.getMykey(), !hasLike);

                        final String likeParam = like;
                        new Thread() {
                            public void run() {
                                String result = NetworkUtil.likeImg(getActivity(), item.getMykey(), likeParam);
                                Log.i("test", "likeImg:" + result);
                            }
                        }.start();
                    }
                });

                vh.tv_heart.setText(String.valueOf(item.getLikeNum()));
                if (TextUtils.isEmpty(item.getUserNick())) {
                    vh.tv_hall.setText(R.string.hall_has_no_txt);
                    vh.tv_con.setText(R.string.hall_has_no_txt);
                } else {
                    vh.tv_hall.setText(item.getUserNick());
                    vh.tv_con.setText(item.getUserNick());
                }

                // The button defaults to reporting; when the signed-in user's id equals the row's
                // user id as text, ignoring case, it becomes delete. The tag set here picks the
                // dialog and the task.
                vh.tv_report.setTag("report");
                vh.tv_report.setText(R.string.txt_report);
                if (userInfo != null && String.valueOf(userInfo.getId()).equalsIgnoreCase(item.getUserId())) {
                    vh.tv_report.setTag("del");
                    vh.tv_report.setText(R.string.face_del_del);
                }

                vh.tv_report.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String tag = (String) v.getTag();
                        TipDialog td = new TipDialog(getActivity(), tag, new TipDialog.ConfrimListener() {
                            @Override
                            public void doConfrim(final String confrimTag) {
                                if ("report".equals(confrimTag)) {
                                    // The task gets the position from this bind; it checks the
                                    // position against the list size again before use.
                                    new ReportTask(position).execute();
                                } else if ("del".equals(confrimTag)) {
                                    new DelTask(position).execute();
                                }
                            }
                        });
                        td.show();
                    }
                });
            } else {
                // Category-1 row: the background image loads asynchronously through AsyncLoadIcon,
                // keyed by its "url2:" image string.
                if (position == getCount() - 1) {
                    vh.view_divider.setVisibility(View.GONE);
                } else {
                    vh.view_divider.setVisibility(View.VISIBLE);
                }

                final String imgid = item.getImage();
                // The tag records which image this recycled view now wants; the callback draws
                // only when the tag still matches, so a late load does not land on a reused row.
                vh.layout_title.setTag(imgid);
                final RelativeLayout layout_final = vh.layout_title;
                Drawable drawable = this.asyncLoadIcon.loadDrawable(imgid, new AsyncLoadIcon.ImageCallback() {
                    @Override
                    public void imageLoad(Drawable image, String imageUrl) {
                        if (imageUrl.equals(layout_final.getTag())) {
                            layout_final.setBackgroundDrawable(image);
                        }
                    }
                });
                // Whatever loadDrawable returns is set right away; the callback may set the image
                // again later.
                vh.layout_title.setBackgroundDrawable(drawable);
                vh.tv_title.setText(item.getTitle());

                vh.ib_draw.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The draw button closes the host activity.
                        getActivity().finish();
                    }
                });
                vh.ib_share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareUtils.shareText(getActivity());
                    }
                });
            }
            return convertView;
        }

        /**
         * Holds the views of both layouts; only the fields of the layout that was inflated are
         * set, and the rest stay null.
         */
        class ViewHolder {
            RelativeLayout listitem_layout;
            ImageView iv_bg, iv_tag;
            View view_gap;
            TextView tv_con, tv_report, tv_hall, tv_date, tv_reply, tv_heart, tv_mykey, tv_ver;
            ImageView iv_heart;
            View view_divider;
            RelativeLayout layout, layout_title;
            TextView tv_title;
            Button ib_draw, ib_share;
        }

        class DelTask extends AsyncTask<Void, Integer, Boolean> {

            private int position;
            /**
             * Chosen in doInBackground and removed as an object in onPostExecute, so the same row
             * goes even if the list has changed in between.
             */
            private HallItem hi;

            public DelTask(int position) {
                this.position = position;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // The position is checked against the current size. The item is removed from the
                // database only after the server reports success, and from the list in
                // onPostExecute.
                if (position >= 0 && position < mListItems.size()) {
                    hi = mListItems.get(position);
                    if (userInfo != null) {
                        boolean flag = NetworkUtil.deleteImgData(getActivity(), String.valueOf(userInfo.getId()), hi.getMykey());
                        if (flag) {
                            dbMgr.deleteHall(hi.getMykey());
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    // The row leaves the list here, on the UI thread.
                    mListItems.remove(hi);
                    ToastUtil.showToast(getActivity(), R.string.txt_del_success);
                    resetListItems();
                } else {
                    ToastUtil.showToast(getActivity(), R.string.txt_del_fail);
                }
            }
        }

        /**
         * Puts the category-1 row back in place after a removal. With two rows it moves to the
         * end; with more it goes to index 2. Example: [a, b, hd, c] loses b, giving [a, hd, c] and
         * then [a, c, hd]. One or no rows left shows the empty screen.
         */
        private void resetListItems() {
            if (mListItems.size() > 1) {
                if (mListItems.size() == 2) {
                    HallItem hd = null;
                    for (int i = 0; i < mListItems.size(); i++) {
                        HallItem hi = mListItems.get(i);
                        if (hi.getCategory() == 1) {
                            hd = hi;
                            mListItems.remove(i);
                            break;
                        }
                    }
                    if (hd != null) {
                        mListItems.add(mListItems.size(), hd);
                    }
                    pAdapter.notifyDataSetChanged();
                    return;
                } else {
                    HallItem hd = null;
                    for (int i = 0; i < mListItems.size(); i++) {
                        HallItem hi = mListItems.get(i);
                        if (hi.getCategory() == 1) {
                            hd = hi;
                            mListItems.remove(i);
                            break;
                        }
                    }
                    if (hd != null) {
                        // Index 2 is always in range here: at least three rows before the removal
                        // leave at least two.
                        mListItems.add(2, hd);
                    }
                    pAdapter.notifyDataSetChanged();
                    return;
                }
            } else {
                layout_none.setVisibility(View.VISIBLE);
                layout_error.setVisibility(View.GONE);
                layout_load.setVisibility(View.GONE);
                setListViewVisibility(View.GONE);
            }
        }

        /**
         * Works like DelTask but sends a report; on success the row is also deleted from the
         * database and then removed from the list.
         */
        class ReportTask extends AsyncTask<Void, Integer, Boolean> {

            private int position;
            private HallItem hi;

            public ReportTask(int position) {
                this.position = position;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                if (position >= 0 && position < mListItems.size()) {
                    hi = mListItems.get(position);
                    if (userInfo != null) {
                        boolean flag = NetworkUtil.reportCommentImg(getActivity(), String.valueOf(userInfo.getId()), String.valueOf(hi.getMykey()));
                        if (flag) {
                            dbMgr.deleteHall(hi.getMykey());
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    // The row leaves the list here, on the UI thread.
                    mListItems.remove(hi);
                    ToastUtil.showToast(getActivity(), R.string.txt_report_success);
                    resetListItems();
                } else {
                    ToastUtil.showToast(getActivity(), R.string.txt_report_fail);
                }
            }
        }

        /**
         * Crops a square of the bitmap's width from the top. It throws when the drawable is not a
         * BitmapDrawable or the bitmap is shorter than it is wide.
         */
        protected Bitmap getImageBitmap(Drawable drawable) {
            Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
            int width = bm.getWidth();
            return Bitmap.createBitmap(bm, 0, 0, width, width);
        }

    }

    /**
     * Both the pull wrapper and the inner ListView are set, so no part of the list stays visible
     * behind the state screens.
     */
    private void setListViewVisibility(int visibility) {
        pListView.setVisibility(visibility);
        pListView.getRefreshableView().setVisibility(visibility);
    }

    /**
     * Keeps the first of each group of equal rows, judged by HallItem's equals and hashCode, and
     * returns a new ArrayList. Example: [a, b, a, c] gives [a, b, c].
     */
    private List<HallItem> removeDuplicateWithOrder(List<HallItem> list) {
        Set<HallItem> set = new HashSet<HallItem>();
        List<HallItem> newList = new ArrayList<HallItem>();
        Iterator<HallItem> iter = list.iterator();
        while (iter.hasNext()) {
            HallItem hi = iter.next();
            if (set.add(hi)) {
                newList.add(hi);
            }
        }
        return newList;
    }

    /**
     * The pull-refresh guard; onRefresh sets it, and TYPE_NEW results, the delayed close and
     * onStop clear it.
     */
    boolean isRefreshing;
    boolean isCn;

    /**
     * Starts the list's refresh state from outside the fragment; calls made while a refresh is
     * running are skipped.
     */
    public void refresh() {
        if (!isRefreshing) {
            Log.i("test==", "pListView.setRefreshing()");
            pListView.setRefreshing();
        }
    }

}
