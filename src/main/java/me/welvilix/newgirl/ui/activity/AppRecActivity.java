/*
 * Shows a list of recommended apps loaded from a server and opens an app's download link when its
 * row is tapped. onCreate sets up the views and the adapter, then starts AppsTask. AppsTask picks
 * a request URL by system language and fetches the response through NetworkUtil. Back on the UI
 * thread, it either shows an error text in place of the list or parses a JSON array into AppInfo
 * objects for AppAdapter. The adapter loads icons asynchronously and uses each ImageView's tag to
 * drop icons that arrive after the row was reused.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.bean.AppInfo;
import me.welvilix.newgirl.util.AsyncLoadIcon;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppRecActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private RelativeLayout layout_state;
    private TextView tv_tip;
    private ListView listview;
    private AppAdapter adapter;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);
        mContext = this;
        // The layout_iv view acts as the back button and closes the screen.
        findViewById(R.id.layout_iv).setOnClickListener(this);

        layout_state = (RelativeLayout) findViewById(R.id.layout_state);
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        listview = (ListView) findViewById(R.id.listview);
        adapter = new AppAdapter();
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);

        // A new request is made each time the activity is created, including after recreation.
        new AppsTask().execute();
    }

    /**
     * Hides both the loading area and the list so that only the message is visible.
     */
    private void setTextViewInfo(int id) {
        layout_state.setVisibility(View.GONE);
        listview.setVisibility(View.GONE);
        tv_tip.setVisibility(View.VISIBLE);
        tv_tip.setText(id);
    }

    @Override
    public void onClick(View v) {
        if (R.id.layout_iv == v.getId())
            finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppInfo app = adapter.getItem(position);
        if (app != null) {
            // Hands the download link to whichever app handles ACTION_VIEW. If none does,
            // startActivity throws ActivityNotFoundException.
            go2Web(app.getApkUrl());
        }
    }

    private void go2Web(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private class AppsTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Each URL string is passed through SharedPreferenceUtil.readServerUrl and its return
            // value is used. A Chinese system language selects the second URL instead of the
            // first.
            boolean isChinese = LangUtils.isChinese(LangUtils.getSysLang());
            String url = SharedPreferenceUtil.readServerUrl("http://apps.example/getapps.php?lang=0&appid=YOUR_APP_ID&sys=1");
            if (isChinese) {
                url = SharedPreferenceUtil.readServerUrl("http://apps-cn.example/getRecommandAPP.php?lang=0&appid=YOUR_APP_ID&sys=1");
            }
            return NetworkUtil.getResultFromNet(url, mContext, null);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null or empty result and "request_fail" both show the request-error text;
            // "network_no" shows the network-error text.
            if (TextUtils.isEmpty(result)) {
                setTextViewInfo(R.string.request_error);
            } else if ("network_no".equals(result)) {
                setTextViewInfo(R.string.net_error);
            } else if ("request_fail".equals(result)) {
                setTextViewInfo(R.string.request_error);
            } else {
                try {
                    // Any exception (malformed JSON, or a non-object entry where optJSONObject
                    // returns null and the next call throws) discards the whole list and shows the
                    // request-error text. Missing keys do not fail, since the opt methods return 0
                    // or "". The key "Orde" is read as it stands.
                    JSONArray jsonAry = new JSONArray(result);
                    List<AppInfo> list = new ArrayList<AppInfo>();
                    for (int i = 0; i < jsonAry.length(); i++) {
                        JSONObject jsonObj = jsonAry.optJSONObject(i);
                        AppInfo app = new AppInfo();
                        app.setId(jsonObj.optInt("ID"));
                        app.setName(jsonObj.optString("Name"));
                        app.setDesc(jsonObj.optString("Information"));
                        app.setApkUrl(jsonObj.optString("DownloadLink"));
                        app.setImgUrl(jsonObj.optString("IconImage"));
                        app.setOrder(jsonObj.optString("Orde"));
                        list.add(app);
                    }
                    // The list is made visible only after parsing succeeds. notifyDataSetChanged
                    // is what makes the ListView re-query getCount and getView for the new data.
                    adapter.setData(list);
                    layout_state.setVisibility(View.GONE);
                    tv_tip.setVisibility(View.GONE);
                    listview.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    setTextViewInfo(R.string.request_error);
                }
            }
        }
    }

    private class AppAdapter extends BaseAdapter {

        /**
         * The adapter keeps its own list. setData copies references from the given list into it,
         * so later changes to the caller's list do not reach the adapter.
         */
        private List<AppInfo> list = new ArrayList<AppInfo>();
        private LayoutInflater inflater;
        private AsyncLoadIcon asyncLoadIcon;

        public AppAdapter() {
            this.inflater = LayoutInflater.from(mContext);
            asyncLoadIcon = AsyncLoadIcon.asyncLoad();
        }

        public void setData(List<AppInfo> apps) {
            list.clear();
            list.addAll(apps);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public AppInfo getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change whenever the data is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view; otherwise the holder
            // stored in the tag gives back its child views without another lookup.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_app, parent, false);
                holder = new ViewHolder();
                holder.iv_app_icon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
                holder.tv_app_name = (TextView) convertView.findViewById(R.id.tv_app_name);
                holder.tv_app_desc = (TextView) convertView.findViewById(R.id.tv_app_desc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AppInfo app = getItem(position);
            final ImageView icon_final = holder.iv_app_icon;
            // The tag records which icon this ImageView currently wants. A recycled view gets a
            // new tag here before the load starts.
            String imgid = "url:" + app.getImgUrl();
            icon_final.setTag(imgid);
            // Whatever loadDrawable returns is set at once below. The callback applies its
            // drawable later only if the view's tag still matches, so a late icon for an earlier
            // app cannot overwrite a reused row.
            Drawable drawable = asyncLoadIcon.loadDrawable(imgid, new AsyncLoadIcon.ImageCallback() {

                @Override
                public void imageLoad(Drawable imageDrawable, String imageId) {
                    if (imageId.equals(icon_final.getTag())) {
                        icon_final.setBackgroundDrawable(imageDrawable);
                    }
                }
            });
            holder.iv_app_icon.setBackgroundDrawable(drawable);
            holder.tv_app_name.setText(app.getName());
            holder.tv_app_desc.setText(app.getDesc());
            return convertView;
        }

        /**
         * Holds the child views of one row so recycled rows skip findViewById.
         */
        class ViewHolder {
            ImageView iv_app_icon;
            TextView tv_app_name;
            TextView tv_app_desc;
        }
    }
}
