package com.jalrerix.foobar2000controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrerix.foobar2000controller.common.fragment.dialogs.LoadingDialog;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helper for the library, files and manage-playlists tests: a user's taps on lists, menus and dialogs. */
class UserTouch {

	/** The view of the last fragment of the class added (a pager's own page, or the screen's). */
	static View page(Activity activity, Class<? extends Fragment> cls) {
		// When several fragments are of the class, the last one in the manager's list wins; with
		// none, the result is null.
		View page = null;
		for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
			if (cls.isInstance(f))
				page = f.getView();
		return page;
	}

	/** The texts of each row of the list, laid out or not. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		// Each row is built anew by the adapter, so rows off screen count too; a list without an
		// adapter gives an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			out.add(texts(list.getAdapter().getView(i, null, list)));
		return out;
	}

	/**
	 * The texts of the visible TextViews, depth first, each followed by a space, e.g. "Sunrise
	 * Aurora Tones ". An invisible or gone view gives "" together with all its children.
	 */
	static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		String out = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			out += texts(((ViewGroup) v).getChildAt(i));
		return out;
	}

	/** Waits until the list shows exactly these rows, each containing its text. */
	static void showsRows(final ListView list, final String... texts) throws Exception {
		try {
			AppHost.waitFor("rows " + Arrays.toString(texts), new Callable<Boolean>() {
				public Boolean call() {
					List<String> shown = rows(list);
					// The count must match, and row i must contain texts[i] in the same order.
					boolean same = shown.size() == texts.length;
					for (int i = 0; same && i < texts.length; i++)
						same = shown.get(i).contains(texts[i]);
					return same;
				}
			});
		} catch (AssertionError e) {
			// On timeout the rows shown are added to the message.
			throw new AssertionError(e.getMessage() + ", shown " + rows(list));
		}
	}

	/** The laid-out row showing the text. */
	static View row(ListView list, String text) {
		// Laying the list out at 480x1600 makes it create its child views. A row that falls beyond
		// 1600 px is not found and throws.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		throw new AssertionError(text + " not in " + rows(list));
	}

	static void tap(ListView list, String text) {
		View row = row(list, text);
		// The position comes from the laid-out view, so it stays right when the list is scrolled.
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		AppHost.idle();
	}

	/** Long-presses the row, then picks the item of its context menu. */
	static void longPress(ListView list, String text, String item) throws Exception {
		row(list, text).performLongClick();
		AppHost.idle();
		chooseInDialog(item);
	}

	/** Taps the item of the list dialog in front. */
	static void chooseInDialog(String item) throws Exception {
		AlertDialog dialog = AppHost.dialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (String.valueOf(items.getAdapter().getItem(i)).equals(item) || texts(items.getAdapter().getView(i, null, items)).trim().equals(item)) {
				shadowOf(dialog).clickOnItem(i);
				AppHost.idle();
				return;
			}
		throw new AssertionError(item + " not in the dialog");
	}

	/** Types the text into the first text field of the dialog in front. */
	static void typeInDialog(String text) throws Exception {
		edit(AppHost.dialog().getWindow().getDecorView()).setText(text);
	}

	/**
	 * Depth first, the first EditText found; null when the view has none.
	 */
	private static EditText edit(View v) {
		EditText found = v instanceof EditText ? (EditText) v : null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = edit(((ViewGroup) v).getChildAt(i));
		return found;
	}

	/** Taps the button of the dialog in front. */
	static void button(int which) throws Exception {
		AppHost.dialog().getButton(which).performClick();
		AppHost.idle();
	}

	/** Taps an item of the options menu. */
	static void menu(Activity activity, int id) {
		// Runs the options item by id as a tap on the menu would, with no flags.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		AppHost.idle();
	}

	/** Whether a loading dialog is shown. */
	static boolean loading(Activity activity) {
		// Only a LoadingDialog whose dialog exists and is showing counts.
		for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
			if (f instanceof LoadingDialog && ((LoadingDialog) f).getDialog() != null && ((LoadingDialog) f).getDialog().isShowing())
				return true;
		return false;
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		AppHost.waitFor(what, condition);
	}
}
