/*
 * Robolectric tests of the files tab. openFolder launches the app with a new stub, switches the
 * pager to the files page and taps into /music/ and one top folder. The tests then tap, long-press
 * and step back while polling the stub's playlists and playing state. The plays, loadingShown and
 * grows helpers wrap waitFor, since the server's state changes only later. main, page and list are
 * shared fields that openFolder sets, so every test that reads them calls it first.
 */
package com.jalrerix.foobar2000controller;

import static com.jalrerix.foobar2000controller.UserTouch.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.api.Fb2kAPI;
import com.jalrerix.foobar2000controller.common.fragment.FileListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

import foobar2000.Foobar2000Stub;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	private Foobar2000Stub stub;
	private Activity main;
	private View page;
	private ListView list;

	@After
	public void stopStandIn() {
		stub.stop();
	}

	@Test
	public void currentPlaylistOfAStandInThatIsDown() throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		// Stopping the stub before the call makes the API reach a server that is down; the test
		// expects the no_playlist_selected string back.
		stub.stop();
		assertEquals("no_playlist_selected", Fb2kAPI.getCurrentPlaylist(PlayControl.createFoovar(RuntimeEnvironment.getApplication(), null)));
	}

	@Test
	public void filesBrowseTapToPlayAndLongPressToAdd() throws Exception {
		openFolder("Aurora Tones");
		page.findViewById(R.id.backButton).performClick();
		showsRows(list, "Aurora Tones", "Low Frequency Club");
		tap(list, "Aurora Tones");
		showsRows(list, "Morning Set", "Night Set");
		// The hardware back key steps up one folder, just like the back button above, and the
		// stub's browse folder returns to /music/.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		showsRows(list, "Aurora Tones", "Low Frequency Club");
		assertEquals("/music/", stub.getBrowseFolder());
		tap(list, "Aurora Tones");
		showsRows(list, "Morning Set", "Night Set");
		tap(list, "Morning Set");
		showsRows(list, "01 - Sunrise.wav", "02 - Daybreak.wav", "03 - Blue Hour.wav");
		tap(list, "02 - Daybreak.wav");
		// The loading dialog is expected while the tapped file starts, and gone once it plays.
		loadingShown(true);
		// Playlist 0 starts with 7 items, so the tapped Daybreak is appended at index 7, making 8.
		plays("Daybreak", 0, 7);
		loadingShown(false);
		longPress(list, "03 - Blue Hour.wav", main.getString(R.string.add_file));
		// Adding one file takes playlist 0 from 8 to 9 items, with Blue Hour last.
		grows(0, 9, "Blue Hour");
		page.findViewById(R.id.backButton).performClick();
		showsRows(list, "Morning Set", "Night Set");
		longPress(list, "Night Set", main.getString(R.string.add_folder));
		// Adding Night Set appends its two songs: 9 + 2 = 11, with Starfield last.
		grows(0, 11, "Starfield");
		page.findViewById(R.id.backButton).performClick();
		showsRows(list, "Aurora Tones", "Low Frequency Club");
		longPress(list, "Aurora Tones", main.getString(R.string.add_folder_subfolders));
		// With subfolders, Aurora Tones adds Morning Set's three songs and Night Set's two: 11 + 5
		// = 16.
		grows(0, 16, "Starfield");
		longPress(list, "Low Frequency Club", main.getString(R.string.add_folder_subfolders_and_play));
		// This action asks for confirmation before it adds and plays.
		button(DialogInterface.BUTTON_POSITIVE);
		// Rumble is the first of the club's two songs, so it lands at index 16 and the playlist
		// reaches 18.
		plays("Rumble", 0, 16);
		assertEquals(18, stub.getPlaylistTitles(0).size());
	}

	@Test
	public void tapPlaysWholeFolderInTheClearedFilesPlaylist() throws Exception {
		// These settings send a tap to a separate playlist named Files, clear it first, and load
		// the whole tapped folder.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("create_new_playlist", true)
				.putString("playlist_name_files", "Files").putBoolean("clear_playlist", true).putBoolean("play_whole_folder", true).commit();
		openFolder("Aurora Tones");
		tap(list, "Morning Set");
		showsRows(list, "01 - Sunrise.wav", "02 - Daybreak.wav", "03 - Blue Hour.wav");
		tap(list, "03 - Blue Hour.wav");
		// The tap creates the third playlist, loads all three files into it, and plays the tapped
		// one at index 2.
		plays("Blue Hour", 2, 2);
		assertEquals(Arrays.asList("Default", "Mix & Match", "Files"), stub.getPlaylistNames());
		assertEquals(Arrays.asList("Sunrise", "Daybreak", "Blue Hour"), stub.getPlaylistTitles(2));
		// The default playlist keeps its 7 items.
		assertEquals(7, stub.getPlaylistTitles(0).size());
		tap(list, "01 - Sunrise.wav");
		plays("Sunrise", 2, 0);
		// A second tap in the same folder still leaves 3 items, because the Files playlist is
		// cleared before the folder is added again.
		assertEquals(3, stub.getPlaylistTitles(2).size());
	}

	/** Starts the app on the files tab and opens the stand-in's music folder, then the given folder in it. */
	private void openFolder(String folder) throws Exception {
		// Sets the shared stub, main, page and list fields that the test methods read.
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		main = AppHost.launch();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(MainActivity.FILES);
		// page is the root view of the FileListFragment shown by the pager.
		page = page(main, FileListFragment.class);
		list = (ListView) page.findViewById(R.id.listView);
		showsRows(list, "/music/");
		tap(list, "/music/");
		showsRows(list, "Aurora Tones", "Low Frequency Club");
		tap(list, folder);
		showsRows(list, "Morning Set", "Night Set");
	}

	private void plays(final String title, final int playlist, final int index) throws Exception {
		waitFor(title + " to play", new Callable<Boolean>() {
			public Boolean call() {
				// Playlist and index must match as well as the title, which tells apart copies of
				// one song, such as Sunrise in playlist 0 and in playlist 2.
				return title.equals(stub.getPlayingTitle()) && stub.getPlayingPlaylistIndex() == playlist && stub.getPlayingIndex() == index;
			}
		});
	}

	private void loadingShown(final boolean shown) throws Exception {
		waitFor("the loading dialog shown: " + shown, new Callable<Boolean>() {
			public Boolean call() {
				return loading(main) == shown;
			}
		});
	}

	private void grows(final int playlist, final int size, final String last) throws Exception {
		waitFor("playlist " + playlist + " to end with " + last, new Callable<Boolean>() {
			public Boolean call() {
				// The size check comes first, so get(size - 1) runs only when that index exists.
				return stub.getPlaylistTitles(playlist).size() == size && stub.getPlaylistTitles(playlist).get(size - 1).equals(last);
			}
		});
	}
}
