/*
 * Drives the main screen's timer and power menus, and an external view intent, against a
 * Foobar2000Stub server, then checks the stub's playback state and the power commands it received.
 * Each test first calls connect, which saves the stub as the server, launches the app, waits for
 * the connection and presses Play until the stub's title is on screen. The menu helper opens a
 * menu item's dialog, and the small helpers read the stored timer flag, read the timer
 * notification and fire the alarms due within some minutes. The @After method stops the stub that
 * connect started.
 */
package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalrerix.foobar2000controller.common.integration.service.PlaylistRadioReceiver;
import com.jalrerix.foobar2000controller.common.timer.notification.BaseTimerNotification;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;

import foobar2000.Foobar2000Stub;

/** Jobs 21, 22 and 29 from the main screen: sleep timer, power actions, and a stream opened with the app. */
@RunWith(RobolectricTestRunner.class)
public class MenuTimerPowerTest {

	private Foobar2000Stub stub;
	private Activity main;

	@After
	public void stopStandIn() {
		stub.stop();
	}

	/** The main screen connected to the stand-in. */
	private void connect() throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		main = AppHost.launch();
		// A non-null action bar subtitle is taken as the sign that the app has connected.
		AppHost.waitFor("the connection", new Callable<Boolean>() {
			public Boolean call() {
				return ((SherlockFragmentActivity) main).getSupportActionBar().getSubtitle() != null;
			}
		});
		// Every test then starts from a playing song, which the timer tests need when they later
		// check for paused or still playing.
		main.findViewById(R.id.playButton).performClick();
		AppHost.waitFor("the song on screen", new Callable<Boolean>() {
			public Boolean call() {
				return Foobar2000Stub.STATE_PLAYING.equals(stub.getPlaybackState())
						&& stub.getPlayingTitle().equals(((TextView) main.findViewById(R.id.track)).getText().toString());
			}
		});
	}

	/**
	 * Clicks the options item and lets the main looper run so the dialog gets built, then casts
	 * the most recent dialog, so the item must open an AlertDialog.
	 */
	private AlertDialog menu(int item) {
		shadowOf(main).clickMenuItem(item);
		AppHost.idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static Notification timerNotification() {
		Context app = RuntimeEnvironment.getApplication();
		// Looked up by the timer notification's id in the shadow NotificationManager; null before
		// one is posted or once it is cancelled.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(BaseTimerNotification.NOTIFICATION);
	}

	private static boolean timerOn() {
		// False when the key was never written.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("timer_on", false);
	}

	/** The clock moves on by the given minutes: the alarms set for then fire. */
	private static void minutesPass(int minutes) {
		// The extra second puts the deadline just past the whole minutes: minutesPass(2) asks for
		// alarms due within 121000 ms.
		WallClockAlarms.fireDue(minutes * 60000L + 1000);
	}

	@Test
	public void sleepTimerPausesAndSuspendsAtTheSetTime() throws Exception {
		connect();
		AlertDialog timer = menu(R.id.timer);
		((NumberPicker) timer.findViewById(R.id.minutes_picker)).setValue(2);
		((Spinner) timer.findViewById(R.id.media_action)).setSelection(1); // Play/Pause
		((Spinner) timer.findViewById(R.id.server_action)).setSelection(3); // Suspend
		AppHost.idle();
		// The expected trigger time is taken just before confirming, as now plus the two minutes
		// set in the picker.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 2);
		timer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// The toast and the notification title must both show this hh:mm aa text in place of the
		// {0} placeholder.
		String time = new java.text.SimpleDateFormat("hh:mm aa").format(at.getTime());
		assertEquals(main.getString(R.string.timer_triggered_at).replace("{0}", time), ShadowToast.getTextOfLatestToast());
		assertTrue(timerOn());
		Context app = RuntimeEnvironment.getApplication();
		// The notification's RemoteViews are inflated into a FrameLayout so that its title can be
		// read like an ordinary TextView.
		TextView title = (TextView) timerNotification().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notificationTitle);
		assertEquals(main.getString(R.string.timer_triggered_at).replace("{0}", time), title.getText().toString());

		// After one minute nothing is due yet, so the stub must still be playing.
		minutesPass(1);
		AppHost.idle();
		assertEquals(Foobar2000Stub.STATE_PLAYING, stub.getPlaybackState());
		minutesPass(2);
		AppHost.waitFor("the timer's actions on the stand-in", new Callable<Boolean>() {
			public Boolean call() {
				return Foobar2000Stub.STATE_PAUSED.equals(stub.getPlaybackState()) && stub.getPowerCommands().contains("Suspend");
			}
		});
		// The extra half second lets any late or repeated action arrive; Suspend must still appear
		// exactly once, and the flag and notification must be cleared.
		Thread.sleep(500);
		assertEquals(Foobar2000Stub.STATE_PAUSED, stub.getPlaybackState());
		assertEquals("[Suspend]", stub.getPowerCommands().toString());
		assertFalse(timerOn());
		assertNull(timerNotification());
	}

	@Test
	public void timerCancelledFromTheMenuOrTheNotificationNeverFires() throws Exception {
		connect();
		AlertDialog first = menu(R.id.timer);
		String said = ((TextView) first.findViewById(R.id.timerDialogMessage)).getText().toString();
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // one minute, nothing to do but the defaults
		AppHost.idle();
		// Recovers the time by deleting the template's text around the placeholder, which isolates
		// it only when {0} sits at one end of the template; the time is then compared with what
		// the dialog announced.
		String time = ShadowToast.getTextOfLatestToast().replace(main.getString(R.string.timer_triggered_at).replace("{0}", ""), "");
		assertEquals("the dialog's time is the timer's", main.getString(R.string.timer_triggered_at_dialog).replace("{0}", time), said);
		assertTrue(timerOn());
		// With a timer running, the timer item asks to cancel it instead of showing the picker.
		AlertDialog cancel = menu(R.id.timer);
		assertEquals(main.getString(R.string.confirm_cancel_timer), shadowOf(cancel).getMessage());
		cancel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertFalse(timerOn());
		assertNull(timerNotification());
		assertEquals(main.getString(R.string.timer_canceled), ShadowToast.getTextOfLatestToast());

		AlertDialog timer = menu(R.id.timer);
		((Spinner) timer.findViewById(R.id.media_action)).setSelection(2); // Stop
		timer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		Context app = RuntimeEnvironment.getApplication();
		// The second timer, with Stop, is cancelled through its notification's button instead of
		// the menu.
		timerNotification().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notificationButton).performClick();
		AppHost.waitFor("the timer cancelled from its notification", new Callable<Boolean>() {
			public Boolean call() {
				return !timerOn() && timerNotification() == null;
			}
		});
		// After two more minutes, the always-true wait and the sleep give a fired Stop time to
		// reach the stub; the song must still be playing.
		minutesPass(2);
		AppHost.waitFor("a while", new Callable<Boolean>() {
			public Boolean call() {
				return true;
			}
		});
		Thread.sleep(500);
		assertEquals(Foobar2000Stub.STATE_PLAYING, stub.getPlaybackState());
	}

	@Test
	public void powerActionsReachThePc() throws Exception {
		connect();
		// Spinner positions 1 to 4 are picked in turn; the final assertion shows they send
		// Shutdown, Reboot, Suspend and Hibernate in that order.
		for (int action = 1; action <= 4; action++) {
			AlertDialog power = menu(R.id.power_actions);
			((Spinner) power.findViewById(R.id.power_options)).setSelection(action);
			AppHost.idle();
			power.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The anonymous Callable needs a final copy because the loop variable changes; waiting
			// for the list to reach that size makes each command arrive before the next dialog
			// opens.
			final int sent = action;
			AppHost.waitFor("power action " + action, new Callable<Boolean>() {
				public Boolean call() {
					return stub.getPowerCommands().size() == sent;
				}
			});
		}
		assertEquals("[Shutdown, Reboot, Suspend, Hibernate]", stub.getPowerCommands().toString());
	}

	@Test
	public void streamOpenedWithTheAppGoesIntoThePlaylist() throws Exception {
		connect();
		final String url = "http://127.0.0.1:1/radio.pls";
		// Names PlaylistRadioReceiver explicitly, as when the user opens the link with this app.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClassName(main, PlaylistRadioReceiver.class.getName());
		final Activity receiver = AppHost.start(view);
		AppHost.waitFor("the stream in the playlist and the receiver gone", new Callable<Boolean>() {
			public Boolean call() {
				return stub.getPlaylistPaths(stub.getActivePlaylistIndex()).contains(url) && receiver.isFinishing();
			}
		});
		// the main screen is on top again: a single-top start reaches it through onNewIntent
		Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Robolectric records the receiver's next started activity without starting it; it must
		// target MainActivity with FLAG_ACTIVITY_SINGLE_TOP.
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		// Delivered to the existing main screen by hand; handling it must show the Added toast
		// with the URL.
		new Instrumentation().callActivityOnNewIntent(main, back);
		assertEquals("Added " + url + " to playlist.", ShadowToast.getTextOfLatestToast());
	}
}
