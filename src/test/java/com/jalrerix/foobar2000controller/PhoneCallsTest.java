package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.jalrerix.foobar2000controller.common.call.CallActionExecuter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.Callable;

import foobar2000.Foobar2000Stub;

/** Job 27: the phone's call state reaches CallActionExecuter, which pauses, mutes and resumes the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallsTest {

	private Foobar2000Stub stub;
	private SharedPreferences prefs;

	/** The call state CallActionExecuter keeps between broadcasts, as a new process has it (read before any call). */
	private static final int NEW_PROCESS = lastCallState(null);

	/**
	 * Reads CallActionExecuter's private static lastAction, setting it first unless set is null;
	 * reflection errors become unchecked so the static initializer can call it.
	 */
	private static int lastCallState(Integer set) {
		try {
			Field last = CallActionExecuter.class.getDeclaredField("lastAction");
			last.setAccessible(true);
			if (set != null)
				last.setInt(null, set);
			return last.getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void standInPlaying() throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		foobar("PlayOrPause");
	}

	@After
	public void stopStandIn() {
		stub.stop();
	}

	/** The user's own action in foobar2000 on the PC. */
	private void foobar(String cmd) throws Exception {
		new URL("http://127.0.0.1:" + stub.getPort() + "/foobar2000controller/?cmd=" + cmd + "&param3=NoResponse").openStream().close();
	}

	/** The phone changes its call state and broadcasts it, as Android does. */
	private void phone(int state, String extra, Callable<Boolean> result) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The telephony state is set before the broadcast, so it matches the broadcast's extra.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra));
		AppHost.waitFor(extra, result);
		Thread.sleep(300); // the receiver's thread stores its flags after the command
	}

	private Callable<Boolean> state(final String state) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return state.equals(stub.getPlaybackState());
			}
		};
	}

	private Callable<Boolean> muted(final boolean muted) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return stub.isMuted() == muted;
			}
		};
	}

	private void ring(Callable<Boolean> result) throws Exception {
		phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, result);
	}

	private void offHook(Callable<Boolean> result) throws Exception {
		phone(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, result);
	}

	private void hangUp(Callable<Boolean> result) throws Exception {
		phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, result);
	}

	@Test
	public void ringingPausesAndTheEndOfTheCallResumes() throws Exception {
		ring(state(Foobar2000Stub.STATE_PAUSED));
		assertTrue(prefs.getBoolean("pausedByCall", false));
		offHook(state(Foobar2000Stub.STATE_PAUSED));
		hangUp(state(Foobar2000Stub.STATE_PLAYING));
		assertFalse(prefs.getBoolean("pausedByCall", true));
	}

	@Test
	public void muteOnRingResumeOnAnswerAndOutgoingCalls() throws Exception {
		// on_ring mute: the end of the call unmutes
		prefs.edit().putString("on_ring", "2").commit();
		ring(muted(true));
		assertTrue(prefs.getBoolean("mutedByCall", false));
		hangUp(muted(false));
		assertFalse(prefs.getBoolean("mutedByCall", true));

		// on_ring pause, on_answer resume playback: answering brings the music back
		prefs.edit().putString("on_ring", "1").putString("on_answer", "3").commit();
		ring(state(Foobar2000Stub.STATE_PAUSED));
		offHook(state(Foobar2000Stub.STATE_PLAYING));
		// Answering resumed, so the flag is cleared and the hang-up does not resume again.
		assertFalse(prefs.getBoolean("pausedByCall", true));
		hangUp(state(Foobar2000Stub.STATE_PLAYING));

		// an outgoing call (off hook without ringing) pauses per on_outgoing_call
		prefs.edit().putString("on_outgoing_call", "1").commit();
		// Off hook with no ring before it is an outgoing call.
		offHook(state(Foobar2000Stub.STATE_PAUSED));
		hangUp(state(Foobar2000Stub.STATE_PLAYING));
	}

	@Test
	public void theEndOfTheCallResumesInAProcessStartedDuringIt() throws Exception {
		ring(state(Foobar2000Stub.STATE_PAUSED));
		lastCallState(NEW_PROCESS); // Android ends the app's idle process during the call; the next broadcast starts a new one
		hangUp(state(Foobar2000Stub.STATE_PLAYING));
	}

	@Test
	public void musicPausedByTheUserStaysPausedAfterTheCall() throws Exception {
		// The second PlayOrPause pauses, as the user would before the call.
		foobar("PlayOrPause");
		ring(state(Foobar2000Stub.STATE_PAUSED));
		// The call paused nothing, so nothing is marked for resuming.
		assertFalse(prefs.getBoolean("pausedByCall", false));
		hangUp(state(Foobar2000Stub.STATE_PAUSED));
		// Gives a late resume time to show before the last check.
		Thread.sleep(300);
		assertEquals(Foobar2000Stub.STATE_PAUSED, stub.getPlaybackState());
	}
}
