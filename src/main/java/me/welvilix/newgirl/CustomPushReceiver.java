/*
 * Handles XG push callbacks, of which only onTextMessage does anything. It starts
 * NotificationTask, which checks the message's custom content on a worker thread. Then, on the
 * main thread, it posts a notification that opens DrawActivity with that content as the "result"
 * extra. Each notification uses id 1 and request code 1, so a later push replaces the earlier
 * notification and its PendingIntent extras are refreshed.
 */
package me.welvilix.newgirl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.ui.activity.DrawActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义的推送接收器.
 */
public class CustomPushReceiver extends XGPushBaseReceiver {

	/**
	 * Assigned only just before a notification is posted.
	 */
	private NotificationManager notificationManager;

	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result) {

	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {

	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {

	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {

	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {

		// A missing context or message is dropped without starting a task.
		if (context == null || message == null) {
			return;
		}
		new NotificationTask(context,message).execute();
	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult result) {

	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult result) {

	}

	/**
	 * Shows a notification only when the message's custom content is JSON of a kind DrawActivity
	 * handles (its "result" extra): an update push or a picture for ShowPicActivity.
	 */
	private class NotificationTask extends AsyncTask<Void, Void, Boolean> {
		private Context context;
		/**
		 * Kept in the task so onPostExecute can read the title, content and custom content after
		 * the check.
		 */
		private XGPushTextMessage message;

		public NotificationTask(Context context, XGPushTextMessage message) {
			this.context = context;
			this.message = message;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return verifyMessage(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showNotification(result);
		}

		/**
		 * For example, {"type":"pushUpdate"} passes, the bare text pushUpdate fails because it is
		 * not JSON, and valid JSON containing neither word fails.
		 */
		protected Boolean verifyMessage(Void... params) {
			Boolean result = false;
			try {
				String customContent = message.getCustomContent();
				// The parsed object is thrown away; parsing only proves the text is a JSON object.
				new JSONObject(customContent);
				// The same tests as DrawActivity makes on "result".
				result = customContent.contains("pushUpdate") || customContent.contains("ShowPicActivity");
			} catch (JSONException e) {
				result = false;
				e.printStackTrace();
			}
			return result;
		}

		protected void showNotification(Boolean verifyResult) {
			if (verifyResult) {
				// 通知栏标题
				String title = message.getTitle();
				// 通知栏内容
				String content = message.getContent();
				// 自定义内容
				String customContent = message.getCustomContent();
				Log.i("test", "customContent:" + customContent);

				// A notification needs all three strings; if any is empty, nothing is shown even
				// after the check passed.
				if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)
						&& !TextUtils.isEmpty(customContent)) {

					notificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);

					Log.i("test", "Build.VERSION.SDK_INT:"+ Build.VERSION.SDK_INT);

					NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

					// The expanded big-text style is applied only on Jelly Bean (API 16) and
					// later.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
						bigTextStyle.bigText(content);
						builder.setStyle(bigTextStyle);

					}

					Intent intent = new Intent(context, DrawActivity.class);

					intent.putExtra("result", customContent);

					builder.setLargeIcon(
							BitmapFactory
									.decodeResource(
											context.getResources(),
											R.drawable.ic_launcher))
							.setTicker(context.getString(R.string.new_msg))
							.setContentTitle(title).setContentText(content)
							.setSmallIcon(R.drawable.ic_launcher)
							.setDefaults(Notification.DEFAULT_ALL)
							.setPriority(Notification.PRIORITY_MAX)
							.setWhen(System.currentTimeMillis())
							.setContentIntent(
									PendingIntent.getActivity(context,
											1, intent,
											PendingIntent.FLAG_UPDATE_CURRENT))
							.setAutoCancel(true);

					// The fixed id 1 means a new push replaces the previous notification instead
					// of stacking beside it.
					notificationManager.notify(1, builder.build());

				}
			}
		}

	}

}
