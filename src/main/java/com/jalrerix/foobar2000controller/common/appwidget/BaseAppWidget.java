/*
 * Turns platform widget callbacks and button broadcasts into intents that start the subclass's
 * updater service. Each intent carries the widget ids, the layout id and the provider class.
 * onReceive looks up every id of the concrete provider and copies the incoming extras. It then
 * maps the action string to a handler. Playback, launch and update handlers also write the
 * "widgetEnabled" and "stoped_updating" preferences. Subclasses only supply the layout, the
 * service class and their own class through the three abstract methods.
 */
package com.jalrerix.foobar2000controller.common.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalrerix.foobar2000controller.MainActivity;
import com.jalrerix.foobar2000controller.common.activity.Preferences;
import com.jalrerix.foobar2000controller.common.appwidget.service.BaseAppWidgetService;

public abstract class BaseAppWidget extends AppWidgetProvider {

	/**
	 * These cached values are refreshed from the abstract getters in onUpdate and onReceive before
	 * use; sendAction calls the getters directly.
	 */
	protected Class<? extends BaseAppWidgetService> mUpdaterService;

	protected int mWidgetLayout;
	
	protected Class<? extends BaseAppWidget> mWidgetType;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		mUpdaterService = getUpdaterService();

		mWidgetLayout = getWidgetLayout();
		
		mWidgetType = getWidgetType();
		
		Intent intent = new Intent(context, mUpdaterService);

		// Starting the service with the ids, layout and type lets one service class redraw any
		// number of instances.
		sendAction(intent, context, appWidgetIds);
		
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs the standard AppWidgetProvider dispatch (onUpdate, onDisabled and so on) before the
		// custom actions below.
		super.onReceive(context, intent);

