/*
 * Shows one page of a playlist in a drag-sortable list, a metadata list that a view flipper can
 * slide in, a spinner for switching playlists and a clickable page label. The host activity must
 * implement PlaylistFragmentListener; every user action is forwarded to it, and it pushes data
 * back in through onPlaylistChanged, onPlaylistsListUpdated and onMetadataGathered. The inherited
 * adapter is treated as a NewPlaylistAdapter throughout and is shared by restore, save, click and
 * drop handling. Scroll position is kept in mFirst_visible and mFirst_visible_scroll. The
 * mFromAdapter flag stops spinner selections that come from setting a new adapter from being
 * reported as user choices.
 */
package com.jalrerix.foobar2000controller.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsAdapterView.OnItemSelectedListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.jalrerix.foobar2000controller.MainActivity;
import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.PlaylistManageFragment.PlaylistHolder;
import com.jalrerix.foobar2000controller.common.activity.Preferences;
import com.jalrerix.foobar2000controller.common.adapter.MetaDataListAdapter;
import com.jalrerix.foobar2000controller.common.adapter.NewPlaylistAdapter;
import com.jalrerix.foobar2000controller.common.holder.Song;
import com.jalrerix.foobar2000controller.common.widget.CustomIcsSpinner;
import com.jalrerix.foobar2000controller.common.widget.SafeViewFlipper;
import com.jalrerix.foobar2000controller.common.widget.TouchInterceptor;
import com.jalrerix.foobar2000controller.common.widget.TouchInterceptor.DropListener;

import java.util.ArrayList;

/**
* Fragment with playlist's items, playlists navigation and playlist's pages.
*
*/
public class PlaylistFragment extends BaseListFragment implements OnItemClickListener, OnLongClickListener, OnClickListener {

    /**
     * Search menuItems
     */
    public final static int SEARCH_BY = 0;
    public final static int BY_TIME = 1;
    public final static int BY_NUMBER = 2;
    public final static int BY_RATING = 3;

    /** Search preference menuItems */
    public final static int SEARCH_BY_PRE = 4;
    public final static int BY_TIME_PRE = 5;
    public final static int BY_NUMBER_PRE = 6;
    public final static int BY_RATING_PRE = 7;
    
    /** Views */
    public final static int NORMAL_VIEW = 0;
    /**
     * These values are compared with getDisplayedChild() and passed to setDisplayedChild(), so
     * they are child indexes of the flipper and must follow the order of its children in the
     * layout.
     */
    public final static int METADATA_VIEW = 1;

    private View mRoot;
    private SafeViewFlipper mSafeViewFlipper;
    private TextView mPage;
    private ListView mMetaDataListView;

    /** View that show selected playlist and list of all available playlists */
    private CustomIcsSpinner mPlaylist_spinner;
    /**
     * Starts true so the selection callback fired when an adapter is first set is ignored;
     * setPlaylists raises it again before each new adapter, and every callback clears it.
     */
    private boolean mFromAdapter = true;

    /** Callback */
    private PlaylistFragmentListener mListener;

    /**
     * Set true once setPageNumber has written a page number into the label.
     */
    private boolean mPageSet = false;
    /**
     * List position and pixel offset passed to setSelectionFromTop; recomputed in
     * onPlaylistChanged and onItemClick.
     */
    private int mFirst_visible;
    private int mFirst_visible_scroll;

    /**
     * The callback interface used to indicate the user has made a selection.
     */
    public interface PlaylistFragmentListener {
        /**
         * group is -1, 3, 4, 5 or 6 as chosen in onItemClick, and id is the string resource id of
         * the clicked metadata row.
         */
        public void onMetadataClick(ArrayList<String> actions, String artist, int group, int position, long id);
        /**
         * Receives a zero-based playlist index, which is the spinner position minus the hidden
         * first row.
         */
        public void onPlaylistSelected(int item);
        /**
         * Receives the song's absolute position in the playlist, not its row on the current page.
         */
        public void onItemClick(int item);
        public void onPlaylistPageSelected(int page);
        public void onPlaylistPageClicked(NewPlaylistAdapter adapter);
        public void onPlaylistFragmentCreated();
        public void onPlaylistAttached();
        public void onPlaylistDetached();
        public void onMetadataViewDisplayed();
        /**
         * Receives a copy of the dragged song that still holds its old position, and the signed
         * distance it moved.
         */
        public void onPlaylistItemsReordered(Song song, int positions, ListView list);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (PlaylistFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PlaylistFragmentListener");
        }
    }
    
