/*
 * Shows one saved drawing from a local file and lets the user upload and share it. The launching
 * intent must carry path, position and save_id; without them the screen backs out at once. The
 * share button runs UploadTask, which base64-encodes the file, posts it through NetworkUtil and
 * treats a JSON status of "1" as success. Success also updates the draft row through
 * WelvilixDBMgr. After a successful upload, going back returns position and path with RESULT_OK.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.ShareUtils;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.NetworkUtil;

import org.json.JSONObject;

public class ShowDraftActivity extends Activity implements View.OnClickListener {

	private String path;
	private int position;
	private WelvilixDBMgr dbMgr;
	private long save_id;
	private String filePath;
	private ImageView iv_show;
	private UserInfo ui;
	private DisplayImageOptions options;
	public static final int UPLOAD_DONE = 1;
	public static final int UPLOAD_ERROR = 2;
	private Integer  uploadStatus;
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent == null) {
			onBackPressed();
		} else {
			path = intent.getStringExtra("path");
			position = intent.getIntExtra("position", -1);
			save_id = intent.getLongExtra("save_id", -1);
			// -1 is the default for both numeric extras, so it doubles as the missing marker.
			if (TextUtils.isEmpty(path) || position == -1 || save_id == -1) {
				onBackPressed();
			} else {
				filePath = "file://" + path;
				mContext = this;
				setContentView(R.layout.activity_show);
				options = BitmapUtil.getHDisplayImageOptions();
				dbMgr = new WelvilixDBMgr(this);
				initView();
			}
		}
	}

	private void initView() {
		iv_show = (ImageView) findViewById(R.id.iv_show);
		findViewById(R.id.title_btn_back).setOnClickListener(this);	
		findViewById(R.id.title_btn_share).setOnClickListener(this);	
		// The heart, comment and report controls are hidden for a draft.
		findViewById(R.id.layout_heart).setVisibility(View.GONE);
		findViewById(R.id.layout_comment).setVisibility(View.GONE);
		findViewById(R.id.layout_report).setVisibility(View.GONE);
		
		ui = MyApp.getInstance().getUserInfo();
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.txt_author)+ui.getNick());
		
		ImageLoader.getInstance().displayImage(filePath, iv_show,options );
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.title_btn_share){
			new UploadTask().execute();
		}else if(v.getId()==R.id.title_btn_back){
			onBackPressed();
		}
	}
	@Override
	public void onBackPressed() {
		// uploadStatus stays null until an upload finishes. Only UPLOAD_DONE sets a result; after
		// an error or with no upload, the caller gets the default result.
		if(uploadStatus != null && uploadStatus==UPLOAD_DONE){
			Intent data = new Intent();
			data.putExtra("position", position);
			data.putExtra("path", path);
			setResult(RESULT_OK, data);
		}
		super.onBackPressed();
	}
	class UploadTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			boolean flag = uploadImgData(path);
			return flag ? UPLOAD_DONE : UPLOAD_ERROR;
		}
		@Override
		protected void onPostExecute(Integer result) {
			uploadStatus = result;
			if(result == UPLOAD_DONE){
				// Updates the draft row with the same path and 0 before sharing. shareImage runs
				// in both branches, differing only in its boolean argument.
				dbMgr.updateDraftPath(save_id, path, 0); 
				ShareUtils.shareImage(mContext, path, true);
			}else{
				ShareUtils.shareImage(mContext, path, false);
			}
		}

		private boolean uploadImgData(String path) {
			boolean flag = false;
			try {
				String ifcontent = "0";
				String content = "";
				byte[] bytes = FileUtil.readPhoto(path);
				// An unreadable or empty file skips the upload and returns false. Any exception,
				// including unparsable JSON, also leaves false.
				if (bytes != null && bytes.length > 0) {
					String photo = BASE64Util.encoded(bytes);
					String result = NetworkUtil.uploadImgData(mContext, null,
							ifcontent, content, photo);
					if (!TextUtils.isEmpty(result)) {
						JSONObject json = new JSONObject(result);
						String status = json.optString("status");
						flag = "1".equals(status);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return flag;
		}
	}
}
