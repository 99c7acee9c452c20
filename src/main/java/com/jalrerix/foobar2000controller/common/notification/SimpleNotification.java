/*
 * Posts a text-and-image notification with no control buttons, styled with colors and sizes from
 * PreFroyoNotificationStyleDiscover. It uses the same image rule and overload forwarding as the
 * button layout, -1 meaning no resource and null meaning no bitmap. Tapping it opens MainActivity.
 */
package com.jalrerix.foobar2000controller.common.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.jalrerix.foobar2000controller.MainActivity;
import com.jalrerix.foobar2000controller.R;

public class SimpleNotification extends FoobarNotification{
	
	/**
	 * Only stores values and prepares the notification object; showNotification posts it.
	 */
	public SimpleNotification(String title, String subtitle, Bitmap big_image, int small_image, int playing_status, Context context){
		this.mContext = context;
		this.mTitle = title;
		this.mSubtitle = subtitle;
		this.mPlaying_status = playing_status;
		this.mSmall_image = small_image;
		this.mBig_image = big_image;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		this.mNotification = new Notification(mSmall_image, null, System.currentTimeMillis());
	}
	
	public SimpleNotification(int small_image, Context context){
		mSmall_image = small_image;
		mContext = context;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification(mSmall_image, null, System.currentTimeMillis());
	}
	
	public void showNotification(String title, String subtitle, Bitmap big_image, int playing_status){
		showNotification(title, subtitle, -1, big_image, playing_status);
	}
	
	public void showNotification(String title, String subtitle, int big_image, int playing_status){
		showNotification(title, subtitle, big_image, null, playing_status);
	}
	
	/**
	 * A bitmap with resource -1 shows the bitmap, and any other resource shows the fixed no-cover
	 * drawable; with neither, the layout's image stays.
	 */
	public void showNotification(String title, String subtitle, int big_image, Bitmap big_image_bmp, int playing_status){
		this.mTitle = title;
		this.mSubtitle = subtitle;
		this.mPlaying_status = playing_status;
		this.mBig_image = big_image_bmp;
		this.mBig_image_res = big_image;
		//RemoteViews
		RemoteViews contentView = 
		new RemoteViews(mContext.getPackageName(), R.layout.simple_notification);
		//Image
		if(mBig_image != null && mBig_image_res == -1){
			contentView.setImageViewBitmap(R.id.notificationSmallImage, mBig_image);
		}
		else if(mBig_image_res != -1){
			contentView.setImageViewResource(R.id.notificationSmallImage, R.drawable.nocover_notification);
		}
		//Text
		PreFroyoNotificationStyleDiscover helper = new PreFroyoNotificationStyleDiscover(mContext);
		contentView.setTextViewText(R.id.notificationTitle, mTitle);
		contentView.setTextColor(R.id.notificationTitle, helper.getTitleColor());
		// setFloat calls the TextView's setTextSize(float) through the RemoteViews mechanism,
		// since RemoteViews have no direct size setter.
		contentView.setFloat(R.id.notificationTitle, "setTextSize", helper.getTitleSize());
		contentView.setTextViewText(R.id.notificationSubtitle, mSubtitle);
		contentView.setTextColor(R.id.notificationSubtitle, helper.getTextColor());
		contentView.setFloat(R.id.notificationSubtitle, "setTextSize", helper.getTextSize());
		
		mNotification.contentView = contentView;
		
		//GoTO App
		Intent notificationIntent = new Intent(mContext, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
		mNotification.contentIntent = contentIntent;
		// Only the ongoing flag is kept, so the user cannot dismiss the notification.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		
		try {
			// Uses the shared id, so it replaces any player or disconnected notification;
			// exceptions from notify are only logged.
			mNotificationManager.notify(NOTIFICATION, mNotification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
