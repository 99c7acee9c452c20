package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrerix.foobar2000controller.common.activity.Preferences;
import com.jalrerix.foobar2000controller.common.widget.CustomIcsSpinner;
import com.jalrerix.foobar2000controller.common.widget.TouchInterceptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import foobar2000.Foobar2000Stub;

/** Jobs 11-17: the playlist and queue tabs, song info and the metadata view, search and "more of the same". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class PlaylistTest {

	private Foobar2000Stub stub;
	private Activity main;

	@After
	public void stopStandIn() {
		stub.stop();
	}

	@Test
	public void playlistTabShowsPagesAndSwitchesPlaylists() throws Exception {
		start("3");
		tab(MainActivity.PLAYLIST);
		final List<String> all = stub.getPlaylistTitles(0);
		until("page 1 of Default", () -> rows(false).equals(all.subList(0, 3)));
		assertEquals("1", text(R.id.page_number));
		click(R.id.page_number);
		item(dialog(), 1);
		until("page 2", () -> stub.getPage() == 2 && rows(false).equals(all.subList(3, 6)));
		assertEquals("2", text(R.id.page_number));
		CustomIcsSpinner spinner = (CustomIcsSpinner) view(R.id.playlist_spinner, true);
		View row = spinner.getAdapter().getDropDownView(2, null, spinner);
		assertEquals("Mix & Match", ((TextView) row.findViewById(R.id.playlist_name)).getText().toString());
		assertEquals(stub.getPlaylistTitles(1).size() + " items", ((TextView) row.findViewById(R.id.item_count)).getText().toString());
		spinner.setSelection(2);
		until("Mix & Match", () -> stub.getActivePlaylistIndex() == 1 && rows(false).equals(stub.getPlaylistTitles(1)));
		assertEquals("Mix & Match", AppHost.texts(spinner).get(0));
	}

	@Test
	public void tappingARowOnPage2PlaysItAndHighlightsIt() throws Exception {
		start("3");
		tab(MainActivity.PLAYLIST);
		click(R.id.page_number);
		item(dialog(), 1);
		final String title = stub.getPlaylistTitles(0).get(4);
		until("page 2", () -> rows(false).get(1).equals(title));
		tapRow(false, 1);
		until("the song playing", () -> stub.getPlayingIndex() == 4 && Foobar2000Stub.STATE_PLAYING.equals(stub.getPlaybackState()));
		until("its row highlighted", () -> title.equals(text(R.id.track)) && highlighted().equals(java.util.Arrays.asList(1)));
	}

	@Test
	public void removeMoveAndSortChangeTheStandInsPlaylist() throws Exception {
		start("60");
		tab(MainActivity.PLAYLIST);
		final List<String> titles = new ArrayList<String>(stub.getPlaylistTitles(0));
		songAction(1, 2);
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		titles.remove(1);
		until("the song removed", () -> stub.getPlaylistTitles(0).equals(titles) && rows(false).equals(titles));
		drag(false, 0, 2);
		titles.add(2, titles.remove(0));
		until("the song moved", () -> stub.getPlaylistTitles(0).equals(titles) && rows(false).equals(titles));
		final List<String> sorted = new ArrayList<String>(titles);
		java.util.Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		menu(R.id.sort_title);
		until("sorted by title", () -> stub.getPlaylistTitles(0).equals(sorted) && rows(false).equals(sorted));
		java.util.Collections.reverse(sorted);
		menu(R.id.sort_title);
		until("sorted descending", () -> stub.getPlaylistTitles(0).equals(sorted) && rows(false).equals(sorted));
	}

	@Test
	public void queueAddRemoveReorderAndFlush() throws Exception {
		start("60");
		tab(MainActivity.PLAYLIST);
		final List<String> t = stub.getPlaylistTitles(0);
		songAction(0, 0);
		until("queued", () -> queue().equals("[0, 0]"));
		songAction(2, 0);
		until("both queued with their numbers", () -> queue().equals("[0, 0][0, 2]") && rows(false).get(0).equals("(1) " + t.get(0)) && rows(false).get(2).equals("(2) " + t.get(2)));
		tab(MainActivity.QUEUE);
		until("the queue tab", () -> rows(true).equals(java.util.Arrays.asList(t.get(0), t.get(2))));
		drag(true, 1, 0);
		until("reordered", () -> queue().equals("[0, 2][0, 0]") && rows(true).equals(java.util.Arrays.asList(t.get(2), t.get(0))));
		queueAction(0, 0);
		until("removed from the queue", () -> queue().equals("[0, 0]") && rows(true).equals(java.util.Arrays.asList(t.get(0))));
		menu(R.id.flush_queue);
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		until("flushed", () -> queue().isEmpty() && rows(true).isEmpty());
	}

	@Test
	public void songInfoFromTheMenuShowsThePlayingSongOfPage2() throws Exception {
		start("3");
		tab(MainActivity.PLAYLIST);
		click(R.id.page_number);
		item(dialog(), 1);
		final String title = stub.getPlaylistTitles(0).get(4);
		until("page 2", () -> rows(false).get(1).equals(title));
		tapRow(false, 1);
		until("the song playing", () -> title.equals(text(R.id.track)));
		((ViewGroup) main.findViewById(R.id.pager_title_strip)).getChildAt(2).performClick();
		AppHost.idle();
		menu(R.id.song_info);
		until("the song info dialog", () -> dialog() != null && dialog().getListView() != null && dialog().getListView().getChildCount() > 2);
		List<String> shown = AppHost.texts(dialog().getListView());
		assertTrue(shown.toString(), shown.contains(title));
	}

	@Test
	public void metadataViewGroupsFieldsHidesOneAndFiltersByFileSize() throws Exception {
		start("60");
		tab(MainActivity.PLAYLIST);
		songAction(3, 3);
		until("the metadata view", () -> metadata().contains("Title=Moonlight"));
		List<String> md = metadata();
		assertTrue(md.toString(), md.indexOf("Song info") == 0 && md.indexOf("Artist=Aurora Tones") < md.indexOf("Playback")
				&& md.indexOf("Playback") < md.indexOf("Technical") && md.indexOf("Technical") < md.indexOf("Location")
				&& md.indexOf("Location") < md.indexOf("File size=52.0 kB"));
		tapMetadata("Genre");
		item(dialog(), 0);
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(!metadata().toString().contains("Genre") && !Preferences.getBooleanPreference("_md_genre", main));
		tapMetadata("Rating");
		assertEquals("Rate", dialog().getListView().getAdapter().getItem(1).toString());
		dialog().dismiss();
		tapMetadata("File size");
		item(dialog(), 0);
		assertEquals("Less than '52.0 kB'", dialog().getListView().getAdapter().getItem(0).toString());
		item(dialog(), 0);
		until("the smaller files", () -> rows(false).equals(java.util.Arrays.asList("Sunrise", "Daybreak", "Blue Hour", "Starfield", "Thump"))
				&& rows(false).equals(stub.getPlaylistTitles(stub.getActivePlaylistIndex())));
	}

	@Test
	public void searchShowsTheStandInsResults() throws Exception {
		start("60");
		menu(R.id.search);
		AlertDialog d = dialog();
		((TextView) d.findViewById(R.id.search_field)).setText("night");
		button(d, DialogInterface.BUTTON_POSITIVE);
		until("the results", () -> stub.getPlaylistNames().contains("Search Results") && rows(false).equals(java.util.Arrays.asList("Moonlight", "Starfield")));
		tab(MainActivity.QUEUE);
		menu(R.id.search);
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		final List<String> names = stub.getPlaylistNames();
		until("the playlist tab, unchanged", () -> current() == MainActivity.PLAYLIST && rows(false).equals(java.util.Arrays.asList("Moonlight", "Starfield")));
		assertEquals(names, stub.getPlaylistNames());
	}

	@Test
	public void moreOfTheSameArtistShowsItsSongs() throws Exception {
		start("60");
		main.findViewById(R.id.playButton).performClick();
		until("playing", () -> stub.getPlayingTitle() != null && stub.getPlayingTitle().equals(text(R.id.track)));
		main.findViewById(R.id.artist).performClick();
		item(dialog(), 0);
		final List<String> aurora = stub.getPlaylistTitles(0).subList(0, 5);
		until("the artist's songs", () -> stub.getPlaylistNames().contains("Search Results") && rows(false).equals(aurora));
	}

	// ------------------------------------------------------------ the user's side

	/** Starts the stand-in, saves it with items per page pipp and opens the app on it. */
	private void start(String pipp) throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("pipp", pipp).commit();
		main = AppHost.launch();
		until("the playlist", () -> !rows(false).isEmpty() && stub.getItemsPerPage() == Integer.parseInt(pipp));
	}

	/** Taps the tab strip's title left of the current tab until the tab is in front. */
	private void tab(int tab) throws Exception {
		ViewGroup strip = (ViewGroup) main.findViewById(R.id.pager_title_strip);
		while (((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getCurrentItem() > tab) {
			strip.getChildAt(0).performClick();
			AppHost.idle();
		}
	}

	private void until(String what, Callable<Boolean> condition) throws Exception {
		try { AppHost.waitFor(what, condition); } catch (AssertionError e) { System.out.println("DBG " + what + " q=" + queue() + " pl=" + stub.getPlaylistTitles(stub.getActivePlaylistIndex()) + " rows=" + rows(false) + " qrows=" + rows(true)+ " texts=" + AppHost.texts(main.getWindow().getDecorView())); throw e; }
	}

	/** The laid-out view with this id, in the playlist tab's view or out of it (the queue's list out of it). */
	private View view(int id, boolean inPlaylist) {
		return find(main.findViewById(R.id.pager), id, inPlaylist, false);
	}

	private static View find(View v, int id, boolean inPlaylist, boolean inside) {
		if (v.getHeight() == 0)
			return null;
		inside |= v.getId() == R.id.playlist_switcher;
		if (v.getId() == id && inside == inPlaylist && (inside || id != R.id.listView || v instanceof TouchInterceptor))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), id, inPlaylist, inside);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The titles on the rows of the playlist (or queue) list. */
	private List<String> rows(boolean queue) {
		List<String> out = new ArrayList<String>();
		ListView list = (ListView) view(R.id.listView, !queue);
		if (list != null)
			for (int i = 0; i < list.getChildCount(); i++)
				out.add(((TextView) list.getChildAt(i).findViewById(R.id.itemtrack)).getText().toString());
		return out;
	}

	private String text(int id) {
		return ((TextView) view(id, id == R.id.page_number)).getText().toString();
	}

	private void click(int id) {
		view(id, true).performClick();
		AppHost.idle();
	}

	private AlertDialog dialog() {
		AppHost.idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void item(AlertDialog dialog, int index) {
		shadowOf(dialog).clickOnItem(index);
		AppHost.idle();
	}

	/** Each row of the metadata view: a group's title, or "field=value". */
	private List<String> metadata() {
		List<String> out = new ArrayList<String>();
		ListView list = (ListView) view(R.id.metaDataListView, true);
		for (int i = 0; list != null && i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.add(row instanceof TextView ? ((TextView) row).getText().toString()
					: ((TextView) row.findViewById(R.id.tag)).getText() + "=" + ((TextView) row.findViewById(R.id.value)).getText());
		}
		return out;
	}

	/** Taps the field's row in the metadata view. */
	private void tapMetadata(String field) {
		ListView list = (ListView) view(R.id.metaDataListView, true);
		int i = 0;
		while (!metadata().get(i).startsWith(field + "="))
			i++;
		list.setSelection(i);
		AppHost.idle();
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
		AppHost.idle();
	}

	private int current() {
		return ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getCurrentItem();
	}

	private void button(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		AppHost.idle();
	}

	/** Taps the overflow of a playlist row and the song action. */
	private void songAction(int row, int action) {
		action(false, row, action);
	}

	private void queueAction(int row, int action) {
		action(true, row, action);
	}

	private void action(boolean queue, int row, int action) {
		ListView list = (ListView) view(R.id.listView, !queue);
		list.getChildAt(row).findViewById(R.id.overflow_pl).performClick();
		item(dialog(), action);
	}

	private void tapRow(boolean queue, int row) {
		ListView list = (ListView) view(R.id.listView, !queue);
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		AppHost.idle();
	}

	/** Drags a row by its handle onto another row. */
	private void drag(boolean queue, int from, int to) {
		ListView list = (ListView) view(R.id.listView, !queue);
		View handle = list.getChildAt(from).findViewById(R.id.icon);
		float x = handle.getLeft() + handle.getWidth() / 2f;
		float y0 = list.getChildAt(from).getTop() + list.getChildAt(from).getHeight() / 2f, y1 = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		System.out.println("DRAG " + list + " x=" + x + " y0=" + y0 + " y1=" + y1 + " pos=" + list.pointToPosition((int) x, (int) y0) + " h=" + handle.getLeft() + "-" + handle.getRight());
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y1, 0));
		AppHost.idle();
	}

	/** Opens the options menu as Android builds it and taps the item. */
	private void menu(int id) throws Exception {
		Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder").getConstructor(android.content.Context.class).newInstance(main);
		main.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		main.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(id);
		assertNotNull("menu item " + main.getResources().getResourceEntryName(id), item);
		main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
		AppHost.idle();
	}

	/** The stand-in's queue as {playlist, item} pairs. */
	private String queue() {
		StringBuilder b = new StringBuilder();
		for (int[] e : stub.getQueue())
			b.append(java.util.Arrays.toString(e));
		return b.toString();
	}

	/** The playlist rows shown as playing. */
	private List<Integer> highlighted() {
		List<Integer> out = new ArrayList<Integer>();
		ListView list = (ListView) view(R.id.listView, true);
		int playing = main.getResources().getColor(R.color.list_now_playing);
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).getBackground() instanceof ColorDrawable && ((ColorDrawable) list.getChildAt(i).getBackground()).getColor() == playing)
				out.add(i);
		return out;
	}
}
