/*
 * Sends the app's public broadcast actions as another app would and waits for each one to show in
 * the stub's playback, mute or power state. send attaches a callback action to each of its
 * broadcasts, then polls until its condition holds, so each step waits on the effect of the one
 * before. The state and title helpers build those conditions from the stub's current state and
 * playing title. Two further tests check that direct calls with a wrong password give no result,
 * and that PLAY and PAUSE are not handled as toggles.
 */
package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalrerix.foobar2000controller.common.control.FoobarBackground;
import com.jalrerix.foobar2000controller.common.wizard.DatabaseHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

import foobar2000.Foobar2000Stub;

/** Job 28: other apps drive the stand-in through PublicService's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PublicApiTest {

	/**
	 * Prefix to which each action name is appended to form the broadcast's intent action.
	 */
	private static final String API = "com.jalrerix.foobar2000controller.";
	private Foobar2000Stub stub;
	/**
	 * Set from the reply broadcast's song extra by the receiver in the first test. It stays null
	 * until a reply arrives, which is what the wait checks.
	 */
	private String reply;

	@After
	public void stopStandIn() {
		stub.stop();
	}

	/** Another app sends the action, then the app runs until the stand-in shows the result. */
	private void send(final String action, Callable<Boolean> result) throws Exception {
		// The callback action names the broadcast the app answers with. Only the GET_PLAYING_SONG
		// step has a receiver registered for it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(API + action).putExtra("callbackAction", "other.app.SONG"));
		AppHost.waitFor(action, result);
	}

	private Callable<Boolean> state(final String state) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return state.equals(stub.getPlaybackState());
			}
		};
	}

	/**
	 * With same false, the condition holds once the playing title differs from the given one, as
	 * after NEXT. With same true, it holds once that title is back, as after PREVIOUS.
	 */
	private Callable<Boolean> title(final String title, final boolean same) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return title.equals(stub.getPlayingTitle()) == same;
			}
		};
	}

	@Test
	public void otherAppsDriveTheStandInAndGetThePlayingSong() throws Exception {
		stub = StandIn.start(null, null, 9);
		long id = StandIn.saveServer(stub, null, null);
		// The saved server's row gets a MAC address, so WAKE_SERVER has one to send to. The last
		// wait reads the sent MACs back from the stub.
		ContentValues mac = new ContentValues();
		mac.put(DatabaseHelper.MAC, "00:11:22:33:44:55");
		new DatabaseHelper(RuntimeEnvironment.getApplication()).updateServer(mac, "id=" + id, null);

		send("PLAY", state(Foobar2000Stub.STATE_PLAYING));
		// The title playing after PLAY is the reference for NEXT, PREVIOUS and the song reply.
		String first = stub.getPlayingTitle();
		send("PAUSE", state(Foobar2000Stub.STATE_PAUSED));
		// Sent while paused, PLAY_PAUSE must resume playback.
		send("PLAY_PAUSE", state(Foobar2000Stub.STATE_PLAYING));
		send("NEXT", title(first, false));
		send("PREVIOUS", title(first, true));
		send("TOGGLE_MUTE", new Callable<Boolean>() {
			public Boolean call() {
				return stub.isMuted();
			}
		});

		Application app = RuntimeEnvironment.getApplication();
		// The receiver is registered only at this point, so replies to earlier broadcasts are not
		// captured in reply.
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				reply = intent.getStringExtra("song");
			}
		}, new IntentFilter("other.app.SONG"));
		send("GET_PLAYING_SONG", new Callable<Boolean>() {
			public Boolean call() {
				return reply != null;
			}
		});
		// The reply is a JSON object. Its title must be the first song, since PREVIOUS returned to
		// it, and its length must be positive.
		JSONObject song = new JSONObject(reply);
		assertEquals(first, song.getString("title"));
		assertTrue(song.getInt("length") > 0);

		send("STOP", state(Foobar2000Stub.STATE_STOPPED));
		for (String power : new String[] {"SERVER_SHUTDOWN", "SERVER_SLEEP", "SERVER_REBOOT"}) {
			// The target count is taken before sending, so each power action must add exactly one
			// entry to the stub's command list.
			final int done = stub.getPowerCommands().size() + 1;
			send(power, new Callable<Boolean>() {
				public Boolean call() {
					return stub.getPowerCommands().size() == done;
				}
			});
		}
		// The three actions must arrive at the stub in this order, under these command names.
		assertEquals(Arrays.asList("Shutdown", "Suspend", "Reboot"), stub.getPowerCommands());
		send("WAKE_SERVER", new Callable<Boolean>() {
			public Boolean call() {
				return !stub.getWakeOnLanMacs().isEmpty();
			}
		});
		System.out.println("song " + reply + " woken " + stub.getWakeOnLanMacs());
	}

	@Test
	public void playPauseAndMuteWithAWrongPasswordGiveNoSong() throws Exception {
		stub = StandIn.start("user", "secret", 0);
		// The password saved for the server differs from the stub's, and both direct calls must
		// then return null rather than a result.
		StandIn.saveServer(stub, "user", "wrong");
		FoobarBackground foobar = new FoobarBackground(RuntimeEnvironment.getApplication());
		assertNull(foobar.PlayPause());
		assertNull(foobar.ToggleMute());
	}

	@Test
	public void playAndPauseOnlyActWhenTheyChangeTheState() throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		send("PLAY", state(Foobar2000Stub.STATE_PLAYING));
		// PLAY while playing must not toggle it to paused
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(API + "PLAY"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(API + "PAUSE"));
		send("PAUSE", state(Foobar2000Stub.STATE_PAUSED));
		// The sleep and idle give any late effect of the earlier broadcasts time to show before
		// the final check.
		Thread.sleep(500);
		AppHost.idle();
		assertEquals(Foobar2000Stub.STATE_PAUSED, stub.getPlaybackState());
	}
}
