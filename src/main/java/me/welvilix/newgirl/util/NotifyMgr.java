/*
 * Posts the app's new-version notification through a lazily created singleton that holds the
 * application context from MyApp. showUpdateNotify fills a custom layout with the given text and
 * sets sound, maximum priority and a ticker. It also attaches a tap action that starts
 * NotifyService.
 */
package me.welvilix.newgirl.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.NotifyService;

public class NotifyMgr {
	
	/**
	 * 01 is an octal literal equal to 1; because every call reuses this id, each new notification
	 * replaces the one already shown.
	 */
	private static final int NOTIFY_UPDATE = 01;
	private static volatile NotifyMgr instance = null;
	private Context mContext;
	private NotifyMgr() {
		mContext = MyApp.app();
	}
	
	public static NotifyMgr getInstance(){
		// Double-checked locking: the volatile field lets the unsynchronized first check see a
		// fully built instance, and the second check inside the lock stops two threads from each
		// constructing one.
		if(instance == null){
			synchronized (NotifyMgr.class) {
				if(instance == null){
					instance = new NotifyMgr();
				}
			}
		}
		
		return instance;
	}
	
	public void showUpdateNotify(String content){
		
		NotificationManager nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(mContext);
        RemoteViews rv = new RemoteViews(mContext.getPackageName(),R.layout.notify_update);
        rv.setTextViewText(R.id.tv_msg, content);
        
        nb.setSmallIcon(R.drawable.ic_launcher);
        nb.setDefaults(Notification.DEFAULT_SOUND);
        nb.setTicker(mContext.getString(R.string.new_version_title));
        nb.setPriority(Notification.PRIORITY_MAX);
        nb.setContent(rv);
        
        Intent intent = new Intent(mContext,
				NotifyService.class);
		// Tapping starts NotifyService with TYPE_DOWNLOAD. Request code 2 with FLAG_UPDATE_CURRENT keeps
		// a single PendingIntent and refreshes its extras.
		intent.putExtra(NotifyService.EXTRA_TYPE, NotifyService.TYPE_DOWNLOAD);
		PendingIntent pIntent = PendingIntent.getService(
				mContext, 2, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
        nb.setContentIntent(pIntent);
        
        Notification notify = nb.build();
        // This assigns rather than ORs, so auto-cancel is the only flag left, and tapping the
        // notification dismisses it.
        notify.flags = Notification.FLAG_AUTO_CANCEL;
        nm.notify(NOTIFY_UPDATE, notify);
	}
	
}
