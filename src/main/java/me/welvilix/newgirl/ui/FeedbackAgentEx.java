/*
 * Replaces the UMeng feedback screen with this app's FeedbackActivity.
 */
package me.welvilix.newgirl.ui;

import android.content.Context;
import android.content.Intent;

import com.umeng.fb.FeedbackAgent;

import me.welvilix.newgirl.ui.activity.FeedbackActivity;

/**
 * 扩展的反馈类, 用来跳转到自定义的反馈Activity.
 * 
 */
public class FeedbackAgentEx extends FeedbackAgent {

	private Context context;

	public FeedbackAgentEx(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Any exception from starting the activity is printed and swallowed, so the caller sees no
	 * error.
	 */
	@Override
	public void startFeedbackActivity() {
		try {
			Intent intent = new Intent();
			intent.setClass(context, FeedbackActivity.class);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
