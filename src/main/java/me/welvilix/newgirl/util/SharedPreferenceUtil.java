/*
 * Reads and writes app settings in one SharedPreferences file, routing the named accessors through
 * four typed get helpers and four put helpers that open the file with the same mode on every call.
 * A few keys are built at run time from a fixed prefix plus a style, a caller key or the app
 * version. readServerUrl lets a stored or system-property root replace the host of default server
 * URLs, and readUserInfo rebuilds a UserInfo from stored JSON.
 */
package me.welvilix.newgirl.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;

import org.json.JSONObject;

/**
 * Static accessors over the single preferences file "welvilix". Each setting pairs an edit and a
 * read method with one fixed key and a default. Renaming a key strands any value already stored
 * under the old one.
 */
public class SharedPreferenceUtil {

	public static final String DEFAULT_SETTING_PREFERENCE = "welvilix";
	/**
	 * String forms of two flag values; the sound setting itself is stored as a boolean by
	 * editSoundOn, not as these strings.
	 */
	public final static String ANIM_SOUND_ON = "true";
	public final static String ANIM_SOUND_OFF = "false";
	/**
	 * Captured once when the class loads, so MyApp.app() must already return the application
	 * context before any member here is first used.
	 */
	private static Context mContext = MyApp.app();

	/* 存放设备标示的key */
	public static final String DEVICE = "device";

