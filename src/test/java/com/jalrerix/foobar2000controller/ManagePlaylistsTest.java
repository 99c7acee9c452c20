/*
 * Robolectric tests of the manage-playlists screen, a FileBrowser with a playlist page and a files
 * page, against a stub that needs a user and password and is set to 4 items a page. open launches
 * the app, waits for that page size, opens the screen from the playlist tab's menu and returns the
 * page's list. The screen field is then shared by every helper and replaced by turn, which
 * re-creates it as on rotation and waits for loading to end. Actions go through the navigation
 * list, menus and DialogFragments, and most results are polled on the stub.
 */
package com.jalrerix.foobar2000controller;

import static com.jalrerix.foobar2000controller.UserTouch.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalrerix.foobar2000controller.common.FileBrowserFragment;
import com.jalrerix.foobar2000controller.common.PlaylistManageFragment;
import com.jalrerix.foobar2000controller.common.activity.FileBrowser;
import com.jalrerix.foobar2000controller.common.fragment.dialogs.CustomDialogFragment;
import com.jalrerix.foobar2000controller.common.fragment.dialogs.CustomListDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import foobar2000.Foobar2000Stub;

@RunWith(RobolectricTestRunner.class)
public class ManagePlaylistsTest {

	private Foobar2000Stub stub;
	private Activity screen;

	@After
	public void stopStandIn() {
		stub.stop();
	}

