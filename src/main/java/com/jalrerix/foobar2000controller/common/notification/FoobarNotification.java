/*
 * Base for the app's player notifications, with shared fields that subclasses fill in and three
 * showNotification variants they must provide. All of them post under the single id NOTIFICATION,
 * so a newer notification replaces the one shown and cancel removes whichever is up. It also posts
 * a plain "disconnected" notice for a server under that same id.
 */
package com.jalrerix.foobar2000controller.common.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.jalrerix.foobar2000controller.MainActivity;
import com.jalrerix.foobar2000controller.R;

public abstract class FoobarNotification {
	/**
	 * Shared by every subclass and by the disconnected notice, so only one of them is shown at a
	 * time.
	 */
	public static final int NOTIFICATION = 321648413;
	protected String mTitle;
	protected String mSubtitle;
	protected int mSmall_image;
	protected Bitmap mBig_image;
	protected int mPlaying_status;
	/**
	 * -1 in this field means "no resource image" for the subclasses that read it.
	 */
	protected int mBig_image_res;
	
	protected NotificationManager mNotificationManager;
	protected Notification mNotification;
	protected Context mContext;
	
	/**
	 * Needs mNotificationManager, set by a subclass constructor or by
	 * showDisconnectedNotification.
	 */
	public void cancel(){
		mNotificationManager.cancel(NOTIFICATION);
	}
	
	public void showDisconnectedNotification(Context context, String server_name, String server_ip){
		mContext = context;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification(R.drawable.notification_bar, null, System.currentTimeMillis());
	
		final PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, 
		new Intent(mContext, MainActivity.class), 0);
		
		final String expandedText = mContext.getText(R.string.disconnected).toString();
		final String expandedTitle = server_name + " ( " + server_ip + " )";
		
		mNotification.setLatestEventInfo(mContext, expandedText, expandedTitle, contentIntent);
		mNotification.flags = -1;
		// This value replaces the one above. Only-alert-once keeps a repost under the same id from
		// alerting again, and without the ongoing flag the user can dismiss it.
		mNotification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		mNotificationManager.notify(NOTIFICATION, mNotification);
	}
	
	public String getTitle() {
		return mTitle;
	}

	public String getSubtitle() {
		return mSubtitle;
	}

	public int getPlayingStatus() {
		return mPlaying_status;
	}
	
	public abstract void showNotification(String title, String subtitle, Bitmap big_image, int playing_status);
	public abstract void showNotification(String title, String subtitle, int big_image, Bitmap big_image_bmp, int playing_status);
	public abstract void showNotification(String title, String subtitle, int big_image, int playing_status);
}
