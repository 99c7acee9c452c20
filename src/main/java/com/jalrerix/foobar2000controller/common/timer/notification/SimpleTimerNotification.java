/*
 * Builds the timer notification for platforms below Honeycomb. It shows the same title and
 * subtitle as the advanced version, and tapping the notification cancels the timer through the
 * base content intent, with no separate button.
 */
package com.jalrerix.foobar2000controller.common.timer.notification;

import android.content.Context;
import android.widget.RemoteViews;

import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.timer.TimerC;

public class SimpleTimerNotification extends BaseTimerNotification{

	public SimpleTimerNotification(TimerC timer, Context context) {
		super(timer, context);
	}

	@Override
	protected int getLayout() {
		return R.layout.simple_timer_notification;
	}

	@Override
	protected RemoteViews setViews(RemoteViews contentView) {
		String title = getContext().getString(R.string.timer_triggered_at).replace("{0}", getTimer().getTriggeredTimeFormatted());
		String subtitle = getContext().getString(R.string.touch_to_cancel_timer);
		contentView.setTextViewText(R.id.notificationTitle, title);
		contentView.setTextViewText(R.id.notificationSubtitle, subtitle);
		return contentView;
	}

	@Override
	protected RemoteViews setButtons(RemoteViews contentView) {
		// No button: the layout is returned unchanged.
		return contentView;
	}


}
