/*
 * Shows the user's own posted items in a pull-to-refresh list, fetched from the server and merged
 * with a local store. A GetDataTask runs in one of three modes: a first load when the page becomes
 * visible, a pull-down refresh for newer items, and a load of older items when the last row shows.
 * Its background step gets a JSON reply, dealResult turns it into HallItem objects, and
 * onPostExecute merges them into mListItems and switches between the list, error and empty
 * layouts. PullAdapter draws mListItems and lets each row be opened, liked or deleted. DelTask
 * removes a row once the server accepts the delete.
 */
package me.welvilix.newgirl.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.dialog.TipDialog;
import me.welvilix.newgirl.ui.activity.DisplayPicActivity;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.TopBitmapLoadCallBack;
import me.welvilix.newgirl.util.AndroidUtil;
import me.welvilix.newgirl.util.AsyncLoadIcon;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.DateUtil;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述：我的
 */
public class MineFragment extends Fragment {

    /**
     * Bundle key under which onSaveInstanceState stores typeName, so onCreate can restore it after
     * the fragment is re-created.
     */
    private static final String KEY_CONTENT = "MineFragment:Content";
    /**
     * Set by the three-argument constructor or restored from the saved state; in this class it is
     * only saved and restored.
     */
    private String typeName;
    /**
     * Local store for fetched items; dealResult writes to it, and the load and delete paths read
     * from it.
     */
    private WelvilixDBMgr dbMgr;

    private RelativeLayout layout_root;
    private RelativeLayout layout_load, layout_error;
    private View layout_none;
    private ImageView iv_pic, iv_error;
    private PullToRefreshListView pListView;
    private PullAdapter pAdapter;
    /**
     * Rows shown by PullAdapter. Only UI-thread code replaces or changes it (onPostExecute of both
     * tasks). A refresh may replace it with a new list, so code that keeps a reference to it can
     * end up holding an older list.
     */
    private List<HallItem> mListItems;
    /**
     * Image options from BitmapUtil, shared by every row's ImageLoader call.
     */
    private DisplayImageOptions options;

    /**
     * Modes for GetDataTask: "new" fetches items newer than the first row, "more" fetches items
     * older than the last row, and "data" is the first load when the page becomes visible.
     */
    private static final String TYPE_NEW = "new";
    private static final String TYPE_MORE = "more";
    private static final String TYPE_DATA = "data";

    /**
     * isInit is true once a first load has produced rows and is cleared when the page is hidden.
     * isRefreshing blocks a second pull-down refresh until the current one ends.
     */
    private boolean isInit, isRefreshing, isReInit;

    /**
     * Used when the framework re-creates the fragment; onCreate then builds its own store.
     */
    public MineFragment() {

    }

    /**
     * The context argument is not kept; only the type name and the store are stored.
     */
    public MineFragment(String typeName, Context context, WelvilixDBMgr dbMgr) {
        this.typeName = typeName;
        this.dbMgr = dbMgr;
    }

    /**
     * Status value in the server reply that marks success; dealResult handles any other value as a
     * failed reply.
     */
    private static final String TYPE_STATUS = "1";

    /**
     * A one-stream pool for the short sound played when a heart is tapped.
     */
    private SoundPool soundPool;
    /**
     * Read once in onCreate from preferences, so a change to the sound setting takes effect only
     * when the fragment is created again.
     */
    private boolean soundFlag;
    private int raw_item;

    /**
     * Plays the sound on a new thread when sound is on. A soundID of -1 is skipped.
     */
    private void playMusic(final int soundID) {
        if (soundFlag) {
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

        // One stream at a time, on the system stream; raw_item keeps the ID returned by load,
        // which playMusic uses.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        raw_item = soundPool.load(getActivity(), R.raw.item, 1);
        soundFlag = SharedPreferenceUtil.readSoundOn();

        // A restored state overrides the typeName given to the constructor.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            typeName = savedInstanceState.getString(KEY_CONTENT);
        }

        // Starts unloaded, so the first setUserVisibleHint(true) runs a "data" load.
        isInit = false;
        isReInit = true;
        mListItems = new ArrayList<HallItem>();
        // Built once here and passed to every ImageLoader call in getView.
        options = BitmapUtil.getDisplayImageOptions();
    }

