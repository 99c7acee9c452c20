/*
 * Builds one ongoing notification for a timer and posts or cancels it through the
 * NotificationManager. The constructor fills the Notification once by calling the hooks in order:
 * icon, tap intent, content view, flags. The content view step calls the subclass's getLayout,
 * setViews and setButtons in turn. All instances share one notification ID, so posting a new one
 * replaces the previous one and cancel removes whichever is showing.
 */
package com.jalrerix.foobar2000controller.common.timer.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.timer.TimerC;
import com.jalrerix.foobar2000controller.common.timer.TimerReceiverService;

import java.util.Calendar;

public abstract class BaseTimerNotification {

	/**
	 * Fixed ID shared by every instance; notify and cancel both use it.
	 */
	public static final int NOTIFICATION = 324248453;

	private Notification mNotification;
	private Context mContext;
	private TimerC mTimer;

	public BaseTimerNotification(TimerC timer, Context context) {
		// Context and timer are stored before the hooks run because subclass hooks read them
		// through getContext and getTimer while the subclass constructor has not yet finished.
		mContext = context;
		mTimer   = timer;
		mNotification = new Notification();
		mNotification.icon = setIcon();
		mNotification.contentIntent = setContentIntent();
		mNotification.contentView = setContentView();
		mNotification.flags = setFlags();
	}

	public void showNotification(){
		getNotificationManager().notify(NOTIFICATION, mNotification);
	}

	public long getRemainingTime(){
		Calendar now = Calendar.getInstance();
		// Milliseconds until the timer's target time; negative once that time has passed.
		long remaining = mTimer.getMillis() - now.getTimeInMillis();
		return remaining;
	}

	public String getReaminingTimeFormatted(){
		// Whole minutes, zero-padded to two digits: 125000 ms gives 2, printed as 02.
		return String.format("%02d", getRemainingTime() / 60000);
	}

	protected int setFlags() {
		return Notification.FLAG_ONGOING_EVENT;
	}

	protected int setIcon() {
		return R.drawable.perm_group_system_clock;
	}

	protected Context getContext(){
		return mContext;
	}

	protected TimerC getTimer(){
		return mTimer;
	}

	public NotificationManager getNotificationManager(){
		return (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void cancel(){
		getNotificationManager().cancel(NOTIFICATION);
	}

	protected RemoteViews setContentView() {
		RemoteViews contentView = new RemoteViews(getContext().getPackageName(),  getLayout());
		contentView = setViews(contentView);
		return setButtons(contentView);
	}

	protected PendingIntent setContentIntent(){
		Intent notificationIntent = new Intent(getContext(), TimerReceiverService.class );
		notificationIntent.setAction("cancelTimer");
		// Tapping the notification body sends the cancelTimer action to the service with no
		// extras.
		PendingIntent contentIntent = PendingIntent.getService(getContext(), 0, notificationIntent, 0);
		return contentIntent;
	}

	protected abstract int getLayout();
	protected abstract RemoteViews setViews(RemoteViews contentView);
	protected abstract RemoteViews setButtons(RemoteViews contentView);

}
