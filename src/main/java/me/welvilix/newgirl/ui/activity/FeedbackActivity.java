/*
 * Shows the user's feedback conversation from the Umeng feedback library as a chat list and lets
 * the user send new replies. onCreate fetches the default conversation, builds the adapter (which
 * loads the stored replies plus a welcome reply), then starts a sync. Sending a reply adds it to
 * the conversation and syncs again. Each SyncCallback calls the adapter's notifyDataSetChanged,
 * which reloads the list from the conversation before redrawing. If any setup step throws, the
 * activity finishes.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import me.welvilix.mygirl.R;

import org.json.JSONException;

public class FeedbackActivity extends Activity implements View.OnClickListener{

	/**
	 * 10 × 60 × 60 × 1000 = 36,000,000 ms, which is 10 hours.
	 */
	private static final long REPLY_GAP_MS = 10 * 60 * 60 * 1000;
	
	private FeedbackAgent feedbackAgent;
	/**
	 * Set once in onCreate and shared by the adapter, which reads its reply list, and by
	 * syncConversation.
	 */
	private Conversation conversation;
	
	private ListView replyList;
	EditText replyInput;
	ReplyAdapter replyAdapter;
	
	RelativeLayout titleBar;
	int width;
	int height;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.umeng_fb_activity_conversation);
		// Views are wired after the first sync starts, so an exception in any earlier step leaves
		// no listeners set before the activity finishes.
		try {
			feedbackAgent = new FeedbackAgent(this);
			conversation = feedbackAgent.getDefaultConversation();
			replyList = (ListView) findViewById(R.id.umeng_fb_reply_list);
			// The adapter's constructor already loads the replies held locally, so the list shows
			// them before the first sync reports back.
			replyAdapter = new ReplyAdapter(this);
			replyList.setAdapter(replyAdapter);
			syncConversation();
			
			findViewById(R.id.title_btn_back).setOnClickListener(this);
			
			replyInput = (EditText) findViewById(R.id.umeng_fb_reply_content);
			findViewById(R.id.umeng_fb_send).setOnClickListener(this);
			
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}
	
	/**
	 * Each sync gets its own callback. Whether the library reports a received developer reply or a
	 * sent user reply, the callback triggers the same adapter reload.
	 */
	void syncConversation() {
		SyncCallback replyCallback = new SyncCallback(this);
		conversation.sync(replyCallback);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.umeng_fb_title:
			finish();
			break;
		case R.id.umeng_fb_back:
			finish();
			break;
		case R.id.umeng_fb_send:
			String replyText = replyInput.getEditableText().toString().trim();
			// Whitespace-only input is ignored. The field is cleared and the reply added before
			// sync, so the new reply is part of what gets synced.
			if (!replyText.isEmpty()) {
				replyInput.getEditableText().clear();
				conversation.addUserReply(replyText);
				syncConversation();
				
				// getSystemService may return null, so the keyboard is hidden only when a manager
				// is found.
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(replyInput.getWindowToken(), 0);
				}
			}
			break;
		case R.id.title_btn_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	class ReplyAdapter extends BaseAdapter {

		Context context;
		LayoutInflater inflater;
		DateFormat dateFormat;

		/**
		 * Reassigned on every loadReplies, so getCount and getView always read the list from the
		 * latest reload.
		 */
		List<Reply> replies;

		public ReplyAdapter(Context context) {
			super();
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			// Built once per adapter with the device's default locale and reused for every row.
			dateFormat = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
			loadReplies();
		}

		private void loadReplies() {
			// A welcome reply is inserted at index 0 of the conversation's list, ahead of the
			// stored replies.
			replies = conversation.getReplyList();
			try {
				Reply welcomeMsg = WelcomeReply.getWelcomeReply(FeedbackActivity.this);
				replies.add(0, welcomeMsg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Reloads replies before the base notification, so the count and rows reflect the
		 * conversation at that moment.
		 */
		@Override
		public void notifyDataSetChanged() {
			loadReplies();
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return replies.size();
		}

		@Override
		public Object getItem(int position) {
			return replies.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so a row's id changes whenever replies are inserted
			// ahead of it.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReplyHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.umeng_fb_list_item,
						null);
				holder = new ReplyHolder();
				holder.dateView = (TextView) convertView
						.findViewById(R.id.umeng_fb_reply_date);
				holder.userContentView = (TextView) convertView
						.findViewById(R.id.umeng_fb_reply_content_user);
				holder.devContentView = (TextView) convertView
						.findViewById(R.id.umeng_fb_reply_content_dev);
				holder.userLayout = convertView.findViewById(R.id.umeng_fb_reply_user);
				holder.devLayout = convertView.findViewById(R.id.umeng_fb_reply_dev);
				convertView.setTag(holder);
			} else {
				holder = (ReplyHolder) convertView.getTag();
			}

			Reply reply = replies.get(position);
			// Rows are recycled, so both branches set visibility on both layouts.
			if (reply instanceof DevReply) {
				holder.userLayout.setVisibility(View.GONE);
				holder.devLayout.setVisibility(View.VISIBLE);
				holder.devContentView.setText(reply.getContent());
			} else {
				holder.userLayout.setVisibility(View.VISIBLE);
				holder.devLayout.setVisibility(View.GONE);
				holder.userContentView.setText(reply.getContent());
			}

			// The date uses month and day without leading zeros and a 24-hour clock.
			if (isGapBefore(position)) {
				holder.dateView.setText(dateFormat.format(reply.getDatetime()));
				holder.dateView.setVisibility(View.VISIBLE);
			} else {
				holder.dateView.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * The first row always shows its date. Other rows show it only when more than 10 hours
		 * have passed since the previous reply.
		 */
		private boolean isGapBefore(int position) {
			if (position == 0)
				return true;
			// Row 1 is compared with the welcome reply at index 0. Example: a gap of 36,000,001 ms
			// shows the date, while exactly 36,000,000 ms does not, because the test is strict.
			long t1 = replies.get(position).getDatetime().getTime();
			long t2 = replies.get(position - 1).getDatetime().getTime();
			long gap = t1 - t2;
			return gap > REPLY_GAP_MS;
		}

		class ReplyHolder {
			TextView dateView;
			TextView userContentView;
			TextView devContentView;
			View userLayout;
			View devLayout;
		}
	}

	/**
	 * Shows the conversation again once a sync has finished.
	 */
	static class SyncCallback implements Conversation.SyncListener {
		/**
		 * Kept so the callback can reach replyAdapter, which is read only when the library reports
		 * a result.
		 */
		private final FeedbackActivity activity;

		SyncCallback(FeedbackActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceiveDevReply(List<DevReply> replies) {
			activity.replyAdapter.notifyDataSetChanged();
		}

		@Override
		public void onSendUserReply(List<Reply> replies) {
			activity.replyAdapter.notifyDataSetChanged();
		}
	}
}