		Bundle extras = intent.getExtras();
		// Broadcasts with no extras at all are ignored past the super call.
		if (extras != null) {
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			// Ids come from the manager for this provider class, not from the intent, so a button
			// press on one instance reaches every instance of that type.
			ComponentName thisAppWidget = new ComponentName(
					context.getPackageName(), getWidgetType().getName());
			int[] appWidgetIds = appWidgetManager
					.getAppWidgetIds(thisAppWidget);

			String action = intent.getAction();

			mUpdaterService = getUpdaterService();
			mWidgetType = getWidgetType();
			final Intent updater_intent = new Intent(context, mUpdaterService);
			// The incoming extras travel on to the service; sendAction later overwrites the ids,
			// layout and type keys.
			updater_intent.putExtras(extras);

			// Action strings are matched through the enum's null-safe equals(String). Values not
			// listed here, such as PLAYBACK_ORDER or FIRST_UPDATE, get no further handling.
			if (AppWidgetBroadcastAction.APPWIDGET_UPDATE.equals(action)) {
				update(context, appWidgetManager, appWidgetIds);
			} else if (AppWidgetBroadcastAction.PLAY_PAUSE.equals(action)) {
				onPlaybackAction(updater_intent, context, appWidgetIds,
						AppWidgetBroadcastAction.PLAY_PAUSE);
			} else if (AppWidgetBroadcastAction.NEXT.equals(action)) {
				onPlaybackAction(updater_intent, context, appWidgetIds,
						AppWidgetBroadcastAction.NEXT);
			} else if (AppWidgetBroadcastAction.PREVIOUS.equals(action)) {
				onPlaybackAction(updater_intent, context, appWidgetIds,
						AppWidgetBroadcastAction.PREVIOUS);
			} else if (AppWidgetBroadcastAction.NEXT_RANDOM.equals(action)) {
				onPlaybackAction(updater_intent, context, appWidgetIds,
						AppWidgetBroadcastAction.NEXT_RANDOM);
			} else if (AppWidgetBroadcastAction.MUTE.equals(action)) {
				onPlaybackAction(updater_intent, context, appWidgetIds,
						AppWidgetBroadcastAction.MUTE);
			} else if (AppWidgetBroadcastAction.STOP.equals(action)) {
				onPlaybackAction(updater_intent, context, appWidgetIds,
						AppWidgetBroadcastAction.STOP);
			} else if (AppWidgetBroadcastAction.CHECK_INFO.equals(action)) {				
				onCheckInfo(updater_intent, context, appWidgetIds);
			} else if (AppWidgetBroadcastAction.LAUNCH.equals(action)) {				
				onLaunch(updater_intent, context, appWidgetIds);
			} else if (AppWidgetBroadcastAction.STOP_UPDATING.equals(action)) {				
				onStopedUpdating(updater_intent, context, appWidgetIds);
			} else if (AppWidgetBroadcastAction.REFRESH.equals(action)) {				
				onRefresh(updater_intent, context, appWidgetIds);
			}
		}
	}

	@Override
	public void onDisabled(Context context) {
		// AppWidgetProvider calls onDisabled when the last instance of this provider is removed.
		Preferences.putBooleanPreference("widgetEnabled", false, context);
		super.onDisabled(context);
	}

	protected void update(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		// The updating flags are set only when instances exist. With an empty array onUpdate still
		// starts the service, and the ids extra is then empty.
		if (appWidgetIds.length > 0) {
			setWidgetIsUpdating(context);
		}
		onUpdate(context, appWidgetManager, appWidgetIds);
	}

	private void onPlaybackAction(Intent intent, Context context,
			int[] appWidgetIds, AppWidgetBroadcastAction action) {

		// Any playback button resumes updating. The service receives the enum's string, for
		// example NEXT becomes "StartNext".
		setWidgetIsUpdating(context);
		intent.setAction(action.value());
		
		sendAction(intent, context, appWidgetIds);
	}

	/**
	 * Unlike playback actions, this leaves the preference flags untouched.
	 */
	protected void onCheckInfo(Intent intent, Context context,
			int[] appWidgetIds) {

		intent.setAction(AppWidgetBroadcastAction.CHECK_INFO.value());
		
		sendAction(intent, context, appWidgetIds);
	}
	
	protected void onRefresh(Intent intent, Context context, int[] appWidgetIds) {
		intent.setAction(AppWidgetBroadcastAction.REFRESH.value());
		
		sendAction(intent, context, appWidgetIds);
	}
	
	// launch the app ,to provide more actions
	protected void onLaunch(Intent intent, Context context, int[] appWidgetIds) {
		// The tap counts as re-enabling the widget whatever state it was in.
		Preferences.putBooleanPreference("widgetEnabled", true, context);

		boolean stoped_updating = Preferences.getBooleanPreference("stoped_updating", context);

		// Right after a stop, the first tap only resumes updating. For example, with
		// stoped_updating true no activity opens, the flag is cleared and REFRESH is sent. Later
		// taps open MainActivity.
		if (!stoped_updating) {
			Intent launchIntent = new Intent(context, MainActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is required because the launch comes from a receiver context,
			// not an activity.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
		}
		Preferences.putBooleanPreference("stoped_updating", false, context);
		onRefresh(intent, context, appWidgetIds);
	}

	protected void onStopedUpdating(Intent intent, Context context,
			int[] appWidgetIds) {
		intent.putExtra("appWidgetIds", appWidgetIds);
		intent.setAction(AppWidgetBroadcastAction.STOP_UPDATING.value());
		
		sendAction(intent, context, appWidgetIds);
	}
	
	
	private void sendAction(Intent intent, Context context, int[] appWidgetIds) {

		intent.putExtra("appWidgetIds", appWidgetIds);
		intent.putExtra(AppWidgetBroadcastAction.WIDGET_LAYOUT.value(), getWidgetLayout());
		// Class objects are Serializable, so the provider type goes through the putExtra(String,
		// Serializable) overload.
		intent.putExtra(AppWidgetBroadcastAction.WIDGET_TYPE.value(), getWidgetType());
		context.startService(intent);		
	}
	
	private void setWidgetIsUpdating(Context context) {

		Preferences.putBooleanPreference("widgetEnabled", true, context);
		Preferences.putBooleanPreference("stoped_updating", false, context);		
	}
	
	/**
	 * Holds three platform widget action strings, the custom button and control actions, and two
	 * extra keys (WIDGET_TYPE, WIDGET_LAYOUT) that are used as bundle keys rather than actions.
	 */
	public enum AppWidgetBroadcastAction {
		APPWIDGET_DISABLED("android.appwidget.action.APPWIDGET_DISABLED"), APPWIDGET_DELETED(
				"android.appwidget.action.APPWIDGET_DELETED"), APPWIDGET_UPDATE(
				"android.appwidget.action.APPWIDGET_UPDATE"), PLAY_PAUSE(
				"PlayOrPause"), NEXT("StartNext"), PREVIOUS("StartPrevious"), MUTE(
				"VolumeMuteToggle"), NEXT_RANDOM("StartRandom"), PLAYBACK_ORDER(
				"PlaybackOrder"), STOP("Stop"), CHECK_INFO("CHECK_INFO"), REFRESH(
				"REFRESH"), FIRST_UPDATE("FIRST_UPDATE"), LAUNCH("LAUNCH"), STOP_UPDATING(
				"STOP_UPDATING"), CANCEL_ALL_EVENTS("CANCEL_ALL_EVENTS"), WIDGET_TYPE(
				"WIDGET_TYPE"), WIDGET_LAYOUT("WIDGET_LAYOUT");

		private String value;

		private AppWidgetBroadcastAction(String value) {
			this.value = value;
		}

		public String value() {
			return value;
		}

		/**
		 * This overloads Object.equals rather than overriding it. A null string gives false, so
		 * intents without an action match nothing.
		 */
		public boolean equals(String value) {
			return (value == null) ? false : this.value.equals(value);
		}
	}

	/**
	 * Each concrete provider supplies its layout, its updater service and its own class, which is
	 * used for id lookup.
	 */
	protected abstract int getWidgetLayout();

	protected abstract Class<? extends BaseAppWidgetService> getUpdaterService();

	protected abstract Class<? extends BaseAppWidget> getWidgetType();
}
