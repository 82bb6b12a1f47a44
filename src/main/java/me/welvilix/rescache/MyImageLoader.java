package me.welvilix.rescache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

/**
 * Drawing parts not bundled in assets: fetched from the resource server by file name (the text
 * after the last '/') and kept in MyConstants.CACHE_PATH as "<file name>.djt".
 */
public class MyImageLoader {
	/* what of the message sent to the handler when a download starts */
	private static final int MSG_LOADING = 6;

	private final Context mContext;
	private final Handler mHandler;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final Map<ImageView, String> views = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	public MyImageLoader(Context context) {
		this(context, null);
	}

	public MyImageLoader(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	public String getServerUrl() {
		return SharedPreferenceUtil.readResUrl();
	}

	static File cacheFile(String url) {
		return new File(MyConstants.CACHE_PATH + url.substring(url.lastIndexOf('/') + 1) + ".djt");
	}

	/* the server URL of a part */
	String urlOf(String rid) {
		return getServerUrl() + rid.substring(rid.lastIndexOf('/') + 1);
	}

	Context getContext() {
		return mContext;
	}

	public boolean isExists(String url) {
		return cacheFile(url).exists();
	}

	/* the cached file, downloaded first when missing; null if that fails */
	public String getSrcPath(String url) {
		File f = cacheFile(url);
		return f.exists() || download(url, f) ? f.getPath() : null;
	}

	public Bitmap getSrcBitmap(String url) {
		String path = getSrcPath(url);
		return path == null ? null : BitmapUtil.getBitmapByPath(path);
	}

	/* always downloads anew: CACHE_PATH + name + ".djt", null on failure */
	public String getJsonPath(String url) {
		File f = cacheFile(url);
		return download(url, f) ? f.getPath() : null;
	}

	public ResCache getResCache(String rid) {
		return new ResCache(rid, this, null);
	}

	/**
	 * Makes sure every part (asset path) is in assets or in the cache, downloading the missing
	 * ones in the background, then runs onReady, or onError if one could not be had, on the UI
	 * thread.
	 */
	public void DisplayImage(List<String> rids, final Activity activity, final Runnable onReady,
			final Runnable onError) {
		final List<String> missing = new ArrayList<String>();
		for (String rid : rids) {
			if (!TextUtils.isEmpty(rid) && !getResCache(rid).inAss() && !isExists(urlOf(rid))) {
				missing.add(rid);
			}
		}
		if (missing.isEmpty()) {
			activity.runOnUiThread(onReady);
			return;
		}
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MSG_LOADING);
		}
		new Thread() {
			@Override
			public void run() {
				boolean ok = true;
				for (String rid : missing) {
					ok &= getSrcPath(urlOf(rid)) != null;
				}
				activity.runOnUiThread(ok ? onReady : onError);
			}
		}.start();
	}

	/* shows the part at url in the view once it is cached, unless the view got another image meanwhile */
	public void DisplayImage(final String url, final ImageView iv) {
		views.put(iv, url);
		iv.setImageDrawable(null);
		new Thread() {
			@Override
			public void run() {
				final Bitmap bm = getSrcBitmap(url);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bm != null && url.equals(views.get(iv)) && iv.getDrawable() == null) {
							iv.setImageBitmap(bm);
						}
					}
				});
			}
		}.start();
	}

	/* a new bitmap: the top square of bm (its middle when bm is wider than high) */
	public static Bitmap cutBitmap(Bitmap bm) {
		int side = Math.min(bm.getWidth(), bm.getHeight());
		Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(bm, -(bm.getWidth() - side) / 2f, 0, null);
		return out;
	}

	/* one download at a time, so two threads never write the same file */
	private static synchronized boolean download(String url, File f) {
		File tmp = new File(f.getPath() + ".tmp");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				f.getParentFile().mkdirs();
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(tmp);
				try {
					byte[] b = new byte[8192];
					int len;
					while ((len = is.read(b)) != -1) {
						os.write(b, 0, len);
					}
				} finally {
					is.close();
					os.close();
				}
			} finally {
				conn.disconnect();
			}
			return tmp.renameTo(f);
		} catch (IOException e) {
			e.printStackTrace();
			tmp.delete();
			return false;
		}
	}
}
