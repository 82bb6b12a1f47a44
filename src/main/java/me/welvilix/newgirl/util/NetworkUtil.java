/*
 * Wraps the app's connectivity checks and HTTP traffic as static helpers. Most request methods
 * fill a map of string fields, usually with the device id from AndroidUtil.getUdid and the system
 * language, then pass it to httpGet or httpPost. Those two check connectivity, call getAppUrl so
 * the stored base URL is refreshed when its date differs from DateUtil.getNow(), prepend that base
 * URL to a script name, and return the response body or null. downloadRes streams a file into
 * FileUtil's draw directory and shares the static down_stats flag with callers, who can set it to
 * DOWN_CANCEL to stop between chunks. The timing helpers compare the current time with dates
 * stored by SharedPreferenceUtil.
 */
package me.welvilix.newgirl.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.task.MyProgressListener;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil {
	/**
	 * Request codes sent as strings; HOT and LIKE share the value "1", so only the field they fill
	 * tells them apart.
	 */
	public static final String NEW = "0";
	public static final String HOT = "1";
	public static final String LIKE = "1";
	public static final String UNLIKE = "-1";
	public static final String ACT_NEW = "1";
	public static final String ACT_OLD = "2";
	/**
	 * States of down_stats; downloadRes sets DOWNING on entry and puts DOWN_DEFAULT back before
	 * each return.
	 */
	public static final int DOWN_DEFAULT = 1;
	public static final int DOWNING = 2;
	public static final int DOWN_CANCEL = 3;
	/**
	 * Static and shared with callers of downloadRes: setting it to DOWN_CANCEL asks the running
	 * download to stop, and the flag is checked once per 4096-byte chunk.
	 */
	public static int down_stats = DOWN_DEFAULT;
	/**
	 * Sent as the regtype field by userSignin and userRegister.
	 */
	public static final int REGTYPE_NORMAL = 0;
	public static final int REGTYPE_SINA = 1;
	public static final int REGTYPE_WX = 2;
	public static final int REGTYPE_QQ = 3;
	public static final int REGTYPE_FB = 4;

	/**
	 * Both values are in milliseconds; with a stored date of 1000 and now at 16000 the gap is
	 * 15000, which meets the 15 s limit and returns true.
	 */
	public static boolean isNeedRefresh() {
		long date = SharedPreferenceUtil.readRefreshDate();
		long now = System.currentTimeMillis();

		return now - date >= 15 * 1000;
	}

	/**
	 * Reads the same stored date as isNeedRefresh with a 3 s limit, so 5 s after a refresh
	 * load-more is allowed while refresh is not.
	 */
	public static boolean isNeedLoadMore() {
		long date = SharedPreferenceUtil.readRefreshDate();
		long now = System.currentTimeMillis();

		return now - date >= 3 * 1000;
	}

	/**
	 * 是否上次刷新后，而且过了1分钟
	 * @param hi
	 * @return
	 */
	public static boolean isNeedUpdateComment(HallItem hi) {
		// A null item gives false. An item whose key differs from the stored one always needs an
		// update; for the same item the check is strict, so exactly 60000 ms is not enough and
		// 60001 is.
		boolean flag = false;
		if (hi != null) {
			int xqMykey = SharedPreferenceUtil.readXqMykey();
			long date = SharedPreferenceUtil.readXqDate();
			if(hi.getMykey()!=xqMykey){
				flag = true;
			}else{
				long now = System.currentTimeMillis();
				if(now - date > 60 * 1000)
					flag = true;
			}
		}

		return flag;
	}

	/**
	 * 判断网络是否已连接
	 *
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {
		// A null context gives false; the result is isAvailable of the active network rather than
		// isConnected, and no active network also gives false.
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null) {
				return networkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Wi-Fi counts only when the radio is enabled and reports a nonzero IP address; a missing
	 * WifiInfo is treated as address 0.
	 */
	public static boolean checkWifi(Activity activity) {
		// check if wifi
		WifiManager mWifiManager = (WifiManager) activity
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
		return mWifiManager.isWifiEnabled() && ipAddress != 0;

	}

	/**
	 * 判断Wifi是否已连接
	 *
	 * @return
	 */
	public static boolean isWifiConnected(Context context) {
		// Unlike isNetworkConnected, this needs the Wi-Fi network to be both available and
		// connected.
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfo != null) {
				if (networkInfo.isAvailable())
					return networkInfo.isConnected();
			}
		}
		return false;
	}

	/**
	 * Wi-Fi is checked only once some network is active, so any active network that fails the
	 * Wi-Fi test is reported as mobile.
	 */
	public static String getNetworkState(Context context) {
		if (isNetworkConnected(context)) {
			if (isWifiConnected(context)) {
				return "network_wifi";
			} else {
				return "network_mobile";
			}
		}
		return "network_no";
	}

	/**
	 * flag lets a non-Wi-Fi connection count as usable: online without Wi-Fi gives
	 * "network_can_used" when flag is true and "network_mobile" when false; downloadRes passes its
	 * isMobile argument here.
	 */
	public static String checkNetwork(Context context, boolean flag) {
		boolean isNetConnected = isNetworkConnected(context);
		boolean isWifiConnected = isWifiConnected(context);
		if(isNetConnected){
			if(isWifiConnected)
				return "network_can_used";
			if(flag)
				return "network_can_used";
			return "network_mobile";
		}
		return "network_no";
	}


	/**
	 * Each call builds a new client with 10000 ms to connect and 10000 ms to wait for data.
	 */
	public static DefaultHttpClient getHttpClient(){

		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters,timeoutSocket);

		return new DefaultHttpClient(httpParameters);
	}

	/**
	 * Posts to the full url given, without the stored base URL. Unlike httpPost it never returns
	 * null: offline gives "network_no", a non-200 status or IOException gives "request_fail".
	 */
	public static String getResultFromNet(String url,Context context,Map<String,String> map) {
		String result = null;
		boolean flag = isNetworkConnected(context);
		if(!flag){
			result = "network_no";
		}else{
			try {
				DefaultHttpClient client = getHttpClient();
				HttpPost post = new HttpPost(url);

				// A null or empty map sends the POST with no body.
				if (map != null && !map.isEmpty()) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					Set<String> keys = map.keySet();
					for (String key : keys) {
						NameValuePair pair = new BasicNameValuePair(key,
								map.get(key));
						params.add(pair);
					}
					HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
					post.setEntity(entity);
				}
				HttpResponse response = client.execute(post);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity());
				}else{
					result = "request_fail";
				}
			} catch (IOException e) {
				result = "request_fail";
				e.printStackTrace();
			}
		}

		return result;

	}

	/**
	 * Posts the fixed fields uuid and type=2 to the address SharedPreferenceUtil.readServerUrl
	 * returns for the built-in default; results follow getResultFromNet.
	 */
	public static String getUrl(String url,Context context) {
		String result = null;
		boolean flag = isNetworkConnected(context);
		if(!flag){
			result = "network_no";
		}else{
			try {
				DefaultHttpClient client = getHttpClient();
				HttpPost post = new HttpPost(SharedPreferenceUtil.readServerUrl("http://www.app-server.example/geturl.php"));

				List<NameValuePair> params = new ArrayList<>();
				NameValuePair pair = new BasicNameValuePair("uuid",MyConstants.VALUE_UUID);
				params.add(pair);
				pair = new BasicNameValuePair("type","2");
				params.add(pair);
				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				post.setEntity(entity);
				HttpResponse response = client.execute(post);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity());
				}else{
					result = "request_fail";
				}
			} catch (IOException e) {
				result = "request_fail";
				e.printStackTrace();
			}
		}

		return result;

	}

	/**
	 * Returns the bare file name on success; otherwise one of "network_no", "network_mobile", a
	 * non-success mkDirInSD string, "sd_space", "download_cancel", "load_error" or
	 * "download_fail".
	 */
	public static String downloadRes(String urlstr, Context context,
									 boolean isMobile, MyProgressListener listener) {
		String result = null;

		down_stats = DOWNING;
		// With isMobile false, a connection without Wi-Fi yields "network_mobile" and the download
		// never starts.
		result = checkNetwork(context, isMobile);

		if ("network_can_used".equals(result)) {
			// 获取存储卡的目录
			String filePath = FileUtil.getDrawPath();
			// result now holds mkDirInSD's string; anything other than "mkdir_success" skips the
			// download and is returned as it stands.
			result = FileUtil.mkDirInSD(filePath);
			if ("mkdir_success".equals(result)) {
				HttpGet hget = new HttpGet(urlstr);
				try {
					DefaultHttpClient client = getHttpClient();
	                HttpResponse response = client.execute(hget);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// HttpEntity.getContentLength is negative when the length is unknown, so
						// such a body never fails the space check and the listener receives that
						// negative total.
						long total = response.getEntity().getContentLength();
						long available = FileUtil.getSDAvailaleSize();
						if(total > available){
							result = "sd_space";
							down_stats = DOWN_DEFAULT;
							return result;
						}

						BufferedInputStream bis = null;
						BufferedOutputStream bos = null;
						try {
							bis = new BufferedInputStream(response.getEntity()
									.getContent());
							// The file name is the text after the last slash, e.g. ".../img/a.png"
							// gives "a.png".
							String fileName = urlstr.substring(urlstr
									.lastIndexOf("/") + 1);
							String path = filePath + File.separator + fileName;
							File file = new File(path);
							// An existing file of that name is removed first so the new download
							// replaces it.
							if (file.exists()) {
								file.delete();
							}
							bos = new BufferedOutputStream(
									new FileOutputStream(path));
							byte[] b = new byte[4096];
							int len = 0;
							long current = 0;
							while ((len = bis.read(b)) != -1) {
								// Checked before each chunk is written; the return runs the
								// finally block, so both streams are closed, and the partly
								// written file stays on disk.
								if(DOWN_CANCEL == down_stats){
									result = "download_cancel";
									down_stats = DOWN_DEFAULT;
									return result;
								}
								bos.write(b, 0, len);
								current += len;
								if(listener != null){
									// The listener gets the total and the bytes written so far,
									// e.g. (8192, 4096) after the first full chunk of an 8 KB
									// file.
									String retStr = listener.onProgress(total, current);
									// an empty answer from the listener stops the download
									if(TextUtils.isEmpty(retStr)){
										result = "load_error";
										down_stats = DOWN_DEFAULT;
										return result;
									}
								}
							}

							// Only the name is returned, not the path; callers join it with
							// FileUtil.getDrawPath().
							result = fileName;
						} catch (IOException e) {
							e.printStackTrace();
							result = "download_fail";
						} finally {
							if (bis != null) {
								try {
									bis.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if (bos != null) {
								try {
									bos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						result = "download_fail";
					}
				} catch (IOException e) {
					result = "download_fail";
					e.printStackTrace();
				}
			}
		}

		// Reached on the normal and failure paths, so down_stats ends as DOWN_DEFAULT for the next
		// download.
		down_stats = DOWN_DEFAULT;
		return result;
	}

	/**
	 * Runs before each httpGet and httpPost. The stored date is written only when the server
	 * answers status "1", so after a failure the fetch is tried again on the next request, and
	 * after a success not again until DateUtil.getNow() changes.
	 */
	public static void getAppUrl(Context context){
		String date = SharedPreferenceUtil.readBaseDate();
		if (TextUtils.isEmpty(date)
				|| !date.equals(DateUtil.getNow())) {
			boolean networkFlag = isNetworkConnected(context);
			if(networkFlag){
				try {
					DefaultHttpClient client = getHttpClient();

					String url = SharedPreferenceUtil.readServerUrl("http://www.app-server.example/getAppUrl.php") + "?version="
							+ UpdateUtils.getVersionName(context) + "&appname="
							+ "welvilix" + "&type="
							+ "1" + "&lang="
							+ LangUtils.getSysLang() + "&uid="
							+ AndroidUtil.getUdid(context);
					HttpGet hget = new HttpGet(url);

					HttpResponse response = client.execute(hget);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String result = EntityUtils
								.toString(response.getEntity());
						try {

							JSONObject json = new JSONObject(result);
							String status = json
									.optString("status");
							if ("1".equals(status)) {
								// The date and base URL are saved together, and only inside this
								// branch, so they stay consistent.
								json = json.optJSONObject("msg");
								String base_url = json.optString("url");
								SharedPreferenceUtil.editBaseDate(DateUtil.getNow());
								SharedPreferenceUtil.editBaseUrl(base_url);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 选取照片后上传服务器
	 *
	 * @return
	 */
	public static String uploadImgData(Context context,String js,String ifcontent,String content,String photo) {
		// js is Base64-encoded by BASE64Util; userNum is sent only when a user is logged in, and
		// this upload uses 5000 ms timeouts instead of the default 10000.
		Map<String, String> map = new HashMap<String, String>();
		map.put("imgData", BASE64Util.encoded(js));
		map.put("version", UpdateUtils.getVersionName(context));
		map
				.put("uid", AndroidUtil.getUdid(context));
		map.put("type", "1");
		UserInfo ui = MyApp.getInstance().getUserInfo();
		if(ui != null)
		    map.put("userNum", String.valueOf(ui.getId()));
		map.put("lang", LangUtils.getSysLang());
		Log.i("test==","ifcontent:" +ifcontent +",content:"+ content);
		map.put("ifcontent", ifcontent);
		map.put("content", content);
		map.put("photo", photo);

		return httpPost(context,"uploadImgData.php", map,5000,5000);
	}

	/**
	 * Both photos are read whole and Base64-encoded; readPhoto yields null for a missing or
	 * unreadable file.
	 */
	public static String uploadFcheck(Context context,String before,String after) {
		Map<String, String> map = new HashMap<String, String>();
		map
				.put("uid", AndroidUtil.getUdid(context));
		map.put("bfchange", BASE64Util.encoded(readPhoto(before)));
		map.put("afchange", BASE64Util.encoded(readPhoto(after)));
		map.put("version", MyApp.getVersion(context));

		return httpPost(context,"chkface.php", map);

	}

	
	private static String[] getDeviceData(){
		String[] data = new String[]{
			
		};
		data[0] = "";
		return data;
	}
	
	
	
	/**
	 * Returns the bytes only when one read fills the whole array; a missing file, a shorter read
	 * or any exception gives null, and the stream is closed in every case.
	 */
	protected static byte[] readPhoto(String photoPath) {
		File file = new File(photoPath);
		BufferedInputStream bis = null;
		if (file.exists()) {
			long size = file.length();
			byte[] b = new byte[(int) size];
			try {
				bis = new BufferedInputStream(new FileInputStream(file));
				int result = bis.read(b);
				if (result == size) {
					return b;
				} else{
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	/**
	 * CRC32 of the string's bytes in the platform default charset, returned as a long between 0
	 * and 2^32-1.
	 */
	private static long getCrc32(String js) {
		CRC32 crc32 = new CRC32();
		crc32.update(js.getBytes());
		long crc = crc32.getValue();
		Log.i("test==","crc:"+crc);
		return crc;
	}

	/**
	 * 点击获取最新或最热
	 *
	 * @return
	 */
	public static String getImgData(Context context,String act,int lastid,String cls) {
		// Paged list request: lastid marks where the previous page ended and lastupdatetime comes
		// from the stored last refresh.
		Map<String, String> map = new HashMap<String, String>();
		map.put("act", act);
		map.put("lastid", String.valueOf(lastid));
		map.put("lang", LangUtils.getSysLang());
		map
				.put("uid", AndroidUtil.getUdid(context));
		String lastupdatetime = SharedPreferenceUtil.readLastRefresh();
		Log.i("test==","lastupdatetime:"+lastupdatetime);
		map.put("lastupdatetime", lastupdatetime);
		map.put("class", cls);
		map.put("version", UpdateUtils.getVersionName(context));
		map.put("type", "1");

		return httpGet(context,"getImgData.php", map);

	}

	/**
	 * 搜索
	 * @param context
	 * @param act
	 * @param lastid
	 * @param key
     * @return
     */
	public static String getSearchData(Context context,String act,int lastid,String key) {
		// The search keyword travels as wd; paging works as in getImgData with act and lastid.
		Map<String, String> map = new HashMap<String, String>();
		map.put("act", act);
		map.put("lastid", String.valueOf(lastid));
		map.put("uid", AndroidUtil.getUdid(context));
		map.put("lang", LangUtils.getSysLang());
		map.put("version", UpdateUtils.getVersionName(context));
		map.put("type", "1");
		map.put("wd", key);

		return httpGet(context,"getImgDataByKeywd.php", map);

	}

	/**
	 * 进入app时获取封面
	 *
	 * @return
	 */
	public static String getImgData(Context context,String cls) {
		// Lighter overload sending only lang, uid and class, with no act, lastid or version.
		Map<String, String> map = new HashMap<String, String>();
		map.put("lang", LangUtils.getSysLang());
		map
				.put("uid", AndroidUtil.getUdid(context));
		map.put("class", cls);
		return httpGet(context,"getImgData.php", map);
	}

    /**
     * Sends the caller's uid instead of the device id, and userId as userNum.
     */
    public static String getMyImgData(Context context,String act,int lastid,String cls,String userId,String uid) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("act", act);
		map.put("lastid", String.valueOf(lastid));
		map.put("lang", LangUtils.getSysLang());
		map.put("uid", uid);
		String lastupdatetime = SharedPreferenceUtil.readLastRefresh();
		map.put("lastupdatetime", lastupdatetime);
		map.put("class", cls);
		map.put("version", UpdateUtils.getVersionName(context));
		map.put("type", "1");
		map.put("userNum", userId);

		return httpGet(context,"getMyImgData.php", map);

	}


	/**
	 * mykeys is forwarded as one string, URL-encoded by httpGet.
	 */
	public static String updateImgData(Context context,String mykeys) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("lang", LangUtils.getSysLang());
		map
				.put("uid", AndroidUtil.getUdid(context));
		map.put("mykeys", mykeys);
		Log.d("demo1","mykeys:"+mykeys);
		return httpGet(context,"updateImgData.php", map);
	}

	/**
	 * like is expected to be LIKE or UNLIKE; userNum is added only when a user is logged in.
	 */
	public static String likeImg(Context context,int mykey,String like) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("mykey", "" + mykey);
		map.put("like", like);
		map
				.put("uid", AndroidUtil.getUdid(context));
		UserInfo ui = MyApp.getInstance().getUserInfo();
		if(ui != null)
		    map.put("userNum", String.valueOf(ui.getId()));
		return httpGet(context,"likeImg.php", map);
	}

	/**
	 * Uses POST, so the comment text goes in the form body rather than the query string.
	 */
	public static String commentImg(Context context,String mykey,String content) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("mykey", mykey);
		map.put("content", content);
		UserInfo ui = MyApp.getInstance().getUserInfo();
		if(ui != null)
		    map.put("userNum", String.valueOf(ui.getId()));
		map.put("uid", AndroidUtil.getUdid(context));
		return httpPost(context,"commentImg.php", map);
	}

	/**
	 * The last-update time is stored per item, keyed by mykey, so each item's comments are
	 * refreshed on their own.
	 */
	public static String getCommentImg(Context context,String mykey,String act,String lastcommentid) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", AndroidUtil.getUdid(context));
		map.put("mykey", mykey);
		map.put("act", act);
		map.put("lastcommentid", lastcommentid);
		String commentlastupdatetime = SharedPreferenceUtil.readCommentlastupdatetime(mykey);
		map.put("commentlastupdatetime", commentlastupdatetime);
		return httpGet(context,"getCommentsImg.php", map);
	}

	public static String likeCommentImg(Context context,String commentid,String like,String mykey) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("mykey", mykey);
		map.put("like", like);
		map.put("commentid", commentid);
		map
				.put("uid", AndroidUtil.getUdid(context));

		return httpGet(context,"likeCommentImg.php", map);
	}

	/**
	 * True only when the reply parses as JSON with status "1"; null, empty or unparsable replies
	 * give false.
	 */
	public static boolean reportCommentImg(Context context,String userNum,String id) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", AndroidUtil.getUdid(context));
		map.put("userNum", userNum);
		map.put("id", id);
		map.put("content", "2");
		map.put("class", "1");

        String result = httpGet(context,"reportCommentImg.php", map);
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject json = new JSONObject(result);
				String status = json.optString("status");
                if("1".equals(status))
                	return true;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return false;
	}

	/**
	 * 删除作品
	 * @param context
	 * @param userNum
	 * @param mykey
	 * @return
	 */
	public static boolean deleteImgData(Context context,String userNum,int mykey) {
		// Same status check as reportCommentImg: only a JSON status of "1" returns true.
		Map<String, String> map = new HashMap<String, String>();
		map.put("mykey", String.valueOf(mykey));
		map.put("userNum", userNum);
		map.put("uid", AndroidUtil.getUdid(context));

		String result = httpGet(context,"deleteImgData.php", map);
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject json = new JSONObject(result);
				String status = json.optString("status");
                if("1".equals(status))
                	return true;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return false;
	}

	/**
	 * 登录
	 * @param context
	 * @param account
	 * @param passwd
	 * @return
	 */
	public static String userSignin(Context context,String account,String passwd,int regtype) {
		// Sent by POST so the credentials are in the form body; regtype is one of the REGTYPE
		// constants.
		Map<String, String> map = new HashMap<String, String>();
		map.put("account", account);
		map.put("passwd", passwd);
		map.put("regtype", String.valueOf(regtype));
		map.put("uid", AndroidUtil.getUdid(context));
		return httpPost(context,"userSignin.php", map);
	}

	/**
	 * 注册
	 * @param context
	 * @param account
	 * @param passwd
	 * @param nickname
	 * @param avatar
     * @return
     */
	public static String userRegister(Context context,String account,String passwd,String nickname,String avatar,int regtype) {
		// Like userSignin, plus nickname, avatar and app version.
		Map<String, String> map = new HashMap<String, String>();
		map.put("account", account);
		map.put("passwd", passwd);
		map.put("nickname", nickname);
		map.put("avatar", avatar);
		map.put("regtype", String.valueOf(regtype));
		map.put("version", UpdateUtils.getVersionName(context));
		map.put("uid", AndroidUtil.getUdid(context));
		return httpPost(context,"userRegister.php", map);
	}


	/**
	 * http get
	 * @param url
	 * @param map
     * @return
     */
	public static String httpGet(Context context,String url, Map<String, String> map) {
		// Returns null when offline, when no base URL is stored, on a non-200 status, or on any
		// Exception or Error.
		String result = null;
		boolean isNetConnected = isNetworkConnected(context);
		if(!isNetConnected)
			return result;

		getAppUrl(context);
		String  baseUrl = SharedPreferenceUtil.readBaseUrl();
		if (TextUtils.isEmpty(baseUrl)) {
			return result;
		}
		String para = "";
		if (map != null) {
			// HashMap gives no fixed order to the parameters; values pass through String.valueOf,
			// so a null value is sent as "null", and keys are not encoded.
			for (String key : map.keySet()) {
				String value = map.get(key);
				try {
					value = URLEncoder.encode(String.valueOf(value), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				para += "&" + key + "=" + value;
			}
		}
		// Drops the leading "&", e.g. "&a=1&b=2" becomes "?a=1&b=2"; an empty map adds no query.
		if (!TextUtils.isEmpty(para))
			para = "?" + para.substring(1);
		// The script name is appended directly to the stored base URL with no separator added.
		url = baseUrl + url + para;
		Log.i("demo1","url:"+url);
		try {
			DefaultHttpClient client = getHttpClient();
			// Sets the same 10000 ms timeouts getHttpClient already applied, using the raw
			// parameter names.
			client.getParams().setParameter("http.connection.timeout", 10000);
			client.getParams().setParameter("http.socket.timeout", 10000);
			HttpGet hget = new HttpGet(url);
			HttpResponse response = client.execute(hget);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
            e.printStackTrace();
		}catch (Error e){
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 自定义timeout时间的http post
	 * @param url
	 * @param map
	 * @param timeOutC
	 * @param timeOutS
     * @return
     */
	public static String httpPost(Context context,String url, Map<String, String> map,int timeOutC,int timeOutS) {
		// Same early null returns as httpGet; the fields go as a UTF-8 form body, and a null or
		// empty map sends none.
		String result = null;
		boolean isNetConnected = isNetworkConnected(context);
		if(!isNetConnected)
			return result;

		getAppUrl(context);
		String  baseUrl = SharedPreferenceUtil.readBaseUrl();
		if (TextUtils.isEmpty(baseUrl)) {
			return result;
		}
		try {
			DefaultHttpClient client = getHttpClient();
			// The caller's timeouts replace the 10000 ms defaults from getHttpClient.
			client.getParams().setParameter("http.connection.timeout", timeOutC);
			client.getParams().setParameter("http.socket.timeout", timeOutS);
			HttpPost hpost = new HttpPost(baseUrl + url);
			if (map != null && !map.isEmpty()) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				Set<String> keys = map.keySet();
				for (String key : keys) {
					NameValuePair pair = new BasicNameValuePair(key,
							map.get(key));
					params.add(pair);
				}
				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				hpost.setEntity(entity);
			}
			HttpResponse response = client.execute(hpost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e){
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * http post
	 * @param url
	 * @param map
     * @return
     */
	public static String httpPost(Context context,String url, Map<String, String> map) {
		// Default form of httpPost with 10000 ms connect and read timeouts.
		return httpPost(context,url,map,10000,10000);
	}



}
