/*
 * Picks the notification variant by platform level: below Honeycomb the simple one without a
 * button, otherwise the advanced one with a cancel button.
 */
package com.jalrerix.foobar2000controller.common.timer.notification;

import android.content.Context;
import android.os.Build;

import com.jalrerix.foobar2000controller.common.timer.TimerC;

public class TimerNotificationFactory {

	public static BaseTimerNotification getNotification(TimerC timer, Context context){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return new SimpleTimerNotification(timer, context);
		else
			return new AdvancedTimerNotification(timer, context);
	}

}