    @Override
    public void onDetach() {
        // The host is told before the fragment detaches; mListener is always set here because
        // onAttach throws if the activity lacks the interface.
        mListener.onPlaylistDetached();
        super.onDetach();
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.playlist_fragment, container, false);
        mRoot = root;
        // Views are wired before the adapter is restored and before the host is notified, since
        // both may reach the list, spinner or page label.
        prepareViews(root);
        
        if(savedInstanceState!=null){
            // Rebuilds the adapter from the keys written in onSaveInstanceState; the key names in
            // both methods must stay identical.
            setListAdapter(new NewPlaylistAdapter(mActivity,(ArrayList<Song>)savedInstanceState.getSerializable("data"), savedInstanceState.getInt("itemplaying"),savedInstanceState.getString("trackplaying"), savedInstanceState.getInt("page"),savedInstanceState.getInt("itemsPage")));
        }
        // The host hears onPlaylistAttached first and then onPlaylistFragmentCreated.
        mListener.onPlaylistAttached();
        mListener.onPlaylistFragmentCreated();
        return root;
    }
    
    /*
     * (non-Javadoc)
     * @see com.jalrerix.foobar2000controller.common.fragment.BaseListFragment#prepareViews(android.view.View)
     */
    @Override
    protected void prepareViews(View root) {
        super.prepareViews(root);
        // The layout must supply a TouchInterceptor for the list; the cast here and at
        // setDropListener fail otherwise.
        mListView = (TouchInterceptor) mListView;
        mMetaDataListView = (ListView) root.findViewById(R.id.metaDataListView);
        // The layout may lack a metadata list, so the listener is only set when the view exists.
        if(mMetaDataListView!=null){
            mMetaDataListView.setOnItemClickListener(this);
        }
        mSafeViewFlipper = (SafeViewFlipper) root.findViewById(R.id.playlist_switcher);

        // Playlist spinner
        mPlaylist_spinner = (CustomIcsSpinner) root.findViewById(R.id.playlist_spinner);;
        mPlaylist_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
                // Check if not adapter's callback (will be executed on list update) and check if not first position (fake/hidden)
                if(!mFromAdapter && position!=0){
                    // Position 0 is the hidden placeholder row, so subtracting one gives the index
                    // into the playlist list; spinner row 2 selects playlist 1.
                    mListener.onPlaylistSelected(position-1);

                    // Update spinner
                    if(mPlaylist_spinner!=null){
                        mPlaylist_spinner.setSelection(position);
                        ((PlaylistSwitchAdapter)mPlaylist_spinner.getAdapter()).notifyDataSetChanged();
                    }
                }
                // Cleared after every callback, so only the first selection after a new adapter is
                // suppressed.
                mFromAdapter = false;
            }

            @Override
            public void onNothingSelected(IcsAdapterView<?> parent) {
            }
        });
        
        mPage = (TextView) root.findViewById(R.id.page_number);

        // A click on the page label reaches onClick, which hands the current adapter to the host.
        mPage.setOnClickListener(this);
        ((TouchInterceptor)mListView).setDropListener(mDropListener);

    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        try {
            // If the adapter is missing or of another type, the exception is printed and the keys
            // written so far are all that the Bundle holds.
            outState.putSerializable("data",((NewPlaylistAdapter)mAdapter).getData());
            outState.putInt("itemplaying",((NewPlaylistAdapter)mAdapter).getItemPlaying());
            outState.putInt("page", ((NewPlaylistAdapter)mAdapter).getPage());
            outState.putInt("itemsPage", ((NewPlaylistAdapter)mAdapter).getItemsPerPage());
            outState.putString("trackplaying", ((NewPlaylistAdapter)mAdapter).getTrackplaying());
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // The menu can be built before views are looked up, so the flipper is fetched from the
        // saved root view.
        if(mSafeViewFlipper==null && mRoot!=null){
            mSafeViewFlipper = (SafeViewFlipper) mRoot.findViewById(R.id.playlist_switcher);
        }
        // The metadata view gets its own menu; the common menu is added in both cases.
        // showMetadataView and showNormalView invalidate the menu so this choice is made again.
        if(mSafeViewFlipper != null && mSafeViewFlipper.getDisplayedChild()==METADATA_VIEW){
            inflater.inflate(R.menu.metadata_menu, menu);
        } else {
            inflater.inflate(R.menu.playlist_fragment, menu);
        }
        inflater.inflate(R.menu.common_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.page_number:
            mListener.onPlaylistPageClicked((NewPlaylistAdapter) mAdapter);
            break;
        }
    }

    /**
     * Set playlist's items in listview
     * @param playlist_adapter playlist's items in array list
     * @param current_position current position of item playing
     * @param current_page which page is current listview showing
     * @param items_per_page how many items per page
     */
    public void onPlaylistChanged(NewPlaylistAdapter playlist_adapter, int current_position, int current_page, int items_per_page, String playlist_name) {
        // Cursor-follows-playback decides whether the list jumps to the playing item; the force
        // flag makes it jump once and is reset at the end.
        final boolean cursor_follows_playback = Preferences.getBooleanPreference("cFP", mActivity);
        final boolean force_playback_cursor = Preferences.getBooleanPreference("fCP", mActivity);
        
        // These stay 0 when the list has no children, which gives a scroll to the top.
        int current_first_item = 0, current_scroll_first_item = 0, offset_last = 0;
       
        // The list may not have been looked up yet, so it is fetched from the root view.
        if(mListView==null && mRoot!=null){
            mListView = (ListView)mRoot.findViewById(R.id.listView);
        }
        if (mListView != null) {
        	
            // The current scroll state is read before setListAdapter replaces the data; without
            // it, an update could not restore the user's scroll position.
            current_first_item = mListView.getFirstVisiblePosition();
            try {
                // getChildAt(0) is null on an empty list; the resulting exception is caught and
                // the offset stays 0.
                current_scroll_first_item = mListView.getChildAt(0).getTop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // get first visible item coordinates.
            final int num_displayed_children = mListView.getChildCount();
            mFirst_visible = mListView.getFirstVisiblePosition();
	    	int last_visible = mListView.getLastVisiblePosition();
            final int height = mListView.getHeight();
            
            try {
            	mFirst_visible_scroll = mListView.getChildAt(0).getTop();
            	// Absolute top of the last visible row, used when the playing row sits at the
            	// bottom edge.
            	offset_last = Math.abs(mListView.getChildAt(num_displayed_children-1).getTop());
            } catch (Exception e) {
            	e.printStackTrace();
            }
            
            mListView.getFirstVisiblePosition();
            
            // Swapping the adapter is why every position above had to be read first.
            setListAdapter(playlist_adapter);
            
            // Converts the absolute position to a row on the current one-based page: position 57
            // on page 3 with 25 per page gives row 7.
            int positionitem = current_position - (current_page-1)*items_per_page;
            // If playback cursor outside current list visible items
            if(positionitem < mFirst_visible || positionitem > last_visible){
            	// Centres the playing row: row 30 with 10 rows shown gives first visible 25 at
            	// offset 0.
            	mFirst_visible = positionitem - Math.round((num_displayed_children/2));
            	mFirst_visible_scroll = 0;
            } else { // actually visible
                // At the top edge the row is aligned to the top; at the bottom edge the offset
                // comes from the last row's top minus the list height. A row strictly inside the
                // range keeps the old position and offset, so the list does not move.
                if(positionitem == mFirst_visible || positionitem == last_visible){
                	if(positionitem == mFirst_visible){
                		mFirst_visible_scroll = 0;
                	} else {
                		mFirst_visible_scroll = offset_last - height;
                	}
                }
            }
            
            // scroll to the playing item only if cursor follows playback or is forced
            if(cursor_follows_playback || force_playback_cursor){
                // Jumps to the position computed for the playing row.
                mListView.setSelectionFromTop(mFirst_visible, mFirst_visible_scroll);
            } else {
            	// Otherwise the position the user had before the update is put back.
            	mListView.setSelectionFromTop(current_first_item, current_scroll_first_item);
            }
            setPageNumber(current_page);
            
            // Always disable force cursor
            Preferences.putBooleanPreference("fCP", false, mActivity);
        }
    }

    /**
     * Update playlists to switch to
     * @param playlists list of all playlists available
     * @param current_playlist current active playlist
     */
    public void onPlaylistsListUpdated(ArrayList<PlaylistHolder> playlists, int current_playlist) {

        // A null or empty list leaves the spinner's current adapter in place.
        if(playlists!=null && playlists.size()>0){
            // Update playlists
            setPlaylists(playlists, current_playlist);
        }
    }
    
    /**
     * Listener to local listview.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        // The clicked row's parent tells which of the two lists was clicked.
        switch (((View)v.getParent()).getId()) {
        case R.id.listView:
            // Captured so the scroll state can be stored after playback is requested.
            int first_visible = mListView.getFirstVisiblePosition();
            
            // get song position based on actual page
            int song_position = NewPlaylistAdapter.getPositionInPlaylist(((NewPlaylistAdapter)mAdapter).getItemsPerPage(),((NewPlaylistAdapter)mAdapter).getPage(), position);

            // Passing 0 means setFirstVisibleItem keeps first_visible unchanged; the real offset
            // is read just below.
            int first_visible_scroll = 0;
            
            // set manually playing item
            ((NewPlaylistAdapter)mAdapter).setPlayingItem(song_position);
            
            // play file given that postition
            mListener.onItemClick(song_position);
            
            // set first visible item
            setFirstVisibleItem(first_visible, first_visible_scroll);
            
         // get first item coordinates.
            try {
                // Replaces the 0 stored by setFirstVisibleItem with the first row's actual top
                // offset.
                mFirst_visible_scroll = mListView.getChildAt(0).getTop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
            
        case R.id.metaDataListView:
            // Stays -1 when the value is unknown or the row's id is in none of the lists below.
            int group = -1;
            // These lists hold string resource ids and are matched against the clicked row's id,
            // so the metadata adapter's item ids must be these resource ids.
            ArrayList<Integer> search_the_same_list = new ArrayList<Integer>();
            search_the_same_list.add(R.string._md_artist);
            search_the_same_list.add(R.string._md_title);
            search_the_same_list.add(R.string._md_album);
            search_the_same_list.add(R.string._md_genre);
            search_the_same_list.add(R.string._md_composer);
            search_the_same_list.add(R.string._md_performer);
            search_the_same_list.add(R.string._md_featuring);
            search_the_same_list.add(R.string._md_album_artist);
            search_the_same_list.add(R.string._md___codec);
            search_the_same_list.add(R.string._md___codec_profile);
            search_the_same_list.add(R.string._md___encoding);
            search_the_same_list.add(R.string._md___tool);
            search_the_same_list.add(R.string._md___cue_embedded);
            search_the_same_list.add(R.string._md___tagtype);
            search_the_same_list.add(R.string._md_filename);
            search_the_same_list.add(R.string._md_directory);
            search_the_same_list.add(R.string._md_style);
            search_the_same_list.add(R.string._md_riddim);
            search_the_same_list.add(R.string._md_studio);
            
            // Date and time fields form group 5.
            ArrayList<Integer> time_metadata = new ArrayList<Integer>();
            time_metadata.add(R.string._md_first_played);
            time_metadata.add(R.string._md_last_played);
            time_metadata.add(R.string._md_added);
            time_metadata.add(R.string._md_last_modified);
            time_metadata.add(R.string._md_date);

            // Numeric fields form group 6.
            ArrayList<Integer> number_metadata = new ArrayList<Integer>();
            number_metadata.add(R.string._md_tracknumber);
            number_metadata.add(R.string._md_totaltracks);
            number_metadata.add(R.string._md_discnumber);
            number_metadata.add(R.string._md_totaldiscs);
            number_metadata.add(R.string._md_length);
            number_metadata.add(R.string._md_play_count);
            number_metadata.add(R.string._md___samplerate);
            number_metadata.add(R.string._md___channels);
            number_metadata.add(R.string._md___bitspersample);
            number_metadata.add(R.string._md___bitrate);
            number_metadata.add(R.string._md_replaygain_album_gain);
            number_metadata.add(R.string._md_replaygain_album_peak);
            number_metadata.add(R.string._md_replaygain_track_gain);
            number_metadata.add(R.string._md_replaygain_track_peak);
            number_metadata.add(R.string._md_subsong);
            number_metadata.add(R.string._md_filesize);
            
            
            ArrayList<String> actions = new ArrayList<String>();
            MetaDataListAdapter metaDataAdapter = getMetaDataAdapter();
            // The row's name is both the filter label and the value passed to the host as the
            // artist argument.
            String title = metaDataAdapter.getItem(position).name;
            // Rating always gets actions; any other row whose value is "?" or "N/A" offers only
            // the disable action.
            if (id!=R.string._md_rating && (metaDataAdapter.getItem(position).value.equals("?") || metaDataAdapter.getItem(position).value.equals("N/A"))) {
            	// Unknown value: no filter actions
            } else {
            	if (id==R.string._md_rating) {
            		// An empty or "?" rating offers "0 or more". A value of "5" offers the exact
            		// rating, and any other value offers that value "or more", so "3" filters by 3
            		// or more. "Rate" is always appended.
            		group = 3;
            		if (metaDataAdapter.getItem(position).value.equals("") || metaDataAdapter.getItem(position).value.equals("?")) {
                		actions.add(MainActivity.getTrans(R.string.filter_by, "{0}", this.getResources().getString(R.string.rating_0_or_more), mActivity));
                	} else {
                		if (metaDataAdapter.getItem(position).value.equals("5")) {
                			actions.add(MainActivity.getTrans(R.string.filter_by,"{0}", this.getResources().getString(R.string.rating_5),mActivity));
                		} else {
                			actions.add(MainActivity.getTrans(R.string.filter_by,"{0}",MainActivity.getTrans(R.string.rating_x_or_more,"{0}", metaDataAdapter.getItem(position).value, mActivity), mActivity));
                		}
                	} 
            		actions.add(this.getResources().getString(R.string.rate));
                // search by same metadata
            	} else if (search_the_same_list.contains((int)id)) {
            		// Text-like fields form group 4; an id is checked against the lists in order
            		// and the first match wins.
            		group = 4;
            		actions.add(MainActivity.getTrans(R.string.filter_by,"{0}",title, mActivity));
            	} else if (time_metadata.contains((int)id)) {
            		group = 5;
            		actions.add(MainActivity.getTrans(R.string.filter_by,"{0}",title, mActivity));
            	} else if (number_metadata.contains((int)id)) {
            		group = 6;
            		actions.add(MainActivity.getTrans(R.string.filter_by,"{0}",title, mActivity));
            	}
            }
            // The disable action is always last, so its index is always actions.size() - 1.
            actions.add(this.getResources().getString(R.string.disable_this_metadata));
            
            // position and id are passed on so the host can find the metadata row again.
            mListener.onMetadataClick(actions, title, group, position, id);
            break;
        }
    }

    /**
     * Set first visible pixel for use in loading/resuming.
     * @param first_visible
     * @param first_visible_scroll
     */
    private void setFirstVisibleItem(int first_visible, int first_visible_scroll) {
        // in case of strange item position
        if (first_visible_scroll>0 && first_visible>0) {
            // A positive offset with a first row past 0 steps back one row. The only caller passes
            // an offset of 0, so that branch does not run from there.
            mFirst_visible = first_visible-1;
        } else {
            mFirst_visible = first_visible;
        }
        mFirst_visible_scroll = first_visible_scroll;
    }

    /**
     * Show gathered file metadata
     * @param adapter adapter to setup list
     */
    public void onMetadataGathered(MetaDataListAdapter adapter) {
        // Set list of metadata in metadata list
        if (mMetaDataListView!=null) {
            // Skipped when the layout has no metadata list; the view still switches.
            mMetaDataListView.setAdapter(adapter);
        }
        // Hide items list and show metadata list
        showMetadataView();
        // The host is told after the switch has been requested.
        mListener.onMetadataViewDisplayed();
    }

    /** Show metadata view */
    public void showMetadataView() {
        // Show metadata table
        try {
            // Does nothing when the metadata view is already shown. Exceptions, such as a flipper
            // that has not been looked up yet, are printed and leave the view unchanged.
            if (mSafeViewFlipper.getDisplayedChild() != METADATA_VIEW) {
                mSafeViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mActivity,R.anim.slide_in_from_right));
                mSafeViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mActivity,R.anim.slide_out_to_left));
                mSafeViewFlipper.setDisplayedChild(METADATA_VIEW);
                // The Up arrow is shown so the user can return to the playlist; showNormalView
                // hides it again.
                mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                if (mActivity != null) {
                    // Rebuilding the menu makes onCreateOptionsMenu pick the menu for the view now
                    // shown.
                    mActivity.invalidateOptionsMenu();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /** Show normal view (playlist view) */
    public void showNormalView() {
        try {
            if (mSafeViewFlipper.getDisplayedChild() != NORMAL_VIEW) {
                mSafeViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mActivity,R.anim.slide_in_from_left));
                mSafeViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mActivity,R.anim.slide_out_to_right));
                mSafeViewFlipper.setDisplayedChild(NORMAL_VIEW);
                mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                if (mActivity != null) {
                    mActivity.invalidateOptionsMenu();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get displayed child
     * @return what is the current child displayed
     */
    public int getDisplayedView() {
        // Returns -1 before the views are created.
        return mSafeViewFlipper!=null ? mSafeViewFlipper.getDisplayedChild() : -1;
    }

    /**@param number page string to display*/
    public void setPageNumber(int number) {
        // The label is looked up lazily and given the click listener when it was not found
        // earlier.
        if(mPage==null && mRoot!=null){
            mPage = (TextView) mRoot.findViewById(R.id.page_number);
            mPage.setOnClickListener(this);
        }
        if (mPage!=null) {
            mPage.setText(String.valueOf(number));
            mPageSet = true;
        }
    }
    
    /**
     * @param playlists all available playlists
     * @param current_playlist currently active playlist
     */
    public void setPlaylists(ArrayList<PlaylistHolder> playlists, int current_playlist){
        // Does nothing until prepareViews has found the spinner.
        if(mPlaylist_spinner!=null){
            // Raised before setAdapter, so the selection callback it triggers is not reported as a
            // user choice.
            mFromAdapter = true;
            PlaylistSwitchAdapter navigation = new PlaylistSwitchAdapter(
                    mActivity,
                    R.layout.row,
                    playlists, current_playlist);
            mPlaylist_spinner.setAdapter(navigation);
        }
    }

    /**
     * Spinner adapter whose closed view always shows the active playlist's name. Its dropdown has
     * a zero-height placeholder at row 0, followed by one row per playlist.
     */
    public class PlaylistSwitchAdapter extends ArrayAdapter<PlaylistHolder> {

        private String title = "";
        private String subtitle = "";
        private ArrayList<PlaylistHolder> playlists = new ArrayList<PlaylistHolder>();
        /**
         * Resource strings are read when the adapter is constructed.
         */
        String[] actions = new String[]{
                getResources().getString(R.string.delete_playlist),
                getResources().getString(R.string.select_page)};
        /**
         * Zero-based index of the playlist drawn highlighted in the dropdown.
         */
        int active_playlist;

        public PlaylistSwitchAdapter(Context context, int textViewResourceId, ArrayList<PlaylistHolder> playlists, int active_playlist) {
            // getCount and the row views use the playlists field, not the list passed here.
            super(context, textViewResourceId, playlists);
            this.playlists = playlists;
            this.active_playlist = active_playlist;

            // Try to set actual playlist as default
            if(active_playlist >=0){
                // An index outside the list leaves the title empty; the exception is only a
                // fallback.
                try {
                    if(active_playlist <playlists.size()){
                        this.title = playlists.get(active_playlist).playlist_name;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Three playlists give four rows, with row 0 as the hidden placeholder.
         */
        @Override
        public int getCount() {
            // Increment by 1 to make a fake first row
            return playlists.size()+1;
        }

        @Override
        public View getDropDownView(int position,
                View convertView, ViewGroup parent) {
            // Dropdown rows include the placeholder; the closed view uses getView instead.
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Converts 4 dp to pixels with rounding: at density 1.5, 4 × 1.5 + 0.5 = 6.5, which
            // truncates to 6 px.
            float scale = getResources().getDisplayMetrics().density;
            int padding_in_dp = 4;  // 4 dps
            int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
            // Builds a new view on each call and ignores convertView and position, so the closed
            // spinner always shows the stored title.
            TextView title = new TextView(mActivity);
            title.setText(this.title);
                                    
            title.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
            title.setTextAppearance(mActivity, android.R.style.TextAppearance_Medium);
            title.setEllipsize(TruncateAt.END);
            title.setMaxLines(1);
            title.setLines(1);
            
            return title;
        }

        /**
         * Notifying redraws the closed spinner with the new title.
         */
        public void setTitle(String title) {
            this.title = title;
            notifyDataSetChanged();
        }
        
        /**
         * Set title and active playlist
         * @param title
         * @param active_playlist
         */
        public void setTitle(String title, int active_playlist) {
            // Also moves the highlight to the new active playlist.
            this.active_playlist = active_playlist;
            this.title = title;
            notifyDataSetChanged();
        }

        public String getTitle() {
            return title;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            notifyDataSetChanged();
        }

        public String getSubtitle() {
            return subtitle;
        }

        /**
         * getCount and getCustomView read this field, so the dropdown follows the new list after
         * the notify.
         */
        public void setPlaylists(ArrayList<PlaylistHolder> playlists) {
            this.playlists = playlists;
            notifyDataSetChanged();
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            View row;
            // Row 0 has zero height and zero text size, so the placeholder is invisible.
            if(position == 0){
                TextView v = new TextView(mActivity);
                v.setTextSize(0);
                v.setHeight(0);
                row = v;
            } else {
                float scale = getResources().getDisplayMetrics().density;
                int padding_in_dp = 8;  // 8 dps
                // Same dp-to-pixel rounding as getView, using 8 dp.
                int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

                row = mActivity.getLayoutInflater().inflate(R.layout.playlist_navigation_row, parent, false);
                TextView label = (TextView) row.findViewById(R.id.playlist_name);;
                TextView item_count = (TextView) row.findViewById(R.id.item_count);

                row.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
                // Rows are offset by one because of the placeholder row.
                label.setText(playlists.get(position-1).playlist_name);
                item_count.setText(playlists.get(position-1).item_count+" "+ getResources().getString(R.string.items));

                // Each row is freshly inflated, so only the active row has to be coloured and no
                // colour needs resetting.
                if(position-1 == active_playlist){
                    label.setTextColor(getResources().getColor(R.color.ics_blue));
                }
            }
            return row;
        }

    }

    /**
     * @return adapter of the metadata list
     */
    public MetaDataListAdapter getMetaDataAdapter(){
        // Expects a metadata list holding the MetaDataListAdapter set by onMetadataGathered.
        return ((MetaDataListAdapter)mMetaDataListView.getAdapter());
    }
    
    @Override
    public NewPlaylistAdapter getListAdapter(){
        // Narrows the return type so callers get the playlist adapter without casting.
        return (NewPlaylistAdapter)mAdapter;
    }
    
    /**
     * Called by the TouchInterceptor when a drag ends, with row indexes on the current page. Rows
     * between from and to shift one step toward from, and their playlist positions and the playing
     * index are renumbered.
     */
    private DropListener mDropListener = new DropListener() {
		public void drop(int from, int to) {
	    	ArrayList<Song> original_songs = ((NewPlaylistAdapter)mAdapter).getData();
	    	ArrayList<Song> songs = ((NewPlaylistAdapter)mAdapter).getData();
	    	int loop_start, loop_end, direction = -1;
	    	
	    	// Debug output goes to standard output.
	    	System.out.println("Droplisten from:"+from+" to:"+to);
	    	loop_start = from;
	    	loop_end = to;
	    	// Direction is +1 for a downward drag and -1 for an upward one; the loop walks from
	    	// from toward to.
	    	if (from < to) {
	    		direction = 1; 
	    	} 
	    	int delta = to-from;
	    	// The dragged song is read before the loop overwrites its slot. The copy keeps its old
	    	// position while the song itself is shifted by delta, so a move from 2 to 5 adds 3.
	    	Song target = original_songs.get(from);
	    	Song original_song = new Song(target);
	    	target.position_in_playlist = target.getPositionInPlaylist()+delta;
	    	
	    	int update_item_playing = 0;
	    	int item_playing = ((NewPlaylistAdapter)mAdapter).getCurrentItemPlaying();
	    	System.out.println("playing item: "+((NewPlaylistAdapter)mAdapter).getCurrentItemPlaying());
	    	// Each step writes slot i from slot i+direction, and reads always run ahead of writes,
	    	// so no value is lost. Moving 2 to 5 fills slots 2, 3 and 4 from 3, 4 and 5.
	    	for (int i = loop_start; i != loop_end; i+=direction) {
	    		Song song = original_songs.get(i+direction);
	    		System.out.println();
	    		// For a downward move, songs whose positions lie after the old spot and up to the
	    		// new one move up by one; if one of them is playing, the playing index drops by
	    		// one.
	    		if (delta > 0) {
    	    		if (item_playing==song.getPositionInPlaylist()) {
    	    			update_item_playing=-1;
    	    		}
    	    		if (song.getPositionInPlaylist()>original_song.position_in_playlist && song.getPositionInPlaylist()<=target.getPositionInPlaylist()) {
    	    			song.position_in_playlist--;
    	    		}
    	    	} else if(delta < 0) {
    	    		// For an upward move, songs from the new spot up to just before the old one
    	    		// move down by one; if one of them is playing, the playing index rises by one.
    	    		if (item_playing==song.getPositionInPlaylist()) {
    	    			update_item_playing=1;
    	    		}
    	    		if (song.getPositionInPlaylist()>=target.position_in_playlist && song.getPositionInPlaylist()<original_song.getPositionInPlaylist()) {
    	    			song.position_in_playlist++;
    	    		}
    	    	}
	    		// When the dragged song itself is playing, the whole delta applies; it is checked
	    		// last in each step, so it overrides the other cases.
	    		if (original_song.getPositionInPlaylist()==item_playing) {
	    			update_item_playing = delta; 
	    		}
	    		
    	    	songs.set(i, song);
	    	}
	    	// The dragged song lands in its target slot. When from equals to, the loop does not
	    	// run and the song is put back in place.
	    	songs.set(to, target);
    		((NewPlaylistAdapter)mAdapter).setCurrentItemPlaying(item_playing+update_item_playing);
    		((NewPlaylistAdapter)mAdapter).setData(songs);

    		System.out.println("playing item: "+((NewPlaylistAdapter)mAdapter).getCurrentItemPlaying());
	  	  	// The host is told only about real moves, receiving the song with its old position and
	  	  	// the signed distance.
	  	  	if (from != to) {
	  	  	mListener.onPlaylistItemsReordered(original_song, delta, mListView);
	  	  	}
		}
    };
}
