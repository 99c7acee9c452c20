package com.jalrerix.foobar2000controller.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.adapter.LibraryBrowserAdapter;
import com.jalrerix.foobar2000controller.common.holder.Song;

import java.util.ArrayList;

/**
 * List fragment for one level of the library browser. Item and header clicks are handed to the
 * host activity, which must implement LibraryBrowserFragmentListener.
 */
public class LibraryBrowserFragment extends BaseListFragment implements AdapterView.OnItemClickListener, View.OnClickListener,
View.OnCreateContextMenuListener {

	/**
	 * Item ids for the long press context menu. Keep the two values distinct so a selected item
	 * can be told apart.
	 */
	public static final int ENQUEUE_ALL = 356489;
	public static final int ENQUEUE_THIS = 356490;

	private boolean mIsRoot = false;
	private TextView mCurrent_query;
	private ImageButton mBack;
	private LinearLayout mLibrary_header;
	private LibraryBrowserFragmentListener mListener;

	// called when the fragment is associated with an activity
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// set the callback listener
		try{
			// A host without the interface fails here at attach, with its name in the message,
			// rather than on the first callback.
			mListener = (LibraryBrowserFragmentListener) activity;
		}
		catch(ClassCastException e) {
			throw new ClassCastException(activity.toString() +
			" must implement LibraryBrowserFragmentListener");
		}
	}	

	// called when the fragment is disassociated from an activity
	@Override
	public void onDetach() {
		// The host is told before super.onDetach() runs, while this fragment is still attached to
		// it.
		mListener.onLibraryBrowserDetached();
		super.onDetach();
	}


	// called to create the fragment's view hierarchy
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// this ensures that onCreateOptionsMenu() will then be called
		setHasOptionsMenu(true);
		// inflating the layout needed
		View root = inflater.inflate(R.layout.library_browser_fragment, container, false);
		// assign the views to variables
		prepareViews(root);
		// Called only after prepareViews(), so the host can already call setQueryInfo() and
		// setIsRoot(), which use the header views.
		mListener.onLibraryBrowserAttached();
		// returns the view
		return root;
	}

	protected void prepareViews(View root) {
		super.prepareViews(root);
		// assigning the header views
		mBack = (ImageButton) root.findViewById(R.id.library_back_button);
		mBack.setOnClickListener(this);
		mCurrent_query = (TextView) root.findViewById(R.id.current_query);
		mCurrent_query.setOnClickListener(this);
		mLibrary_header = (LinearLayout) root.findViewById(R.id.library_header);
	}	

	// called to fill the options menu.
	// the action bar will show the menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// fills the menu
		inflater.inflate(R.menu.library_browser_fragment, menu);
		inflater.inflate(R.menu.common_menu, menu);
		// call the super implementation
		super.onCreateOptionsMenu(menu, inflater);
	}

	// called shortly before the option menu is displayed
	// it allows to hide menu items that depend on some conditions
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// If the item is missing, the failure is only logged and the menu is still shown.
		try {
			// No else branch is needed: setIsRoot() invalidates the menu, which is inflated again
			// with the item visible.
			if (mIsRoot) {
				// hide this item if root
				menu.findItem(R.id.play_folder_library).setVisible(false);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// called to create a long press context menu for a view
	public void onCreateContextMenu(android.view.ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Checking for null before the cast guards against no adapter being set. "Enqueue this" is
		// offered only when the current level lists songs.
		if (mAdapter != null && ((LibraryBrowserAdapter) mAdapter).getIsSong()) {
			menu.setHeaderTitle(getResources().getString(R.string.enqueue_options));
			menu.add(0, ENQUEUE_THIS, 0, getResources().getString(R.string.enqueue_this));			
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	};

	public void onClick(View v) {
		mListener.onClick(v);
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		changeLoaderVisibility(true);		
		mListener.onLibraryItemClick((LibraryBrowserAdapter)mAdapter, mListView, position);
	}

	public void setMediaLibrary(LibraryBrowserAdapter media_library_adapter, int previous_position, int item_playing) {
		setListAdapter(media_library_adapter);
		// -1 means no position. When both are given, item_playing wins because it is applied last.
		if (mListView != null && previous_position != -1) {
			mListView.setSelection(previous_position);
		}
		if (mListView != null && item_playing != -1) {
			mListView.setSelection(item_playing);			
		}
	}

	/**
	 * Joins the steps of the path, e.g. ["Rock", "Artist", "Album"] gives "Rock > Artist > Album".
	 * An empty list clears the text. Needs the view created first.
	 */
	public void setQueryInfo(ArrayList<String> query_info) {
		// set the query
		String current_query = "";
		for (int i=0; i < query_info.size(); i++) {        		
			String step = query_info.get(i);
			if (i != 0) {
				current_query += " > " + step;
			} else {
				current_query += step;        			
			}
		}
		// update UI with current query 
		mCurrent_query.setText(current_query);
	}

	public void setIsRoot(boolean isRoot) {
		// Acts only on a change, so the menu is invalidated and the header toggled once per
		// transition. Since mIsRoot starts false, a first call with false leaves the header as the
		// layout defines it.
		if (mIsRoot != isRoot) {
			mIsRoot = isRoot;
			// allows onPrepareOptionsMenu() to be called
			mActivity.invalidateOptionsMenu();

			if (isRoot) {
				mLibrary_header.setVisibility(View.GONE);
			}
			else {
				mLibrary_header.setVisibility(View.VISIBLE);				
			}
		}
	}

	/**
	 * song must not be null while an adapter is set. The list scrolls only if the playing row is
	 * off screen, e.g. rows 10 to 20 visible and playing row 25 selects 25.
	 */
	public void setPlayingSong(Song song) {
		// Redraw the list adapter to highlight the playing track
		if (mAdapter != null) {
			((LibraryBrowserAdapter) mAdapter).setTrackPlaying(song.title);
			((LibraryBrowserAdapter) mAdapter).notifyDataSetChanged();
			// scroll to make the playing track visible if not already done
			if (mAdapter != null && ((LibraryBrowserAdapter)mAdapter).getIsSong() && 
					(((LibraryBrowserAdapter)mAdapter).getPlayingPosition() < mListView.getFirstVisiblePosition() ||
							((LibraryBrowserAdapter)mAdapter).getPlayingPosition() > mListView.getLastVisiblePosition())) {
				mListView.setSelection(((LibraryBrowserAdapter)mAdapter).getPlayingPosition());
			}
		}
	}

	/* ------------------ GETTER / SETTER ----------------------------------- */

	public LibraryBrowserAdapter getListAdapter() {
		return (LibraryBrowserAdapter) mAdapter;
	}	

	/* ----------------- CALLBACK INTERFACES -------------------------------- */

	/* -----------------------------------------------------------------------
	 * Callback interface to report back to the parent activity when interacted
	 * with the library browser fragment
	 */
	public interface LibraryBrowserFragmentListener {

		public void onClick(View v);

		public void onLibraryItemClick(LibraryBrowserAdapter adapter, ListView listView, int position);

		public void onLibraryBrowserAttached();

		public void onLibraryBrowserDetached();
	}

}
