package com.jalrerix.foobar2000controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalrerix.foobar2000controller.common.service.PoolingService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;

import foobar2000.Foobar2000Stub;

/** The now-playing tests' common part: the stand-in saved as the server, the app started on it, a user's taps. */
abstract class NowPlayingCase {

	protected Foobar2000Stub stub;
	protected SherlockFragmentActivity main;
	protected boolean exiting; // the app posted its Exit (System.exit): its main thread must not run again

	@Before
	public void startStandIn() throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
	}

	/**
	 * Closes the app as Android does when the user leaves it and stops the stand-in, then lets the app's
	 * last threads end here, so that none of them posts into the next test's main thread.
	 */
	@After
	public void closeAppAndStopStandIn() throws Exception {
		// After Exit the main thread must not run, so pause and stop are skipped.
		if (main != null && !exiting) {
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
			ShadowInstrumentation.getInstrumentation().callActivityOnStop(main);
		}
		// Stopped whether or not the service runs, so no polling outlives the test.
		RuntimeEnvironment.getApplication().stopService(new Intent(RuntimeEnvironment.getApplication(), PoolingService.class));
		stub.stop();
		// A fixed 3 s wait: the condition is false until then.
		final long end = System.currentTimeMillis() + 3000;
		if (!exiting)
			until("the app's last threads", () -> System.currentTimeMillis() > end);
	}

	/** What the PC's user does in foobar2000 itself, before or while the app runs. */
	protected void atPc(String cmd, String param1) throws Exception {
		// param1 goes into the URL as it is, so it must need no encoding.
		new URL("http://127.0.0.1:" + stub.getPort() + "/foobar2000controller/?cmd=" + cmd + "&param1=" + param1 + "&param3=NoResponse").openStream().close();
	}

	/** A setting as the settings screen stores it; the app's listener sees it when it runs. */
	protected static void setting(String key, Object value) {
		// Any value that is not a Boolean is cast to String, so other types throw.
		if (value instanceof Boolean)
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, (Boolean) value).commit();
		else
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, (String) value).commit();
	}

	protected void launch() throws Exception {
		// the app's private folder that Android makes on install (AlbumArt writes the cover there)
		new File(Environment.getDataDirectory(), "data/" + RuntimeEnvironment.getApplication().getPackageName()).mkdirs();
		main = (SherlockFragmentActivity) AppHost.launch();
		until("the app to connect", () -> main.getSupportActionBar().getSubtitle() != null || ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	/** A finger's tap on a bar at the given fraction of its width. */
	protected static void tap(View bar, float fraction) {
		long now = SystemClock.uptimeMillis();
		// The middle of the bar's height; e.g. a 400 px wide bar and 0.75 give x = 300.
		float x = bar.getWidth() * fraction, y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Same point as the down event, 50 ms later, so it reads as a tap.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	protected String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	protected int icon(int id) {
		// The resource the drawable came from, to compare with R.drawable ids.
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	protected static AlertDialog dialog() throws Exception {
		return AppHost.dialog();
	}

	protected static void until(String what, Callable<Boolean> condition) throws Exception {
		AppHost.waitFor(what, condition);
	}
}
