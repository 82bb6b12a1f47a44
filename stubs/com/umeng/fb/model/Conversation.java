// Stand-in for the Umeng feedback SDK (com.umeng.fb): the conversation, kept in SharedPreferences.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replies are read once from SharedPreferences when the conversation is built, and the whole list
 * is written back after each change; bad stored JSON stops loading at the failing entry, keeping
 * the entries before it.
 */
public class Conversation {
	public interface SyncListener {
		void onReceiveDevReply(List<DevReply> replies);

		void onSendUserReply(List<Reply> replies);
	}

	private static final String KEY = "replies";
	private final SharedPreferences prefs;
	private final List<Reply> replies = new ArrayList<Reply>();

	public Conversation(Context context) {
		prefs = context.getSharedPreferences("umeng_fb", Context.MODE_PRIVATE);
		try {
			JSONArray array = new JSONArray(prefs.getString(KEY, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				replies.add("dev_reply".equals(json.optString("type")) ? new DevReply(json) : new Reply(json));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** A copy: callers add to it. */
	public List<Reply> getReplyList() {
		return new ArrayList<Reply>(replies);
	}

	public void addUserReply(String content) {
		try {
			JSONObject json = new JSONObject().put("content", content).put("type", "user_reply")
					.put("status", "not_sent")
					.put("datetime", new SimpleDateFormat(Reply.DATE_FORMAT).format(new Date()));
			replies.add(new Reply(json));
			save();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** There is no feedback server: marks the user's new replies as sent; no developer replies come. */
	public void sync(SyncListener listener) {
		List<Reply> sent = new ArrayList<Reply>();
		try {
			for (Reply reply : replies) {
				if ("not_sent".equals(reply.json.optString("status"))) {
					reply.json.put("status", "sent");
					sent.add(reply);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		save();
		listener.onSendUserReply(sent);
		listener.onReceiveDevReply(new ArrayList<DevReply>());
	}

	private void save() {
		JSONArray array = new JSONArray();
		for (Reply reply : replies) {
			array.put(reply.json);
		}
		prefs.edit().putString(KEY, array.toString()).commit();
	}
}
