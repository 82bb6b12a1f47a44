/*
 * Shows a decoded image from dPath as a movable SingleImageView over a background that is either a
 * photo picked from the album or transparent. It then flattens that layout, with a watermark, into
 * a saved file and may upload it. onCreate checks the extras and may open the album picker;
 * onActivityResult sets the background and adds the overlay. The done button asks the overlay to
 * finish, captures layout_view, and runs CutViewTask, which saves and then starts UploadTask.
 * UploadTask records the draft path, returns to DrawCanvasActivity and shares, or on failure
 * offers ReUploadDialog for a retry. The temporary file at dPath is deleted after a successful
 * save or when leaving, and dialogFlag stops the back key from leaving while the dialog is shown.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.ui.util.AnalyAgent;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.ShareUtils;
import me.welvilix.newgirl.ui.widget.SingleImageView;
import me.welvilix.newgirl.ui.widget.photoview.PhotoView;
import me.welvilix.newgirl.ui.widget.photoview.PhotoViewAttacher;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.ToastUtil;

import org.json.JSONObject;

/**
 * 海报展示界面
 * 
 */
public class PicShowActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code for the album picker, checked in onActivityResult.
	 */
	private static final int CHOOSE_PICTURE = 1;
	private String style = "res_style_dy";
	private ImageView iv_check;
	/**
	 * True when a photo background was picked; this makes the output a .jpg, while false saves a
	 * PNG with the transparent background.
	 */
	private boolean isJPEG;
	private PhotoView iv_pic;
	private Button ib_done, ib_cancel;
	private RelativeLayout cLayout, layout_view;
	private Bitmap bmWelvilix;
	private WelvilixDBMgr dbMgr;
	private String dPath;
	private Activity mContext;
	/**
	 * Id of the draft row updated after upload; -1 means the extra was missing.
	 */
	private long save_id;
	private Activity mActivity;
	private View loading_cam;
	private Bitmap sivBm;

	private SingleImageView singleImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dPath = getIntent().getStringExtra("dPath");
		style = getIntent().getStringExtra("style");
		save_id = getIntent().getLongExtra("save_id", -1);
		// Without a path or id, there is nothing to show, so it returns at once. mContext is set
		// first because goBack builds its Intent from it, and no layout is inflated in this
		// branch.
		if (TextUtils.isEmpty(dPath) || save_id == -1) {
			mContext = this;
			goBack();
		} else {
			mContext = this;
			setContentView(R.layout.activity_picshow);
			iv_pic = (PhotoView) findViewById(R.id.iv_pic);
			iv_pic.setMinScale(0.3f);
			iv_pic.setOnPhotoTouchListener(new PhotoViewAttacher.OnPhotoTouchListener() {

				@Override
				public void onPhotoTouch() {
					try {
						// Touching the photo removes focus from the overlay.
						if (singleImageView != null) {
							singleImageView.unfocus();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			cLayout = (RelativeLayout) findViewById(R.id.preview); // 主要界面
			ib_done = (Button) findViewById(R.id.ib_done);
			ib_cancel = (Button) findViewById(R.id.ib_cancel);
			layout_view = (RelativeLayout) findViewById(R.id.layout_view);
			loading_cam = findViewById(R.id.loading_cam);

			findViewById(R.id.layout_root).setOnClickListener(this);

			bmWelvilix = BitmapFactory.decodeFile(dPath);

			iv_check = (ImageView) findViewById(R.id.iv_check);
			// The upload preference is reset on each start to whether Wi-Fi is on, so the checkbox
			// default follows the network.
			SharedPreferenceUtil.editHallCheck(NetworkUtil
					.checkWifi(mContext));
			if (SharedPreferenceUtil.readHallCheck()) {
				iv_check.setImageResource(R.drawable.base_checkbox_checked);
			} else {
				iv_check.setImageResource(R.drawable.base_checkbox_unchecked);
			}
			dbMgr = new WelvilixDBMgr(this);
			mActivity = this;

			// getPicFromAlbum clears this flag before launching the picker, so the picker opens
			// only once for each time the flag is set.
			if (SharedPreferenceUtil.readGetPicFlag()) {
				getPicFromAlbum();
			}
		}
	}

	private void getPicFromAlbum() {
		SharedPreferenceUtil.editGetPicFlag(false);
		Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
		openAlbumIntent.setType("image/*");
		Log.d("demo3", "$$$$CHOOSE_PICTURE");
		startActivityForResult(openAlbumIntent, CHOOSE_PICTURE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		AnalyAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		AnalyAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("demo3","$$$$return :" + (resultCode == Activity.RESULT_OK) + "|" + (requestCode == CHOOSE_PICTURE));
		// When the result is not OK, for example when the pick is cancelled, the overlay still
		// appears on a transparent background. An OK result with another request code or null data
		// adds nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CHOOSE_PICTURE && data != null) {
				
				Uri uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };

				// 查询Android多媒体数据库
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				// The content URI is turned into a file path through the media DATA column; a null
				// cursor, a missing column or an empty result shows a toast and leaves.
				if (cursor == null || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0 || !cursor.moveToFirst()) {
					ToastUtil.showToast(this, R.string.tip_read_fail);
					onBackPressed();
				} else {
					// 获得用户选择的图片的索引值
					int actual_image_column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// 将光标移至开头
					cursor.moveToFirst();
					// 最后根据索引值获取图片路径
					String img_path = cursor
							.getString(actual_image_column_index);
					if (!FileUtil.isImage(img_path)) {
						ToastUtil.showToast(this, R.string.tip_not_image);
						onBackPressed();
					} else {
						Bitmap bm = BitmapUtil.copressImage(img_path, false);
						if (bm == null) {
							ToastUtil.showToast(this, R.string.tip_not_image);
							onBackPressed();
						} else {
							iv_pic.setBackgroundColor(getResources().getColor(
									R.color.white_bg));
							// The compressed photo is turned by the angle that getDigree reads
							// from the file before it is shown.
							bm = BitmapUtil
									.rotateBitmap(
											bm,
											BitmapUtil.getDigree(img_path));
							iv_pic.setImageBitmap(bm);

							isJPEG = true;

							addPaoView();
						}
					}
				}
			}
		} else {
			// 没有选择图片，使用透明颜色
			iv_pic.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			isJPEG = false;
			addPaoView();
		}
	}

	private void addPaoView() {
		// The overlay and the done and cancel listeners are only set up when the poster decoded,
		// so before that those buttons do nothing.
		if (bmWelvilix != null) {
			singleImageView = new SingleImageView(this, bmWelvilix);
			cLayout.addView(singleImageView);
			ib_done.setOnClickListener(this);
			ib_cancel.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.ib_done) {
				loading_cam.setVisibility(View.VISIBLE);

				// The capture waits for the overlay's callback; if the layout cannot be turned
				// into a bitmap, no file is saved and the loading view stays visible.
				singleImageView
						.makePic(new SingleImageView.onMakePicListener() {

							@Override
							public void onMakePic() {
								sivBm = BitmapUtil
										.getBitmapFromView(layout_view);
								if (sivBm != null) {
									new CutViewTask().execute();
								}
							}
						});
			} else if (v.getId() == R.id.ib_cancel) {
				goBack();
			} else if (v.getId() == R.id.layout_root) {
				singleImageView.unfocus();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onClickEvent(View v) {
		if (v.getId() == R.id.iv_check || v.getId() == R.id.tv_check) {
			checkHall();
		}
	}

	/**
	 * Flips the stored upload preference and updates the checkbox icon to match.
	 */
	private void checkHall() {
		boolean flag = true;
		if (SharedPreferenceUtil.readHallCheck()) {
			flag = false;
		} else {
			flag = true;
		}
		SharedPreferenceUtil.editHallCheck(flag);
		if (flag) {
			iv_check.setImageResource(R.drawable.base_checkbox_checked);
		} else {
			iv_check.setImageResource(R.drawable.base_checkbox_unchecked);
		}
	}

	@Override
	public void onBackPressed() {
		try {
			super.onBackPressed();
			delTemp();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void delTemp() {
		try {
			// dPath is set to null after deletion, so later calls skip the file.
			if (!TextUtils.isEmpty(dPath)) {// 删除草稿图片
				File file = new File(dPath);
				if (file.exists()) {
					file.delete();
					dPath = null;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	boolean dialogFlag = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While ReUploadDialog is showing, the back key does not call goBack; the default back
			// handling still runs.
			if (!dialogFlag) {
				goBack();
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns to the drawing screen with the same style and save_id -1, then finishes this screen.
	 */
	private void goBack() {
		delTemp();
		Intent intent = new Intent(mContext, DrawCanvasActivity.class);
		intent.putExtra("bundle_key_style", style);
		intent.putExtra("save_id", -1);
		startActivity(intent);
		finish();
	}

	/**
	 * 在子线程中保存图片并上传
	 */
	class CutViewTask extends AsyncTask<Void, Integer, String> {
		/**
		 * Creates the folder if needed and names the file by a timestamp to the second, with an
		 * extension that follows isJPEG.
		 */
		private File makeFile() {
			String dir = FileUtil.getDrawPicPath();
			String name = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(new Date())
					+ (isJPEG ? ".jpg" : ".png");
			File dirFile = new File(dir);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			String filepath = dir + File.separator + name;
			return new File(filepath);
		}

		@Override
		protected String doInBackground(Void... params) {
			String resultPath = null;
			try {
				File file = makeFile();
				Paint paint_p = new Paint();
				paint_p.setAntiAlias(false);
				paint_p.setFilterBitmap(true);
				paint_p.setDither(true);

				// The capture is copied into a new ARGB_8888 bitmap so that sivBm can be freed and
				// the watermark is drawn only on the copy.
				Bitmap bmDraw = Bitmap.createBitmap(sivBm.getWidth(),
						sivBm.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmDraw);
				canvas.drawBitmap(sivBm, 0, 0, paint_p);

				if (!sivBm.isRecycled()) {
					sivBm.recycle();
					sivBm = null;
				}

				// 水印
				Bitmap icon = BitmapFactory.decodeResource(getResources(),
						R.drawable.draw_icon);

				// Watermark width is a sixth of the image, height keeps the icon's aspect, and the
				// margin from the left and bottom is a twentieth of the width. For example, a
				// 1200x1600 image with a 100x50 icon gives iW 200, iH 100 and space 60, so the
				// rect runs from 60 to 260 across and from 1440 to 1540 down.
				int iW = bmDraw.getWidth() / 6;
				int iH = iW * icon.getHeight() / icon.getWidth();
				int space = bmDraw.getWidth() / 20;
				int iL = space;
				int iB = bmDraw.getHeight() - space;
				int iR = iL + iW;
				int iT = iB - iH;
				Rect iRect = new Rect(iL, iT, iR, iB);
				canvas.drawBitmap(icon, null, iRect, paint_p);

				if (!icon.isRecycled()) {
					icon.recycle();
				}

				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(file));

				boolean isCompress;
				try {
					// Quality 80 only affects JPEG, because PNG is lossless and ignores it.
					isCompress = bmDraw.compress(isJPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 80,
							bos);

					bos.flush();
				} finally {
					bos.close();
				}
				if (!bmDraw.isRecycled()) {
					bmDraw.recycle();
				}
				// The path is returned only when compress reports success; any exception or Error,
				// such as running out of memory, leaves it null, and onPostExecute then does
				// nothing.
				if (isCompress) {
					resultPath = file.getAbsolutePath();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}

			return resultPath;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!TextUtils.isEmpty(result)) {
				// The media scanner broadcast makes the new file visible to the gallery.
				Uri uri = Uri.fromFile(new File(result));
				Intent scanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
				sendBroadcast(scanIntent);

				ToastUtil.showToast(mContext, R.string.ru_tst_ph);

				new UploadTask(result).execute();

				delTemp();
			}

		}
	}

	public class ReUploadDialog extends Dialog implements
			android.view.View.OnClickListener {
		private Button btnStart, btnCancel;
		/**
		 * Set when the user retries, so that dismiss hands control to the new UploadTask instead
		 * of leaving and sharing.
		 */
		private boolean retried = false;
		private String path;

		public ReUploadDialog(Context context, String path) {
			super(context, R.style.MyDialog);
			this.path = path;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_repuload);
			// Blocks the back key's goBack while this dialog is showing; dismiss clears it again.
			dialogFlag = true;

			btnStart = (Button) findViewById(R.id.btn_start);
			btnCancel = (Button) findViewById(R.id.btn_cancel);

			btnStart.setOnClickListener(this);
			btnCancel.setOnClickListener(this);
			findViewById(R.id.dialog).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_start:
				new UploadTask(path).execute();
				retried = true;
				dismiss();
				break;
			case R.id.btn_cancel:
				dismiss();
				break;
			default:
				break;
			}
		}

		@Override
		public void dismiss() {
			// Every dismissal passes through here, including cancel; without a retry, it returns
			// to the drawing screen and shares the file as not uploaded.
			dialogFlag = false;
			if (!retried) {
				goBack();
				ShareUtils.shareImage(mContext, path, false);
			}
			super.dismiss();
		}
	}

	class UploadTask extends AsyncTask<Void, Integer, Integer> {
		/**
		 * Result codes for the three outcomes: upload off, upload succeeded, upload failed.
		 */
		public static final int UPLOAD_NONE = 0;
		public static final int UPLOAD_DONE = 1;
		public static final int UPLOAD_ERROR = 2;
		String path;

		public UploadTask(String path) {
			this.path = path;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The preference is read when the task runs, so it matches the checkbox state at save
			// time.
			boolean hallChecked = SharedPreferenceUtil.readHallCheck();
			if (hallChecked) {
				boolean up = uploadImgData(path);
				if (up) {
					return UPLOAD_DONE;
				} else {
					return UPLOAD_ERROR;
				}
			} else {
				return UPLOAD_NONE;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The draft path is stored with 0 after a successful upload and with 1 otherwise; the
			// share call's flag is true only on success.
			if (result == UPLOAD_DONE) {
				dbMgr.updateDraftPath(save_id, path, 0);
				goBack();
				ShareUtils.shareImage(mContext, path, true);
			} else if (result == UPLOAD_ERROR) {
				dbMgr.updateDraftPath(save_id, path, 1);
				// The retry dialog is shown only while the activity is still alive.
				if (!isFinishing()) {
					new ReUploadDialog(mContext, path).show();
				}
			} else {
				dbMgr.updateDraftPath(save_id, path, 1);
				goBack();
				ShareUtils.shareImage(mContext, path, false);
			}

		}

		private boolean uploadImgData(String path) {
			boolean uploaded = false;
			try {
				// Sends the file as Base64 with ifcontent "0" and empty text. Success needs a JSON
				// reply whose status is "1"; an empty file, an empty reply or invalid JSON all
				// give false.
				String ifcontent = "0";
				String content = "";
				byte[] bytes = FileUtil.readPhoto(path);
				if (bytes != null && bytes.length > 0) {
					String photo = BASE64Util.encoded(bytes);

					String result = NetworkUtil.uploadImgData(mActivity, null,
							ifcontent, content, photo);
					Log.i("demo1", "result:" + result);

					if (!TextUtils.isEmpty(result)) {
						JSONObject jobj = new JSONObject(result);
						String status = jobj.optString("status");
						if ("1".equals(status)) {
							uploaded = true;
						}
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return uploaded;
		}

	}
}
