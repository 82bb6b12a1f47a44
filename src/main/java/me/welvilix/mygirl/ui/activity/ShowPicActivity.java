/*
 * Shows one image with its comments flying across it as danmaku, and lets the user like it, share
 * it and post new comments. The image comes from one of three sources chosen in onCreate: encoded
 * data decoded on ImageLoadThread (behind the AuthHelper lock), a "url" path fetched by
 * ImageUrlTask, or a local file decoded at once. Each route ends in showImage, sometimes after
 * saveTempImage and imageHandler, which records the path used for sharing. CommentLoadTask fills
 * the synchronized comments list from the server and CommentDatabase, CommentSendTask puts new
 * comments at its front, and the thread started in onStart replays the list every six seconds.
 */
package me.welvilix.mygirl.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import master.flame.danmaku.ui.widget.DanmakuSurfaceView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import me.welvilix.image.ImageLoader;
import me.welvilix.mygirl.R;
import me.welvilix.mygirl.model.CommentItem;
import me.welvilix.mygirl.db.CommentDatabase;
import me.welvilix.mygirl.store.StyleStore;
import me.welvilix.mygirl.ui.helper.AuthHelper;
import me.welvilix.mygirl.ui.helper.ImageUtils;
import me.welvilix.mygirl.ui.helper.ShareHelper;
import me.welvilix.mygirl.util.AndroidUtil;
import me.welvilix.mygirl.util.CommentHelper;
import me.welvilix.mygirl.util.DensityUtil;
import me.welvilix.mygirl.util.GirlParser;
import me.welvilix.mygirl.util.HttpUtil;
import me.welvilix.mygirl.util.LocaleUtils;
import me.welvilix.mygirl.util.MediaUtil;
import me.welvilix.mygirl.util.StorageUtil;
import me.welvilix.mygirl.util.ToastUtil;

public class ShowPicActivity extends Activity implements View.OnClickListener, AuthHelper.AuthCallback {
	/**
	 * Palette of packed color ints; addDanmaku picks one at random for each comment it adds.
	 */
	private static final int[] DANMAKU_COLORS = { -256, -26317, -26113, -65281, -65281, -10092544, -10145024,
			-10158592, -10027162, -10093110, -10092545, -9987329, -10144259, -39423, -13312, -25699, -131587,
			-104757, -91546, -39372, -10092035, -1 };
	/**
	 * Intent extra with the encoded image data that decodeImage turns into a bitmap; it is used
	 * only when the KEY_PATH extra is empty.
	 */
	public static final String KEY_DATA_JSON = "data_json";
	/**
	 * Intent extra holding either a local file path or a string starting with "url", whose text
	 * after the first four characters is downloaded.
	 */
	public static final String KEY_PATH = "path";
	private ImageView showImage;
	private RelativeLayout contentLayout;
	private RelativeLayout loadLayout;
	TextView heartCountView;
	private TextView commentCountView;
	ImageView heartIcon;
	LinearLayout heartLayout;
	/**
	 * Path supplied by the caller; when it is non-empty, showImage reports it as currentPath
	 * instead of the locally saved file.
	 */
	private String imagePath;
	/**
	 * Last path passed to showImage and the file that shareImage sends; it stays null until an
	 * image is shown.
	 */
	private String localPath;
	DanmakuSurfaceView danmakuView;
	private Random random;
	private AssetManager assetManager;
	private String dataJson;
	private CommentHelper commentHelper;
	List<CommentItem> comments;
	/**
	 * Written on the UI thread in onStart and onStop and read by the replay thread; volatile makes
	 * the loop see the change.
	 */
	volatile boolean resumed;
	/**
	 * The replay loop compares this with itself, so only the most recently started thread keeps
	 * running.
	 */
	private volatile Thread replayThread;
	private Context appContext;
	private CommentDatabase commentDatabase;
	String userKey;

