/*
 * Tests the app's home-screen widget providers by placing them the way a launcher does, then
 * reading and clicking the views kept by Robolectric's widget manager shadow while a
 * Foobar2000Stub server plays. Each test starts `stub` and saves it as the app's server, then
 * starts playback with a raw HTTP request. `place` binds an id and sends the update broadcast.
 * Checks poll through `AppHost.waitFor`, firing the widgets' due RTC refresh alarms before each
 * look. Button taps are verified on `stub`'s playback state, and then again on what the widgets
 * show.
 */
package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.jalrerix.foobar2000controller.common.appwidget.AppWidget_4_1;
import com.jalrerix.foobar2000controller.common.appwidget.AppWidget_4_1_no_albumart;
import com.jalrerix.foobar2000controller.common.appwidget.AppWidget_4_4;
import com.jalrerix.foobar2000controller.common.appwidget.AppWidget_lockscreen;
import com.jalrerix.foobar2000controller.common.holder.Song;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.net.URL;
import java.util.concurrent.Callable;

import foobar2000.Foobar2000Stub;

/** Job 26: the four home-screen widgets, filled and driven through their update broadcasts and buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.WidgetHost.class)
public class WidgetsTest {

	/** The widget host as Android's AppWidgetService is: an update for a provider reaches each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// The provider-wide overload is sent to the id-array overload with every id bound to
			// the provider, so `getViewFor(id)` sees updates made by provider name.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private Foobar2000Stub stub;
	/**
	 * Widget ids begin at 1 in each test instance, and each call to `place` takes the next one.
	 */
	private int nextId = 1;

	@Before
	public void standInPlaying() throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		// PlayOrPause from the stopped state starts the focused first item of the active playlist,
		// so the widgets have a song to show. param3=NoResponse names no template, so the body
		// comes back empty.
		new URL("http://127.0.0.1:" + stub.getPort() + "/foobar2000controller/?cmd=PlayOrPause&param3=NoResponse").openStream().close();
	}

	@After
	public void stopStandIn() {
		stub.stop();
	}

	/** The user puts the widget on the home screen: the launcher binds an id and Android broadcasts the update. */
	private int place(Class<? extends AppWidgetProvider> provider) {
		Application app = RuntimeEnvironment.getApplication();
		int id = nextId++;
		// The id is bound before the broadcast, so that the provider's updates by ComponentName
		// already reach this widget.
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, new ComponentName(app, provider));
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, provider))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		return id;
	}

	private static String text(int widget, int view) {
		// `getViewFor` gives null until the widget has had an update, which is why `waitFor`
		// checks it for null before calling this.
		TextView shown = (TextView) shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widget).findViewById(view);
		return shown.getText().toString();
	}

	private static void tap(int widget, int view) {
		shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widget).findViewById(view).performClick();
	}

	private void waitFor(String what, final int widget, final int view, final Callable<String> expected) throws Exception {
		// The widgets refresh on RTC alarms that Robolectric's clock would not fire, so the due
		// alarms are fired before each check.
		AppHost.waitFor(what, WallClockAlarms.firing(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widget) != null
						&& String.valueOf(expected.call()).equals(text(widget, view));
			}
		}));
	}

	private Callable<String> playing() {
		return new Callable<String>() {
			public String call() {
				return stub.getPlayingTitle();
			}
		};
	}

	private Callable<Boolean> state(final String state) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return state.equals(stub.getPlaybackState());
			}
		};
	}

	@Test
	public void theFourWidgetsShowTheSongAndTheirButtonsDriveTheStandIn() throws Exception {
		final int wide = place(AppWidget_4_1.class), plain = place(AppWidget_4_1_no_albumart.class),
				lock = place(AppWidget_lockscreen.class), big = place(AppWidget_4_4.class);
		waitFor("the 4x1 widget", wide, R.id.song_info, playing());
		waitFor("the 4x1 widget without cover", plain, R.id.song_info, playing());
		waitFor("the lock screen widget", lock, R.id.track, playing());
		waitFor("the 4x4 widget", big, R.id.track, playing());

		// The first title is kept so that Next can be seen as a change and Previous as a return to
		// it.
		final String first = stub.getPlayingTitle();
		tap(wide, R.id.next_button);
		AppHost.waitFor("next", new Callable<Boolean>() {
			public Boolean call() {
				return !first.equals(stub.getPlayingTitle());
			}
		});
		waitFor("the next song on the 4x4 widget", big, R.id.track, playing());
		tap(big, R.id.previous_button);
		AppHost.waitFor("previous", new Callable<Boolean>() {
			public Boolean call() {
				return first.equals(stub.getPlayingTitle());
			}
		});
		waitFor("the previous song on the 4x1 widget", wide, R.id.song_info, playing());
		tap(lock, R.id.mute_button);
		AppHost.waitFor("mute", new Callable<Boolean>() {
			public Boolean call() {
				return stub.isMuted();
			}
		});
		// On the plain widget, the play button toggles: a playing `stub` goes to paused.
		tap(plain, R.id.play_button);
		AppHost.waitFor("pause", state(Foobar2000Stub.STATE_PAUSED));
		tap(lock, R.id.stop_button);
		AppHost.waitFor("stop", state(Foobar2000Stub.STATE_STOPPED));
		// Once `stub` is stopped, its playing title is null, and the widget must show the app's
		// nothing_playing text instead.
		waitFor("nothing playing on the widget", lock, R.id.track, new Callable<String>() {
			public String call() {
				return RuntimeEnvironment.getApplication().getString(R.string.nothing_playing);
			}
		});
	}

	@Test
	public void aSongWithoutTagsIsAnotherSong() {
		// each poll's song is compared with the last one (BaseAppWidgetService.CheckSongInfo); one whose tags request failed has none
		assertFalse(new Song("Sunrise", "Aurora Tones", "Morning Set").equals(new Song()));
	}

	@Test
	public void pausedTenMinutesTheWidgetShowsNotUpdatingAndStopsPolling() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int wide = place(AppWidget_4_1.class);
		waitFor("the widget", wide, R.id.song_info, playing());
		tap(wide, R.id.play_button);
		AppHost.waitFor("pause", state(Foobar2000Stub.STATE_PAUSED));
		AppHost.waitFor("the pause alarm", new Callable<Boolean>() {
			public Boolean call() {
				// Default shared preferences are stored in the file "<package>_preferences", mode
				// 0.
				return RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0).getBoolean("pause_enqueued", false);
			}
		});
		// ten minutes pass: the alarm set for then fires (the two-second refreshes go on as the clock runs)
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The window picks the alarm set about ten minutes out and leaves the short refreshes
		// alone. For example, a refresh at now+2000 ms is below the 60000 ms lower bound, while an
		// alarm at now+600000 ms falls under the 601000 ms upper bound.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (alarm.triggerAtTime > System.currentTimeMillis() + 60 * 1000 && alarm.triggerAtTime <= System.currentTimeMillis() + 10 * 60 * 1000 + 1000)
				alarms.fireAlarm(alarm);
		waitFor("not updating", wide, R.id.song_info, new Callable<String>() {
			public String call() {
				return RuntimeEnvironment.getApplication().getString(R.string.not_updating);
			}
		});
		// the refresh set before may still fire once; after it no refresh is set again
		Callable<Boolean> stopped = new Callable<Boolean>() {
			public Boolean call() {
				for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
					if (alarm.triggerAtTime < System.currentTimeMillis() + 60 * 1000)
						return false;
				return true;
			}
		};
		AppHost.waitFor("polling to stop", WallClockAlarms.firing(stopped));
		// Waiting 2.5 s, longer than a two-second refresh, means any refresh set again would
		// already be due, so the next check fires it and sees it.
		Thread.sleep(2500);
		AppHost.waitFor("a while", WallClockAlarms.firing(stopped));
		assertTrue(stopped.call());
		assertEquals(app.getString(R.string.not_updating), text(wide, R.id.song_info));
	}
}
