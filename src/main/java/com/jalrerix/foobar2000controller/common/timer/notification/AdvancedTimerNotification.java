/*
 * Builds the timer notification for platforms from Honeycomb on. It uses a custom layout whose
 * title shows when the timer fires, a subtitle, and a button that asks TimerReceiverService to
 * cancel the timer.
 */
package com.jalrerix.foobar2000controller.common.timer.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.timer.TimerC;
import com.jalrerix.foobar2000controller.common.timer.TimerReceiverService;

import java.util.ArrayList;

public class AdvancedTimerNotification extends BaseTimerNotification{

	public AdvancedTimerNotification(TimerC timer, Context context) {
		super(timer, context);
	}

	@Override
	protected int getLayout() {
		return R.layout.advanced_timer_notification;
	}

	@Override
	protected RemoteViews setViews(RemoteViews contentView) {
		// The timer_triggered_at string holds a literal {0} placeholder, which is replaced with
		// the timer's formatted trigger time.
		String title = getContext().getString(R.string.timer_triggered_at).replace("{0}", getTimer().getTriggeredTimeFormatted());
		String subtitle = getContext().getString(R.string.touch_to_cancel_timer);
		contentView.setTextViewText(R.id.notificationTitle, title);
		contentView.setTextViewText(R.id.notificationSubtitle, subtitle);
		return contentView;
	}

	@Override
	protected RemoteViews setButtons(RemoteViews contentView) {
		Intent buttonIntent = new Intent(getContext(), TimerReceiverService.class);
		buttonIntent.setAction("cancelTimer");
		// The raw ArrayList cast requires getActions to return an ArrayList at runtime; any other
		// List type throws ClassCastException here.
		buttonIntent.putParcelableArrayListExtra("actions",(ArrayList) getTimer().getActions());
        // Request code 4543 differs from the 0 used for the content intent, so the two
        // PendingIntents stay distinct and this one keeps its actions extra.
        PendingIntent buttonPendingIntent = PendingIntent.getService(getContext(), 4543, buttonIntent, 0);
        contentView.setOnClickPendingIntent(R.id.notificationButton, buttonPendingIntent);
		return contentView;
	}


}