	/**
	 * Like count from the intent; -1 means the extra was missing and onCreate finishes the
	 * activity.
	 */
	int likeNum;
	private int replyNum;
	private ImageLoader imageLoader;
	private boolean soundEnabled;
	SoundPool soundPool;
	int soundId;
	private int danmakuTextSize;
	View shareButton;
	/**
	 * File path of the shown image; while it is empty, saveTempImage still writes the bitmap to
	 * the temp directory.
	 */
	private String localImagePath;
	private master.flame.danmaku.b.c.a_2 danmakuParser;
	Bitmap bitmap;
	View buttonLayout;
	View errorLayout;
	private ImageView errorImage;
	private static final String MODE_MORE = "more";
	private static final String MODE_DATA = "data";
	public static final String KEY_USER_KEY = "mykey";
	public static final String KEY_LIKE_NUM = "likeNum";
	public static final String KEY_REPLY_NUM = "replyNum";
	public static final int MSG_IMAGE_LOADED = 0;
	/**
	 * Receives the comment dialog's result; empty content is dropped, and anything else is sent on
	 * a background task.
	 */
	private CommentHelper.Callback commentCallback = new CommentHelper.Callback() {

		@Override
		public void onCallback(String result, int type, String content) {
			if (!TextUtils.isEmpty(content)) {
				new CommentSendTask(content).execute();
			}
		}
	};
	public static String sharedKey;
	public static int sharedCount;
	/**
	 * Incremented once per successful send, for all instances of the activity.
	 */
	public static int sentCount;
	/**
	 * Set by showImage to the path of the image now shown.
	 */
	public static String currentPath;
	Handler mainHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		userKey = intent.getStringExtra(KEY_USER_KEY);
		likeNum = intent.getIntExtra(KEY_LIKE_NUM, -1);
		replyNum = intent.getIntExtra(KEY_REPLY_NUM, -1);
		dataJson = intent.getStringExtra(KEY_DATA_JSON);
		imagePath = intent.getStringExtra(KEY_PATH);
		Log.i("demo1", "jsPic:" + dataJson);
		Log.i("demo1", "likeNum:" + likeNum);
		Log.i("demo1", "mykey:" + userKey);
		// Finishes before any layout is inflated when the user key or like count is missing, or
		// when both data and path are empty; a path with no data is accepted.
		if (TextUtils.isEmpty(userKey) || likeNum == -1
				|| TextUtils.isEmpty(dataJson) && TextUtils.isEmpty(imagePath)) {
			finish();
			return;
		}
		// The activity itself serves as the context for the loader, HTTP calls, toasts and the
		// device id.
		appContext = this;
		imageLoader = new ImageLoader(appContext, R.drawable.logogirl_gray);
		setContentView(R.layout.activity_show);
		assetManager = getAssets();
		commentDatabase = new CommentDatabase(this);
		initViews();
		localImagePath = null;
		// No path means decoding the data extra, possibly after an unlock; a "url" path downloads
		// in the background; any other path is decoded on the UI thread right away.
		if (TextUtils.isEmpty(imagePath)) {
			startLoading();
		} else {
			Log.i("test", "path:" + imagePath);
			if (imagePath.startsWith("url")) {
				new ImageUrlTask().execute();
			} else {
				localImagePath = imagePath;
				bitmap = BitmapFactory.decodeFile(imagePath);
				showImage(localImagePath);
			}
		}
		// A one-stream pool for the item sound that playSound plays for each replayed comment.
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		soundId = soundPool.load(this, R.raw.item, 1);
		soundEnabled = MediaUtil.isSoundEnabled();
		random = new Random();
		danmakuTextSize = DensityUtil.dip2px(this, 20.0F);
		// Synchronized because the replay thread copies this list while UI-thread tasks clear it
		// and add to it.
		comments = Collections.synchronizedList(new ArrayList<CommentItem>());
		commentHelper = new CommentHelper(this);
		// The first load runs in "data" mode, which replaces the whole list.
		new CommentLoadTask(MODE_DATA).execute();
	}

	/**
	 * Assumes a BitmapDrawable; any other drawable type fails the cast. Without a local file the
	 * bitmap is saved first, otherwise it is shown directly.
	 */
	protected void setBitmapFromDrawable(Drawable drawable) {
		bitmap = ((BitmapDrawable) drawable).getBitmap();
		if (TextUtils.isEmpty(localImagePath)) {
			saveTempImage();
		} else {
			showImage(localImagePath);
		}
	}

	/**
	 * 开始加载页面
	 */
	public void startLoading() {
		// While locked only the auth dialog is shown; retryLoad, the AuthCallback method, runs the
		// same steps as the else branch.
		if (StyleStore.isLocked()) {
			new AuthHelper().show(this, false, false);
		} else {
			loadLayout.setVisibility(View.VISIBLE);
			new ImageLoadThread().start();
		}
	}

	/**
	 * Keeps the first comment for each id and keeps the order; ids 5, 3, 5 give the comments with
	 * ids 5 and 3.
	 */
	private List<CommentItem> removeDuplicateComments(List<CommentItem> readAll) {
		Set<Integer> set = new HashSet<Integer>();
		List<CommentItem> newList = new ArrayList<CommentItem>();
		for (Iterator<CommentItem> iter = readAll.iterator(); iter.hasNext();) {
			CommentItem element = iter.next();
			if (set.add(element.getCommentId())) {
				newList.add(element);
			}
		}
		return newList;
	}

	@Override
	protected void onStart() {
		super.onStart();
		resumed = true;
		replayThread = new Thread() {
			@Override
			public void run() {
				// Every 6 seconds this replays the whole current comment list as danmaku, with one
				// sound per comment. onStop clears resumed, but the loop only notices after the
				// current sleep, so up to 6 s later. A loop that a later onStart has replaced ends
				// there too.
				while (resumed && replayThread == this) {
					try {
						// 加载弹幕
						final List<CommentItem> commentList = new ArrayList<CommentItem>(comments);
						if (!commentList.isEmpty()) {
							for (CommentItem comment : commentList) {
								// The sound is posted to the view's thread instead of being played
								// here, and playSound starts one more thread for each call.
								danmakuView.post(new Runnable() {
									@Override
									public void run() {
										playSound(-1);
									}
								});
								addDanmaku(comment);
							}
						}
						sleep(6000);
					} catch (Exception e) {
						// Any exception, including an interrupted sleep, ends this loop for good;
						// only the next onStart starts another.
						e.printStackTrace();
						break;
					}
				}
			}
		};
		replayThread.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		resumed = false;
	}

	/**
	 * The volume argument is not used: both channels play at 0.5, with priority 0, no loop and
	 * normal rate.
	 */
	private void playSound(int volume) {
		if (soundEnabled) {
			new Thread() {
				public void run() {
					soundPool.play(soundId, 0.5f, 0.5f, 0, 0, 1);
				}
			}.start();
		}
	}

	private void initViews() {
		contentLayout = (RelativeLayout) findViewById(R.id.layout_content);
		loadLayout = (RelativeLayout) findViewById(R.id.layout_load);
		heartCountView = (TextView) findViewById(R.id.tv_heart);
		commentCountView = (TextView) findViewById(R.id.tv_comment);
		heartIcon = (ImageView) findViewById(R.id.iv_heart);
		showImage = (ImageView) findViewById(R.id.iv_show);
		heartLayout = (LinearLayout) findViewById(R.id.layout_heart);
		buttonLayout = findViewById(R.id.layout_btn);
		errorLayout = findViewById(R.id.layout_error);
		errorImage = (ImageView) findViewById(R.id.iv_error);
		findViewById(R.id.title_btn_back).setOnClickListener(this);
		shareButton = findViewById(R.id.title_btn_share);
		shareButton.setOnClickListener(this);
		findViewById(R.id.layout_comment).setOnClickListener(this);
		// Picks the localized "unconnected" picture shown in the error layout.
		if (LocaleUtils.isChinese(LocaleUtils.getLanguage())) {
			errorImage.setImageResource(R.drawable.unconnected_cn);
		} else {
			errorImage.setImageResource(R.drawable.unconnected);
		}
		// Shows the counts passed in; replyNum is not checked in onCreate, so a missing extra
		// shows -1.
		commentCountView.setText(String.valueOf(replyNum));
		heartCountView.setText(String.valueOf(likeNum));
		// The liked flag is read once, under "mykey" plus the user key. The click handler uses
		// this captured value and stores the flag under the same key.
		final boolean liked = MediaUtil.getBoolean(KEY_USER_KEY + userKey, false);
		if (liked) {
			heartIcon.setImageResource(R.drawable.heart_p);
		} else {
			heartIcon.setImageResource(R.drawable.heart_n);
		}
		heartLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!liked) {
					heartIcon.setImageResource(R.drawable.heart_p);
					heartCountView.setText(String.valueOf(++likeNum));
					MediaUtil.putBoolean(KEY_USER_KEY + userKey, true);
					// After the first like the layout ignores clicks; the count goes up only on
					// screen, and the flag is stored.
					v.setClickable(false);
				}
			}
		});
		initDanmaku();
	}

	private void initDanmaku() {
		danmakuView = (DanmakuSurfaceView) findViewById(R.id.danmaku);
		// Draws the danmaku surface above the other views with a translucent format, so the image
		// stays visible beneath.
		danmakuView.setZOrderOnTop(true);
		danmakuView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		master.flame.danmaku.b.b.a.b_2.a.a(2, 3f);
		danmakuParser = new ShowPicDanmakuParser(this);
		danmakuParser.a(new master.flame.danmaku.b.b.e());
		danmakuView.a(new ShowPicDanmakuCallback(this));
		danmakuView.a(danmakuParser);
		danmakuView.a(true);
	}

	/**
	 * Returns null if parsing or decoding throws; ImageLoadThread still signals, and imageHandler
	 * then shows the error layout.
	 */
	private Bitmap decodeImage(String json) {
		Bitmap bitmap = null;
		try {
			byte[] data = GirlParser.parse(json);
			bitmap = ImageUtils.decodeBitmap(data, getAssets());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	public void retryLoad() {
		loadLayout.setVisibility(View.VISIBLE);
		new ImageLoadThread().start();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_btn_back) {
			finish();
		} else if (v.getId() == R.id.title_btn_share) {
			shareImage();
		} else if (v.getId() == R.id.layout_comment) {
			// Opens the comment dialog with empty starting text; the entered text reaches
			// commentCallback.
			commentHelper.showCommentDialog("", commentCallback, 40);
		}
	}

	/**
	 * Writes the bitmap as temp_<userKey>.jpg in the temp directory (key 42 gives temp_42.jpg), or
	 * reuses that file if it exists. Does nothing once a local path is known or when there is no
	 * bitmap.
	 */
	final void saveTempImage() {
		if (bitmap != null && TextUtils.isEmpty(localImagePath)) {
			String dir = StorageUtil.getTempDir();
			String fileName = "temp_" + userKey + ".jpg";
			File file = new File(dir, fileName);
			if (file.exists()) {
				showImage(file.getAbsolutePath());
			} else {
				ImageUtils.saveBitmap(this, bitmap, dir, fileName, imageHandler);
			}
		}
	}

	private void shareImage() {
		Log.i("test", "localPath:" + localPath);
		// Nothing is shared until showImage has set a non-empty path.
		if (!TextUtils.isEmpty(localPath)) {
			ShareHelper.share(this, localPath);
		}
	}

	/**
	 * Created on the main thread, so messages are handled there. Message 0 comes from
	 * ImageLoadThread, and any other message shows the image if it carries a String path.
	 */
	private Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_IMAGE_LOADED:
				if (bitmap != null) {
					saveTempImage();
				} else {
					loadLayout.setVisibility(View.GONE);
					errorLayout.setVisibility(View.VISIBLE);
				}
				break;

			default:
				if (msg.obj instanceof String) {
					showImage((String) msg.obj);
				}
				break;
			}
		};
	};

	/**
	 * Without a caller path, the saved file's path is stored in the database under the user key;
	 * with one, currentPath reports the caller's path. The view always shows the bitmap field, not
	 * the file at path.
	 */
	final void showImage(String path) {
		localPath = path;
		localImagePath = path;
		if (TextUtils.isEmpty(imagePath)) {
			commentDatabase.savePath(userKey, localImagePath);
		} else {
			localImagePath = imagePath;
		}

		currentPath = localImagePath;
		Log.i("test======", "path:" + currentPath);
		loadLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
		showImage.setImageBitmap(bitmap);
	}

	/**
	 * Decodes the data extra off the main thread, stores the result in the bitmap field, then
	 * signals imageHandler.
	 */
	class ImageLoadThread extends Thread {
		@Override
		public void run() {
			bitmap = decodeImage(dataJson);
			imageHandler.sendEmptyMessage(MSG_IMAGE_LOADED);
			super.run();
		}
	}

	/**
	 * Called from both the replay thread and the UI thread. It tries up to three times to obtain
	 * an item and silently skips the comment if all three return null.
	 */
	private void addDanmaku(CommentItem comment) {
		if (comment != null) {
			master.flame.danmaku.b.b.c danmaku = null;
			int retryCount = 3;
			while (retryCount > 0) {
				danmaku = master.flame.danmaku.b.c.b_2.a(1);
				if (danmaku != null) {
					break;
				}
				retryCount--;
			}
			if (danmaku != null) {
				danmaku.k = comment.getContent();
				danmaku.t = 5;
				danmaku.u = 1;
				danmaku.j = danmakuParser.b().a + 100L;
				danmaku.r = danmakuTextSize;
				danmaku.m = DANMAKU_COLORS[random.nextInt(DANMAKU_COLORS.length)];
				danmaku.p = Color.BLACK;
				Log.i("aabbcc", "AndroidUtil.getUdid(mContext):" + AndroidUtil.getUdid(appContext));
				Log.i("aabbcc", "r.getUid():" + comment.getUid());
				// Only comments whose uid matches this device's id get the extra black value; all
				// others keep the default.
				if (AndroidUtil.getUdid(appContext).equals(comment.getUid())) {
					danmaku.s = Color.BLACK;
				}
				danmakuView.a(danmaku);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (danmakuView != null) {
			danmakuView.j();
		}
		if (commentDatabase != null) {
			commentDatabase.close();
		}
		super.onDestroy();
	}

	class CommentSendTask extends AsyncTask<Void, Void, CommentItem> {
		private String content;

		public CommentSendTask(String content) {
			this.content = content;
		}

		@Override
		protected CommentItem doInBackground(Void... params) {
			return sendComment();
		}

		protected CommentItem sendComment() {
			// Returns null on an empty reply, a status other than "1", no msg object, or unparsable
			// JSON. On success the comment is stored locally with this device's uid.
			String result = HttpUtil.sendComment(appContext, userKey, content);
			Log.i("test==", "result:" + result);
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					if ("1".equals(jsonObject.optString("status")) && jsonObject.optJSONObject("msg") != null) {
						JSONObject msg = jsonObject.optJSONObject("msg");
						CommentItem comment = new CommentItem();
						comment.setCommentId(msg.optString("commentid"));
						comment.setUid(AndroidUtil.getUdid(appContext));
						comment.setCreateTime(msg.optString("createtime"));
						comment.setMyKey(userKey);
						comment.setContent(content);
						commentDatabase.insertComment(comment);
						return comment;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(CommentItem result) {
			showSendResult(result);
		}

		/**
		 * A new comment goes to index 0, so the next replay shows it first; it is also shown once
		 * right away and counted.
		 */
		protected void showSendResult(CommentItem comment) {
			if (comment != null) {
				ToastUtil.show(appContext, R.string.txt_send_success);
				comments.add(0, comment);

				commentCountView.setText(String.valueOf(++replyNum));
				addDanmaku(comment);

				sentCount++;
			} else {
				ToastUtil.show(appContext, R.string.txt_send_fail);
			}
		}
	}

	private class ImageUrlTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return loadImageFromUrl();
		}

		protected Void loadImageFromUrl() {
			// Removes the four-character "url:" prefix, so "url:abc" downloads "abc"; the returned
			// file is then decoded.
			String url = imagePath.substring("url:".length());
			localImagePath = imageLoader.download(url);
			bitmap = BitmapFactory.decodeFile(localImagePath);
			return null;
		}

		/**
		 * If decoding failed, shows the placeholder drawable with a null path, so localPath stays
		 * null and sharing does nothing.
		 */
		protected void onImageUrlLoaded(Void s) {
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.logogirl_gray);
				showImage(null);
			} else {
				showImage(localImagePath);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			onImageUrlLoaded(result);
		}
	}

	private class CommentLoadTask extends AsyncTask<Void, Void, List<CommentItem>> {
		private String mode;

		@Override
		protected List<CommentItem> doInBackground(Void... params) {
			return loadComments();
		}

		@Override
		protected void onPostExecute(List<CommentItem> commentList) {
			showComments(commentList);
		}

		public CommentLoadTask(String mode) {
			this.mode = mode;
		}

		/**
		 * Data mode sends "1" with the local maximum id. On status "1" it stores the update time
		 * under the user key, then parses and saves num server comments. If there are fewer than
		 * 25 and the database had rows, it fills up from local rows; 10 from the server leaves
		 * room for up to 15 local ones.
		 */
		protected List<CommentItem> loadComments() {
			List<CommentItem> commentList = null;
			if (MODE_DATA.equals(mode)) {
				int maxId = commentDatabase.getMaxId();
				String result = HttpUtil.getComments(appContext, userKey, "1", String.valueOf(maxId));
				Log.i("test==", "mykey:" + userKey + ",result:" + result);
				try {
					final JSONObject jsonObject = new JSONObject(result);
					if ("1".equals(jsonObject.optString("status"))) {
						JSONObject msg = jsonObject.optJSONObject("msg");
						String updateTime = msg.optString("commentlastupdatetime");
						MediaUtil.putString(userKey, updateTime);
						JSONArray jsonArray = msg.optJSONArray("res");
						// A non-numeric num or likeNum throws, and control goes to the local
						// fallback below.
						int num = Integer.parseInt(msg.optString("num"));
						Integer.parseInt(msg.optString("likeNum"));
						commentList = new ArrayList<CommentItem>();
						if (num > 0) {
							for (int i = 0; i < num; i++) {
								JSONObject commentJson = jsonArray.optJSONObject(i);
								CommentItem comment = parseComment(commentJson);
								commentList.add(comment);
							}
							commentDatabase.insertComments(commentList);
						}
						if (commentList.size() < 25 && maxId > 0) {
							List<CommentItem> localList = commentDatabase.queryComments(Integer.parseInt(userKey),
									maxId, 25 - commentList.size());
							if (localList != null && !localList.isEmpty()) {
								commentList.addAll(commentList.size(), localList);
							}
						}
						commentList = removeDuplicateComments(commentList);
						Collections.sort(commentList);
						return commentList;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached on a failed request, another status or an exception: up to 25 local
				// rows, or an empty list for an empty database.
				commentList = new ArrayList<CommentItem>();
				if (maxId > 0) {
					List<CommentItem> localList = commentDatabase.queryComments(Integer.parseInt(userKey), maxId,
							25);
					if (localList != null && !localList.isEmpty()) {
						commentList.addAll(localList);
					}
				}
				commentList = removeDuplicateComments(commentList);
				Collections.sort(commentList);
			} else if (MODE_MORE.equals(mode)) {
				if (!comments.isEmpty()) {
					CommentItem comment = comments.get(comments.size() - 1);
					commentList = commentDatabase.queryOlderComments(Integer.parseInt(userKey), comment.getCommentId());
					if (commentList == null || commentList.isEmpty()) {
						String result = HttpUtil.getComments(appContext, userKey, "2",
								String.valueOf(comment.getCommentId()));
						try {
							JSONObject jsonObject = new JSONObject(result);
							if ("1".equals(jsonObject.optString("status"))) {
								JSONObject msg = jsonObject.optJSONObject("msg");
								JSONArray jsonArray = msg.optJSONArray("res");
								int num = Integer.parseInt(msg.optString("num"));
								commentList = new ArrayList<CommentItem>();
								if (num > 0) {
									for (int i = 0; i < num; i++) {
										JSONObject commentJson = jsonArray.optJSONObject(i);
										comment = parseComment(commentJson);
										commentList.add(comment);
									}
									commentDatabase.insertComments(commentList);
								}
								commentList = removeDuplicateComments(commentList);
								Collections.sort(commentList);
							} else {
								commentList = null;
							}
						} catch (Exception e) {
							e.printStackTrace();
							commentList = null;
						}
					}
				}
			}
			return commentList;
		}

		/**
		 * optString gives empty strings for missing keys, so a partial server entry still produces
		 * an item.
		 */
		private CommentItem parseComment(JSONObject commentJson) {
			CommentItem comment = new CommentItem();
			comment.setCommentId(commentJson.optString("commentid"));
			comment.setUid(commentJson.optString("uid"));
			comment.setContent(commentJson.optString("content"));
			comment.setMyKey(commentJson.optString("mykey"));
			comment.setCreateTime(commentJson.optString("createtime"));
			comment.setLikeNum(commentJson.optString("likeNum"));
			return comment;
		}

		/**
		 * Data mode replaces the list, even with an empty result; more mode only appends non-empty
		 * results to the end.
		 */
		protected void showComments(List<CommentItem> commentList) {
			Log.i("test==", mode + "==" + commentList);
			if (MODE_DATA.equals(mode)) {// 全部刷新，需要清空旧数据
				comments.clear();
				if (commentList != null && !commentList.isEmpty()) {
					comments.addAll(commentList);
				}
			} else if (MODE_MORE.equals(mode)) {// 继续加载
				if (commentList != null && !commentList.isEmpty()) {
					comments.addAll(comments.size(), commentList);
				}
			}
		}
	}
}
