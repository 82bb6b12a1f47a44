/*
 * Shows the user's locally saved drawings as a pull-to-refresh list and overlays per-drawing hall
 * data such as likes, comments and the image path. Each onStart calls loadHistory, and
 * LoadHistoryTask reads the saved rows from dbMgr and pairs each with a HallItem in hmList, then
 * builds a bracketed key list and starts GetDataTask. That task runs dealResult, which parses any
 * response, stores it through dbMgr, swaps matching HallItems into hmList by mykey and sorts, and
 * its onPostExecute switches the loading, error and list layouts. hmList is shared by the adapter
 * and both tasks, and isRefreshing stops a pull-to-refresh from starting while another load is
 * running.
 */
package me.welvilix.newgirl.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.activity.CnShareActivity;
import me.welvilix.newgirl.ui.activity.DrawCanvasActivity;
import me.welvilix.newgirl.ui.activity.ShareActivity;
import me.welvilix.newgirl.ui.activity.ShowPicActivity;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.util.AsyncLoadIcon;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.DateUtil;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.rescache.MyImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 历史作品列表页
 * <p>
 * 这个类已经不再使用了，但先保留。
 *
 */
@Deprecated
public class HisFragment extends Fragment {
    /**
     * Bundle key under which typeName is saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_CONTENT = "HotFragment:Content";
    private static final String TYPE_DATA = "data"; //点数据刷新	
    /**
     * Value of the "status" field that dealResult treats as a successful response; any other value
     * leaves the parsed list empty.
     */
    private static final String TYPE_STATUS = "1";
    private PullToRefreshListView pListView;
    private RelativeLayout layout_root;
    private RelativeLayout layout_error;
    private ImageView iv_pic;
    private ImageView iv_error;
    private PullAdapter pAdapter;
    /**
     * Rows shown by PullAdapter; LoadHistoryTask clears and refills it, and dealResult replaces
     * row items and sorts it in place.
     */
    private List<HisModel> hmList;
    /**
     * Set when a pull-to-refresh starts and cleared by GetDataTask.onPostExecute, the one-second
     * fallback or onStop, so a stale true cannot block later refreshes or refresh().
     */
    boolean isRefreshing;//是否处于刷新状态
    private boolean isInit;//是否完成初始化
    private boolean isReInit;//从子页返回再初始化


    private RelativeLayout layout_load;
    private View layout_none;
    private Button btn_goto;
    private SoundPool soundPool;// 声音池
    /**
     * Sound id returned by soundPool.load and later passed to playMusic.
     */
    private int raw_item;//声音
    private boolean soundFlag;//标示是否开启声音
    private boolean needLoadHisOnStart = false;
    private Context mContext;

    /**
     * Only the three-argument constructor sets typeName, mContext and dbMgr. The framework
     * recreates fragments through this empty one, and after that typeName is restored from the
     * saved state, while onCreate takes the activity and opens its own dbMgr.
     */
    public HisFragment(){}

    /**
     * Keeps the caller's context and database manager, so onCreate skips creating its own.
     */
    public HisFragment(String typeName, Context context, WelvilixDBMgr dbMgr){
        this.typeName = typeName;
        this.mContext = context;
        this.dbMgr = dbMgr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the empty constructor both fields are null at this point, so the hosting activity
        // and a new manager are used instead.
        if (mContext == null) mContext = getActivity();
        if (dbMgr == null) dbMgr = new WelvilixDBMgr(mContext);

        //加载音乐文件
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        // SoundPool was created with a limit of one stream, so a new like sound can cut off one
        // that is still playing.
        raw_item = soundPool.load(mContext, R.raw.item, 1);
        // The sound setting is read once per onCreate; changing it later has no effect until the
        // fragment is created again.
        soundFlag = SharedPreferenceUtil.readSoundOn();

        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            typeName = savedInstanceState.getString(KEY_CONTENT);
        }

