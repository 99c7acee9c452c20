/*
 * Hosts a two-page pager, with playlist management on page 0 and a file browser on page 1, under
 * an action bar drop-down that lists actions and the player's playlists. Picking a drop-down entry
 * opens a delete or page dialog, or switches the active playlist on a background thread and then
 * refreshes page 0 on the UI thread. After each handled pick the drop-down is reset to entry 0,
 * and a flag skips the callback that the reset itself fires. Dialog callbacks come back to this
 * activity, which routes them to the fragments through the pager adapter. A loading dialog stays
 * up until both fragments report through dimissDialog.
 */
package com.jalrerix.foobar2000controller.common.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.FileBrowserFragment;
import com.jalrerix.foobar2000controller.common.Foovar;
import com.jalrerix.foobar2000controller.common.NewPlaylistDialog;
import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.PlaylistManageFragment;
import com.jalrerix.foobar2000controller.common.api.Fb2kAPI;
import com.jalrerix.foobar2000controller.common.fragment.dialogs.CustomDialogFragment;
import com.jalrerix.foobar2000controller.common.fragment.dialogs.CustomListDialogFragment;
import com.jalrerix.foobar2000controller.common.fragment.dialogs.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class FileBrowser extends SherlockFragmentActivity implements ActionBar.OnNavigationListener, CustomListDialogFragment.CustomListDialogFragmentListener, NewPlaylistDialog.NewPlaylistDialogListener, CustomDialogFragment.ConfirmDialogFragmentListener {

    /**
     * Drop-down adapter; it shares the playlist list given to setPlaylists.
     */
    private NavigationAdapter title;
    /**
     * Playlists as last pushed by setPlaylists; null until then, so the dialogs that index into it
     * need it set first.
     */
    private List<PlaylistManageFragment.PlaylistHolder> playlists;
    /**
     * Menu kept from onCreateOptionsMenu so setSongSelected can toggle its first item later.
     */
    private Menu menu;
    /**
     * False until the first user-path navigation callback with position below 3; that callback is
     * swallowed without acting.
     */
    private boolean changed = false;
    /**
     * Set just before the drop-down is reset programmatically so the callback caused by that reset
     * is ignored once.
     */
    private boolean from_code = false;
    private int active_playlist;
    private boolean songSelected = false;
    /**
     * Index chosen in the delete dialog, kept across the confirm dialog and saved in the instance
     * state.
     */
    private int selected_playlist_to_deleted;
    
    /**
     * Tags passed to dimissDialog to say which page finished loading.
     */
    public static final int PLAYLIST = 0;
	public static final int FILES = 1;
	public static final int EMPTY_PLAYLIST = 0;
	
	/**
	 * Each flag records that one side finished while the other is still loading.
	 */
	private boolean finishedFiles = false;
	private boolean finishedPlaylist = false;
	
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	LoadingDialog loader;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_playlists);

        getSupportActionBar().setNavigationMode(
    			ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        List<PlaylistManageFragment.PlaylistHolder> list = new ArrayList<PlaylistManageFragment.PlaylistHolder>();
        // active_playlist is still 0 here, so playlist index 0 is highlighted until setTitle is
        // called.
        title = new NavigationAdapter(this,R.layout.row,list,active_playlist);
        getSupportActionBar().setListNavigationCallbacks(title, this);

        // Create the adapter that will return a fragment for each of the two
        // sections (playlist and files).
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        
        loader = new LoadingDialog();
        // Dismissed by dimissDialog only after both fragments report, or at once by
        // dimissDialogNow.
        loader.show(getSupportFragmentManager(), "");
        // Restores the pending delete index so a confirm dialog recreated after a configuration
        // change deletes the same playlist.
        if (savedInstanceState != null) selected_playlist_to_deleted = savedInstanceState.getInt("selected_playlist_to_deleted");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_playlist_to_deleted", selected_playlist_to_deleted);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportMenuInflater().inflate(R.menu.menuplaylist, menu);
    	this.menu = menu;
    	// Restores the item's visibility if setSongSelected(true) ran before the menu existed.
    	if (songSelected) {
    		menu.getItem(0).setVisible(true);
    	}
    	return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (!menuItem.hasSubMenu()) {
    		// instantiateItem returns the fragment already attached for that page or creates it,
    		// so both pages can be reached even if not displayed.
    		PlaylistManageFragment playlistFragment = (PlaylistManageFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
			FileBrowserFragment fileFragment = (FileBrowserFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 1);
			switch (menuItem.getItemId()) {
				case android.R.id.home: finish();
										break;
				case R.id.enqueueElements:	fileFragment.onOptionsItemSelected(menuItem);
											break;
				case R.id.newPlaylist: playlistFragment.onOptionsItemSelected(menuItem);
										break;
				case R.id.emptyPlaylist: playlistFragment.onOptionsItemSelected(menuItem);
										break;
			}
    	}
    	// Returns true for every item, including ones not matched by the switch.
    	return true;
    }
    
    @Override
    public boolean onNavigationItemSelected(final int itemPosition, long itemId) {
    	// Skips exactly one callback, the one fired by setSelectedNavigationItem(0) below, and
    	// leaves the selection as is.
    	if (from_code) {
    		from_code = false;
    	} else {
    		// Positions 0 and 3 are hidden separators, 1 and 2 are actions and 4 and up are
    		// playlists; position 0 and 3 fall through to the reset with no action.
    		if (itemPosition < 3) {
    			if (!changed) {
    				changed = true;
    				// Returns before the reset, so the selection stays where it is.
    				return true;
    			}
    			switch (itemPosition) {
    				case 1: 	ArrayList<String> playlists = new ArrayList<String>();
    								for (int i = 0; i < this.playlists.size(); i++) {
    									playlists.add(this.playlists.get(i).playlist_name);
    								}
    								CustomListDialogFragment pD = new CustomListDialogFragment(playlists,CustomListDialogFragment.PLAYLIST);
    								pD.show(getSupportFragmentManager(),"");
				            		break;
    				case 2:	ArrayList<String> pages = new ArrayList<String>();
    							int num_pages = getNumPages();
        						for (int i = 0; i < num_pages; i++) {
        							pages.add(String.valueOf(i+1));
        						}
        						// The list shows pages as 1-based strings, e.g. 3 pages give "1",
        						// "2", "3"; onItemSelected adds 1 back to the chosen position.
        						CustomListDialogFragment pageDialog = new CustomListDialogFragment(pages, CustomListDialogFragment.PAGE);
        						Bundle args = new Bundle();
        						args.putInt("current_page", getCurrentPage());
        						pageDialog.setArguments(args);
        						pageDialog.show(getSupportFragmentManager(), "");
        						break;
    			}
    		} else if (itemPosition > 3) {
    			// Created on the UI thread, so posts run there after the network call completes.
    			final Handler uiThreadCallback = new Handler();
    			final Runnable runInUIThread = new Runnable() {
					
					@Override
					public void run() {
						updatePlaylist();
					}
				};
				new Thread(){

					@Override
					public void run() {
						Foovar foo = PlayControl.createFoovar(getApplicationContext(), null);
	                	if (foo != null) {
							// Drop-down position maps to playlist index by subtracting the 4
							// leading entries: position 5 selects playlist 1.
							Fb2kAPI.ChangePlaylist(foo, (itemPosition-4));
                		}
						// Posted even when no connection object was created, so the playlist page
						// always refreshes.
						uiThreadCallback.post(runInUIThread);
					}
				}.start();
    		}
    		// Puts the drop-down back on entry 0 so the same entry can be picked again; the flag
    		// makes that reset's own callback a no-op.
    		from_code = true;
    		getSupportActionBar().setSelectedNavigationItem(0);
    	}
    	return true;
    }
    
    /**
     * Drop-down model whose entries are two separators, two fixed actions and then one row per
     * playlist.
     */
    public class NavigationAdapter extends ArrayAdapter<PlaylistManageFragment.PlaylistHolder> {
        private String title = "";
        String[] actions = {getResources().getString(R.string.delete_playlist), getResources().getString(R.string.select_page)};
        private List<PlaylistManageFragment.PlaylistHolder> playlists;
        int active_playlist;
        
        public NavigationAdapter(Context context, int textViewResourceId, List<PlaylistManageFragment.PlaylistHolder> playlists, int active_playlist) {
        	super(context, textViewResourceId, playlists);
        	this.playlists = playlists;
        	this.active_playlist = active_playlist;
        }
        
        @Override
        public int getCount() {
            // Four fixed entries precede the playlists: with 2 playlists the drop-down has 6
            // entries.
            return playlists.size() + 4;
        }
        
    	@Override
    	public View getDropDownView(int position, View convertView,ViewGroup parent) {
    		return getCustomView(position, convertView, parent);
        }
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		final int padding_in_dp = 8;
			final float scale = getResources().getDisplayMetrics().density;
			// Converts 8dp to pixels rounded to nearest: density 1.5 gives 12.5 and then 12,
			// density 2 gives 16.
			final int padding_in_px = (int) ((padding_in_dp * scale) + 0.5f);
    		TextView title = new TextView(getApplicationContext());
    		title.setText(this.title);
    		title.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
    		title.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium);
    		title.setEllipsize(TextUtils.TruncateAt.END);
    		title.setMaxLines(1);
    		title.setLines(1);
    		return title;
        }
    	    	
    	public void setTitle(String title) {
    		this.title = title;
    		notifyDataSetChanged();
    	}
    	
    	public void setTitle(String title, int active_playlist) {
    		this.active_playlist = active_playlist;
    		this.title = title;
    		notifyDataSetChanged();
    	}
    	
    	public void setPlaylists(List<PlaylistManageFragment.PlaylistHolder> playlists) {
    		this.playlists = playlists;
    		notifyDataSetChanged();
    	}
    	
    	public View getCustomView(int position, View convertView, ViewGroup parent) {
    		final int padding_in_dp = 8;
            final float scale = getResources().getDisplayMetrics().density;
            final int padding_in_px = (int) ((padding_in_dp * scale) + 0.5f);
            
    		View row = getLayoutInflater().inflate(R.layout.playlist_navigation_row, parent, false);
    		TextView label = (TextView) row.findViewById(R.id.playlist_name); 
			TextView item_count = (TextView) row.findViewById(R.id.item_count);
			row.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
			
    		// Separator positions become zero-height views so they take no space in the open list.
    		if (position == 0 || position == 3) {
    			TextView separator = new TextView(getApplicationContext());
				separator.setTextSize(0);
				separator.setHeight(0);
    			row = separator;
    		} else if (position < 3) {
    			//Fill in actions
    			label.setText(actions[position-1]);
    			item_count.setVisibility(View.GONE);
    		} else {
    			//Fill in playlists
    			label.setText(playlists.get(position-4).playlist_name);
				item_count.setText((playlists.get(position-4).item_count) + " " + getResources().getString(R.string.items));
				// Highlights the playlist whose index was last given to setTitle.
				if (position-4 == active_playlist) {
					label.setTextColor(getResources().getColor(R.color.ics_blue));
				}
    		}
    		
    		return row;
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back finishes; the event is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

	
	@Override
	public void onItemSelected(SherlockDialogFragment dialog, int position, int dialog_id) {
		switch (dialog_id) {
			case CustomListDialogFragment.PLAYLIST://Confirm deletion of the selected playlist
							// Position indexes the playlist names list built in
							// onNavigationItemSelected, which has the same order as playlists.
							selected_playlist_to_deleted = position;
			            	CustomDialogFragment confirm_dialog = new CustomDialogFragment(FileBrowser.this);
			            	confirm_dialog.setTitle(R.string.delete_playlist);
			            	confirm_dialog.setMessage(getResources().getString(R.string.delete_playlist_text) + "\n\n - " + playlists.get(position).playlist_name + " (" + playlists.get(position).item_count + " " + getResources().getString(R.string.items)+")\n");
			            	confirm_dialog.setPositiveButton(R.string.ok);
			            	confirm_dialog.setNegativeButton(R.string.cancel);
			            	confirm_dialog.setId(CustomDialogFragment.DELETE_PLAYLIST);
			            	confirm_dialog.show(getSupportFragmentManager(), "");
			            	break;
			// Converts the 0-based list position back to a 1-based page number.
			case CustomListDialogFragment.PAGE: switchPage(position+1);
						break;
			// The path list is read from the dialog's own arguments, and the chosen entry is
			// passed to the file page.
			case FileBrowserFragment.PATH: 	ArrayList<String> path = dialog.getArguments().getStringArrayList("path");
					            							FileBrowserFragment fileFragment = (FileBrowserFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 1);
					            							if (fileFragment != null) {
					            								fileFragment.Browse(path.get(position));
					            							}
			 													break;
		}
	}

	@Override
	public void onPositiveButtonClicked(SherlockDialogFragment dialog, String name) {
		// Result of the new-playlist dialog; the name is passed unchanged to the playlist page.
		createPlaylist(name);
	}

	@Override
	public void onPositiveButtonClicked(SherlockDialogFragment weakDialog, int dialog_id) {
		switch (dialog_id) {
			case CustomDialogFragment.DELETE_PLAYLIST: PlaylistManageFragment playlistFragment = (PlaylistManageFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
						  // Uses the index stored when the playlist was chosen in the delete
						  // dialog.
						  playlistFragment.removePlaylist(selected_playlist_to_deleted);
						  Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlist_deleted), Toast.LENGTH_SHORT).show();
						  break;
			case CustomDialogFragment.EMPTY_PLAYIST:	//Empty Playlist
				// Connection object is created on the UI thread; only the request runs on the
				// worker thread.
				final Foovar foo = PlayControl.createFoovar(getApplicationContext(), null);
                final Handler mHandler = new Handler();
                Thread t = new Thread(new Runnable() {
                        public void run() {
                                if (foo != null) {
                                        foo.sendRequest2("EmptyPlaylist", null, null, null);
                                }
                                // The refresh is posted back to the UI thread even if no request
                                // was sent.
                                mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										updatePlaylist();									
									}
								});
                        }
                    });
                t.start();
                break;
		}	
	}


	public void onNegativeButtonClicked(SherlockDialogFragment weakDialog, int dialog_id) {
		
	}
	
    public void updatePlaylist() {
    	PlaylistManageFragment playlistFragment = (PlaylistManageFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
    	playlistFragment.updatePlaylist();
    }
    
    public void createPlaylist(String playlist_name) {
    	PlaylistManageFragment playlistFragment = (PlaylistManageFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
    	playlistFragment.createPlaylist(playlist_name);
    }
    
    public int getNumPages() {
    	PlaylistManageFragment playlistFragment = (PlaylistManageFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
    	return playlistFragment.getNumPages();
    }
    
    public int getCurrentPage() {
    	PlaylistManageFragment playlistFragment = (PlaylistManageFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
    	return playlistFragment.getCurrentPage();
    }
    
    /**
     * Shows a new loading dialog before asking the playlist page to load the page; the fragments
     * later report through dimissDialog.
     */
    public void switchPage(int page) {
    	loader = new LoadingDialog();
    	loader.show(getSupportFragmentManager(), "");
    	PlaylistManageFragment playlistFragment = (PlaylistManageFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
    	playlistFragment.switchPage(page);
    }
    
    /**
     * Dismisses the loader only on the second of the two reports: if PLAYLIST comes first it sets
     * finishedPlaylist, and the later FILES call dismisses and clears both flags so the next load
     * starts fresh.
     */
    public void dimissDialog(int who) {
    	switch (who) {
		case PLAYLIST:	if (finishedFiles) {
							loader.dismiss();
							finishedFiles = false;
							finishedPlaylist = false;
						} else {
							finishedPlaylist = true;
						}
						break;
		case FILES: if (finishedPlaylist) {
							loader.dismiss();
							finishedFiles = false;
							finishedPlaylist = false;
						} else {
							finishedFiles  = true;
						}
						break;
		}
    }
    
    public void dimissDialogNow() {
    	try {
    		// Exceptions from dismissing are printed and not rethrown.
    		loader.dismiss();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public void setSongSelected(boolean selected) {
    	this.songSelected = selected;
    	// Needs the menu from onCreateOptionsMenu; songSelected keeps the state for when the menu
    	// is rebuilt.
    	menu.getItem(0).setVisible(selected);
    }
    
    /**
     * Overrides the activity's setTitle(int), but the value is used as a playlist index for the
     * drop-down title, not as a string resource.
     */
    @Override
    public void setTitle(int active_playlist) {
    	this.active_playlist = active_playlist;
    	if (playlists != null && playlists.size() > 0) {
    		// Needs active_playlist to be a valid index into playlists when the list is not empty.
    		title.setTitle(playlists.get(active_playlist).playlist_name, active_playlist);
    	} else {
    		title.setTitle(getResources().getString(R.string.no_playlist));
    	}
    }
    
    public void setPlaylists(List<PlaylistManageFragment.PlaylistHolder> playlists){
		this.playlists = playlists;
		// Passes the same list to the adapter, which then redraws with 4 + size entries.
		title.setPlaylists(playlists);
	}
    
    
	/**
	 * Page indexes 0 and 1 used with instantiateItem throughout the activity depend on this order.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment filefragment = null;
            switch (i) {
                case 0:
                    filefragment = new PlaylistManageFragment();
                    break;
                case 1:
                	filefragment = new FileBrowserFragment();
                    break;
            }

            return filefragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    // Titles come out as "PLAYLIST" and "FILES"; other positions give null.
                    title = "playlist".toUpperCase();
                    break;
                case 1:
                    title = "files".toUpperCase();
                    break;
            }
            return title;
        }
        
    }
	


	@Override
	public void onNeutralButtonClicked(CustomDialogFragment customDialogFragment,int id) {
		
	}
}
