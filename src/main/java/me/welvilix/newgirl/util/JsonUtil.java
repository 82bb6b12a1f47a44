/*
 * Turns JSON resource descriptions into ResItem and ResStyle lists, read either from an app asset
 * or from a Resource.json file on disk. getCommonItems pulls one named array from an asset.
 * getResStyles and both getResFromStream overloads read a top-level "Data" array, and each of its
 * entries holds an id and one named item array. Both paths end in getResItems, which copies each
 * object's fields onto a ResItem using fixed defaults; missing input and parse failures give null
 * rather than an exception.
 */
package me.welvilix.newgirl.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.welvilix.newgirl.bean.ResItem;
import me.welvilix.newgirl.bean.ResStyle;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {

	/**
	 * Loads the asset at jsonPath and parses the array stored under the key typeName. Returns null if
	 * the asset cannot be opened, its text is empty, the JSON fails to parse, or typeName names no
	 * array.
	 */
	public static List<ResItem> getCommonItems(Context mContext, String jsonPath, String typeName) {
		List<ResItem> mItems = null;
		try {
			AssetManager assetManager = mContext.getAssets();
			InputStream mInput = assetManager.open(jsonPath);
			String strRet = FileUtil.readString(mInput,jsonPath);
			if (!TextUtils.isEmpty(strRet)) {
				final JSONObject json = new JSONObject(strRet);
				final JSONArray data = json.optJSONArray(typeName);
				if (data != null) {
					mItems = getResItems(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mItems;
	}

	/**
	 * Expects every element to be a JSON object: a non-object makes optJSONObject return null and
	 * the next call throw, and each caller's catch turns that into a null result. Missing strings
	 * become "", missing booleans false, and scale, snapX, snapY and rotation fall back to 1, 320,
	 * 441 and 0.
	 */
	private static List<ResItem> getResItems(JSONArray data){
		List<ResItem> mList = new ArrayList<ResItem>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject obj = data.optJSONObject(i);
			ResItem mItem = new ResItem();
			mItem.setCanSwipe(obj.optString("canSwipe"));
			mItem.setFileName(obj.optString("fileName"));
			mItem.setId(obj.optString("id"));
			mItem.setMaskFile(obj.optString("maskFile"));
			mItem.setThumbFile(obj.optString("thumbFile"));
			mItem.setLock(obj.optBoolean("needlock"));
			mItem.setHide(obj.optBoolean("hide"));
			mItem.setScale(obj.optDouble("scale",1));
			mItem.setX(obj.optInt("snapX",320));
			mItem.setY(obj.optInt("snapY",441));
			mItem.setRotation(obj.optInt("rotation",0));
			mList.add(mItem);
		}
		Log.d("demo1", " i list:" + mList.size());
		return mList;
	}

	/**
	 * Looks for Resource.json directly inside the directory originPath; if the file is missing the
	 * method returns null, otherwise the open stream goes to getResFromStream.
	 */
	public static List<ResStyle> getResStyles(Context mContext, String originPath) {
		File mFile = new File(originPath,"Resource.json");
		InputStream is = null;
		try {
			is = new FileInputStream(mFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return getResFromStream(mContext,is);
	}

	public static List<ResStyle> getResFromStream(Context mContext, InputStream is,String jsName) {
		try {
			String strRet = FileUtil.readString(is,jsName);
			if (TextUtils.isEmpty(strRet)) {
				return null;
			}
			JSONObject json = new JSONObject(strRet);
			final JSONArray data = json.optJSONArray("Data");
			if (data == null) {
				return null;
			}
			List<ResStyle> list = new ArrayList<ResStyle>();
			for (int i = 0; i < data.length(); i++) {
				final JSONObject jo = data.optJSONObject(i);
				ResStyle style = new ResStyle();
				// Every key other than "id" is taken as the style name, so when there are several
				// such keys the last one the iterator yields wins. For {"id":"7","Hair":[...]} the
				// id becomes "7", the name "Hair", and the items come from the Hair array.
				Iterator<String> mKeys = jo.keys();
				while (mKeys.hasNext()) {
					String key = mKeys.next();
					if ("id".equals(key)) {
						style.setId(jo.optString(key));
					} else {
						style.setName(key);
					}
				}
				// When no array sits under that name, the style is still added to the list, just
				// without items set.
				JSONArray array = jo.optJSONArray(style.getName());
				if (array != null) {
					List<ResItem> items = getResItems(array);
					style.setItems(items);
				}
				list.add(style);
			}
			Log.i("demo1", "list:" + list.size());
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static List<ResStyle> getResFromStream(Context mContext, InputStream is) {
		return getResFromStream(mContext, is, "Resource.json");
	}
	
}