        // onStart only takes its return-from-detail branch when this flag is false, and it sets
        // the flag back to true inside that branch.
        isReInit = true;
    }

    /**
     * 播放声音
     *
     * @param soundID
     */
    private void playMusic(final int soundID) {
        // soundID is the id from soundPool.load, and -1 is skipped before play is called; the call
        // runs on a short-lived thread so the click handler returns at once.
        if (soundFlag) {
            new Thread() {
                @Override
                public void run() {
                    if (-1 != soundID) {
                        // 这里的soundid 是 soundPool load一段声音后，返回的一个id。
                        // leftVolumn, 左耳机声道， 范围是 0.0 - 1.0
                        // rightVolumn,右耳机声道， 范围是 0.0 - 1.0
                        // priority, 动作的优先级。 目前不用。
                        // loop, 是否循环播放， 0 不循环， -1 循环。
                        // rate, 播放的速率。 范围是0.5 - 2.0, 1.0 是原始速率。
                        soundPool.play(soundID, 1, 1, 0, 0, 1);
                    }
                }
            }.start();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent because the pager layout supplies its own full-size root.
        View v = inflater.inflate(R.layout.pager_mine, null);
        layout_root = (RelativeLayout) v.findViewById(R.id.layout_root);
        layout_root.setBackgroundColor(getResources().getColor(R.color.base_white));

        layout_load = (RelativeLayout) v.findViewById(R.id.layout_load);
        layout_error = (RelativeLayout) v.findViewById(R.id.layout_error);
        iv_pic = (ImageView) v.findViewById(R.id.iv_pic);
        iv_error = (ImageView) v.findViewById(R.id.iv_error);
        layout_none = v.findViewById(R.id.layout_none);
        btn_goto = (Button) v.findViewById(R.id.btn_goto);

        pListView = (PullToRefreshListView) v.findViewById(R.id.pull_refresh_list);
        // Scrolling is disabled while refreshing and the header stays visible, so the list cannot
        // be touched until onRefreshComplete is called.
        pListView.setScrollingWhileRefreshingEnabled(false);
        pListView.setShowViewWhileRefreshing(true);
        pListView.setPullToRefreshOverScrollEnabled(false);
        pListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A second pull during a running load only closes the header, so two GetDataTasks
                // never run side by side from this listener.
                if (isRefreshing) {
                    pListView.onRefreshComplete();
                    return;
                }
                isRefreshing = true;
                long time = System.currentTimeMillis();
                // When NetworkUtil says a refresh is due, the pull time is stored for the header
                // and the last key list from LoadHistoryTask is fetched. Otherwise the header is
                // closed after one second, which also clears isRefreshing.
                if (NetworkUtil.isNeedRefresh()) {
                    SharedPreferenceUtil.editRefreshDate(time);//存储头部时间
                    new GetDataTask(TYPE_DATA, myKeys).execute();
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pListView.onRefreshComplete();
                            isRefreshing = false;
                        }
                    }, 1000);
                }
            }
        });

        Log.i("demo1", "create his %%%%%%%%%%%%%%%:");
        hmList = new ArrayList<>();
        pAdapter = new PullAdapter();
        pListView.setAdapter(pAdapter);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // isInit is reset on every start and only set again when GetDataTask delivers a non-empty
        // list.
        isInit = false;
        //针对返回再刷新数据的特殊处理
        if (!isReInit) {
            isReInit = true;
            // Uses the values ShowPicActivity left in its static fields: the first row whose mykey
            // matches gets the new like and comment counts, plus the picture path when one is
            // given, and is written back with updateXq.
            if (!TextUtils.isEmpty(ShowPicActivity.click_mykey)) {//同类型更新，不同类型删除
                int count = pAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    HallItem item = pAdapter.getItem(i).hi;
                    if (ShowPicActivity.click_mykey.equals(String.valueOf(item.getMykey()))) {
                        item.setLikeNum(ShowPicActivity.likeNum);
                        item.setCommentsNum(ShowPicActivity.replyNum);
                        if (!TextUtils.isEmpty(ShowPicActivity.pic_path)) {
                            item.setPath(ShowPicActivity.pic_path);
                        }
                        pAdapter.notifyDataSetChanged();
                        dbMgr.updateXq(item);
                        break;
                    }
                }
            }
        }
        // Runs on every start, so returning from the drawing or share screens rebuilds the list
        // from the database.
        loadHistory();
    }

    @Override
    public void onStop() {
        super.onStop();
        isRefreshing = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the KEY_CONTENT read in onCreate so typeName survives a recreation through
        // the empty constructor.
        outState.putString(KEY_CONTENT, typeName);
    }

    /**
     * 处理联网下载的结果
     *
     * @param type
     * @param result
     * @return
     */
    private List<HisModel> dealResult(String type, String result) {
        List<HallItem> list = new ArrayList<>();
        // An empty or null result skips parsing, so an empty list is saved and mergeList changes
        // no row.
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                String status = json.optString("status");
                // Only a status of "1" marks the data as fetched and reads msg.res; any parsing
                // exception is caught after the loop, keeping the items already added.
                if (TYPE_STATUS.equals(status)) {
                    SharedPreferenceUtil.editHasGet(true);

                    JSONObject jsonMsg = json.optJSONObject("msg");
                    JSONArray aryRes = jsonMsg.optJSONArray("res");
                    for (int i = 0; i < aryRes.length(); i++) {
                        JSONObject res = aryRes.optJSONObject(i);

                        String imgData = res.optString("imgData");
                        HallItem item = new HallItem();
                        item.setCategory(res.optString("category"));
                        // Only category 0 entries get the Base64 imgData decoded into a CopyModel
                        // plus counts, date and path; entries of other categories are added with
                        // just their category set.
                        if (item.getCategory() == 0) {
                            String str = BASE64Util.decode(imgData);
                            CopyModel cm = ImportUtil.json2cModel(str);

                            item.setImgData(cm);
                            item.setMykey(res.optString("mykey"));
                            item.setUid(res.optString("uid"));
                            item.setVersion(res.optString("version"));
                            item.setJs(str);
                            item.setLikeNum(res.optString("likeNum"));//点赞数
                            item.setViewNum(res.optString("viewNum"));//浏览数，
                            item.setCommentsNum(res.optString("commentsNum"));//评论数
                            item.setCreatetime(res.optString("createtime"));//创建日期
                            String base_url = SharedPreferenceUtil.readBaseUrl();
                            String path = res.optString("path");
                            if (!TextUtils.isEmpty(base_url) && !TextUtils.isEmpty(path)) {
                                // The path gets a "url:" prefix and the stored base URL only when
                                // both parts are non-empty; otherwise the item keeps no path.
                                item.setPath("url:" + base_url + path);//访问路径
                            }
                        }
                        list.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The parsed items are saved even when the list is empty or the response failed.
        dbMgr.saveXqs(list);

        // mergeList returns hmList itself, so the value handed to onPostExecute is the adapter's
        // own list and not a copy.
        List<HisModel> tmpList = mergeList(list);
        //排序显示
        Collections.sort(hmList, new BeanComparator());
        return tmpList;
    }

    /**
     * 比较排序
     */
    private class BeanComparator implements Comparator<HisModel> {
        @Override
        public int compare(HisModel lhs, HisModel rhs) {
            // Orders by save_id from high to low: ids 3, 7 and 5 sort as 7, 5, 3, so the newest
            // saves appear first.
            return lhs.sb.save_id > rhs.sb.save_id ? -1 : (lhs.sb.save_id == rhs.sb.save_id ? 0 : 1);
        }
    }

    /**
     * For each row, the first fetched item with the same mykey replaces the row's HallItem, and
     * its SaveBean is kept. Rows without a match keep the placeholder from beanToHallItem.
     */
    private synchronized List<HisModel> mergeList(List<HallItem> list) {
        for (HisModel hm : hmList) {
            int mykey = hm.hi.getMykey();
            HallItem hiNet = inTheList(mykey, list);
            if (null != hiNet) {
                hm.hi = hiNet;
            }
        }
        return hmList;
    }

    /**
     * Linear search returning the first item whose mykey equals myKey, or null when none does.
     */
    private HallItem inTheList(int myKey, List<HallItem> list) {
        HallItem hi = null;
        Iterator<HallItem> iterator = list.iterator();
        while (iterator.hasNext()) {
            hi = iterator.next();
            if (hi.getMykey() == myKey) {
                return hi;
            }
        }
        return null;
    }

    private class GetDataTask extends AsyncTask<Void, Void, List<HisModel>> {
        private String type;//点类型
        private String mykeys;//

        public GetDataTask(String type, String mykeys) {
            this.type = type;
            this.mykeys = mykeys;
        }

        @Override
        protected List<HisModel> doInBackground(Void... params) {
            // result stays null here, so dealResult takes its empty-result path and returns hmList
            // with only the sort applied.
            String result = null;
            //处理返回值
            return dealResult(type, result);
        }

        @Override
        protected void onPostExecute(List<HisModel> list) {
            // null shows the offline error layout, an empty list shows the loading layout, and
            // anything else hides both and redraws the list. Both callers pass TYPE_DATA, so the
            // type checks always pass for them.
            if (null == list) {
                if (TYPE_DATA.equals(type)) {
                    layout_load.setVisibility(View.GONE);
                    layout_error.setVisibility(View.VISIBLE);
                    iv_pic.setImageResource(R.drawable.unconnected_pic_gray);
                    iv_error.setImageResource(LangUtils.isChinese() ? R.drawable.unconnected_cn : R.drawable.unconnected);
                    layout_root.setBackgroundColor(getResources().getColor(R.color.base_white));
                }
            } else if (list.isEmpty()) {
                if (TYPE_DATA.equals(type)) {
                    layout_load.setVisibility(View.VISIBLE);
                    pListView.onRefreshComplete();
                }
            } else {
                layout_load.setVisibility(View.GONE);
                layout_error.setVisibility(View.GONE);
                layout_root.setBackgroundColor(Color.LTGRAY);
                if (TYPE_DATA.equals(type)) {
                    isInit = true;
                    pAdapter.notifyDataSetChanged();
                    pListView.onRefreshComplete();
                }
            }
            // Cleared on every outcome so the next pull-to-refresh is accepted.
            isRefreshing = false;
        }
    }

    /**
     * 适配器
     *
     */
    class PullAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private AsyncLoadIcon asyncLoadIcon;

        public PullAdapter() {
            // The inflater comes from mContext, so it must be set before the adapter is built in
            // onCreateView.
            inflater = LayoutInflater.from(mContext);
            asyncLoadIcon = AsyncLoadIcon.asyncLoad();
        }

        @Override
        public int getCount() {
            // Reads hmList directly, so every change to that list needs a notifyDataSetChanged
            // before the ListView uses it again.
            return hmList.size();
        }

        @Override
        public HisModel getItem(int position) {
            return hmList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder vh;
            // Row views are looked up once per inflated row and kept in the tag; recycled rows
            // reuse the ViewHolder.
            if (null == convertView) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_mine_new, parent, false);
                vh.listitem_layout = (RelativeLayout) convertView.findViewById(R.id.listitem_layout);
                vh.iv_bg = (ImageView) convertView.findViewById(R.id.iv_bg);
                vh.view_gap = convertView.findViewById(R.id.view_gap);
                vh.tv_con = (TextView) convertView.findViewById(R.id.tv_con);
                vh.tv_hall = (TextView) convertView.findViewById(R.id.tv_hall);
                vh.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                vh.tv_reply = (TextView) convertView.findViewById(R.id.tv_reply);

                // 分割线
                vh.view_divider = convertView.findViewById(R.id.view_divider);

                vh.iv_heart = (ImageView) convertView.findViewById(R.id.iv_heart);
                vh.tv_heart = (TextView) convertView.findViewById(R.id.tv_heart);

                // 编辑、复制、分享、删除
                vh.ivEdit = (ImageView) convertView.findViewById(R.id.iv_edit);
                vh.ivCopy = (ImageView) convertView.findViewById(R.id.iv_copy);
                vh.ivShare = (ImageView) convertView.findViewById(R.id.iv_share);
                vh.iv_del = (ImageView) convertView.findViewById(R.id.iv_del);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            final HallItem item = getItem(position).hi;
            // The divider is hidden only under the last row and shown again when a recycled view
            // is bound to any other position.
            if (position == (getCount() - 1)) {
                vh.view_divider.setVisibility(View.GONE);
            } else {
                vh.view_divider.setVisibility(View.VISIBLE);
            }

            // A new ClickListener is attached on every bind so a recycled row always acts on the
            // bean and item at its current position.
            final WelvilixDBMgr.SaveBean bean = getItem(position).sb;
            //删除点击事件
            vh.iv_del.setOnClickListener(new ClickListener(bean, item));
            // 编辑、复制、分享
            vh.ivEdit.setOnClickListener(new ClickListener(bean, item));
            vh.ivCopy.setOnClickListener(new ClickListener(bean, item));
            vh.ivShare.setOnClickListener(new ClickListener(bean, item));

            String path = item.getPath();
            if (!TextUtils.isEmpty(path)) {
                // The thumbnail is decoded from the file path and replaced by the cropped copy
                // from cutBitmap, and the original is recycled. If decoding fails, bm stays null
                // and the image view is cleared but still shown at full size.
                Bitmap bm = BitmapFactory.decodeFile(path);
                if (bm != null) {
                    Bitmap temp = MyImageLoader.cutBitmap(bm);
                    if (bm != null && !bm.isRecycled()) {
                        bm.recycle();
                        bm = temp;
                    }
                }
                vh.iv_bg.setImageBitmap(bm);
                try {
                    // The image view is forced into a square MyApp.width on each side.
                    vh.iv_bg.setLayoutParams(new RelativeLayout.LayoutParams(MyApp.width, MyApp.width));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                vh.iv_bg.setVisibility(View.VISIBLE);
                vh.tv_hall.setVisibility(View.INVISIBLE);
                vh.view_gap.setVisibility(View.INVISIBLE);
                vh.tv_con.setVisibility(View.VISIBLE);
            } else {
                vh.iv_bg.setImageDrawable(null);
                vh.iv_bg.setVisibility(View.GONE);
                vh.tv_hall.setVisibility(View.VISIBLE);
                vh.view_gap.setVisibility(View.VISIBLE);
                vh.tv_con.setVisibility(View.GONE);
            }

            vh.tv_date.setText(DateUtil.formatDate(item.getCreatetime()));
            vh.tv_reply.setText(getString(R.string.txt_reply) + " " + item.getCommentsNum());

            //进入点击事件
            vh.listitem_layout.setOnClickListener(new ClickListener(bean, item));

            //红心、点赞按钮
            boolean hasLike = SharedPreferenceUtil.getKeyBoolean("mykey" + item.getMykey(), false);
            if (hasLike) {
                vh.iv_heart.setImageResource(R.drawable.heart_red);
            } else {
                vh.iv_heart.setImageResource(R.drawable.heart_gray);
            }
            vh.iv_heart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playMusic(raw_item);
                    final String likeValue;
                    // The flag is read again at click time because the row may have been toggled
                    // after it was bound. A liked item loses one like and turns gray, and an
                    // unliked one gains one and turns red.
                    boolean hasLike = SharedPreferenceUtil.getKeyBoolean("mykey" + item.getMykey(), false);
                    if (hasLike) {
                        vh.iv_heart.setImageResource(R.drawable.heart_gray);
                        item.setLikeNum(item.getLikeNum() - 1);
                        vh.tv_heart.setText(String.valueOf(item.getLikeNum()));
                        likeValue = NetworkUtil.UNLIKE;
                    } else {
                        vh.iv_heart.setImageResource(R.drawable.heart_red);
                        item.setLikeNum(item.getLikeNum() + 1);
                        vh.tv_heart.setText(String.valueOf(item.getLikeNum()));
                        likeValue = NetworkUtil.LIKE;
                    }
                    // The stored flag is flipped before the request is sent, so the local state
                    // does not depend on the request's outcome.
                    SharedPreferenceUtil.putKeyBoolean("mykey" + item.getMykey(), (hasLike ? false : true));

                    // The like request runs on its own thread so the click handler never waits on
                    // it.
                    new Thread(){
                        @Override
                        public void run() {
                            NetworkUtil.likeImg(mContext, item.getMykey(), likeValue);
                        }
                    }.start();
                }
            });
            vh.tv_heart.setText(String.valueOf(item.getLikeNum()));
            // Both text views get the item's pModel text, or the "no text" string when the model,
            // pModel or text is missing.
            if (item.getImgData() != null && item.getImgData().pModel != null) {
                String text = item.getImgData().pModel.text;
                if (TextUtils.isEmpty(text)) {
                    vh.tv_hall.setText(R.string.hall_has_no_txt);
                    vh.tv_con.setText(R.string.hall_has_no_txt);
                } else {
                    vh.tv_hall.setText(text);
                    vh.tv_con.setText(text);
                }
            } else {
                vh.tv_hall.setText(R.string.hall_has_no_txt);
                vh.tv_con.setText(R.string.hall_has_no_txt);
            }

            return convertView;
        }

        /**
         * 点击事件处理
         *
         *
         */
        class ClickListener implements View.OnClickListener {
            WelvilixDBMgr.SaveBean sBean;
            HallItem hi;

            ClickListener(WelvilixDBMgr.SaveBean sBean, HallItem hi) {
                this.sBean = sBean;
                this.hi = hi;
            }

            @Override
            public void onClick(View v) {
                // Cases are chosen by the clicked view's id: the row and the edit icon open the
                // drawing screen, the copy and share icons open sharing, and the delete icon
                // removes the item.
                switch (v.getId()) {
                    case R.id.listitem_layout:
                    case R.id.iv_edit:
                        enterDrawActivity(this.sBean);
                        break;
                    case R.id.iv_copy:
                    case R.id.iv_share:
                        share(this.sBean);
                        break; // 分享
                    case R.id.iv_del:
                        delete(this.sBean, this.hi);
                        break;
                }
            }
        }

        private void delete(final WelvilixDBMgr.SaveBean sb, final HallItem hi) {
            // The local save and hall rows are deleted before the remote delete starts, whatever
            // that request later returns.
            dbMgr.deleteHistory(sb.save_id);
            dbMgr.deleteHall(hi.getMykey());

            new DelTask(hi).execute();
        }

        class DelTask extends AsyncTask<Void, Integer, Boolean>{

            private HallItem hi;

            public DelTask(HallItem hi){
                this.hi = hi;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // With no logged-in user, no request is made and the task reports false.
                UserInfo ui = MyApp.getInstance().getUserInfo();
                if (ui != null){
                    return NetworkUtil.deleteImgData(mContext, String.valueOf(ui.getId()), hi.getMykey());
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The list is reloaded only after a successful remote delete; otherwise the row
                // stays on screen until the next loadHistory.
                if (result){
                    loadHistory();
                }
            }

        }

        private void enterDrawActivity(final WelvilixDBMgr.SaveBean sb) {
            // needLoadHisOnStart is set, but the list is rebuilt anyway because onStart calls
            // loadHistory every time.
            needLoadHisOnStart = true;
            // The style's resources are built before the activity starts, and the activity
            // receives the save id, type and style as extras.
            DrawResourceMgr.buildStyleResource(sb.style);
            Intent intent = new Intent(getActivity(), DrawCanvasActivity.class);
            intent.putExtra("save_id", sb.save_id);
            intent.putExtra("save_type", sb.save_type);
            intent.putExtra("style", sb.style);
            startActivity(intent);

        }

        private void share(final WelvilixDBMgr.SaveBean sb) {
            String path = sb.thumb;
            // The Chinese-language share screen is used when the system language is Chinese and
            // the generic one otherwise; both get the saved thumbnail path and the literal title
            // "title_tx".
            if(LangUtils.isChinese(LangUtils.getSysLang())){
                Intent intent = new Intent(getActivity(), CnShareActivity.class);
                intent.putExtra("imgPath", path);
                intent.putExtra("title_tx", "title_tx");
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), ShareActivity.class);
                intent.putExtra("imgPath", path);
                intent.putExtra("title_tx", "title_tx");
                startActivity(intent);
            }
        }

        protected Bitmap getImageBitmap(Drawable drawable) {
            // Takes the top square of the bitmap, width by width. The drawable must be a
            // BitmapDrawable and the bitmap at least as tall as it is wide, or the cast or
            // Bitmap.createBitmap throws.
            Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
            int width = bm.getWidth();
            return Bitmap.createBitmap(bm, 0, 0, width, width);
        }

        /**
         * Holds the views found for one inflated row so recycled rows skip the lookups.
         */
        class ViewHolder {
            RelativeLayout layout;
            RelativeLayout listitem_layout;
            Button ib_draw;
            Button ib_share;
            RelativeLayout layout_title;
            ImageView iv_bg;
            View view_gap;
            TextView tv_hall;
            TextView tv_con;
            TextView tv_title;
            TextView tv_reply;

            TextView tv_date;

            // 分割线
            View view_divider;

            // 红心、点赞
            ImageView iv_heart;
            TextView tv_heart;

            // 编辑、复制、分享、删除
            ImageView ivEdit;
            ImageView ivCopy;
            ImageView ivShare;
            ImageView iv_del;
        }
    }

    /**
     * 获取历史作品
     */
    private void loadHistory() {
        // Each call starts a new LoadHistoryTask, so repeated calls can overlap and the last one
        // to finish decides the final list.
        Log.i("demo1", "loadHistory %%%%%%%%%%%%%%%:");
        new LoadHistoryTask().execute();
    }


    /**
     * 异步获取本地xq
     *
     */
    private class LoadHistoryTask extends AsyncTask<Void, Integer, List<WelvilixDBMgr.SaveBean>> {

        @Override
        protected List<WelvilixDBMgr.SaveBean> doInBackground(Void... params) {
            // The database query runs off the UI thread; everything else in this task runs in
            // onPostExecute.
            return dbMgr.queryHistory();
        }

        @Override
        protected void onPostExecute(List<WelvilixDBMgr.SaveBean> result) {
            if (hmList == null) {
                hmList = new ArrayList<>();
            }
            // hmList is emptied before the result is checked, so an empty history also empties the
            // adapter's data.
            hmList.clear();
            if (null == result || result.size() == 0) {
                // With no saved drawings, the empty view's button closes the hosting activity.
                layout_none.setVisibility(View.VISIBLE);
                btn_goto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
            } else {
                layout_none.setVisibility(View.INVISIBLE);
                btn_goto.setOnClickListener(null);
                StringBuffer keys = new StringBuffer();
                for (WelvilixDBMgr.SaveBean sb : result) {
                    HallItem hi = beanToHallItem(sb);
                    HisModel hm = new HisModel();
                    hm.hi = hi;
                    hm.sb = sb;
                    hmList.add(hm);
                    // Only keys of 0 or more go into the list: keys 12, -1 and 40 give "[12,40]".
                    // If every key is -1, myKeys becomes an empty string and GetDataTask is still
                    // started.
                    if (hi.getMykey() >= 0) {
                        if (keys.length() == 0) {
                            keys.append("[");
                        } else {
                            keys.append(",");
                        }
                        keys.append(hi.getMykey());
                    }
                }
                if (keys.length() != 0) {
                    keys.append("]");
                }
                myKeys = keys.toString();
                Log.d("demo2", "myKeys:" + myKeys);
                new GetDataTask(TYPE_DATA, myKeys).execute();
            }
        }
    }

    /**
     * Pairs a local save row, sb, with the hall data shown for it, hi; mergeList may replace hi
     * but never sb.
     */
    class HisModel {
        HallItem hi;
        WelvilixDBMgr.SaveBean sb;
    }

    private HallItem beanToHallItem(WelvilixDBMgr.SaveBean sb) {
        HallItem hi = new HallItem();
        // Counts start at zero and the date and thumbnail come from the local save until a fetched
        // item with the same mykey replaces this one.
        hi.setCommentsNum(0);
        hi.setLikeNum(0);
        hi.setCreatetime(sb.date);
        hi.setPath(sb.thumb);
        int mykey = getMykeyByName(sb.save_name);
        hi.setMykey(String.valueOf(mykey));
        return hi;
    }

    /**
     * save_name is read as JSON and its "mykey" integer is used: {"mykey":42} gives 42, while a
     * plain name or a missing key throws, is caught and yields -1.
     */
    private int getMykeyByName(String name) {
        int mykey = -1;
        try {
            JSONObject json = new JSONObject(name);
            mykey = json.getInt("mykey");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mykey;
    }

    /**
     * Bracketed key list built by LoadHistoryTask, reused by pull-to-refresh.
     */
    private String myKeys;
    private String typeName;
    private WelvilixDBMgr dbMgr;

    /**
     * 不在刷新中时重新加载历史作品
     */
    public void refresh() {
        // Skipped while a pull-to-refresh is running; otherwise it reloads the list from the
        // database.
        if (!isRefreshing) {
            loadHistory();
        }
    }

    /**
     * 按创建时间比较排序
     *
     */
    private class MyComparator implements Comparator<HallItem> {
        @Override
        public int compare(HallItem lhs, HallItem rhs) {
            // Orders by creation time from newest to oldest: times 5, 9 and 7 sort as 9, 7, 5.
            return (lhs.getCreatetime() > rhs.getCreatetime()) ? -1 : ((lhs.getCreatetime() == rhs.getCreatetime()) ? 0 : 1);
        }
    }
}