    @SuppressLint("InflateParams")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, which is why the lint warning is suppressed.
        View view = inflater.inflate(R.layout.pager_mine_new, null);
        layout_root = (RelativeLayout) view.findViewById(R.id.layout_root);
        layout_load = (RelativeLayout) view.findViewById(R.id.layout_load);
        layout_error = (RelativeLayout) view.findViewById(R.id.layout_error);
        layout_none = view.findViewById(R.id.layout_none);
        iv_pic = (ImageView) view.findViewById(R.id.iv_pic);
        iv_error = (ImageView) view.findViewById(R.id.iv_error);
        // The button on the empty layout closes the host activity.
        view.findViewById(R.id.btn_goto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        pListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        // Scrolling is blocked while the refresh header is showing, and the header stays visible
        // during the refresh.
        pListView.setScrollingWhileRefreshingEnabled(false);
        pListView.setShowViewWhileRefreshing(true);
        pListView.setPullToRefreshOverScrollEnabled(false);

        pListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Ignores a new pull while a refresh is still running; each path below clears
                // isRefreshing when it ends.
                if (!isRefreshing) {
                    isRefreshing = true;
                    long milliseconds = System.currentTimeMillis();
                    // Sets the header's "last updated" label to the current date and time in short
                    // form.
                    String label = DateUtils.formatDateTime(getActivity(),
                            milliseconds, DateUtils.FORMAT_SHOW_TIME
                                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                    // NetworkUtil decides whether enough time has passed to fetch again; if so,
                    // the time is saved and a "new" task runs.
                    if (NetworkUtil.isNeedRefresh()) {
                        SharedPreferenceUtil.editRefreshDate(milliseconds);
                        new GetDataTask(TYPE_NEW).execute();
                    } else {
                        // Otherwise no request is made: after one second the header closes and the
                        // flag is cleared, so the pull shows a short animation.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                pListView.onRefreshComplete();
                                isRefreshing = false;
                            }
                        }, 1000);
                    }
                }
            }
        });

        pListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Runs each time the last row comes into view, but NetworkUtil.isNeedLoadMore
                // limits how often. Older items are loaded and the refresh time is saved.
                if (NetworkUtil.isNeedLoadMore()) {
                    Toast.makeText(getActivity(), R.string.txt_load_more, Toast.LENGTH_SHORT).show();
                    SharedPreferenceUtil.editRefreshDate(System.currentTimeMillis());
                    new GetDataTask(TYPE_MORE).execute();
                }
            }
        });

        pAdapter = new PullAdapter();
        pListView.setAdapter(pAdapter);
        // Image loading keeps running while the list scrolls but pauses during a fling.
        pListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When page is visible
        if (isVisibleToUser) {
            if (!isInit) {
                new GetDataTask(TYPE_DATA).execute();
            }

        } else {
            isInit = false;

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    	// Another screen can set the app-wide notify value to "mine"; it is cleared here and the
    	// rows are redrawn so they show changed item data.
    	if ("mine".equals(MyApp.getInstance().getNotify())) {
    		MyApp.getInstance().setNotify(null);
    		pAdapter.notifyDataSetChanged();
    	}
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the flag so a refresh cut off by leaving the screen does not block the next pull.
        isRefreshing = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, typeName);
    }

    /**
     * Parses a server reply into items. A reply that is empty, has a status other than "1", or
     * throws while parsing ends at the bottom: the "data" mode then falls back to stored items,
     * and other modes get null, which onPostExecute shows as an error. A count of 0 gives stored
     * items for "data" and an empty list otherwise.
     */
    private List<HallItem> dealResult(String type, String result, int lastId) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                String status = json.optString("status");
                if (TYPE_STATUS.equals(status)) {
                    // Marks that a successful reply has been received; the next first load then
                    // asks from the last stored ID instead of 0.
                    SharedPreferenceUtil.editHasGet(true);
                    JSONObject jsonMsg = json.optJSONObject("msg");
                    JSONArray aryRes = jsonMsg.optJSONArray("res");
                    // Older-item pages do not change the saved last update time; only first loads
                    // and refreshes do.
                    if (!TYPE_MORE.equals(type)) {
                        String lastupdatetime = jsonMsg
                                .optString("lastupdatetime");
                        SharedPreferenceUtil.editLastRefresh(lastupdatetime);
                    }
                    // A count that is not a number throws NumberFormatException, which falls to
                    // the catch and the fallback below.
                    int num = Integer.parseInt(jsonMsg.optString("num"));
                    if (num == 0) {
                        if (TYPE_DATA.equals(type)) {
                            return loadData();
                        } else {
                            return new ArrayList<HallItem>();
                        }
                    }
                    List<HallItem> list = new ArrayList<HallItem>();
                    for (int i = 0; i < aryRes.length(); i++) {
                        JSONObject res = aryRes.optJSONObject(i);
                        String imgData = res.optString("imgData");

                        HallItem item = new HallItem();
                        // imgData is Base64 text. The decoded string is stored as the item's js
                        // and also converted into its CopyModel.
                        String str = BASE64Util.decode(imgData);
                        CopyModel cm = ImportUtil.json2cModel(str);
                        item.setImgData(cm);
                        item.setMykey(res.optString("mykey"));
                        item.setUid(res.optString("uid"));
                        item.setVersion(res.optString("version"));

                        item.setJs(str);
                        item.setLikeNum(res.optString("likeNum"));
                        item.setViewNum(res.optString("viewNum"));
                        item.setCommentsNum(res.optString("commentsNum"));
                        item.setCreatetime(res.optString("createtime"));

                        String base_url = SharedPreferenceUtil.readBaseUrl();
                        String path = res.optString("path");
                        if (!TextUtils.isEmpty(base_url) && !TextUtils.isEmpty(path)) {
                            path = "url:" + base_url + path;
                            item.setPath(path);
                        }

                        item.setUserId(res.optString("userNum"));
                        item.setUserNick(res.optString("nickname"));

                        list.add(item);
                    }

                    // Each parsed item is saved to the store before the list is trimmed or merged.
                    dbMgr.saveXqs(list);

                    if (TYPE_DATA.equals(type)) {
                        // A first load shows at most 25 items. If the server sent fewer, stored
                        // items fill the gap. Example: 10 parsed items leave len 15, so up to 15
                        // stored items after lastId are added.
                        if (list.size() > 25) {
                            list = list.subList(0, 25);
                        } else {
                            int len = 25 - list.size();
                            if (len >= 0) {
                                UserInfo ui = MyApp.getInstance().getUserInfo();
                                if (ui == null) {
                                    ui = SharedPreferenceUtil.readUserInfo();
                                }
                                String uid = String.valueOf(ui.getId());
                                List<HallItem> his = dbMgr.queryMinesFromIdLen(lastId, len, uid);
                                if ((his != null) && !his.isEmpty())
                                    list.addAll(list.size(), his);
                            }
                        }

                        // Sorting uses HallItem's own ordering, and the de-duplication keeps the
                        // first copy of each item by its equals and hashCode, so a server item and
                        // its stored copy appear once.
                        Collections.sort(list);
                        list = removeDuplicateWithOrder(list);
                    }

                    // An item with category 0 takes its path from the stored record when that
                    // record has one, which replaces a path built from the reply.
                    for(HallItem hi : list){
                        if(hi.getCategory() == 0){
                            HallItem temp = dbMgr.queryXq(hi.getMykey());
                            if((temp != null) && !TextUtils.isEmpty(temp.getPath())){
                                hi.setPath(temp.getPath());
                            }
                        }
                    }

                    return list;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (TYPE_DATA.equals(type)) {
            return loadData();
        }
        return null;
    }

    /**
     * Stored items for the current user, queried with the current time. Returns an empty list,
     * never null, so onPostExecute shows the empty layout instead of the error layout.
     */
    private List<HallItem> loadData() {
        UserInfo ui = MyApp.getInstance().getUserInfo();
        String uid = String.valueOf(ui.getId());
        List<HallItem> list = dbMgr.queryMyXqs(System.currentTimeMillis(), uid);
        return (list == null || list.isEmpty())?(new ArrayList<HallItem>()):list;
    }

    /**
     * The pull-to-refresh wrapper and the ListView inside it both need the setting for the list to
     * show or hide.
     */
    private void setListViewVisibility(int visibility) {
        pListView.setVisibility(visibility);
        pListView.getRefreshableView().setVisibility(visibility);
    }

    /**
     * Draws mListItems. getItem and getView read the shared list directly, so each change to it
     * must be followed by notifyDataSetChanged.
     */
    class PullAdapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater.from(getActivity());
        private AsyncLoadIcon asyncLoadIcon = AsyncLoadIcon.asyncLoad();

        public PullAdapter() {
            super();
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return mListItems == null ? 0 : mListItems.size();
        }

        @Override
        public HallItem getItem(int position) {
            return mListItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row's position is its ID, so IDs are not stable when rows are added or removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final HallItem item = getItem(position);
            if (item != null) {
                // BaseAdapter's default view type is 0 for every position, so rows are built from
                // item_mine_n.
                int type = getItemViewType(position);
                ViewHolder vh = null;
                if (convertView == null) {
                    vh = new ViewHolder();
                    if (type == 0) {
                        convertView = inflater.inflate(R.layout.item_mine_n, parent, false);
                        vh.listitem_layout = (RelativeLayout) convertView.findViewById(R.id.listitem_layout);
                        vh.iv_bg = (ImageView) convertView.findViewById(R.id.iv_bg);
                        vh.tv_report = (TextView) convertView.findViewById(R.id.tv_report);
                        vh.view_gap = convertView.findViewById(R.id.view_gap);
                        vh.tv_con = (TextView) convertView.findViewById(R.id.tv_con);
                        vh.tv_hall = (TextView) convertView.findViewById(R.id.tv_hall);
                        vh.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                        vh.tv_reply = (TextView) convertView.findViewById(R.id.tv_reply);
                        vh.view_divider = convertView.findViewById(R.id.view_divider);
                        vh.tv_heart = (TextView) convertView.findViewById(R.id.tv_heart);
                        vh.iv_heart = (ImageView) convertView.findViewById(R.id.iv_heart);

                        vh.tv_ver = (TextView) convertView.findViewById(R.id.tv_ver);
                        vh.tv_mykey = (TextView) convertView.findViewById(R.id.tv_mykey);
                    } else {
                        convertView = inflater.inflate(R.layout.item_null, parent, false);
                    }
                    // The holder is stored on the row view so a recycled row reuses its looked-up
                    // views.
                    convertView.setTag(vh);
                } else {
                    vh = (ViewHolder) convertView.getTag();
                }

                if (type == 0) {
                    // The last row hides its divider.
                    if (position == (getCount() - 1)) {
                        vh.view_divider.setVisibility(View.GONE);
                    } else {
                        vh.view_divider.setVisibility(View.VISIBLE);
                    }

                    String path = item.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        // The image view's tag holds the path it last loaded. A recycled row loads
                        // again only when the path differs, compared without case, so scrolling
                        // does not restart a load of the same picture.
                        String tag = (String) vh.iv_bg.getTag();
                        if(TextUtils.isEmpty(tag) || !tag.equalsIgnoreCase(path)){
                            String url = path;
                            if(path.startsWith("url")){
                                // Drops the "url:" prefix added in dealResult to get the address
                                // ImageLoader uses; the tag keeps the prefixed path.
                                url = path.substring("url:".length());
                            }
                            ImageLoader.getInstance().displayImage(url, vh.iv_bg,
                                    options, new TopBitmapLoadCallBack());
                            vh.iv_bg.setTag(path);
                        }
                        // The picture is drawn as a square, MyApp.width on each side.
                        vh.iv_bg.setLayoutParams(new RelativeLayout.LayoutParams(MyApp.width, MyApp.width));
                        vh.iv_bg.setVisibility(View.VISIBLE);
                        vh.tv_hall.setVisibility(View.INVISIBLE);
                        vh.view_gap.setVisibility(View.INVISIBLE);
                        vh.tv_con.setVisibility(View.VISIBLE);
                    } else {
                        // A recycled row without a path must not keep the previous row's picture, nor
                        // its path tag, which would skip loading that path for a later row.
                        vh.iv_bg.clearAnimation();
                        vh.iv_bg.setVisibility(View.GONE);
                        vh.iv_bg.setImageDrawable(null);
                        vh.iv_bg.setTag(null);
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

                    // The comment count is turned into text with + "", so setText is not given a
                    // number that could be read as a resource ID.
                    vh.tv_reply.setText(item.getCommentsNum() + "");
                    final ViewHolder vh_final = vh;

                    // Hands the whole current list and this row's position to DisplayPicActivity
                    // through MyApp, with type "mine", and clears the notify value first.
                    vh.listitem_layout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            MyApp.getInstance().setNotify(null);
                            MyApp.getInstance().setHallItems(mListItems);
                            Intent intent = new Intent(getActivity(), DisplayPicActivity.class);
                            intent.putExtra("position", position);
                            intent.putExtra("type", "mine");
                            startActivity(intent);
                        }
                    });

                    // The liked state of each item is kept in preferences under "mykey" plus the
                    // item's key, so it survives restarts and decides which heart is shown.
                    boolean hasLike = SharedPreferenceUtil.getKeyBoolean("mykey" + item.getMykey(), false);
                    if (hasLike) {
                        vh.iv_heart.setImageResource(R.drawable.heart_red);
                    } else {
                        vh.iv_heart.setImageResource(R.drawable.heart_gray);
                    }
                    vh.iv_heart.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            playMusic(raw_item);
                            // The state is read again on tap because it may have changed since the
                            // row was bound. The heart and count change at once: the count goes
                            // down by one on unlike and up by one on like. The opposite state is
                            // saved and then sent to the server.
                            boolean hasLike = SharedPreferenceUtil.getKeyBoolean("mykey" + item.getMykey(), false);
                            String likes;
                            if (hasLike) {
                                vh_final.iv_heart.setImageResource(R.drawable.heart_gray);
                                item.setLikeNum(item.getLikeNum() - 1);
                                vh_final.tv_heart.setText(String.valueOf(item.getLikeNum()));
                                likes = NetworkUtil.UNLIKE;
                            } else {
                                vh_final.iv_heart.setImageResource(R.drawable.heart_red);
                                item.setLikeNum(item.getLikeNum() + 1);
                                vh_final.tv_heart.setText(String.valueOf(item.getLikeNum()));
                                likes = NetworkUtil.LIKE;
                            }
                            SharedPreferenceUtil.putKeyBoolean("mykey" + item.getMykey(), !hasLike);

                            final String likeParam = likes;
                            // Runs off the UI thread; the server's answer is only logged, so a
                            // failed request leaves the local like state changed.
                            new Thread() {
                                public void run() {
                                    String result = NetworkUtil.likeImg(getActivity(), item.getMykey(), likeParam);
                                    Log.i("test", "likeImg:" + result);
                                }
                            }.start();
                        }
                    });

                    // The tag tells TipDialog which confirmation to show, and it is passed back to
                    // doConfrim; only "del" starts a delete.
                    vh.tv_report.setTag("del");
                    vh.tv_report.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            final String tag = (String) v.getTag();
                            TipDialog td = new TipDialog(getActivity(), tag, new TipDialog.ConfrimListener() {
                                public void doConfrim(String tag) {
                                    if ("del".equals(tag)) {
                                        // Uses the position captured when this row was bound;
                                        // DelTask checks it against the list size.
                                        new DelTask(position).execute();
                                    }
                                }
                            });
                            td.show();

                        }
                    });

                    // The like count is set on each bind, so a recycled row shows this item's
                    // count.
                    vh.tv_heart.setText(String.valueOf(item.getLikeNum()));
                    // With no nickname, both the caption and the overlay text show the "no text"
                    // string.
                    if (TextUtils.isEmpty(item.getUserNick())) {
                        vh.tv_hall.setText(R.string.hall_has_no_txt);
                        vh.tv_con.setText(R.string.hall_has_no_txt);
                    } else {
                        vh.tv_hall.setText(item.getUserNick());
                        vh.tv_con.setText(item.getUserNick());
                    }
                }
            }
            return convertView;
        }

        class ViewHolder {
            /**
             * Holder for the views looked up once per inflated row; some fields are never assigned
             * in this adapter and stay null.
             */
            public RelativeLayout layout, layout_title, listitem_layout;
            public TextView tv_title, tv_date, tv_hall, tv_reply, tv_con, tv_heart, tv_mykey, tv_ver, tv_report;
            public ImageView iv_heart, iv_bg;
            public Button ib_share, ib_draw;
            public View view_divider, view_gap;
        }

        /**
         * Returns the top square of the drawable's bitmap, width by width, from the top-left
         * corner. The drawable must be a BitmapDrawable, and a bitmap shorter than it is wide
         * makes createBitmap throw IllegalArgumentException.
         */
        protected Bitmap getImageBitmap(Drawable drawable) {
            Bitmap bm = ((BitmapDrawable) drawable).getBitmap();

            int width = bm.getWidth();

            return Bitmap.createBitmap(bm, 0, 0, width, width);
        }
    }

    // 加载数据：首次加载、下拉刷新、加载更多
    private class GetDataTask extends AsyncTask<Void, Void, List<HallItem>> {
        /**
         * One of TYPE_NEW, TYPE_MORE or TYPE_DATA; it chooses both the request and how
         * onPostExecute merges the result.
         */
        private String type;

        public GetDataTask(String type) {
            this.type = type;
        }

        @Override
        protected List<HallItem> doInBackground(Void... params) {
            try {
                // The signed-in user's number; a visitor sends none and the server answers by device.
                UserInfo ui = MyApp.getInstance().getUserInfo();
                String uid = ui == null ? "" : String.valueOf(ui.getId());
                String result = null;
                int lastId = -1;
                // A refresh anchors on the first row's key, or 0 when the list is empty, and asks
                // for newer items.
                if (TYPE_NEW.equals(type)) {
                    if (!mListItems.isEmpty()) {
                        HallItem item = mListItems.get(0);
                        result = NetworkUtil.getMyImgData(getActivity(), NetworkUtil.ACT_NEW, item.getMykey(),
                                NetworkUtil.NEW, uid, AndroidUtil.getUdid(getActivity()));
                    } else {
                        result = NetworkUtil.getMyImgData(getActivity(), NetworkUtil.ACT_NEW, 0,
                                NetworkUtil.NEW, uid, AndroidUtil.getUdid(getActivity()));
                    }
                } else if (TYPE_MORE.equals(type)) {
                    // Older items come from the store first, using the last row's creation time.
                    // The server is asked with the last row's key only when the store has none.
                    // With an empty list no request is made, and the null result is reported as an
                    // error.
                    if (!mListItems.isEmpty()) {
                        HallItem hi = mListItems.get(mListItems.size() - 1);
                        List<HallItem> list = dbMgr.queryMyXqs(hi.getCreatetime(), uid);
                        if ((list != null) && !list.isEmpty()) {
                            return list;
                        }

                        result = NetworkUtil.getMyImgData(getActivity(), NetworkUtil.ACT_OLD, hi.getMykey(), NetworkUtil.NEW, uid, AndroidUtil.getUdid(getActivity()));
                    }
                } else if (TYPE_DATA.equals(type)) {
                    // A first load asks from ID 0 until a successful reply has been seen, then
                    // from the last stored ID for this user. That ID is also passed to dealResult
                    // to fill the page from the store.
                    boolean hasGet = SharedPreferenceUtil.readHasGet();
                    lastId = 0;
                    if (hasGet) {
                        lastId = dbMgr.queryLastMine(uid);
                    }
                    Log.i("test==", "lastId:" + lastId);
                    result = NetworkUtil.getMyImgData(getActivity(), NetworkUtil.ACT_NEW, lastId, NetworkUtil.NEW, uid, AndroidUtil.getUdid(getActivity()));
                }
                Log.i("demo2", type + "==" + result);
                // Exceptions from any step are caught below and end in null, which onPostExecute
                // reports as an error.
                return dealResult(type, result, lastId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<HallItem> result) {
            // The loading layout is hidden after every load, whatever the result.
            layout_load.setVisibility(View.GONE);
            // Null means failure: a first load shows the error layout with a picture chosen by
            // language, while other modes show a toast and keep the current rows.
            if (result == null) {
                if (TYPE_DATA.equals(type)) {
                    layout_error.setVisibility(View.VISIBLE);
                    layout_none.setVisibility(View.GONE);
                    setListViewVisibility(View.GONE);
                    iv_pic.setImageResource(R.drawable.unconnected_pic_gray);
                    iv_error.setImageResource((LangUtils.isChinese()) ? R.drawable.unconnected_cn : R.drawable.unconnected);
                } else {
                    ToastUtil.showToast(getActivity(), R.string.hall_error);
                    if (TYPE_NEW.equals(type)) {
                        pListView.onRefreshComplete();
                        isRefreshing = false;
                    }
                }
            } else if (result.isEmpty()) {
                if (TYPE_NEW.equals(type)) {
                    ToastUtil.showToast(getActivity(), R.string.hall_has_no_new);
                    pListView.onRefreshComplete();
                    isRefreshing = false;
                } else if (TYPE_MORE.equals(type)) {
                    ToastUtil.showToast(getActivity(), R.string.hall_has_no_more);
                } else if (TYPE_DATA.equals(type)) {
                    layout_error.setVisibility(View.GONE);
                    layout_none.setVisibility(View.VISIBLE);
                    setListViewVisibility(View.GONE);
                }
            } else {
                layout_error.setVisibility(View.GONE);
                layout_none.setVisibility(View.GONE);
                setListViewVisibility(View.VISIBLE);
                if (TYPE_NEW.equals(type)) {
                    if (!result.isEmpty()) {
                        // New items go in front, then the list is sorted, de-duplicated and cut to
                        // 25, so a refresh keeps at most 25 rows. Example: 20 shown rows plus 10
                        // new, all different, keep the first 25 after sorting.
                        mListItems.addAll(0, result);
                    }
                    Collections.sort(mListItems);
                    mListItems = removeDuplicateWithOrder(mListItems);
                    if (mListItems.size() > 25) {
                        mListItems = mListItems.subList(0, 25);
                    }
                    pAdapter.notifyDataSetChanged();
                    pListView.onRefreshComplete();
                    isRefreshing = false;
                } else if (TYPE_MORE.equals(type)) {
                    // Older items are added at the end without sorting or removing duplicates.
                    mListItems.addAll(mListItems.size(), result);
                    pAdapter.notifyDataSetChanged();
                } else if (TYPE_DATA.equals(type)) {
                    // Only a first load that returns rows sets isInit; an empty or failed first
                    // load leaves it false, so the load runs again when the page is next shown.
                    isInit = true;
                    mListItems.clear();
                    mListItems.addAll(result);
                    pAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Keeps the first copy of each item and the order of the rest, comparing by HallItem's equals
     * and hashCode. Returns a new list and leaves the input unchanged.
     */
    private List<HallItem> removeDuplicateWithOrder(List<HallItem> list) {
        Set<HallItem> set = new HashSet<HallItem>();
        List<HallItem> newList = new ArrayList<HallItem>();
        for (Iterator<HallItem> iter = list.iterator(); iter.hasNext(); ) {
            HallItem hi = iter.next();
            if (set.add(hi))
                newList.add(hi);
        }
        return newList;
    }

    /**
     * Starts the pull-down refresh from code; the header then calls onRefresh, which runs the same
     * path as a manual pull.
     */
    public void refresh() {
        if (!isRefreshing) {
            Log.i("test==", "pListView.setRefreshing()");
            pListView.setRefreshing();
        }
    }

    /**
     * Deletes one row: the server first, then the store, then the shown list.
     */
    class DelTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * The position is the row index at the time the row was bound.
         */
        private int position;
        /**
         * The item is read in the background and kept so onPostExecute removes this exact object
         * even if rows have moved.
         */
        private HallItem hi;

        public DelTask(int position) {
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Positions outside the current list, a missing user, or a refused delete all return
            // false, and the list stays unchanged.
            if ((position >= 0) && (position < mListItems.size())) {
                hi = mListItems.get(position);
                UserInfo ui = MyApp.getInstance().getUserInfo();
                if (ui != null) {
                    // The row and its stored record are removed only after the server confirms the
                    // delete; the row in onPostExecute.
                    boolean flag = NetworkUtil.deleteImgData(getActivity(), String.valueOf(ui.getId()), hi.getMykey());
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
                // Removing the last row swaps the list for the empty layout and hides the error
                // and loading layouts.
                if (mListItems.isEmpty()) {
                    pListView.setVisibility(View.GONE);
                    layout_error.setVisibility(View.GONE);
                    layout_load.setVisibility(View.GONE);
                    layout_none.setVisibility(View.VISIBLE);
                    setListViewVisibility(View.GONE);
                } else {
                    pAdapter.notifyDataSetChanged();
                }
            }
        }

    }
}
