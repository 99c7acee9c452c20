/*
 * Drives the playlist tab through the helpers of PlaylistScreen and checks each change twice: in
 * the stub's own playlist state and in the rows the list shows. Each test starts a new stub and
 * app with an items-per-page setting, and page boundaries follow from it: with 3 a page, page 2
 * holds items 3 to 5. The app reaches the stub asynchronously, so waits go through until, which
 * polls a condition. Plain asserts come only after such a wait has settled the screen.
 */
package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.widget.CustomIcsSpinner;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 11-13: browse and switch playlists and pages, play a song from its row, remove, move and sort songs. */
public class PlaylistTest extends PlaylistScreen {

	@Test
	public void playlistTabShowsPagesAndSwitchesPlaylists() throws Exception {
		startOnPlaylistTab("3");
		final List<String> all = stub.getPlaylistTitles(0);
		// With 3 items a page, page 1 shows items 0 to 2 of playlist 0.
		until("page 1 of Default", () -> rows(false).equals(all.subList(0, 3)));
		assertEquals("1", text(R.id.page_number));
		// Page 2 starts at (2 - 1) * 3 = 3, so the next check expects items 3, 4 and 5.
		page(2);
		assertEquals(all.subList(3, 6), rows(false));
		CustomIcsSpinner spinner = (CustomIcsSpinner) view(R.id.playlist_spinner, true);
		// Drop-down position 2 selects the playlist at stub index 1, as the wait after
		// setSelection shows. The row is built straight from the adapter without opening the
		// spinner.
		View row = spinner.getAdapter().getDropDownView(2, null, spinner);
		assertEquals("Mix & Match", ((TextView) row.findViewById(R.id.playlist_name)).getText().toString());
		assertEquals(stub.getPlaylistTitles(1).size() + " items", ((TextView) row.findViewById(R.id.item_count)).getText().toString());
		spinner.setSelection(2);
		until("Mix & Match", () -> stub.getActivePlaylistIndex() == 1 && rows(false).equals(stub.getPlaylistTitles(1)));
		// Once the switch has gone through, the spinner's first text is the selected playlist's
		// name.
		assertEquals("Mix & Match", AppHost.texts(spinner).get(0));
	}

	@Test
	public void aPlaylistTextThatDoesNotParseLeavesThePlaylistShown() throws Exception {
		startOnPlaylistTab("60");
		// These rows, read before the bad input arrives, are what must still be shown afterwards.
		final List<String> shown = rows(false);
		// a client that got no playlist text (nothing else hands one to this step today)
		((MainActivity) main).mPC.setSongsInPlaylist(PlayControl.createFoovar(main, null));
		// No event marks the end of the playlist step, so the test lets three seconds of
		// wall-clock time pass while the app keeps running.
		final long end = System.currentTimeMillis() + 3000;
		until("the playlist step to end", () -> System.currentTimeMillis() > end);
		// The loader must be hidden again, so a failed parse must not leave the busy indicator up.
		assertEquals(View.INVISIBLE, view(R.id.loaderLayout, true).getVisibility());
		assertEquals(shown, rows(false));
	}

	@Test
	public void tappingARowOnPage2PlaysItAndHighlightsIt() throws Exception {
		// Item 4 is row 4 - 3 = 1 of page 2, so only row 1 may carry the now-playing colour, and
		// the track label must show its title.
		final String title = playItem4OnPage2();
		until("its row highlighted", () -> title.equals(text(R.id.track)) && highlighted().equals(Arrays.asList(1)));
	}

	@Test
	public void removeMoveAndSortChangeTheStandInsPlaylist() throws Exception {
		startOnPlaylistTab("60");
		final List<String> titles = new ArrayList<String>(stub.getPlaylistTitles(0));
		// Row 1's overflow action 2 asks for confirmation. After the positive button, the title at
		// index 1 must be gone from both the stub and the list.
		songAction(1, 2);
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		titles.remove(1);
		until("the song removed", () -> stub.getPlaylistTitles(0).equals(titles) && rows(false).equals(titles));
		// Dragging row 0 onto row 2 moves the first title to index 2, and the two rows between
		// shift up by one.
		drag(false, 0, 2);
		titles.add(2, titles.remove(0));
		until("the song moved", () -> stub.getPlaylistTitles(0).equals(titles) && rows(false).equals(titles));
		final List<String> sorted = new ArrayList<String>(titles);
		Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		// The sort direction is remembered across menu taps. Two artist taps leave the state from
		// which a title tap sorts ascending, in the case-insensitive order computed above.
		menu(R.id.sort_artist);
		menu(R.id.sort_artist); // descending: the title sort that follows starts ascending again
		menu(R.id.sort_title);
		until("sorted by title", () -> stub.getPlaylistTitles(0).equals(sorted) && rows(false).equals(sorted));
		Collections.reverse(sorted);
		// A second title tap reverses that order.
		menu(R.id.sort_title);
		until("sorted descending", () -> stub.getPlaylistTitles(0).equals(sorted) && rows(false).equals(sorted));
	}

	@Test
	public void dragUpOnPage2MovesTheStandInsItemAndThePlayingRowFollows() throws Exception {
		startOnPlaylistTab("3");
		page(2);
		// With 3 a page, row 2 of page 2 is item 3 + 2 = 5.
		tapRow(false, 2);
		until("item 5 playing", () -> stub.getPlayingIndex() == 5 && highlighted().equals(Arrays.asList(2)));
		final List<String> titles = new ArrayList<String>(stub.getPlaylistTitles(0));
		// Moving item 5 up to row 0 of page 2 puts it at index 3. The playing index must follow it
		// to 3 and the highlight must move to row 0.
		titles.add(3, titles.remove(5));
		drag(false, 2, 0);
		until("moved with its highlight", () -> stub.getPlaylistTitles(0).equals(titles) && stub.getPlayingIndex() == 3
				&& rows(false).equals(titles.subList(3, 6)) && highlighted().equals(Arrays.asList(0)));
	}
}