	@Test
	public void managePlaylistsSwitchCreateDeletePageRemoveReorderAndEmpty() throws Exception {
		ListView list = open(PlaylistManageFragment.class);
		showsRows(list, "Sunrise", "Daybreak", "Blue Hour", "Moonlight");
		// The navigation list holds four other entries and then the playlists, so playlist n sits
		// at 4 + n and 5 picks playlist 1.
		navigate(5); // the second playlist
		// same compares only the first 4 titles, that is, one page.
		same(list, 1);
		menu(screen, R.id.newPlaylist);
		typeInDialog("Party");
		button(DialogInterface.BUTTON_POSITIVE);
		switched(2, Arrays.asList("Default", "Mix & Match", "Party"));
		menu(screen, R.id.newPlaylist);
		button(DialogInterface.BUTTON_POSITIVE); // no name: the server names it
		// The unnamed playlist becomes the fourth and the active one.
		switched(3, Arrays.asList("Default", "Mix & Match", "Party", "New Playlist"));
		navigate(1);
		AlertDialog playlists = turn(CustomListDialogFragment.class); // each dialog comes back when the phone turns
		// Item 1 of the chooser is Mix & Match, the playlist to delete.
		assertEquals("Mix & Match", playlists.getListView().getAdapter().getItem(1));
		shadowOf(playlists).clickOnItem(1);
		AppHost.idle();
		// The confirm dialog also survives a turn, and its message names the chosen playlist.
		AlertDialog confirm = turn(CustomDialogFragment.class);
		assertTrue(shadowOf(confirm).getMessage().toString().contains("Mix & Match"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		waitFor("Mix & Match deleted", new Callable<Boolean>() {
			public Boolean call() {
				return stub.getPlaylistNames().equals(Arrays.asList("Default", "Party", "New Playlist"));
			}
		});
		assertEquals(screen.getString(R.string.playlist_deleted), ShadowToast.getTextOfLatestToast());
		// turn replaced screen, so the list is looked up again on the new activity.
		list = (ListView) page(screen, PlaylistManageFragment.class).findViewById(R.id.playlistEdit);
		navigate(4);
		// With Mix & Match gone, entry 4 is Default, playlist 0.
		same(list, 0);
		navigate(2);
		// Page 2 of Default's 7 items at 4 a page holds items 5 to 7: Starfield, Rumble and Thump.
		chooseInDialog("2");
		showsRows(list, "Starfield", "Rumble", "Thump");
		assertEquals(2, stub.getPage());
		// After the removal 6 items remain, so page 2 shows Starfield and Thump.
		longPress(list, "Rumble", screen.getString(R.string.remove_element_from_pl));
		showsRows(list, "Starfield", "Thump");
		// Releasing Starfield on Thump's row is expected to put it after Thump, checked against
		// the stub's whole playlist.
		drag(list, "Starfield", "Thump");
		waitFor("Starfield moved down", new Callable<Boolean>() {
			public Boolean call() {
				return stub.getPlaylistTitles(0).equals(Arrays.asList("Sunrise", "Daybreak", "Blue Hour", "Moonlight", "Thump", "Starfield"));
			}
		});
		// Emptying asks for confirmation; afterwards the page has no rows.
		menu(screen, R.id.emptyPlaylist);
		button(DialogInterface.BUTTON_POSITIVE);
		waitFor("the playlist emptied", new Callable<Boolean>() {
			public Boolean call() {
				return stub.getPlaylistTitles(0).isEmpty();
			}
		});
		showsRows(list);
	}

	@Test
	public void filesPageAddsFoldersAndCheckedSongs() throws Exception {
		ListView songs = open(PlaylistManageFragment.class);
		showsRows(songs, "Sunrise", "Daybreak", "Blue Hour", "Moonlight");
		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(FileBrowser.FILES);
		ListView list = (ListView) page(screen, FileBrowserFragment.class).findViewById(R.id.files);
		showsRows(list, "/music/");
		tap(list, "/music/");
		showsRows(list, "Aurora Tones", "Low Frequency Club");
		// With subfolders, the club adds Rumble and Thump to the 7 items: 9.
		longPress(list, "Low Frequency Club", screen.getString(R.string.add_folder_subfolders));
		grows(9, "Thump");
		tap(list, "Aurora Tones");
		showsRows(list, "Morning Set", "Night Set");
		// Night Set adds two more, making 11 with Starfield last.
		longPress(list, "Night Set", screen.getString(R.string.add_folder));
		grows(11, "Starfield");
		tap(list, "Morning Set");
		showsRows(list, "01 - Sunrise.wav", "02 - Daybreak.wav", "03 - Blue Hour.wav");
		// On this page, taps check the files instead of playing them; the enqueue action then adds
		// both.
		tap(list, "01 - Sunrise.wav");
		tap(list, "03 - Blue Hour.wav");
		// The menu item is fired through the window's options panel directly.
		screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.enqueueElements, 0);
		turn(null); // the phone turns while the songs are added
		grows(13, "Blue Hour");
		// The checked songs are added in order: Sunrise at 11, Blue Hour at 12.
		assertEquals("Sunrise", stub.getPlaylistTitles(0).get(11));
		// No progress dialog of the add may be left showing on the re-created screen.
		waitFor("no progress left on screen", new Callable<Boolean>() {
			public Boolean call() {
				return shown(FileBrowserFragment.DownloadProgressDialog.class) == null;
			}
		});
	}

	/** Turns the phone: the screen is re-created and loads again; returns the dialog of the class that came back. */
	private AlertDialog turn(Class<? extends DialogFragment> dialog) throws Exception {
		// recreate returns a new activity, so screen is reassigned before anything reads it.
		screen = AppHost.recreate(screen);
		waitFor("the screen loaded again", new Callable<Boolean>() {
			public Boolean call() {
				return !loading(screen);
			}
		});
		// With null, only the reload is awaited.
		return dialog == null ? null : shown(dialog);
	}

	/** The dialog of the screen's fragment of the class, if one shows. */
	private AlertDialog shown(Class<? extends DialogFragment> cls) {
		// A dialog fragment of the class counts only while its dialog exists and is showing.
		for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments())
			if (cls.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
				return (AlertDialog) ((DialogFragment) f).getDialog();
		return null;
	}

	private void grows(final int size, final String last) throws Exception {
		waitFor("the playlist to end with " + last, new Callable<Boolean>() {
			public Boolean call() {
				List<String> titles = stub.getPlaylistTitles(0);
				return titles.size() == size && titles.get(size - 1).equals(last);
			}
		});
	}

	/** Starts the app with 4 playlist items a page, on a password-protected stand-in, and opens manage playlists. */
	private ListView open(Class<? extends android.support.v4.app.Fragment> page) throws Exception {
		// The same user and password go into the saved server, so the app can reach the stub.
		stub = StandIn.start("joe", "secret", 0);
		StandIn.saveServer(stub, "joe", "secret");
		// Setting pipp to 4 gives pages of 4 playlist items; the wait below ends once the stub has
		// seen that page size.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pipp", "4").commit();
		Activity main = AppHost.launch();
		waitFor("the playlist loaded", new Callable<Boolean>() {
			public Boolean call() {
				return stub.getItemsPerPage() == 4;
			}
		});
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(MainActivity.PLAYLIST);
		AppHost.idle();
		menu(main, R.id.manage_playlists);
		screen = AppHost.follow(main);
		assertEquals(FileBrowser.class, screen.getClass());
		// The page class decides which list id is looked up.
		return (ListView) page(screen, page).findViewById(page == PlaylistManageFragment.class ? R.id.playlistEdit : R.id.files);
	}

	/** Picks an entry of the action bar's navigation list: 1 delete, 2 page, 4 on the playlists. */
	private void navigate(int position) {
		// The navigation spinner is found by walking the whole decor view.
		AdapterView<?> spinner = navigation(screen.getWindow().getDecorView());
		spinner.setSelection(position);
		AppHost.idle();
	}

	private static AdapterView<?> navigation(View v) {
		// An AdapterView counts only when it is backed by FileBrowser.NavigationAdapter, which
		// tells it apart from the page lists.
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() instanceof FileBrowser.NavigationAdapter)
			return (AdapterView<?>) v;
		// Depth-first search; the loop condition also ends the search at views that are not
		// groups.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (navigation(((ViewGroup) v).getChildAt(i)) != null)
				return navigation(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** The list shows the stand-in's playlist, which is the active one. */
	private void same(ListView list, int playlist) throws Exception {
		List<String> titles = stub.getPlaylistTitles(playlist);
		// Math.min keeps subList in range: a playlist of 3 shows all 3, and a longer one shows its
		// first 4.
		showsRows(list, titles.subList(0, Math.min(4, titles.size())).toArray(new String[0]));
		assertEquals(playlist, stub.getActivePlaylistIndex());
	}

	private void switched(final int active, final List<String> names) throws Exception {
		waitFor("playlist " + active + " of " + names, new Callable<Boolean>() {
			public Boolean call() {
				// The navigation count is the playlists plus 4 other entries, so it also shows the
				// navigation list was refreshed.
				return stub.getPlaylistNames().equals(names) && stub.getActivePlaylistIndex() == active
						&& navigation(screen.getWindow().getDecorView()).getAdapter().getCount() == names.size() + 4; // the navigation lists them
			}
		});
	}

	/** Drags the row by its handle onto the other row. */
	private static void drag(ListView list, String from, String to) {
		View row = row(list, from), handle = row.findViewById(R.id.icon);
		// x is the handle's horizontal centre; y and y2 are the vertical centres of the two rows,
		// both using the source row's height.
		int x = (handle.getLeft() + handle.getRight()) / 2, y = row.getTop() + row.getHeight() / 2, y2 = row(list, to).getTop() + row.getHeight() / 2;
		// Down, move and up share one down time and come 100 ms apart, so the list sees them as
		// one drag gesture.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y2, 0));
		AppHost.idle();
	}
}
