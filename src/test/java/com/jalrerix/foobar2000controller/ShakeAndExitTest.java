package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.Spinner;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import foobar2000.Foobar2000Stub;

/** Jobs 30 and 8/9 (shake; mute) and the menu's Exit of shared/jobs.md. */
@RunWith(RobolectricTestRunner.class)
public class ShakeAndExitTest extends NowPlayingCase {

	private float g; // the last acceleration sent on each axis

	@Test
	public void shakeRunsEachActionOnTheStandIn() throws Exception {
		setting("shake", true);
		setting("shakeAction", "1");
		launch();
		// Taken just after connecting. The polling wait below needs an alarm set more than 6.5 s
		// after this time.
		final long connected = System.currentTimeMillis();
		shake();
		until("a random song", () -> Foobar2000Stub.STATE_PLAYING.equals(stub.getPlaybackState()));
		final int random = stub.getPlayingIndex();
		setting("shakeAction", "2");
		shake();
		until("the next song (or the end of the playlist)", () -> stub.getPlayingIndex() != random || !Foobar2000Stub.STATE_PLAYING.equals(stub.getPlaybackState()));
		setting("shakeAction", "3");
		// The app starts its polling 5 s after connecting; each start (also one left by an earlier test's app) forgets
		// what the polling saw, so a change before the start's first round never shows: mute once a round has ended
		// well after that start (each round sets the next one 1 s on).
		until("the polling", WallClockAlarms.firing(() -> shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms().stream().anyMatch(alarm -> alarm.triggerAtTime > connected + 6500)));
		shake();
		until("mute, the volume shown 0", WallClockAlarms.firing(() -> stub.isMuted() && "0".equals(text(R.id.volume_text))));
		// Play/pause only needs the state to change from whatever it was before.
		final String before = stub.getPlaybackState();
		setting("shakeAction", "4");
		shake();
		until("play/pause", () -> !before.equals(stub.getPlaybackState()));
		setting("shakeAction", "5");
		shake();
		until("stop", () -> Foobar2000Stub.STATE_STOPPED.equals(stub.getPlaybackState()));
	}

	@Test
	public void shakeInBackgroundGoesStraightToTheServerAndWeakShakesAndSlowTurnsDoNothing() throws Exception {
		setting("shake", true);
		setting("shakeAction", "4");
		setting("shakeInBg", true);
		setting("disable_background_preference", true); // keep updating in background
		launch();
		// Paused and stopped as when leaving the app, so only the background shake can reach the
		// stub.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnStop(main);
		main = null;
		sensorEvent(g);
		// Waits 1600 ms first, so the time between shakes cannot be what hides the weak shake.
		Thread.sleep(1600);
		sensorEvent(g + 1); // below the threshold (shakeSensitivity 1500)
		// Each 150 ms step adds 3 on every axis, 24 from the first step to the last. A shake jumps
		// 60 (from 30 to -30) in one step.
		for (int i = 2; i <= 10; i++) { // a slow turn of the phone: each step below the threshold
			Thread.sleep(150);
			sensorEvent(g + 3 * i);
		}
		Thread.sleep(500);
		// Still stopped: neither the weak shake nor the slow turn sent play/pause.
		assertEquals(Foobar2000Stub.STATE_STOPPED, stub.getPlaybackState());
		shake();
		until("play", () -> Foobar2000Stub.STATE_PLAYING.equals(stub.getPlaybackState()));
	}

	@Test
	public void exitStopsPlaybackAndSendsThePowerActionChosen() throws Exception {
		setting("stop", "1"); // stop playback on exit
		atPc("Start", "0");
		launch();
		shadowOf(main).clickMenuItem(R.id.exit);
		AlertDialog confirm = dialog();
		assertEquals(main.getString(R.string.menu_exit_confirm), shadowOf(confirm).getMessage());
		((Spinner) confirm.findViewById(R.id.power_options)).setSelection(1); // Shutdown
		// Idles so the spinner's selection is delivered before OK reads it.
		AppHost.idle();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Only the click runs: the app then posts Exit (System.exit) to the main thread, which is never run here.
		shadowOf(Looper.getMainLooper()).runOneTask();
		// Polls the stub for up to 10 s until both the stop and the Shutdown command have arrived.
		long end = System.currentTimeMillis() + 10000;
		while (!(Foobar2000Stub.STATE_STOPPED.equals(stub.getPlaybackState()) && stub.getPowerCommands().contains("Shutdown"))
				&& System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(Foobar2000Stub.STATE_STOPPED, stub.getPlaybackState());
		assertEquals("[Shutdown]", stub.getPowerCommands().toString());
		exiting = true;
	}

	@Test
	public void exitAsksWhetherToStopPlaybackByDefault() throws Exception {
		atPc("Start", "0");
		launch();
		shadowOf(main).clickMenuItem(R.id.exit);
		// With no stop setting, the first OK must only ask whether to stop, sending nothing yet.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog ask = dialog();
		assertEquals(main.getString(R.string.stop_on_exit_title), shadowOf(ask).getTitle());
		assertTrue(ask.isShowing());
		assertEquals(Foobar2000Stub.STATE_PLAYING, stub.getPlaybackState());
		assertTrue(stub.getPowerCommands().isEmpty());
	}

	/** A jerk of the phone: the same reading again, then the opposite one 150 ms later. */
	private void shake() throws Exception {
		Thread.sleep(1600); // MainActivity.TIME_BETWEEN_SHAKES
		// Repeats the last reading at the current time, so the jump that follows is measured
		// against it.
		sensorEvent(g);
		Thread.sleep(150);
		// Alternates between 30 and -30, a jump of 60 on every axis. g starts at 0, so the first
		// shake goes to 30.
		g = g > 0 ? -30 : 30;
		sensorEvent(g);
	}

	private static void sensorEvent(float value) {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {value, value, value})
				.setTimestamp(System.nanoTime()).build());
	}

	@Override
	protected void launch() throws Exception {
		// the phone has an accelerometer
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Added before super.launch, so the app finds an accelerometer when it starts.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		super.launch();
	}
}
