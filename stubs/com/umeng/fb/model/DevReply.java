// Stand-in for the Umeng feedback SDK (com.umeng.fb): a reply from the developer.
package com.umeng.fb.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DevReply extends Reply {
	public DevReply(JSONObject json) throws JSONException {
		super(json);
	}
}
