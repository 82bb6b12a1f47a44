package me.welvilix.newgirl.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.Map;

import me.welvilix.newgirl.MyApp;

/**
 * Loads icons by id with a memory cache: "url:" + a full URL, or "url2:" + an image of the
 * hall server (relative to its base URL unless it is a full URL).
 */
public class AsyncLoadIcon {

	public interface ImageCallback {
		void imageLoad(Drawable image, String imageId);
	}

	private static AsyncLoadIcon instance;
	private final Map<String, Drawable> cache = new HashMap<String, Drawable>();
	private final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheOnDisk(true).build();

	public static synchronized AsyncLoadIcon asyncLoad() {
		if (instance == null) {
			instance = new AsyncLoadIcon();
		}
		return instance;
	}

	/**
	 * Returns the cached drawable, or null and calls back on the UI thread once it is loaded.
	 * Called on the UI thread.
	 */
	public Drawable loadDrawable(final String imageId, final ImageCallback callback) {
		Drawable d = cache.get(imageId);
		if (d != null || imageId == null) {
			return d;
		}
		String url;
		if (imageId.startsWith("url2:")) {
			url = imageId.substring("url2:".length());
			if (!url.startsWith("http")) {
				url = SharedPreferenceUtil.readBaseUrl() + url;
			}
		} else if (imageId.startsWith("url:")) {
			url = imageId.substring("url:".length());
		} else {
			return null;
		}
		ImageLoader.getInstance().loadImage(url, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String uri, View view, Bitmap bm) {
				Drawable image = new BitmapDrawable(MyApp.app().getResources(), bm);
				cache.put(imageId, image);
				callback.imageLoad(image, imageId);
			}
		});
		return null;
	}
}
