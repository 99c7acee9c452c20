/*
 * Schedules one sleep-style timer through AlarmManager. At its trigger time the timer starts
 * TimerReceiverService with the parcelled action list. Callers build it with a time, add actions,
 * then call enqueue, which sets the alarm, shows a notification and records "timer_on". Every
 * timer shares one request code, so a new enqueue replaces a pending one, and cancel or reset can
 * be called from a fresh instance.
 */
package com.jalrerix.foobar2000controller.common.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.provider.Settings;
import android.widget.Toast;

import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.activity.Preferences;
import com.jalrerix.foobar2000controller.common.timer.notification.BaseTimerNotification;
import com.jalrerix.foobar2000controller.common.timer.notification.TimerNotificationFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimerC{
	
	public static final String ACTIONS = "actions";
	public static final String TIMER_INTENT_ACTION = "timer";
	public static final String CANCEL_TIMER_ACTION = "cancelTimer";
	private static final int REQUEST_CODE = 343252;
	
	private List<BaseTimerAction> mActions;
	private TimerCListener mListener;
	
	private Context mContext;
	private int mId;
	private int mTime;
	private int mUnit;
	private long mMillis;
	private boolean mShowDialog;
	
	/**
	 * Leaves mActions null and mMillis 0, so this form is only for cancel and reset.
	 */
	public TimerC(Context context){
		mContext = context;
		mId = REQUEST_CODE;
	}
	
	public TimerC(Context context, int time, int unit){
		this(context, time, unit, true);
	}
	
	public TimerC(Context context, int time, int unit, boolean showDialog){
		mActions = new ArrayList<BaseTimerAction>();
		mTime = time;
		mUnit = unit;
		mContext = context;
		mId = REQUEST_CODE;
		mShowDialog = showDialog;
		Calendar now = Calendar.getInstance();
		// unit is a Calendar field, so time 15 with Calendar.MINUTE at 10:00 gives a trigger of
		// 10:15.
		now.add(unit, time);
		mMillis = now.getTimeInMillis();
	}

	public void setTimerCListener(TimerCListener cl) {
		mListener = cl;
	}
	
	public void addAction(BaseTimerAction action) {
		mActions.add(action);
	}
	
	public List<BaseTimerAction> getActions() {
		return mActions;
	}
	
	public long getMillis() {
		return mMillis;
	}
	
	public String getTriggeredTimeFormatted() {
		Date date = new Date(mMillis);
		
		DateFormat df;
		String setting = Settings.System.getString(mContext.getContentResolver(), Settings.System.TIME_12_24);
		// "24" gives formats like 22:05; any other or missing setting gives 10:05 PM.
		if (setting != null && setting.equals("24"))
			df = new SimpleDateFormat("HH:mm");
		else
			df = new SimpleDateFormat("hh:mm aa");
		
		return df.format(date);
	}
	
	/**
	 * A negative time schedules nothing, yet "timer_on" is still set and true returned.
	 */
	public boolean enqueue(){
		enqueue_event(mUnit, mTime, mId);
		Preferences.putBooleanPreference("timer_on", true, mContext);
		return true;
	}
	
	private boolean dequeue(){
		dequeue_event(REQUEST_CODE);
		Toast.makeText(mContext, mContext.getString(R.string.timer_canceled), Toast.LENGTH_SHORT).show();
		return true;
	}
	
	//Used to set timer
	private void enqueue_event(int unit, int time, int request_code)
	{
		if (time >= 0)
		{
			Calendar cal = Calendar.getInstance();
			// The offset is counted again from the current moment, so the alarm can land slightly
			// after mMillis.
			cal.add(unit, time);
			
			Intent intent = new Intent(mContext, TimerReceiverService.class);
			intent.setAction(TIMER_INTENT_ACTION);
			// The cast holds because the scheduling constructor always stores an ArrayList.
			intent.putParcelableArrayListExtra(ACTIONS, (ArrayList<? extends Parcelable>) mActions);
			intent.putExtra(TimerReceiverService.TIME,  time);
			intent.putExtra(TimerReceiverService.SHOW_DIALOG, mShowDialog);
			// With a fixed request code, FLAG_UPDATE_CURRENT overwrites the extras of any pending
			// timer intent, and set replaces its alarm.
			PendingIntent sender = PendingIntent.getService(mContext, 
					request_code, intent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
		    AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		    am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
		    getNotification().showNotification();
		    
		}
	}
	
	//Used to unset timer
	private void dequeue_event(int request_code)
    {
		// PendingIntent matching ignores extras, so this bare intent finds the alarm set by
		// enqueue_event.
		Intent intent = new Intent(mContext, TimerReceiverService.class);
		intent.setAction(TIMER_INTENT_ACTION);
        PendingIntent sender = PendingIntent.getService(mContext, 
        		request_code, intent, 
        		PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

	/**
	 * The alarm is removed first, then the listener is told, then the notification and flag are
	 * cleared.
	 */
	public void cancel() {
		dequeue();
		if (mListener != null)
			mListener.onTimerCanceled();
		reset();	
	}
	
	public void reset() {
		getNotification().cancel();
		Preferences.putBooleanPreference("timer_on", false, mContext);
	}
	
	private BaseTimerNotification getNotification() {
		return TimerNotificationFactory.getNotification(this, mContext);
	}
	
	public interface TimerCListener {
		public void onTimerCanceled();
	}
}
