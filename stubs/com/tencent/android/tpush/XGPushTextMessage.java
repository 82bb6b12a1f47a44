// Stand-in for Tencent XG push (com.tencent.android.tpush): a pushed message, from the extras title, content, custom_content.
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushTextMessage {
	private final String title, content, customContent;

	XGPushTextMessage(Intent intent) {
		title = extra(intent, "title");
		content = extra(intent, "content");
		customContent = extra(intent, "custom_content");
	}

	private static String extra(Intent intent, String name) {
		String value = intent.getStringExtra(name);
		return value == null ? "" : value;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCustomContent() {
		return customContent;
	}
}