	/**
	 * Unlike the helpers below, this uses the caller's context and always MODE_PRIVATE, but it
	 * opens the same file name.
	 */
	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return context.getSharedPreferences(DEFAULT_SETTING_PREFERENCE,
				Context.MODE_PRIVATE);
	}

	public static boolean getKeyBoolean(String key, boolean defaultvalues) {
		// Above API 8 (FROYO) the file is opened with MODE_MULTI_PROCESS, which makes Android
		// recheck it for changes made by another process; older versions use MODE_PRIVATE.
		SharedPreferences pref = mContext.getSharedPreferences(
				DEFAULT_SETTING_PREFERENCE,
				Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS
						: Context.MODE_PRIVATE);
		return pref.getBoolean(key, defaultvalues);
	}

	public static int getKeyInt(String key, int defaultvalues) {
		SharedPreferences pref = mContext.getSharedPreferences(
				DEFAULT_SETTING_PREFERENCE,
				Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS
						: Context.MODE_PRIVATE);
		return pref.getInt(key, defaultvalues);
	}

	public static long getKeyLong(String key, long defaultvalues) {
		SharedPreferences pref = mContext.getSharedPreferences(
				DEFAULT_SETTING_PREFERENCE,
				Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS
						: Context.MODE_PRIVATE);
		return pref.getLong(key, defaultvalues);
	}

	public static String getKeyString(String key, String defaultvalues) {
		SharedPreferences pref = mContext.getSharedPreferences(
				DEFAULT_SETTING_PREFERENCE,
				Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS
						: Context.MODE_PRIVATE);
		return pref.getString(key, defaultvalues);
	}

	public static void putKeyBoolean(String key, boolean value) {
		SharedPreferences pref = mContext.getSharedPreferences(
				DEFAULT_SETTING_PREFERENCE,
				Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS
						: Context.MODE_PRIVATE);
		// commit() writes to disk before returning, on the calling thread, and its success flag is
		// not read; the other put helpers work the same way.
		pref.edit().putBoolean(key, value).commit();
	}

	public static void putKeyInt(String key, int value) {
		SharedPreferences pref = mContext.getSharedPreferences(
				DEFAULT_SETTING_PREFERENCE,
				Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS
						: Context.MODE_PRIVATE);
		pref.edit().putInt(key, value).commit();
	}

	public static void putKeyLong(String key, long value) {
		SharedPreferences pref = mContext.getSharedPreferences(
				DEFAULT_SETTING_PREFERENCE,
				Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS
						: Context.MODE_PRIVATE);
		pref.edit().putLong(key, value).commit();
	}

	public static void putKeyString(String key, String value) {
		SharedPreferences pref = mContext.getSharedPreferences(
				DEFAULT_SETTING_PREFERENCE,
				Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS
						: Context.MODE_PRIVATE);
		pref.edit().putString(key, value).commit();
	}

	public static String readFeedMail() {
		// Missing values read as an empty string here, but readBaseDate, readBaseUrl,
		// readLastRefresh and readCommentlastupdatetime return null instead, so their callers must
		// handle null.
		return getKeyString("feedback_mail", "");
	}

	public static void editFeedmail(String mail) {
		putKeyString("feedback_mail", mail);
	}

	public static void editWebVersion(String version) {
		putKeyString("webversion", version);
	}

	public static String readWebVersion() {
		return getKeyString("webversion", "");
	}

	public static void editWebUrl(String url) {
		putKeyString("weburl", url);
	}

	public static String readWebUrl() {
		return getKeyString("weburl", "");
	}

	public static void editUpdateNotify(String webversion) {
		putKeyString("updateNotify", webversion);
	}

	public static String readUpdateNotify() {
		return getKeyString("updateNotify", "");
	}

	public static long readFeedFirst() {
		return getKeyLong("FIRST_FEEDBACK", 0L);
	}

	public static void editFeedFirst(long val) {
		putKeyLong("FIRST_FEEDBACK", val);
	}

	public static void editFeedbackNew(boolean flags) {
		putKeyBoolean("new_feedback_flag", flags);

	}

	public static boolean readFeedback() {
		return getKeyBoolean("new_feedback_flag", false);
	}

	public static void editUpdateTime(long value) {
		putKeyLong("update_tips_time", value);
	}

	public static long readUpdateTime() {
		return getKeyLong("update_tips_time", 0L);
	}

	public static void editSoundOn(boolean flag) {
		putKeyBoolean("welvilix_sound", flag);
	}

	public static boolean readSoundOn() {
		return getKeyBoolean("welvilix_sound", true);
	}

	public static void editColorChange(String style, boolean flags) {
		// The key is a fixed prefix plus style, so each distinct suffix holds its own flag.
		putKeyBoolean("v_1.2_colorChange_new" + style, flags);
	}

	/**
	 * Reads the same prefix-plus-style key that editColorChange writes: style "hair" reads
	 * "v_1.2_colorChange_newhair", which is false until written.
	 */
	public static boolean readColorChange(String style) {
		return getKeyBoolean("v_1.2_colorChange_new" + style, false);
	}

	public static void editFirstHelp(boolean flags) {
		putKeyBoolean("first_help2", flags);
	}

	public static boolean readFirstHelp() {
		return getKeyBoolean("first_help2", true);
	}

	public static void editShortCut(boolean flags) {
		putKeyBoolean("shortcut", flags);
	}

	public static boolean readShortCut() {
		return getKeyBoolean("shortcut", false);
	}

	public static void editBaseDate(String value) {
		putKeyString("basedate", value);
	}

	public static String readBaseDate() {
		return getKeyString("basedate", null);
	}

	public static void editBaseUrl(String value) {
		putKeyString("baseurl", value);
	}

	public static String readBaseUrl() {
		return getKeyString("baseurl", null);
	}

	public static void editRefreshDate(long refresh) {
		putKeyLong("RefreshDate", refresh);
	}

	public static long readRefreshDate() {
		return getKeyLong("RefreshDate", 0);
	}

	public static void editLastRefresh(String refresh) {
		putKeyString("lastrefreshtime", refresh);
	}

	public static String readLastRefresh() {
		return getKeyString("lastrefreshtime", null);
	}

	/**
	 * The key is "commentlastupdatetime" followed by key, so key "42" is stored under
	 * "commentlastupdatetime42", and a null key becomes the suffix "null".
	 */
	public static void editCommentlastupdatetime(String key, String value) {
		putKeyString("commentlastupdatetime" + key, value);
	}

	public static String readCommentlastupdatetime(String key) {
		return getKeyString("commentlastupdatetime" + key, null);
	}

	public static void editLastUploadJs(String jsMd5) {
		putKeyString("LastUploadJs", jsMd5);
	}

	public static String readLastUploadJs() {
		return getKeyString("LastUploadJs", "");
	}

	public static void editHasGet(boolean flag) {
		putKeyBoolean("hasGet", flag);
	}

	public static boolean readHasGet() {
		return getKeyBoolean("hasGet", false);
	}

	/**
	 * The Long parameter is unboxed when it is passed to putKeyLong, so a null argument throws
	 * NullPointerException.
	 */
	public static void editLastShare(Long flag) {
		putKeyLong("LastShare", flag);
	}

	public static long readLastShare() {
		return getKeyLong("LastShare", 0L);
	}

	public static void editResUrl(String url) {
		putKeyString("resourceurl_3", url);
	}

	public static String readResUrl() {
		// A stored "resourceurl_3" value wins in either language; only the default differs, using
		// the cn host when LangUtils.isChinese() is true and the www host otherwise. That default
		// goes through readServerUrl and is computed even when a stored value exists.
		return LangUtils.isChinese() ? getKeyString("resourceurl_3",
				readServerUrl("http://cn.resources.example/trueresourcezip/app/Android/"))
				: getKeyString("resourceurl_3", readServerUrl("http://www.resources.example"
						+ "/" + "trueresourcezip/app/Android/"));
	}

	/**
	 * The code's server URLs are defaults: a stored "serverroot" (default: the system property of
	 * that name), e.g. "http://127.0.0.1:8080/", takes the place of their "http://host/".
	 */
	public static String readServerUrl(String url) {
		// When root is null or empty, because nothing is stored and the property is unset, url
		// comes back unchanged.
		String root = getKeyString("serverroot", System.getProperty("serverroot"));
		return TextUtils.isEmpty(root) ? url : url.replaceFirst("^http://[^/]+/", root);
	}

	public static void editServiceUrl(String serviceUrl) {
		putKeyString("serviceurl_2", serviceUrl);
	}

	public static String readServiceUrl() {
		return getKeyString("serviceurl_2", "");
	}

	public static void editJsonVer(String jsonVer) {
		putKeyString("jsonVersion_2", jsonVer);
	}

	public static String readJsonVer() {
		// Both JSON version keys default to the string "0" rather than an empty string, so a fresh
		// install reads version "0".
		return getKeyString("jsonVersion_2", "0");
	}

	public static void editOldJsonVer(String jsonVer) {
		putKeyString("jsonVersion_2_old", jsonVer);
	}

	public static String readOldJsonVer() {
		return getKeyString("jsonVersion_2_old", "0");
	}

	public static void editUpdate(boolean value) {
		putKeyBoolean("update_finish", value);
	}

	public static boolean readUpdate() {
		return getKeyBoolean("update_finish", false);
	}

	public static void editTpushToken(String token) {
		putKeyString("tpushToken", token);
	}

	public static String readTpushToken() {
		return getKeyString("tpushToken", "");
	}

	public static void editTpushEnable(boolean enable) {
		putKeyBoolean("tpushEnable", enable);
	}

	public static boolean readTpushEnable() {
		return getKeyBoolean("tpushEnable", true);
	}

	public static void editFaceTmp(String token) {
		putKeyString("faceTmp", token);
	}

	public static String readFaceTmp() {
		return getKeyString("faceTmp", "");
	}

	public static void editCleanWiz(long time) {
		putKeyLong("CleanWizTime", time);
	}

	public static long readCleanWiz() {
		return getKeyLong("CleanWizTime", 0L);
	}

	public static void editOldJson(boolean flag) {
		// The key embeds the current app version, so after an upgrade readOldJson looks at a new
		// key and reports true until this is written again for that version.
		putKeyBoolean("old_json" + MyApp.getVersion(MyApp.app()), flag);
	}

	public static boolean readOldJson() {
		return getKeyBoolean("old_json" + MyApp.getVersion(MyApp.app()), true);
	}

	public static void editLastPhoto(String path) {
		putKeyString("LastBgPhoto", path);
	}

	public static String readLastPhoto() {
		return getKeyString("LastBgPhoto", "");
	}

	public static void editNewRes(boolean flag) {
		putKeyBoolean("new_res_update", flag);
	}

	public static boolean readNewRes() {
		return getKeyBoolean("new_res_update", false);
	}

	public static void editCacheRes(boolean flag) {
		putKeyBoolean("new_res_check", flag);
	}

	public static boolean readCacheRes() {
		return getKeyBoolean("new_res_check", true);
	}

	public static void editFirstFace(boolean flag) {
		putKeyBoolean("first_face", flag);
	}

	public static boolean readFirstFace() {
		return getKeyBoolean("first_face", true);
	}

	public static void editUserInfo(UserInfo userInfo) {
		// Stores the result of UserInfo.toJson() as a string, so userInfo must be non-null;
		// readUserInfo reads back only id, account and nick.
		putKeyString("userinfo", userInfo.toJson());
	}

	public static UserInfo readUserInfo() {
		// Returns null when nothing is stored, the text is empty or it fails to parse; a stored
		// object missing a field yields 0 for id and "" for account or nick.
		String raw = getKeyString("userinfo", null);
		if (!TextUtils.isEmpty(raw)) {
			try {
				JSONObject json = new JSONObject(raw);
				return new UserInfo(json.optInt("id"), json.optString("account"), json.optString("nick"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static void editFaceHelp(boolean flag) {
		putKeyBoolean("face_help1", flag);
	}

	public static boolean readFaceHelp() {
		return getKeyBoolean("face_help1", false);
	}

	public static void editHallCheck(boolean flag) {
		putKeyBoolean("save_hall_check1", flag);
	}

	public static boolean readHallCheck() {
		return getKeyBoolean("save_hall_check1", true);
	}

	public static void editXqMykey(int id) {
		putKeyInt("xq_mykey", id);
	}

	public static int readXqMykey() {
		return getKeyInt("xq_mykey", 0);
	}

	public static void editXqDate(long date) {
		putKeyLong("xq_date", date);
	}

	public static long readXqDate() {
		return getKeyLong("xq_date", 0);
	}

	public static void editGetPicFlag(boolean flag) {
		putKeyBoolean("get_pic_flag", flag);
	}

	public static boolean readGetPicFlag() {
		return getKeyBoolean("get_pic_flag", true);
	}

	public static void editHallDate(long date) {
		putKeyLong("hall_date", date);
	}

	public static long readHallDate() {
		return getKeyLong("hall_date", 0);
	}

	public static void editHotDate(long date) {
		putKeyLong("hot_date", date);
	}

	public static long readHotDate() {
		return getKeyLong("hot_date", 0);
	}

	public static void editHallWifi(boolean flag) {
		putKeyBoolean("hall_wifi_tips", flag);
	}

	/**
	 * This defaults to false while the nearby readHallCheck and readGetPicFlag default to true;
	 * changing any default changes what every user who never wrote that key reads.
	 */
	public static boolean readHallWifi() {
		return getKeyBoolean("hall_wifi_tips", false);
	}

	public static void editNoSignin(boolean flag) {
		putKeyBoolean("welvilix_no_signin", flag);
	}

	public static boolean readNoSignin() {
		return getKeyBoolean("welvilix_no_signin", false);
	}
}
