/*
 * Robolectric tests of the media library tab against a Foobar2000Stub. One test checks the query
 * API on a stopped server. The other walks the library tree using taps, the back button, the back
 * key and the header's path dialog, then plays, enqueues and plays a whole folder from a leaf.
 * Each on-screen step is paired with a check of the stub's path, playlist or queue, and waitFor
 * polls wherever the result arrives later.
 */
package com.jalrerix.foobar2000controller;

import static com.jalrerix.foobar2000controller.UserTouch.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.api.Fb2kAPI;
import com.jalrerix.foobar2000controller.common.fragment.LibraryBrowserFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

import foobar2000.Foobar2000Stub;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private Foobar2000Stub stub;

	@After
	public void stopStandIn() {
		stub.stop();
	}

	@Test
	public void queryInfoOfAStandInThatIsDownIsEmpty() throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		stub.stop();
		// With the server down, the query info comes back empty.
		assertTrue(Fb2kAPI.LibraryGetCurrentQueryInfo(PlayControl.createFoovar(RuntimeEnvironment.getApplication(), null)).isEmpty());
	}

	@Test
	public void libraryStepsInAndBackPlaysAndEnqueuesFromTheLeaf() throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		final Activity main = AppHost.launch();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(MainActivity.MEDIA_LIBRARY);
		View page = page(main, LibraryBrowserFragment.class);
		final ListView list = (ListView) page.findViewById(R.id.listView);
		showsRows(list, "Aurora Tones", "Low Frequency Club");
		tap(list, "Aurora Tones");
		showsRows(list, "Morning Set", "Night Set");
		assertEquals(Arrays.asList("Aurora Tones"), stub.getLibraryPath());
		page.findViewById(R.id.library_back_button).performClick();
		showsRows(list, "Aurora Tones", "Low Frequency Club");
		assertEquals(0, stub.getLibraryPath().size());
		tap(list, "Low Frequency Club");
		showsRows(list, "Basement");
		tap(list, "Basement");
		showsRows(list, "Rumble", "Thump");
		// Opening the leaf Basement puts its songs into the stub's active playlist, in the same
		// order as the rows.
		assertEquals(Arrays.asList("Rumble", "Thump"), stub.getPlaylistTitles(stub.getActivePlaylistIndex()));
		tap(list, "Thump");
		waitFor("Thump to play", new Callable<Boolean>() {
			public Boolean call() {
				return "Thump".equals(stub.getPlayingTitle());
			}
		});
		// The playing row is expected to get a plain colour background equal to the
		// list_now_playing resource; the test polls because highlighting follows the play.
		waitFor("Thump highlighted", new Callable<Boolean>() {
			public Boolean call() {
				View row = row(list, "Thump");
				return row.getBackground() instanceof ColorDrawable
						&& ((ColorDrawable) row.getBackground()).getColor() == main.getResources().getColor(R.color.list_now_playing);
			}
		});
		longPress(list, "Rumble", main.getString(R.string.enqueue_this));
		waitFor("Rumble queued", new Callable<Boolean>() {
			public Boolean call() {
				// Each queue entry is an int array whose second element the test reads as the
				// playlist item; Rumble is item 0.
				return stub.getQueue().size() == 1 && stub.getQueue().get(0)[1] == 0;
			}
		});
		// The row shows its queue position in brackets before the title.
		showsRows(list, "(1)Rumble", "Thump");
		longPress(list, "Thump", main.getString(R.string.enqueue_this));
		waitFor("Thump queued after Rumble, whose playlist item the library step replaced", new Callable<Boolean>() {
			public Boolean call() {
				// Both entries stay in order, but Rumble's second element now reads -1 while
				// Thump's reads 1.
				return stub.getQueue().size() == 2 && stub.getQueue().get(0)[1] == -1 && stub.getQueue().get(1)[1] == 1;
			}
		});
		// Rumble's row loses its tag and Thump's shows position 2.
		showsRows(list, "Rumble", "(2)Thump");
		// The back key steps up to the club level, and the stub's path keeps only the top folder.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		showsRows(list, "Basement");
		assertEquals(Arrays.asList("Low Frequency Club"), stub.getLibraryPath());
		tap(list, "Basement");
		showsRows(list, "Rumble", "Thump");
		TextView header = (TextView) page.findViewById(R.id.current_query);
		// The header ends with the path joined by " > "; the assertion message shows the full
		// header text if the check fails.
		assertTrue(header.getText().toString(), header.getText().toString().endsWith("Low Frequency Club > Basement"));
		header.performClick();
		AppHost.idle();
		// The header's dialog offers the path levels; choosing root empties the stub's path.
		chooseInDialog("root");
		showsRows(list, "Aurora Tones", "Low Frequency Club");
		assertEquals(0, stub.getLibraryPath().size());
		tap(list, "Aurora Tones");
		showsRows(list, "Morning Set", "Night Set");
		tap(list, "Night Set");
		showsRows(list, "Moonlight", "Starfield");
		// Playing the folder from the menu starts at its first song, so Moonlight must play at
		// index 0.
		menu(main, R.id.play_folder_library);
		waitFor("Moonlight to play", new Callable<Boolean>() {
			public Boolean call() {
				return "Moonlight".equals(stub.getPlayingTitle()) && stub.getPlayingIndex() == 0;
			}
		});
	}
}
