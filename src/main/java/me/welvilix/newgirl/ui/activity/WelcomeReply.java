/*
 * Builds the developer reply shown first in feedback by parsing a JSON template and overwriting
 * its content with the localized welcome text and its datetime with the time feedback was first
 * opened. That time is saved to preferences on the first call and reused afterwards, so the reply
 * keeps one timestamp.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;

import com.umeng.fb.model.DevReply;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeReply extends DevReply {
	public static final String FIRST_FEEDBACK = "FIRST_FEEDBACK";

	public static final String DEV_JSON = 
			"{\"content\":\"ha\",\"user_name\":\"sample_user\",\"status\":\"not_sent\",\"reply_id\":\"RP14000614825196228\",\"appkey\":\"YOUR_UMENG_APPKEY\",\"user_id\":\"YOUR_USER_ID\",\"feedback_id\":\"YOUR_FEEDBACK_ID\",\"datetime\":\"2014-05-14 17:58:02\",\"type\":\"dev_reply\"}";

	/**
	 * Private, so instances come only from getWelcomeReply.
	 */
	private WelcomeReply(JSONObject json) throws JSONException {
		super(json);
	}

	@SuppressLint("SimpleDateFormat")
	public static WelcomeReply getWelcomeReply(Context context) throws JSONException {
		JSONObject json = new JSONObject(DEV_JSON);
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long time = SharedPreferenceUtil.readFeedFirst();
		// A stored value of 0 means no time is recorded yet. The first call stores the current
		// time, and every later call formats that same stored time.
		if(time == 0) {
			time = System.currentTimeMillis();
			SharedPreferenceUtil.editFeedFirst(time);
		}
		String newTime = sf.format(new Date(time));
		json.put("content", context.getString(R.string.feedback_welcome));
		json.put("datetime", newTime);
		return new WelcomeReply(json);
	}
}
