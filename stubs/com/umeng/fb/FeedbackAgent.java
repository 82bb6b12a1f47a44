// Stand-in for the Umeng feedback SDK (com.umeng.fb): the feedback conversation kept on this device.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public Conversation getDefaultConversation() {
		return new Conversation(context);
	}

	/** Umeng's own feedback screen is not part of the stand-in; the app's subclass opens its own. */
	public void startFeedbackActivity() {
	}
}
