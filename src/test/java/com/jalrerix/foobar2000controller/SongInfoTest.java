/*
 * Checks song info and the metadata view against a Foobar2000Stub playlist: the menu's song info
 * for a song played on page 2, the metadata view's groups, hiding a field, filtering by file size,
 * and rating a song of page 2 from that view. Each test drives the playlist screen through
 * PlaylistScreen's helpers, then polls with until while the app talks to the stub on its own
 * threads.
 */
package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalrerix.foobar2000controller.common.activity.Preferences;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Job 15 (and the metadata filters of job 17): song info and the metadata view. */
public class SongInfoTest extends PlaylistScreen {

	@Test
	public void songInfoFromTheMenuShowsThePlayingSongOfPage2() throws Exception {
		final String title = playItem4OnPage2();
		until("the song on screen", () -> title.equals(text(R.id.track)));
		((ViewGroup) main.findViewById(R.id.pager_title_strip)).getChildAt(2).performClick();
		AppHost.idle();
		menu(R.id.song_info);
		// The list fills after the dialog shows, so the wait is for more than two rows.
		until("the song info dialog", () -> dialog() != null && dialog().getListView() != null && dialog().getListView().getChildCount() > 2);
		List<String> shown = AppHost.texts(dialog().getListView());
		assertTrue(shown.toString(), shown.contains(title));
		// The second title of playlist 0 must be absent, so the info is for the playing song
		// alone.
		assertFalse(shown.toString(), shown.contains(stub.getPlaylistTitles(0).get(1)));
	}

	@Test
	public void metadataViewGroupsFieldsHidesOneAndFiltersByFileSize() throws Exception {
		startOnPlaylistTab("60");
		songAction(3, 3);
		until("the metadata view", () -> metadata().contains("Title=Moonlight"));
		List<String> md = metadata();
		// indexOf gives -1 for a missing entry, so each entry must be present, and the headers
		// must come in this order, each field under its own group.
		assertTrue(md.toString(), md.indexOf("Song info") == 0 && md.indexOf("Artist=Aurora Tones") < md.indexOf("Playback")
				&& md.indexOf("Playback") < md.indexOf("Technical") && md.indexOf("Technical") < md.indexOf("Location")
				&& md.indexOf("Location") < md.indexOf("File size=52.0 kB"));
		tapMetadata("Genre");
		item(dialog(), 0);
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Hiding a field both drops it from the view and stores false under _md_genre.
		assertTrue(!metadata().toString().contains("Genre") && !Preferences.getBooleanPreference("_md_genre", main));
		tapMetadata("Rating");
		assertEquals("Rate", dialog().getListView().getAdapter().getItem(1).toString());
		dialog().dismiss();
		tapMetadata("File size");
		item(dialog(), 0);
		// The filter names the file size of the tapped song.
		assertEquals("Less than '52.0 kB'", dialog().getListView().getAdapter().getItem(0).toString());
		item(dialog(), 0);
		// The filter builds a new active playlist on the stub, so both the rows and the stub's
		// titles must match.
		until("the smaller files", () -> rows(false).equals(Arrays.asList("Sunrise", "Daybreak", "Blue Hour", "Starfield", "Thump"))
				&& rows(false).equals(stub.getPlaylistTitles(stub.getActivePlaylistIndex())));
	}

	@Test
	public void ratingASongOfPage2FromTheMetadataViewRatesThatSong() throws Exception {
		startOnPlaylistTab("3");
		page(2);
		final String title = stub.getPlaylistTitles(0).get(4), path = stub.getPlaylistPaths(0).get(4);
		songAction(1, 3);
		until("the metadata view", () -> metadata().contains("Title=" + title));
		tapMetadata("Rating");
		item(dialog(), 1);
		AlertDialog rate = dialog();
		// The bar is tapped at 0.7 of its width; the stars taken are read back from the bar, not
		// assumed.
		NowPlayingCase.tap(rate.findViewById(R.id.rating_bar), 0.7f);
		final int stars = (int) ((RatingBar) rate.findViewById(R.id.rating_bar)).getRating();
		// Ten characters, five of one kind then five of another; for 3 stars, substring(2, 7)
		// gives three of the first five followed by two of the last five.
		final String shown = "\u2605\u2605\u2605\u2605\u2605\u2606\u2606\u2606\u2606\u2606".substring(5 - stars, 10 - stars);
		button(rate, DialogInterface.BUTTON_POSITIVE);
		// The stub must hold exactly one rating, for this song's path.
		until("the song rated", () -> ("{" + path + "=" + stars + "}").equals(stub.getRatings().toString()));
		assertTrue(metadata().toString(), metadata().contains("Rating=" + shown));
		// Back, sent as a key down and up, leaves the metadata view for the playlist.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The rated song sits at child 1 of the list, and its row must show the same stars.
		until("the row's stars", () -> rows(false).contains(title)
				&& shown.equals(((TextView) ((ListView) view(R.id.listView, true)).getChildAt(1).findViewById(R.id.itemrating)).getText().toString()));
	}
}
