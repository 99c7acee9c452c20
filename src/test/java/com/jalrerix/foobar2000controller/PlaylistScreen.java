package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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

import com.jalrerix.foobar2000controller.common.widget.TouchInterceptor;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import foobar2000.Foobar2000Stub;

/** The user's side of the playlist and queue tabs for the tests of jobs 11-17: taps, drags, menus, dialogs, and what they show. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public abstract class PlaylistScreen {

	/**
	 * The stub is created by each test's start; stopStandIn assumes one was made.
	 */
	protected Foobar2000Stub stub;
	protected Activity main;

	@After
	public void stopStandIn() {
		stub.stop();
	}

	/** Starts the stand-in, saves it with items per page pipp and opens the app on it. */
	protected void start(String pipp) throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		// commit writes the page size synchronously, so the app reads it when it launches on the
		// next line.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("pipp", pipp).commit();
		main = AppHost.launch();
		// Waits for the stub's page size as well as the rows, so page arithmetic in the tests
		// matches the server.
		until("the playlist", () -> !rows(false).isEmpty() && stub.getItemsPerPage() == Integer.parseInt(pipp));
	}

	protected void startOnPlaylistTab(String pipp) throws Exception {
		start(pipp);
		tab(MainActivity.PLAYLIST);
	}

	/** With 3 items a page, plays the second row of page 2 (item 4) by tapping it; returns its title. */
	protected String playItem4OnPage2() throws Exception {
		startOnPlaylistTab("3");
		page(2);
		// With 3 items a page, row 1 of page 2 is item (2-1)*3 + 1 = 4.
		final String title = stub.getPlaylistTitles(0).get(4);
		tapRow(false, 1);
		until("the song playing", () -> stub.getPlayingIndex() == 4 && Foobar2000Stub.STATE_PLAYING.equals(stub.getPlaybackState()));
		return title;
	}

	/** Taps the tab strip's title left of the current tab until the tab is in front. */
	protected void tab(int tab) throws Exception {
		ViewGroup strip = (ViewGroup) main.findViewById(R.id.pager_title_strip);
		// Only moves left: each click on the strip's first title goes back one tab, so a tab right
		// of the current one is never reached.
		while (((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getCurrentItem() > tab) {
			strip.getChildAt(0).performClick();
			AppHost.idle();
		}
	}

	protected void until(String what, Callable<Boolean> condition) throws Exception {
		AppHost.waitFor(what, condition);
	}

	/** The laid-out view with this id, in the playlist tab's view or out of it (the queue's list out of it). */
	protected View view(int id, boolean inPlaylist) {
		return find(main.findViewById(R.id.pager), id, inPlaylist, false);
	}

	private static View find(View v, int id, boolean inPlaylist, boolean inside) {
		// A view with zero height is skipped together with its children, so pages that are not
		// laid out never match.
		if (v.getHeight() == 0)
			return null;
		// Once inside playlist_switcher, every descendant counts as in the playlist tab.
		inside |= v.getId() == R.id.playlist_switcher;
		// Outside the playlist tab, only a TouchInterceptor matches listView, which picks the
		// queue's draggable list over other lists with that id.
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
	protected List<String> rows(boolean queue) {
		List<String> out = new ArrayList<String>();
		// The list is empty when the list is not laid out.
		ListView list = (ListView) view(R.id.listView, !queue);
		if (list != null)
			for (int i = 0; i < list.getChildCount(); i++)
				out.add(((TextView) list.getChildAt(i).findViewById(R.id.itemtrack)).getText().toString());
		return out;
	}

	protected String text(int id) {
		// page_number is looked up inside the playlist tab, every other id outside it.
		return ((TextView) view(id, id == R.id.page_number)).getText().toString();
	}

	protected void click(int id) {
		view(id, true).performClick();
		AppHost.idle();
	}

	protected AlertDialog dialog() throws Exception {
		return AppHost.dialog();
	}

	protected void item(AlertDialog dialog, int index) {
		shadowOf(dialog).clickOnItem(index);
		AppHost.idle();
	}

	/** Each row of the metadata view: a group's title, or "field=value". */
	protected List<String> metadata() {
		List<String> out = new ArrayList<String>();
		ListView list = (ListView) view(R.id.metaDataListView, true);
		for (int i = 0; list != null && i < list.getCount(); i++) {
			// Rows come from the adapter rather than the children, so rows scrolled out of view
			// are included.
			View row = list.getAdapter().getView(i, null, list);
			// Group titles are bare TextViews; field rows hold separate tag and value views.
			out.add(row instanceof TextView ? ((TextView) row).getText().toString()
					: ((TextView) row.findViewById(R.id.tag)).getText() + "=" + ((TextView) row.findViewById(R.id.value)).getText());
		}
		return out;
	}

	/** Taps the field's row in the metadata view. */
	protected void tapMetadata(String field) {
		ListView list = (ListView) view(R.id.metaDataListView, true);
		List<String> rows = metadata();
		int i = 0;
		// The loop runs past the end and throws if no row starts with the field.
		while (!rows.get(i).startsWith(field + "="))
			i++;
		// Scrolls the row into view first, since the child index is the position minus the first
		// visible position.
		list.setSelection(i);
		AppHost.idle();
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
		AppHost.idle();
	}

	/** Chooses the page in the page number's dialog. */
	protected void page(final int page) throws Exception {
		click(R.id.page_number);
		// Dialog items are zero-based: page 1 is item 0.
		item(dialog(), page - 1);
		// The first row must be the title at (page-1)*itemsPerPage, e.g. index 3 for page 2 at 3 a
		// page.
		until("page " + page, () -> stub.getPage() == page && text(R.id.page_number).equals("" + page)
				&& rows(false).get(0).equals(stub.getPlaylistTitles(stub.getActivePlaylistIndex()).get((page - 1) * stub.getItemsPerPage())));
	}

	protected int current() {
		return ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getCurrentItem();
	}

	protected void button(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		AppHost.idle();
	}

	/** Taps the overflow of a playlist row and the song action. */
	protected void songAction(int row, int action) throws Exception {
		action(false, row, action);
	}

	protected void queueAction(int row, int action) throws Exception {
		action(true, row, action);
	}

	protected void action(boolean queue, int row, int action) throws Exception {
		ListView list = (ListView) view(R.id.listView, !queue);
		// row is a child index, a visible row, not an adapter position.
		list.getChildAt(row).findViewById(R.id.overflow_pl).performClick();
		item(dialog(), action);
	}

	protected void tapRow(boolean queue, int row) {
		ListView list = (ListView) view(R.id.listView, !queue);
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		AppHost.idle();
	}

	/** Drags a row by its handle onto another row. */
	protected void drag(boolean queue, int from, int to) {
		ListView list = (ListView) view(R.id.listView, !queue);
		View handle = list.getChildAt(from).findViewById(R.id.icon);
		// Touches the centre of the handle so the drag starts on it.
		float x = handle.getLeft() + handle.getWidth() / 2f;
		float y0 = list.getChildAt(from).getTop() + list.getChildAt(from).getHeight() / 2f, y1 = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// All three events share down time t and are 100 ms apart, so they form one gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y1, 0));
		AppHost.idle();
	}

	/** Opens the options menu as Android builds it and taps the item. */
	protected void menu(int id) throws Exception {
		// MenuBuilder is internal, so it is reached by reflection; this throws if the class is
		// missing.
		Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder").getConstructor(android.content.Context.class).newInstance(main);
		main.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		main.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(id);
		// Fails with the item's resource name instead of a null pointer later.
		assertNotNull("menu item " + main.getResources().getResourceEntryName(id), item);
		main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
		AppHost.idle();
	}

	/** The stand-in's queue as {playlist, item} pairs. */
	protected String queue() {
		StringBuilder b = new StringBuilder();
		for (int[] e : stub.getQueue())
			b.append(java.util.Arrays.toString(e));
		return b.toString();
	}

	/** The playlist rows shown as playing. */
	protected List<Integer> highlighted() {
		List<Integer> out = new ArrayList<Integer>();
		ListView list = (ListView) view(R.id.listView, true);
		// A row counts as playing only if its background is a ColorDrawable of exactly this
		// colour.
		int playing = main.getResources().getColor(R.color.list_now_playing);
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).getBackground() instanceof ColorDrawable && ((ColorDrawable) list.getChildAt(i).getBackground()).getColor() == playing)
				out.add(i);
		return out;
	}
}
