package com.jalrerix.foobar2000controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.Callable;

/**
 * Test helper for the background jobs: the app sets RTC alarms on the wall clock (Calendar), which Robolectric's
 * looper clock does not follow, so auto-scheduling never fires them. These fire them when the wall clock is due.
 */
class WallClockAlarms {

	/** Fires the RTC alarms due by the wall clock moved on by the given milliseconds. */
	static void fireDue(long ahead) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (alarm.type <= AlarmManager.RTC && alarm.triggerAtTime <= System.currentTimeMillis() + ahead)
				alarms.fireAlarm(alarm);
	}

	/** The condition for AppHost.waitFor, the alarms due fired before each check. */
	static Callable<Boolean> firing(final Callable<Boolean> condition) {
		// Every check fires the alarms due at that moment first, so waiting on the condition also
		// moves the polls on.
		return () -> {
			fireDue(0);
			return condition.call();
		};
	}
}
