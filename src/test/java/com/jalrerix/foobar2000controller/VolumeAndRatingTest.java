/*
 * Tests the volume and rating features by acting on the app's UI, its services and its request
 * classes, then checking the state of the inherited `stub` server: its volume, its mute flag and
 * its ratings by track path. UI tests start with `launch()`, act on the inherited `main` activity,
 * and poll with `until`, because every change reaches `stub` through an asynchronous HTTP request.
 * Tests that need a playing song first set the order and start the first item with `atPc`. Tests
 * of the polling service fire its RTC alarms through `WallClockAlarms.firing`.
 */
package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.SeekBar;

import com.jalrerix.foobar2000controller.common.Foovar;
import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.api.Fb2kAPI;
import com.jalrerix.foobar2000controller.common.control.FoobarBackground;
import com.jalrerix.foobar2000controller.common.service.PoolingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import foobar2000.Foobar2000Stub;

/** Jobs 9 and 10 of shared/jobs.md: volume bar and keys, rating the playing song. */
@RunWith(RobolectricTestRunner.class)
public class VolumeAndRatingTest extends NowPlayingCase {

	@Test
	public void volumeBarAndVolumeKeysSetStandInsVolume() throws Exception {
		launch();
		main.findViewById(R.id.volumeButton).performClick();
		until("the volume bar", () -> main.findViewById(R.id.volumeSeekBarLayout).getVisibility() == View.VISIBLE);
		SeekBar bar = (SeekBar) main.findViewById(R.id.volumeSeekBar);
		// The chosen value is read back from the bar rather than derived from 0.3, because the
		// progress a tap gives depends on the bar's maximum and width.
		tap(bar, 0.3f);
		final int chosen = bar.getProgress();
		// This is checked at once, without waiting: the label must follow the bar before any
		// request comes back.
		assertEquals(String.valueOf(chosen), text(R.id.volume_text));
		until("the chosen volume", () -> stub.getVolume() == chosen);

		key(KeyEvent.KEYCODE_VOLUME_UP); // the volumeKey setting is off: the phone's own volume
		setting("volumeKey", true);
		key(KeyEvent.KEYCODE_VOLUME_UP);
		key(KeyEvent.KEYCODE_VOLUME_UP);
		// Two ups and one down make one net step of 10, so the expected `chosen + 10` holds only
		// if the first up, pressed while volumeKey was off, left `stub`'s volume alone.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		// the number is set at each key, and by the polls (their RTC alarms fired by the wall clock)
		until("one step (volumeSteps 10) up", WallClockAlarms.firing(() -> stub.getVolume() == chosen + 10 && text(R.id.volume_text).equals("" + (chosen + 10))));
	}

	@Test
	public void starBarAndRateMenuRateThePlayingSong() throws Exception {
		// Order 2 is Repeat (track) in Foobar2000Stub, so the first item replays when it ends and
		// `path` below stays the playing song, however long the test takes.
		atPc("PlaybackOrder", "2");
		atPc("Start", "0");
		launch();
		until("the song", () -> "Sunrise".equals(text(R.id.track)));
		final String path = stub.getPlaylistPaths(0).get(0);
		RatingBar stars = (RatingBar) main.findViewById(R.id.ratingBar);
		tap(stars, 0.7f);
		final int tapped = (int) stars.getRating();
		// The cast truncates the bar's float rating to the whole number `stub` stores, so a
		// fractional rating would have to land on that integer.
		until("the tapped rating", () -> Integer.valueOf(tapped).equals(stub.getRatings().get(path)));

		shadowOf(main).clickMenuItem(R.id.rate_song_now_playing);
		AlertDialog rate = dialog();
		// A tap at a tenth of the dialog's bar width falls on the first of five stars.
		tap(rate.findViewById(R.id.rating_bar), 0.1f); // one star
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until("one star", () -> Integer.valueOf(1).equals(stub.getRatings().get(path)));
		// The main screen's bar must also follow a rating made through the menu dialog, not only
		// the stored value.
		until("one star shown", () -> stars.getRating() == 1f);
	}

