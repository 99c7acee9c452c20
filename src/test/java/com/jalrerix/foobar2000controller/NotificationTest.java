/*
 * Checks the player notification posted under FoobarNotification.NOTIFICATION against a
 * Foobar2000Stub server. The shown helper fetches it from the shadow NotificationManager, view
 * inflates its RemoteViews, and text reads a TextView from that inflated tree. One test follows
 * the notification from stopped through playing, next, pause and disconnection. The other runs
 * PoolingService directly and checks that no notification returns after the service is destroyed
 * and the app_is_stopped flag flips.
 */
package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrerix.foobar2000controller.common.notification.FoobarNotification;
import com.jalrerix.foobar2000controller.common.service.PoolingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.URL;
import java.util.concurrent.Callable;

import foobar2000.Foobar2000Stub;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private Foobar2000Stub stub;

	/**
	 * Each test assigns stub itself, so the null check covers a test that failed before starting
	 * it.
	 */
	@After
	public void stopStandIn() {
		if (stub != null)
			stub.stop();
	}

	private static Notification shown() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(FoobarNotification.NOTIFICATION);
	}

	/** The notification as the status bar draws it. */
	private static View view() {
		Context app = RuntimeEnvironment.getApplication();
		// A fresh inflation on every call, so reads after a click see the notification as it was
		// last posted.
		return shown().contentView.apply(app, new FrameLayout(app));
	}

	private static String text(int id) {
		return ((TextView) view().findViewById(id)).getText().toString();
	}

	@Test
	public void notificationShowsSongAndItsButtonsDriveTheStandIn() throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		// Front notifications are switched on before launch so that the app posts one from the
		// start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enable_notifications_front", true).commit();
		Activity main = AppHost.launch();
		AppHost.waitFor("the stopped notification", new Callable<Boolean>() {
			public Boolean call() {
				return shown() != null && RuntimeEnvironment.getApplication().getString(R.string.nothing_playing).equals(text(R.id.notificationTitle));
			}
		});
		main.findViewById(R.id.playButton).performClick();
		AppHost.waitFor("the playing song in the notification", WallClockAlarms.firing(new Callable<Boolean>() {
			public Boolean call() {
				return shown() != null && stub.getPlayingTitle() != null && stub.getPlayingTitle().equals(text(R.id.notificationTitle));
			}
		}));
		// While a song plays, the notification must be ongoing so it can't be swiped away.
		assertTrue((shown().flags & Notification.FLAG_ONGOING_EVENT) != 0);
		System.out.println("notification: " + text(R.id.notificationTitle) + " / " + text(R.id.notificationSubtitle));

		final String first = stub.getPlayingTitle();
		// Clicking a button in the inflated view fires its pending intent; the wait needs both a
		// new title at the stub and that title in the notification.
		view().findViewById(R.id.notificationNextButton).performClick();
		AppHost.waitFor("the next song in the notification", new Callable<Boolean>() {
			public Boolean call() {
				return !first.equals(stub.getPlayingTitle()) && stub.getPlayingTitle().equals(text(R.id.notificationTitle));
			}
		});
		view().findViewById(R.id.notificationPlayButton).performClick();
		AppHost.waitFor("the stand-in to pause", new Callable<Boolean>() {
			public Boolean call() {
				return Foobar2000Stub.STATE_PAUSED.equals(stub.getPlaybackState());
			}
		});

		// "keep updating in background" on, then Home: the app goes to the background and the stand-in away
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("disable_background_preference", true).commit();
		// Pause and stop are called by hand to stand for the Home press with background updates
		// on; then the server goes down.
		new Instrumentation().callActivityOnPause(main);
		new Instrumentation().callActivityOnStop(main);
		stub.stop();
		AppHost.waitFor("the disconnected notification", WallClockAlarms.firing(new Callable<Boolean>() {
			public Boolean call() {
				// After the disconnect the notification is read from its extras rather than
				// contentView; String.valueOf turns a missing title into "null" instead of
				// throwing.
				return shown() != null && RuntimeEnvironment.getApplication().getString(R.string.disconnected).equals(String.valueOf(shown().extras.getCharSequence(Notification.EXTRA_TITLE)));
			}
		}));
		// The text joins the saved server's name and its host in parentheses.
		assertEquals("stand-in ( 127.0.0.1 )", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void aStoppedPoolingServiceShowsNoNotificationWhenTheAppComesBack() throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		// The command goes straight to the stub, as a user at the PC would send it, so the song
		// plays before the service first polls.
		new URL("http://127.0.0.1:" + stub.getPort() + "/foobar2000controller/?cmd=PlayOrPause&param3=NoResponse").openStream().close();
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("enable_notifications_front", true).commit();
		// The service is built and started with the checkInfo action directly, with no activity
		// running.
		ServiceController<PoolingService> service = Robolectric.buildService(PoolingService.class,
				new Intent(app, PoolingService.class).setAction("checkInfo")).create().startCommand(0, 1);
		AppHost.waitFor("the song in the notification", new Callable<Boolean>() {
			public Boolean call() {
				return shown() != null && stub.getPlayingTitle().equals(text(R.id.notificationTitle));
			}
		});
		Thread.sleep(1000); // the poll's last notification update lands before the service stops
		AppHost.idle();
		// the app stops the service when the user leaves it (no updates in the background), then the user comes back
		service.destroy();
		// Two separate commits take the flag through true and back to false, as a leave and a
		// return would; after that nothing may post the notification again.
		prefs.edit().putBoolean("app_is_stopped", true).commit();
		prefs.edit().putBoolean("app_is_stopped", false).commit();
		Thread.sleep(1000);
		AppHost.idle();
		assertNull(shown());
	}
}
