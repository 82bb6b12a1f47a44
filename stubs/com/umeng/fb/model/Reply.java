// Stand-in for the Umeng feedback SDK (com.umeng.fb): one reply of a conversation, kept as its JSON.
package com.umeng.fb.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Reply {
	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	final JSONObject json;
	private final String content;
	private final Date datetime;

	Reply(JSONObject json) throws JSONException {
		this.json = json;
		content = json.getString("content");
		try {
			datetime = new SimpleDateFormat(DATE_FORMAT).parse(json.getString("datetime"));
		} catch (ParseException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public String getContent() {
		return content;
	}

	public Date getDatetime() {
		return datetime;
	}
}
