/*
 * Checks search and the artist shortcut by their effect on the stub: each ends with a playlist
 * named Search Results, and its rows appear in the playlist list. A second search, confirmed
 * without typing, must bring the playlist tab forward and leave the stub's playlist names as they
 * were.
 */
package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Jobs 16 and 17: search and "more of the same". */
public class SearchTest extends PlaylistScreen {

	@Test
	public void searchShowsTheStandInsResults() throws Exception {
		start("60");
		menu(R.id.search);
		AlertDialog d = dialog();
		((TextView) d.findViewById(R.id.search_field)).setText("night");
		button(d, DialogInterface.BUTTON_POSITIVE);
		// Only the titles matching "night" are expected, in this order.
		until("the results", () -> stub.getPlaylistNames().contains("Search Results") && rows(false).equals(Arrays.asList("Moonlight", "Starfield")));
		tab(MainActivity.QUEUE);
		menu(R.id.search);
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		final List<String> names = stub.getPlaylistNames();
		until("the playlist tab, unchanged", () -> current() == MainActivity.PLAYLIST && rows(false).equals(Arrays.asList("Moonlight", "Starfield")));
		assertEquals(names, stub.getPlaylistNames());
	}

	@Test
	public void moreOfTheSameArtistShowsItsSongs() throws Exception {
		start("60");
		main.findViewById(R.id.playButton).performClick();
		until("playing", () -> stub.getPlayingTitle() != null && stub.getPlayingTitle().equals(text(R.id.track)));
		// Tapping the artist label opens a dialog whose first item searches for that artist. Its
		// songs are expected to be the first five titles of playlist 0.
		main.findViewById(R.id.artist).performClick();
		item(dialog(), 0);
		final List<String> aurora = stub.getPlaylistTitles(0).subList(0, 5);
		until("the artist's songs", () -> stub.getPlaylistNames().contains("Search Results") && rows(false).equals(aurora));
	}
}