	@Test
	public void starsTappedBeforeTheFirstSongInfoRateThePlayingSong() throws Exception {
		int port = stub.getPort();
		stub.stop();
		launch();
		AlertDialog disconnected = dialog();
		// The new server takes the old port because the app's saved server address still points
		// there.
		stub = new Foobar2000Stub("127.0.0.1", port, null, null, null, new File("stubs/music"), 0); // the user starts foobar2000
		stub.start();
		atPc("PlaybackOrder", "2");
		atPc("Start", "0");
		disconnected.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the user taps the stars as soon as the loading dialog goes, while the first song info is still on its way
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The main looper is run one task at a time so that the test acts in the very step in
		// which the loading dialog hides, before any tasks queued behind it (the first song info)
		// have run; it gives up after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowDialog.getLatestDialog().isShowing()) {
			assertTrue("the loading dialog gone", System.currentTimeMillis() < end);
			if (looper.isIdle()) Thread.sleep(10); else looper.runOneTask();
		}
		final String path = stub.getPlaylistPaths(0).get(0);
		RatingBar stars = (RatingBar) main.findViewById(R.id.ratingBar);
		tap(stars, 0.7f);
		final int tapped = (int) stars.getRating();
		until("the tapped rating", () -> Integer.valueOf(tapped).equals(stub.getRatings().get(path)));
		until("the song", () -> "Sunrise".equals(text(R.id.track)));
	}

	@Test
	public void withFiveSecondPollsAVolumeSetAtThePcIsBroadcastWhileASongPlays() throws Exception {
		setting("poolingtime", "5");
		atPc("PlaybackOrder", "2");
		atPc("Start", "0");
		final List<Integer> polled = new ArrayList<Integer>(), volumes = new ArrayList<Integer>();
		Context app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A -1 stands for an extra that the broadcast did not carry.
				polled.add(intent.getIntExtra(PoolingService.ACTION, -1));
				volumes.add(intent.getIntExtra(PoolingService.VOLUME, -1));
			}
		}, new IntentFilter(PoolingService.BROADCAST_ACTION));
		app.startService(new Intent(app, PoolingService.class).setAction("checkInfo"));
		until("the first poll", WallClockAlarms.firing(() -> polled.contains(PoolingService.SONG_CHANGED)));
		// The volume changes only after the first poll, so a 37 can arrive only through a later
		// poll.
		atPc("Volume", "37");
		until("the PC's volume from the polls", WallClockAlarms.firing(() -> volumes.contains(37)));
	}

	@Test
	public void volumeStepOfTheBackgroundControlAndMuteByDoRequestReachTheStandIn() throws Exception {
		new FoobarBackground(RuntimeEnvironment.getApplication()).VolumeDown(10);
		// No wait is needed here: `stub` starts at volume 100, and one step of 10 down gives 90,
		// so the request has to have finished before `VolumeDown` returns.
		assertEquals(90, stub.getVolume());
		assertTrue(PlayControl.createFoovar(RuntimeEnvironment.getApplication(), null).doRequest("VolumeMuteToggle", null, null, "NoResponse"));
		assertTrue(stub.isMuted());
	}

	@Test
	public void selectionCommandRatesTheSelectedSongNotThePlayingOne() throws Exception {
		atPc("Start", "0");
		Foovar foo = PlayControl.createFoovar(RuntimeEnvironment.getApplication(), null);
		Fb2kAPI.SetSelection(foo, "2", 0);
		Fb2kAPI.SelectionCommand(foo, "Playback Statistics/Rating/4", "2");
		// Item 2 of playlist 0 is rated, even though item 0 is the one playing, because `stub`
		// applies SelectionCommand to each selected item.
		assertEquals(Integer.valueOf(4), stub.getRatings().get(stub.getPlaylistPaths(0).get(2)));
	}

	private void key(int code) {
		// A full press needs both a down event and an up event.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}
}
