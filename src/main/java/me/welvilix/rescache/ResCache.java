package me.welvilix.rescache;

import android.content.res.AssetManager;

import java.io.IOException;

/**
 * Where the image of one part (asset path rid) is: in assets, or else in the loader's cache.
 */
public class ResCache {
	private final String rid;
	private final MyImageLoader loader;
	private final AssetManager am;

	/* am null: the assets of the loader's context */
	public ResCache(String rid, MyImageLoader loader, AssetManager am) {
		this.rid = rid;
		this.loader = loader;
		this.am = am != null ? am : loader.getContext().getAssets();
	}

	public boolean inAss() {
		if (rid == null) {
			return false;
		}
		try {
			am.open(rid).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public String getCachePath() {
		return rid == null ? null : MyImageLoader.cacheFile(loader.urlOf(rid)).getPath();
	}
}
