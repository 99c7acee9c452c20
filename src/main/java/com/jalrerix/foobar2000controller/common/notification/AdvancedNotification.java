/*
 * Builds and posts a custom-layout player notification with cover art, title, subtitle and
 * previous, play/pause and next buttons. The constructors only fill the fields and create a bare
 * Notification. Posting happens in showNotification, whose two short overloads forward to the
 * five-argument form using -1 for "no resource" and null for "no bitmap". Each button fires a
 * PendingIntent to RequestService carrying a command in the "request" extra.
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
import com.jalrerix.foobar2000controller.common.Foovar;
import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.activity.Preferences;
import com.jalrerix.foobar2000controller.common.service.RequestService;

public class AdvancedNotification extends FoobarNotification{
	
	/**
	 * Stores the initial values and prepares the notification object but posts nothing;
	 * showNotification does that.
	 */
	public AdvancedNotification(String title, String subtitle, Bitmap big_image, int small_image, int playing_status, Context context){
		this.mContext = context;
		this.mTitle = title;
		this.mSubtitle = subtitle;
		this.mPlaying_status = playing_status;
		this.mSmall_image = small_image;
		this.mBig_image = big_image;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		this.mNotification = new Notification(mSmall_image, null, System.currentTimeMillis());
	}
	
	public AdvancedNotification(int small_image, Context context){
		mSmall_image = small_image;
		mContext = context;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification(mSmall_image, null, System.currentTimeMillis());
	}
	
	private Context getApplicationContext() {
		return mContext;
	}

	/**
	 * Passing -1 as the resource marks the bitmap as the image to show.
	 */
	public void showNotification(String title, String subtitle, Bitmap big_image, int playing_status){
		showNotification(title, subtitle, -1, big_image, playing_status);
	}
	
	/**
	 * Passing a null bitmap leaves the resource argument to decide the image.
	 */
	public void showNotification(String title, String subtitle, int big_image, int playing_status){
		showNotification(title, subtitle, big_image, null, playing_status);
	}
	
	/**
	 * Image rule: a bitmap with resource -1 shows the bitmap, and any other resource value shows
	 * the fixed no-cover drawable. With a null bitmap and -1, the layout's own image stays. The
	 * play button shows the play icon when stopped or paused, and the pause icon otherwise.
	 */
	public void showNotification(String title, String subtitle, int big_image, Bitmap big_image_bmp, int playing_status){
		this.mTitle = title;
		this.mSubtitle = subtitle;
		this.mPlaying_status = playing_status;
		this.mBig_image = big_image_bmp;
		this.mBig_image_res = big_image;
		
		//RemoteViews
		RemoteViews contentView = 
		new RemoteViews(mContext.getPackageName(), R.layout.advanced_notification);
		//Image
		if(mBig_image != null && mBig_image_res == -1){
			contentView.setImageViewBitmap(R.id.notificationSmallImage, mBig_image);
		}
		else if(mBig_image_res != -1){
			contentView.setImageViewResource(R.id.notificationSmallImage, R.drawable.nocover_notification);
		}
		//Text
		contentView.setTextViewText(R.id.notificationTitle, mTitle);
		contentView.setTextViewText(R.id.notificationSubtitle, mSubtitle);
		//Buttons
		if(mPlaying_status == PlayControl.STOPED || mPlaying_status == PlayControl.PAUSED){
			contentView.setImageViewResource(R.id.notificationPlayButton, R.drawable.ic_media_play);
		}
		else{
			contentView.setImageViewResource(R.id.notificationPlayButton, R.drawable.ic_media_pause);
		}
		mNotification.contentView = contentView;
		
		//Intents
		//GoTO App
		Intent notificationIntent = new Intent(mContext, MainActivity.class);
		// Request code 0 for the activity intent; the service intents use 0, 1 and 2.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
		mNotification.contentIntent = contentIntent;
		//playIntent
		Intent playIntent = new Intent(getApplicationContext(), RequestService.class);
		playIntent.putExtra("request", Foovar.PLAY_PAUSE_CMD);
		// Only the play/pause intent asks RequestService to refresh the notification afterwards.
		playIntent.putExtra("update_notification", 1);
		// Saves the status shown now, so it can be read when the play button is pressed.
		Preferences.putIntPreference("playing_status", mPlaying_status, getApplicationContext());
		// Android matches PendingIntents without comparing extras, so each service intent needs
		// its own request code (0, 1, 2); with a shared code, one PendingIntent would be reused
		// for all three buttons.
		PendingIntent playPendingIntent = PendingIntent.getService(getApplicationContext(), 0, playIntent, 0);
		contentView.setOnClickPendingIntent(R.id.notificationPlayButton, playPendingIntent);
		//nextIntent
		Intent nextIntent = new Intent(getApplicationContext(), RequestService.class);
		nextIntent.putExtra("request", Foovar.NEXT_SONG_CMD);
		PendingIntent nextPendingIntent = PendingIntent.getService(getApplicationContext(), 1, nextIntent, 0);
		contentView.setOnClickPendingIntent(R.id.notificationNextButton, nextPendingIntent);
		//previousIntent
		Intent previousIntent = new Intent(getApplicationContext(), RequestService.class);
		previousIntent.putExtra("request", Foovar.PREVIOUS_SONG_CMD);
		PendingIntent previousPendingIntent = PendingIntent.getService(getApplicationContext(), 2, previousIntent, 0);
		contentView.setOnClickPendingIntent(R.id.notificationPreviousButton, previousPendingIntent);
		
		// Replaces any earlier flags; the ongoing flag keeps the user from dismissing the
		// notification.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		
		try {
			// Uses the shared NOTIFICATION id, so each call replaces the one already shown; any
			// exception from notify is only logged.
			mNotificationManager.notify(NOTIFICATION, mNotification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
