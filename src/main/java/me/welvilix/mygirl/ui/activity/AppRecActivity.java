/*
 * Shows a list of recommended apps downloaded from a web endpoint chosen by the device language.
 * onCreate wires the views and the adapter, then starts LoadAppsTask, which fetches the response
 * text off the main thread through HttpUtil. Back on the main thread, showResult either shows a
 * message through showTip or parses the JSON array into AppInfo objects. It hands those objects to
 * AppAdapter and swaps the state layout and tip for the list. Tapping a row opens that app's
 * download link with an ACTION_VIEW intent, and the view with id layout_iv closes the screen.
 */
package me.welvilix.mygirl.ui.activity;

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
import me.welvilix.mygirl.model.AppInfo;
import me.welvilix.mygirl.util.HttpUtil;
import me.welvilix.mygirl.util.ImageLoader;
import me.welvilix.mygirl.util.LocaleUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用来展示APP推荐相关信息的界面.
 * 
 */
public class AppRecActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Hidden both by showTip and by a successful parse, so it is only visible before the first
	 * result arrives.
	 */
	private RelativeLayout stateLayout;
	private TextView tipView;

	private ListView listView;
	/**
	 * Shared by the ListView and onItemClick, so a clicked position always indexes the same list
	 * the rows were drawn from.
	 */
	private AppAdapter adapter;
	/**
	 * Kept so the inner task and adapter can reach the activity for inflating and for HttpUtil.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_apps);
		context = this;
		findViewById(R.id.layout_iv).setOnClickListener(this);
		stateLayout = (RelativeLayout) findViewById(R.id.layout_state);
		tipView = (TextView) findViewById(R.id.tv_tip);
		listView = (ListView) findViewById(R.id.listview);
		adapter = new AppAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		new LoadAppsTask().execute();
	}

	/**
	 * Replaces both the state layout and the list with a single message; id must be a string
	 * resource.
	 */
	private void showTip(int id) {
		stateLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		tipView.setVisibility(View.VISIBLE);
		tipView.setText(id);
	}

	@Override
	public void onClick(View v) {
		if (R.id.layout_iv == v.getId()) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getApp uses List.get, so the position must be in range; the null check only covers a
		// null element.
		AppInfo appInfo = adapter.getApp(position);
		if (appInfo != null) {
			openUrl(appInfo.getDownloadLink());
		}
	}

	/**
	 * Hands the link to whichever app handles ACTION_VIEW for that URI, usually a browser or store
	 * for an http link.
	 */
	private void openUrl(String url) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	/**
	 * doInBackground delegates to fetchApps on a worker thread, and onPostExecute passes the raw
	 * string to showResult on the main thread, where touching views is allowed.
	 */
	private class LoadAppsTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

		protected String fetchApps(Void... params) {

			 // A Chinese language setting selects the first endpoint and any other language
			 // selects the second; both send the same query parameters.
			 String url= LocaleUtils.isChinese(LocaleUtils.getLanguage())?
			 "http://recommend.example/getRecommandAPP.php?lang=0&appid=welvilix&sys=1"
			 :"http://apps.example/getapps.php?lang=0&appid=welvilix&sys=1"
			 ;
			// showResult treats an empty string, "network_no" and "request_fail" as failures and
			// parses anything else as a JSON array.
			return HttpUtil.request(url, context, null);
		}

		/**
		 * The marker checks come before parsing so that those strings never reach JSONArray; an
		 * empty result and "request_fail" both show request_error.
		 */
		protected void showResult(String result) {
			if (TextUtils.isEmpty(result)) {
				showTip(R.string.request_error);
			} else if ("network_no".equals(result)) {
				showTip(R.string.net_error);
			} else if ("request_fail".equals(result)) {
				showTip(R.string.request_error);
			} else {
				try {
					// Any text that is not a JSON array throws here, and the catch below turns it
					// into the request_error tip.
					JSONArray jsonArray = new JSONArray(result);
					List<AppInfo> appList = new ArrayList<AppInfo>();
					for (int i = 0; i < jsonArray.length(); i++) {
						// optJSONObject gives null for an element that is not an object; the next
						// calls then throw, so the whole list is dropped and the error tip is
						// shown.
						JSONObject json = jsonArray.optJSONObject(i);
						AppInfo app = new AppInfo();
						app.setId(json.optInt("ID"));
						app.setName(json.optString("Name"));
						app.setInformation(json.optString("Information"));
						app.setDownloadLink(json.optString("DownloadLink"));
						app.setIconImage(json.optString("IconImage"));
						app.setOrder(json.optString("Orde"));
						appList.add(app);
					}
					// The views switch only after every element has parsed, so a failure part way
					// through never shows a partial list.
					adapter.setApps(appList);
					stateLayout.setVisibility(View.GONE);
					tipView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					// Called after setApps so the ListView asks getCount again and redraws with
					// the new rows.
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
					showTip(R.string.request_error);
				}
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return fetchApps(params);
		}

	}

	/**
	 * Row items are AppInfo objects, and a row's id is just its position.
	 */
	class AppAdapter extends BaseAdapter {

		/**
		 * Starts empty, so getCount is 0 and the list draws nothing until the first successful
		 * load.
		 */
		private List<AppInfo> apps = new ArrayList<AppInfo>();
		private LayoutInflater inflater;
		private ImageLoader imageLoader;

		public AppAdapter() {
			inflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance();
		}

		/**
		 * Copies the elements into the adapter's own list, so later changes to the caller's list
		 * don't alter the rows.
		 */
		public void setApps(List<AppInfo> appList) {
			apps.clear();
			apps.addAll(appList);
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return getApp(position);
		}

		public AppInfo getApp(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycles row views: a new row inflates item_app and stores its child views in a
			// ViewHolder tag, and a reused row takes them back from the tag instead of calling
			// findViewById again.
			ViewHolder holder = null;
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.item_app, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
				holder.name = (TextView) convertView.findViewById(R.id.tv_app_name);
				holder.desc = (TextView) convertView.findViewById(R.id.tv_app_desc);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AppInfo app = getApp(position);
			// The tag is rewritten on every bind, so a recycled icon view always carries the key
			// of the row it now shows.
			holder.icon.setTag("url:" + app.getIconImage());
			Drawable d = imageLoader.loadDrawable("url:" + app.getIconImage(),
					new AppIconCallback(this, holder.icon));
			// Whatever loadDrawable returns right now is applied at once, replacing the recycled
			// row's previous icon.
			holder.icon.setBackgroundDrawable(d);
			holder.name.setText(app.getName());
			holder.desc.setText(app.getInformation());

			return convertView;
		}

		/**
		 * Caches the three child views of one row.
		 */
		class ViewHolder {
			ImageView icon;
			TextView name;
			TextView desc;
		}
	}
}
