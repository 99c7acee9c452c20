package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.view.Window;
import android.widget.ListView;

import com.jalrerix.foobar2000controller.common.activity.Preferences;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.net.URL;
import java.util.concurrent.Callable;

import foobar2000.Foobar2000Stub;

/**
 * Settings screen: versions, page size, screen and sensor options, timer, and the polling service,
 * all against the stub.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private Foobar2000Stub stub;
	private ActivityController<MainActivity> main;

	@After
	public void stopStandIn() {
		stub.stop();
	}

	@Test
	public void settingsShowServerVersionsAndItemsPerPageReachesStandIn() throws Exception {
		stub = StandIn.start(null, null, 0);
		// Sets the stub's page size to 10 first, so reaching 60 proves the app sent its own value.
		onThePC("PlaylistItemsPerPage&param1=10");
		PreferenceActivity prefs = openSettings();
		waitForItemsPerPage(60);
		final Preference version = prefs.findPreference(Preferences.VERSION);
		AppHost.waitFor("the versions", new Callable<Boolean>() {
			public Boolean call() {
				return version.getSummary().toString().contains("HTTP Control");
			}
		});
		tap(prefs, Preferences.VERSION);
		assertTrue(AppHost.texts(prefs.getListView()).contains("App: 1.0\nInstaller: 1.5\nHTTP Control: 1.0\nfoobar2000 v1.3.8"));
		tap(prefs, "pipp");
		((EditTextPreference) prefs.findPreference("pipp")).getEditText().setText("25");
		dialog(prefs, "pipp").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForItemsPerPage(25);
	}

	private void waitForItemsPerPage(final int items) throws Exception {
		AppHost.waitFor("the stand-in's page size", new Callable<Boolean>() {
			public Boolean call() {
				return stub.getItemsPerPage() == items;
			}
		});
	}

	@Test
	public void settingsFromTheDisconnectionDialogShowOnlyTheAppVersion() throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		// Stopped before launch, so the app cannot connect and shows the disconnection dialog.
		stub.stop();
		Activity screen = AppHost.launch();
		AppHost.waitFor("the disconnection dialog", new Callable<Boolean>() {
			public Boolean call() {
				// ProgressDialog is also an AlertDialog, so it is excluded; only the dialog with a
				// neutral button leads to the settings.
				return ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
						&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
						&& ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL) != null;
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		PreferenceActivity prefs = (PreferenceActivity) AppHost.follow(screen);
		// No event marks the end of the look-up, so it waits 3 s for any late result before
		// checking that only the app version shows.
		final long settled = System.currentTimeMillis() + 3000;
		AppHost.waitFor("the version look-up", new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() > settled;
			}
		});
		assertEquals("App: 1.0", prefs.findPreference(Preferences.VERSION).getSummary().toString());
	}

	@Test
	public void changedSettingsTakeEffectOnTheMainScreen() throws Exception {
		stub = StandIn.start(null, null, 0);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer must exist before the main screen starts, so the shake option can
		// register on it.
		shadowOf(sensors).addSensor(accelerometer);
		PreferenceActivity prefs = openSettings();
		tap(prefs, "vibrateOnTouch");
		tap(prefs, "keep_screen_on");
		tap(prefs, "shake");
		tap(prefs, "orientation");
		// Entry 2 of the orientation list is landscape, asserted below.
		dialog(prefs, "orientation").getListView().performItemClick(null, 2, 2);
		// Returns to the main screen, which must reconnect before the settings are checked.
		back(prefs);
		MainActivity screen = main.get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
		assertTrue(screen.findViewById(R.id.previousButton).getKeepScreenOn());
		screen.findViewById(R.id.stopButton).performClick();
		assertTrue(shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// A still reading, then a strong one after a real pause, makes the shake.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 0}).build());
		Thread.sleep(200);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {20, 20, 20}).build());
		AppHost.waitFor("a random song after the shake", new Callable<Boolean>() {
			public Boolean call() {
				return Foobar2000Stub.STATE_PLAYING.equals(stub.getPlaybackState());
			}
		});
		assertEquals("Set timer", menuTitle(screen, R.id.timer));
		shadowOf(screen).clickMenuItem(R.id.timer);
		AppHost.idle();
		// The timer dialog fragment is looked up by its tag.
		DialogFragment timer = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("");
		((NumberPicker) timer.getDialog().findViewById(R.id.minutes_picker)).setValue(30);
		((AlertDialog) timer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals("Cancel timer", menuTitle(screen, R.id.timer));
	}

	@Test
	public void backgroundNotificationAndPollingSettingsRestartThePollingService() throws Exception {
		stub = StandIn.start(null, null, 0);
		onThePC("Start&param1=0");
		onThePC("PlayOrPause");
		PreferenceActivity prefs = openSettings();
		final NotificationManager nm = (NotificationManager) prefs.getSystemService(Context.NOTIFICATION_SERVICE);
		final AlarmManager alarms = (AlarmManager) prefs.getSystemService(Context.ALARM_SERVICE);
		tap(prefs, "disable_background_preference");
		waitForNotification(nm, true);
		AppHost.waitFor("the next poll", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(alarms).getNextScheduledAlarm() != null;
			}
		});
		tap(prefs, "enable_notifications");
		waitForNotification(nm, false);
		tap(prefs, "enable_notifications");
		waitForNotification(nm, true);
		tap(prefs, "poolingtime");
		((EditTextPreference) prefs.findPreference("poolingtime")).getEditText().setText("-1");
		dialog(prefs, "poolingtime").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForNotification(nm, false);
		waitForNotification(nm, true);
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		tap(prefs, "disable_background_preference");
		waitForNotification(nm, false);
	}

	/** A command given on the PC itself, through foobar2000's HTTP control. */
	private void onThePC(String command) throws Exception {
		// The command goes into the query unencoded, so callers pass it already split into cmd and
		// params with "&".
		new URL("http://127.0.0.1:" + stub.getPort() + "/foobar2000controller/?cmd=" + command).openStream().close();
	}

	private static void waitForNotification(final NotificationManager nm, final boolean shown) throws Exception {
		AppHost.waitFor(shown ? "the notification" : "no notification", new Callable<Boolean>() {
			public Boolean call() {
				// Any notification at all counts as shown.
				return (shadowOf(nm).size() > 0) == shown;
			}
		});
	}

	/** Launches the app on the stand-in and opens Settings from the menu; the main screen goes behind it as on Android. */
	private PreferenceActivity openSettings() throws Exception {
		StandIn.saveServer(stub, null, null);
		main = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup();
		connected();
		shadowOf(main.get()).clickMenuItem(R.id.settings);
		// Stops the main screen as Android does when Settings covers it; back() restarts and
		// resumes it.
		main.pause().stop();
		return (PreferenceActivity) AppHost.follow(main.get());
	}

	/** Back from the settings: the main screen comes to the front again and reconnects. */
	private void back(Activity prefs) throws Exception {
		prefs.onBackPressed();
		main.restart().resume();
		connected();
	}

	/** Lets the main screen connect: its loading dialog goes. */
	private void connected() throws Exception {
		// Connected once the loading dialog fragment is gone.
		AppHost.waitFor("the connection", new Callable<Boolean>() {
			public Boolean call() {
				return main.get().getSupportFragmentManager().findFragmentByTag("") == null;
			}
		});
	}

	/** Taps the preference's row in the settings list. */
	static void tap(PreferenceActivity prefs, String key) {
		ListView list = prefs.getListView();
		// Preferences are matched by identity; headers also take rows, which is why the adapter
		// index is used.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == prefs.findPreference(key)) {
				list.setSelection(i);
				AppHost.idle();
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		AppHost.idle();
	}

	/** Opens the overflow menu as Android does and reads the item's title. */
	private static String menuTitle(Activity screen, int id) {
		// A new menu each time, so the title reflects the menu as prepared now.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu.findItem(id).getTitle().toString();
	}

	private static AlertDialog dialog(PreferenceActivity prefs, String key) {
		return (AlertDialog) ((DialogPreference) prefs.findPreference(key)).getDialog();
	}
}
