/*
 * Tests the now-playing screen and album art against a Foobar2000Stub server, using
 * NowPlayingCase's helpers. atPc changes the stub as a PC user would, launch starts the app and
 * waits for it to connect, and until waits for each condition. Most tests press buttons or menu
 * items, then wait until the stub's state and the screen agree. Others request album art through
 * AlbumArtService broadcasts, open the app while the server is down, or call Foovar with no
 * server. cover, albumArt and tapAndWait are this file's own helpers for the shown bitmap, an art
 * path and a transport button.
 */
package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalrerix.foobar2000controller.common.Foovar;
import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.service.AlbumArtService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.util.Scanner;

import foobar2000.Foobar2000Stub;

/** Jobs 5-8 of shared/jobs.md: connect and show now playing, play controls, random/order/SAC, seek. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest extends NowPlayingCase {

	@Test
	public void connectShowsStandInsSongAndCoverAndRefreshShowsTheNextOne() throws Exception {
		atPc("PlaybackOrder", "2"); // repeat track: the song stays while the app starts
		atPc("Start", "0");
		launch();
		until("the song on screen", () -> "Sunrise".equals(text(R.id.track)));
		assertEquals("Aurora Tones", text(R.id.artist));
		assertEquals("Morning Set", text(R.id.album));
		assertEquals("PCM", text(R.id.codec));
		assertEquals("00:14", text(R.id.tracklength));
		// The bar's maximum is the track length in seconds: 14 for the 00:14 shown above.
		assertEquals(14, ((ProgressBar) main.findViewById(R.id.progressBar)).getMax());
		assertEquals(R.drawable.ic_media_pause, icon(R.id.playButton));
		assertEquals(R.drawable.ic_media_order_repeat_track_2, icon(R.id.playbackOrderButton));
		assertEquals("100", text(R.id.volume_text));
		assertEquals("Sunrise", main.getSupportActionBar().getTitle());
		// The subtitle ends with position/length and the artist; its start is the moving position,
		// so only the end is compared.
		assertTrue(main.getSupportActionBar().getSubtitle().toString().endsWith("/00:14 | Aurora Tones"));
		until("the cover", () -> cover() != null && cover().getWidth() == 96); // stubs/music/.../Morning Set/cover.jpg

		atPc("Start", "3"); // Night Set has no cover
		// The stub was moved to another song from the PC side, and the refresh menu item makes the
		// app pick it up.
		shadowOf(main).clickMenuItem(R.id.refresh);
		until("the next song", () -> "Moonlight".equals(text(R.id.track)));
		// Without a cover, the image view shows a placeholder loaded from a path ending in
		// albumart.png.
		until("the placeholder", () -> cover() != null && shadowOf(cover()).getCreatedFromPath().endsWith("/albumart.png"));
	}

	@Test
	public void aCoverMissedWhileThePcWasAwayIsFetchedOnTheNextRequest() throws Exception {
		atPc("Start", "0"); // Sunrise, with the cover of Morning Set
		// \A matches only at the start of input, so the whole info.json answer comes back as one
		// token; it holds the albumArt URL the app would request.
		String info = new Scanner(new URL("http://127.0.0.1:" + stub.getPort() + "/foobar2000controller/?param3=info.json").openStream()).useDelimiter("\\A").next();
		String art = new JSONObject(info).getString("albumArt");
		// The same private folder that launch creates, needed here because this test never calls
		// launch.
		new File(Environment.getDataDirectory(), "data/" + RuntimeEnvironment.getApplication().getPackageName()).mkdirs();
		// The new stub reuses this port, so the art URL taken from info.json still points at it.
		int port = stub.getPort();
		stub.stop(); // the PC can't be reached for a moment
		// This request runs while nothing listens on the port, and its answer is ignored.
		albumArt(art);
		stub = new Foobar2000Stub("127.0.0.1", port, null, null, null, new File("stubs/music"), 0);
		stub.start();
		// The second request, after the restart, must deliver a file the same length as the cover
		// on disk.
		assertEquals(new File("stubs/music/Aurora Tones/Morning Set/cover.jpg").length(), new File(albumArt(art)).length());
	}

	/** The album art request the now playing screen, the widgets and the notification send; returns the path it answers. */
	private String albumArt(String url) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A one-element array lets the anonymous receiver hand the path back to this method.
		final String[] path = new String[1];
		BroadcastReceiver ready = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				path[0] = intent.getStringExtra(AlbumArtService.ALBUM_ART_PATH);
			}
		};
		// Registered before the service starts so its broadcast can't be missed, and unregistered
		// once the path arrives.
		app.registerReceiver(ready, new IntentFilter(AlbumArtService.BROADCAST_ACTION));
		app.startService(new Intent(app, AlbumArtService.class).putExtra(AlbumArtService.REQUEST, 44).putExtra(AlbumArtService.PARAM1, url));
		until("the album art", () -> path[0] != null);
		app.unregisterReceiver(ready);
		return path[0];
	}

	@Test
	public void standInDownShowsDisconnectedDialog() throws Exception {
		stub.stop();
		launch();
		AlertDialog dialog = dialog();
		assertEquals(main.getString(R.string.disconnected), shadowOf(dialog).getTitle());
		assertEquals("Disconnected from \"stand-in\"", shadowOf(dialog).getMessage());
		assertEquals(main.getString(R.string.connect), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// no song info yet: a pause reported by the polling, a tap on the track name
		((MainActivity) main).onPlayStatusChanged(PlayControl.PAUSED, PlayControl.PLAYING, null);
		main.findViewById(R.id.track).performClick();
		AppHost.idle();
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void infoAndTagRequestsToAStandInThatIsDownEndEmpty() throws Exception {
		stub.stop();
		Foovar foo = PlayControl.createFoovar(RuntimeEnvironment.getApplication(), null);
		// With the server down, doRequest reports false and getTag gives an empty string instead
		// of failing.
		assertFalse(foo.doRequest(null, null, null, Foovar.OLD_INFO_FILE));
		assertEquals("", foo.getTag("%title%"));
	}

	@Test
	public void playControlsChangeStandInAndScreenFollows() throws Exception {
		launch();
		assertEquals(main.getString(R.string.nothing_playing), main.getSupportActionBar().getSubtitle());
		// The indices trace the playlist: play starts index 0, next moves to 1, previous returns
		// to 0, and play again pauses at 0.
		tapAndWait(R.id.playButton, Foobar2000Stub.STATE_PLAYING, 0);
		assertEquals(R.drawable.ic_media_pause, icon(R.id.playButton));
		tapAndWait(R.id.nextButton, Foobar2000Stub.STATE_PLAYING, 1);
		tapAndWait(R.id.previousButton, Foobar2000Stub.STATE_PLAYING, 0);
		tapAndWait(R.id.playButton, Foobar2000Stub.STATE_PAUSED, 0);
		until("paused on screen", () -> main.getSupportActionBar().getSubtitle().toString().endsWith("| Paused"));
		assertEquals(R.drawable.ic_media_play, icon(R.id.playButton));
		tapAndWait(R.id.stopButton, Foobar2000Stub.STATE_STOPPED, 0);
		until("stopped on screen", () -> main.getString(R.string.nothing_playing).equals(main.getSupportActionBar().getSubtitle()));
		assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());
	}

	@Test
	public void nextRandomPlaybackOrderAndStopAfterCurrent() throws Exception {
		launch();
		main.findViewById(R.id.nextRandomButton).performClick();
		until("a random song", () -> Foobar2000Stub.STATE_PLAYING.equals(stub.getPlaybackState()));
		until("its title", () -> stub.getPlayingTitle().equals(text(R.id.track)));

		main.findViewById(R.id.playbackOrderButton).performClick();
		// The item at position 3 must set the stub's playback order to 3 and show the random icon.
		dialog().getListView().performItemClick(null, 3, 3); // Random
		until("the order", () -> stub.getPlaybackOrder() == 3);
		assertEquals(R.drawable.ic_media_order_random_3, icon(R.id.playbackOrderButton));

		shadowOf(main).clickMenuItem(R.id.sac_menu);
		until("stop after current", () -> stub.isStopAfterCurrent());
	}

	@Test
	public void seekBarMovesStandInToTheTappedPercentage() throws Exception {
		atPc("PlaybackOrder", "2");
		atPc("Start", "1");
		launch();
		until("the song", () -> "Daybreak".equals(text(R.id.track)));
		ProgressBar bar = (ProgressBar) main.findViewById(R.id.progressBar);
		tap(bar, 0.75f);
		// Daybreak is 22 seconds long, so a tap at 75% lands near 16.5 s, and 14 to 18 is
		// accepted. For shown = 16, percent = 1600 / 22 = 72 by integer division, and the stub
		// must end within 1.5 s of 72 * 22 / 100.0 = 15.84 s.
		final int shown = bar.getProgress(), percent = shown * 100 / 22;
		assertTrue(shown >= 14 && shown <= 18);
		until("the position", () -> Math.abs(stub.getPositionSeconds() - percent * 22 / 100.0) < 1.5);
		// The subtitle starts with the shown progress and the length, for example 00:16/00:22.
		assertTrue(main.getSupportActionBar().getSubtitle().toString().startsWith(String.format("00:%02d/00:22", shown)));
	}

	private void tapAndWait(int button, String state, int index) throws Exception {
		main.findViewById(button).performClick();
		// Waits for the stub's state and index together; the track view is compared only when the
		// state is not stopped.
		until(state + " " + index, () -> state.equals(stub.getPlaybackState()) && stub.getPlayingIndex() == index);
		if (!state.equals(Foobar2000Stub.STATE_STOPPED))
			until("the song on screen", () -> stub.getPlayingTitle().equals(text(R.id.track)));
	}

	private Bitmap cover() {
		Object d = ((ImageView) main.findViewById(R.id.albumart)).getDrawable();
		// Null when the view holds no drawable or one that is not a BitmapDrawable.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}
}
