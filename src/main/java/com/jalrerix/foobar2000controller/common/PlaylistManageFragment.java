/*
 * Shows one page of the current remote playlist as a drag-to-reorder list, and lets the user
 * delete entries, move them, empty the playlist, create and remove playlists, and switch pages.
 * Each remote action runs in an AsyncTask, and most of them start UpdatePlaylistInBackground when
 * they finish. That refresh fetches state.json, rebuilds the PlayListAdapter and passes the
 * playlist names and the title to the hosting FileBrowser activity. The shared foo field is only
 * assigned by that refresh, so Delete, RemovePlaylist, CreatePlaylist and SwitchPage rely on
 * onCreateView's first refresh having run. The page fields are static, so every instance shares
 * them.
 */
package com.jalrerix.foobar2000controller.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.activity.FileBrowser;
import com.jalrerix.foobar2000controller.common.adapter.NewPlaylistAdapter;
import com.jalrerix.foobar2000controller.common.adapter.PlayListAdapter;
import com.jalrerix.foobar2000controller.common.api.Fb2kAPI;
import com.jalrerix.foobar2000controller.common.fragment.dialogs.CustomDialogFragment;
import com.jalrerix.foobar2000controller.common.fragment.dialogs.LoadingDialog;
import com.jalrerix.foobar2000controller.common.holder.Song;
import com.jalrerix.foobar2000controller.common.widget.TouchInterceptor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistManageFragment extends SherlockFragment
{
	/**
	 * Set in onAttach; tasks use it to create a Foovar, and the context menu uses it to look up
	 * strings.
	 */
	private Context context;
	private TouchInterceptor playlist;
	private PlayListAdapter mAdapter;
	/**
	 * Reassigned on the background thread by every refresh and reused by the other tasks; it stays
	 * null until a refresh has run.
	 */
	private Foovar foo;
	private JSONObject playlistObj;
	private LoadingDialog loader;
	/**
	 * Count from the last getPlaylists parse; createPlaylist uses it as the index for the new
	 * playlist.
	 */
	private int playlistAmount;
	public static int numPages;
	public static int currentPage;
	
	/**
	 * Remote "pa" value passed to the activity's setTitle; it keeps its previous value when the
	 * field is not a number.
	 */
	private int pa = 0;
	
	/**
	 * Set by switchPage so the next refresh calls dimissDialogNow instead of
	 * dimissDialog(FileBrowser.PLAYLIST); cleared once used.
	 */
	private boolean dismiss_now = false;
	
	public static JSONArray songsArray;
	
	private class RemovePlaylist extends AsyncTask<Integer, Void, Void>
	{
		@Override
		protected Void doInBackground(Integer... params)
		{
			int playlist = params[0];
			
			// "NoResponse" means no reply is read, so the refresh in onPostExecute is the only way
			// the change becomes visible.
			foo.sendRequest("RemovePlaylist", String.valueOf(playlist), null, "NoResponse");	
			
			return null;
		}
		
		protected void onPostExecute(Void voids)
		{
			new UpdatePlaylistInBackground().execute();
		}
	}	
	
	private class CreatePlaylist extends AsyncTask<Object, Void, Void>
	{
		@Override
		protected Void doInBackground(Object... params)
		{
			// Arguments must be passed as (Integer position, String name); other types fail with
			// ClassCastException on the background thread.
			int position = (Integer) params[0];
			String name = (String) params[1];
			
			foo.sendRequest("CreatePlaylist", name, String.valueOf(position), "NoResponse");
			// Switching after creating makes the new playlist at that index the active one before
			// the refresh reads it.
			foo.sendRequest("SwitchPlaylist", String.valueOf(position), null, "NoResponse");
			
			return null;
		}
		
		protected void onPostExecute(Void voids)
		{
			new UpdatePlaylistInBackground().execute();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		
		View root = inflater.inflate(R.layout.manage_playlist_playlist, container, false);
		
		this.prepareViews(root);
		
		// This first refresh also assigns foo, which the other tasks need.
		new UpdatePlaylistInBackground().execute();
		return root;
	}
	
	/**
	 * The direction argument is the signed distance from the drop listener, not only its sign.
	 */
	protected void onPlaylistItemsReordered(Song source_song, int direction)
	{		
		MoveSong(source_song, direction);
	}
	
    private void MoveSong(Song song, int direction)
    {
        new MoveSong().execute(song.getPositionInPlaylist(), direction);
    }

    /**
     * Builds its own Foovar when the task is constructed, so it does not depend on the shared foo;
     * it starts no refresh afterwards.
     */
    private class MoveSong extends AsyncTask<Integer, Void, Void>
    {
        Foovar foo = PlayControl.createFoovar(context, null);

        @Override
        protected Void doInBackground(Integer... arguments)
        {
            Fb2kAPI.MoveElement(foo, arguments[0], arguments[1]);

            return null;
        }
    }
	
	@Override
	public void onAttach(Activity activity)
	{
		this.context = activity;
		super.onAttach(activity);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (!item.hasSubMenu())
		{
			switch (item.getItemId())
			{
				case R.id.newPlaylist: newPlaylistDialog();	break;
				case R.id.emptyPlaylist: emptyPlaylist(); break;
			}
		}
		
		// Returns true even for items with submenus or unknown ids, so the event always counts as
		// handled.
		return true;
	}
	
	private void newPlaylistDialog()
	{
		NewPlaylistDialog dialog = new NewPlaylistDialog();
		dialog.show(getFragmentManager(), "");
	}
	
	public void emptyPlaylist()
	{
		CustomDialogFragment confirm_dialog = new CustomDialogFragment(getSherlockActivity());
		confirm_dialog.setTitle(R.string.empty_current_playlist);
		confirm_dialog.setMessage(R.string.confirm_empty_playlist);
		confirm_dialog.setPositiveButton(R.string.ok);
		confirm_dialog.setNegativeButton(R.string.cancel);
		confirm_dialog.setId(CustomDialogFragment.EMPTY_PLAYIST);
		// Only shows the confirmation; this method sends no request itself.
		confirm_dialog.show(getFragmentManager(), "");
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem aItem)
	{		
		 ContextMenu.ContextMenuInfo menuInfo = aItem.getMenuInfo();
         AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
         
         switch (aItem.getItemId())
         {
	         // Id 0 is the single "remove" item added in prepareViews.
	         case 0:
	        	 // Items per page, read from the "pipp" preference with a default of 60; a
	        	 // non-numeric value throws NumberFormatException.
	        	 Integer ippp = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getString("pipp", "60"));
	        	 Integer page = currentPage;
	        	 // With ippp 60, pages 0 and 1 both give offset 0, and page 3 gives 60*(3-1)=120,
	        	 // so row 5 becomes index 125.
	        	 Integer pg = page == 0 ? 0 : 1;
	        	 
	        	 // The loader is dismissed by the refresh that Delete starts.
	        	 loader = new LoadingDialog();
	 			 loader.show(getFragmentManager(), "");
	 			 
	        	 // Turn the position on the current page into an index in the whole playlist
	        	 new Delete().execute(contextMenuInfo.position + ippp * (page - pg));
	         break;
	         default: break;
         }
		
		// Returning false leaves the event unconsumed even after a delete was started.
		return false;
	}
	
	private class Delete extends AsyncTask<Integer, Void, Void>
	{
        
		@Override
		protected Void doInBackground(Integer... params)
		{
			int song = params[0];
			
			foo.sendRequest("Del", String.valueOf(song), null, "NoResponse");
			
			return null;
		}
		
		protected void onPostExecute(Void voids)
		{
			new UpdatePlaylistInBackground().execute();
		}
	}
	
	private void prepareViews(View root)
	{
		playlist = (TouchInterceptor) root.findViewById(R.id.playlistEdit);
		
		playlist.setOnCreateContextMenuListener(
		
		new View.OnCreateContextMenuListener()
		{
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				menu.setHeaderTitle(context.getResources().getString(R.string.pl_item_actions));
				// Group 0, item id 0, order 0; onContextItemSelected uses this id.
				menu.add(0, 0, 0, context.getResources().getString(R.string.remove_element_from_pl));
			}
		});
		
		playlist.setDropListener(mDropListener);
	}

	private TouchInterceptor.DropListener mDropListener =
        new TouchInterceptor.DropListener()
        {
            // Renumbers positions locally so the list shows the new order at once, then sends the
            // move to the server. Example: rows 2..5 with positions 2..5, dropping 2 onto 5 gives
            // delta 3. The target gets position 5, rows 3, 4 and 5 each drop by one into slots 2,
            // 3 and 4, and the target is placed at slot 5.
            public void drop(int from, int to)
            {
            	ArrayList<Song> original_songs = mAdapter.getData();
            	ArrayList<Song> songs = mAdapter.getData();
            	
            	System.out.println("Droplisten from:" + from + " to:" + to);
            	
            	int direction = -1;
                
                int loop_start = from;
                int loop_end = to;
                
                if (from < to)
                    direction = 1;

                int delta = to - from;
                
                Song target = original_songs.get(from);
                // The copy keeps the pre-move position, because target is changed in place on the
                // next line.
                Song original_song = new Song(target);
                
                target.position_in_playlist = target.getPositionInPlaylist() + delta;
                
                // Walks from the source toward the drop slot, pulling each neighbour one slot
                // back; when from equals to the loop does not run.
                for (int i = loop_start; i != loop_end; i += direction)
                {
                	Song song = original_songs.get(i + direction);

                    if (delta > 0)
                    {
                        // Only songs whose position lies between the old and new target positions
                        // shift, so the renumbering stays contiguous.
                        if (song.getPositionInPlaylist() > original_song.position_in_playlist &&
                        	song.getPositionInPlaylist() <= target.getPositionInPlaylist())
                        {
                            song.position_in_playlist--;
                        }
                    }
                    else if (delta < 0)
                    {
                        if (song.getPositionInPlaylist() >= target.position_in_playlist &&
                        	song.getPositionInPlaylist() < original_song.getPositionInPlaylist())
                        {
                            song.position_in_playlist++;
                        }
                    }

                    songs.set(i, song);
                }
                                
                songs.set(to, target);
                
                mAdapter.setData(songs);
                                
                // The server gets the song's old position and the signed delta; nothing is sent
                // for a drop onto the same row.
                if (from != to)
                	onPlaylistItemsReordered(original_song, delta);
            }
        };
	
	/**
	 * item_count is kept as a String; the int constructor converts it.
	 */
	public static class PlaylistHolder
	{
		public String playlist_name;
		public String item_count;
		
		public PlaylistHolder(String playlist_name, int item_count)
		{
			this.playlist_name = playlist_name;
			this.item_count = String.valueOf(item_count);
		}
		
		public PlaylistHolder()
		{
			
		}
	}
	
	
	/**
	 * Reads the "js" array of the "playlists" field from the last state.json response held by foo.
	 * On any exception it returns what was parsed so far and leaves playlistAmount unchanged; with
	 * a null foo it returns an empty list.
	 */
	private List<PlaylistHolder> getPlaylists()
	{
		List<PlaylistHolder> pls = new ArrayList<PlaylistHolder>();
		
		try
		{
			JSONArray plsArr = new JSONObject(foo.getField("playlists")).getJSONArray("js");
			
			for (Integer i = 0; i < plsArr.length(); i++)
			{
				PlaylistHolder playlist =  new PlaylistHolder();
				
				// Names pass through removeXMLentities, while counts are kept as the raw strings.
				playlist.playlist_name = Foovar.removeXMLentities(((JSONObject)plsArr.get(i)).getString("name"));
				playlist.item_count = ((JSONObject)plsArr.get(i)).getString("count");
				
				pls.add(playlist);
			}
			
			playlistAmount = pls.size();
		}
		catch (Exception e) { e.printStackTrace(); };
		
		return pls;
	}
	
	
	private class UpdatePlaylistInBackground extends AsyncTask<Void, Void, PlayListAdapter> implements DialogInterface.OnCancelListener
	{
		@Override
		protected void onPreExecute() { }
		
		@Override
		protected void onCancelled() { }
		
		@Override
		protected PlayListAdapter doInBackground(Void... params)
		{
			// A new Foovar is created on every refresh; if it is null the task returns a null
			// adapter.
			foo = PlayControl.createFoovar(context, null);
			
			if (foo != null)
			{
				// The getField calls below read from this response, so it must come first.
				foo.sendRequest(null, null, null, "state.json");
				
				try
				{
					playlistObj = new JSONObject(foo.getField("playlist"));		
					
					try { pa = Integer.parseInt(playlistObj.getString("pa")); } catch (NumberFormatException ex) { };
					
					try
					{
						// A server page of "0" is treated as page 1; a non-numeric page sets
						// currentPage to 0.
						currentPage = Integer.parseInt(foo.getField("page").equals("0") ? "1" : foo.getField("page"));					
					}
					catch (NumberFormatException ne) { currentPage = 0; ne.printStackTrace(); }	
					
					// A page count of 0 becomes 1, so numPages is at least 1 when parsing
					// succeeds.
					numPages = Integer.parseInt(playlistObj.getString("pages")) == 0 ? 1 : Integer.parseInt(playlistObj.getString("pages"));

					try
					{
						currentPage = Integer.parseInt(foo.getField("page").equals("0") ? "1" : foo.getField("page"));					
					}
					catch (NumberFormatException ne) { currentPage = 0; ne.printStackTrace(); }
					
					JSONArray playlist = playlistObj.getJSONArray("js");
					int items_per_page = 0;
					
					// items_per_page stays 0 if "itemsPage" is not a number.
					try {	items_per_page = Integer.parseInt(foo.getField("itemsPage")); } catch (NumberFormatException e) { e.printStackTrace(); }
					
					PlayListAdapter adapter = new PlayListAdapter(context, String.valueOf(currentPage), String.valueOf(items_per_page));

					for (Integer i = 0; i < playlist.length(); i++)
					{
						String track = ((JSONObject)playlist.get(i)).getString("track");
						String queue = ((JSONObject)playlist.get(i)).getString("queued");
						
						// The queue marker is prefixed to the track text to form the song's first
						// field.
						Song song = new Song(queue + track, ((JSONObject)playlist.get(i)).getString("artist"), ((JSONObject)playlist.get(i)).getString("album"));
						
						song.length = Song.convertTimeToInt(((JSONObject)playlist.get(i)).getString("len"));
						song.rating = Song.convertRatingToInt(((JSONObject)playlist.get(i)).getString("rating"));
						// Stores the song's index in the whole playlist; the drop listener and
						// MoveSong use it.
						song.position_in_playlist = NewPlaylistAdapter.getPositionInPlaylist(items_per_page,
				    			currentPage, i);
						
						adapter.addItem(song);
					}
					
										
					// A JSONException skips this return, so the task yields null.
					return adapter;
				} catch (JSONException e) { e.printStackTrace(); }
			}
			
			return null;
		}
		

		protected void onPostExecute(PlayListAdapter songsAdapter)
		{
			List<PlaylistHolder> playlists = getPlaylists();
			
			try
			{
				// If this throws, the method returns before the dialogs are dismissed and the
				// activity is updated.
				playlist.setAdapter(songsAdapter);
				mAdapter = songsAdapter;
				
			} catch (Exception e) { e.printStackTrace(); return; }			
			
			// getSherlockActivity is null once the fragment is detached, so the null check skips
			// the UI updates.
			FileBrowser activity = (FileBrowser) getSherlockActivity();
			
			if (activity != null)
			{
				if (dismiss_now)
				{
					activity.dimissDialogNow();
					dismiss_now = false;
				}
				else
					activity.dimissDialog(FileBrowser.PLAYLIST);
							
				activity.setPlaylists(playlists);
				activity.setTitle(pa);
				
				try
		        {
		            // loader is only set by updatePlaylist and the delete path, so it can be null
		            // here; the catch absorbs that.
		            loader.dismiss();
		        } catch (Exception e) { e.printStackTrace(); }
			}
		}


		@Override
		public void onCancel(DialogInterface dialog) { cancel(true); }
	}

	public void updatePlaylist()
	{
    	// Unlike the refreshes started by other tasks, this one shows a loading dialog first.
    	loader = new LoadingDialog();
		loader.show(getFragmentManager(), "");
		
		new UpdatePlaylistInBackground().execute();
	}
	
	public void createPlaylist(String playlistName)
	{
		// Index playlistAmount places the new playlist after the last one seen in the most recent
		// refresh.
		new CreatePlaylist().execute(playlistAmount, playlistName);
	}
	
	public void removePlaylist(int playlist)
	{
		new RemovePlaylist().execute(playlist);
	}

	public int getNumPages()
	{
		return numPages;
	}

	public int getCurrentPage()
	{
		return currentPage;
	}
	
	private class SwitchPage extends AsyncTask<Integer, Void, Void>
	{
		int page;
		
		@Override
		protected Void doInBackground(Integer... params)
		{
			page = params[0];
			
			foo.sendRequest("SwitchPlaylistPage", String.valueOf(page), null, "NoResponse");
			
			return null;			
		}
		
		protected void onPostExecute(Void voids)
		{
			new UpdatePlaylistInBackground().execute();
		}
	}

	public void switchPage(int jumpTo)
	{
		dismiss_now = true;
		// The flag must be set before the task runs, because the refresh it starts reads and
		// clears it.
		new SwitchPage().execute(jumpTo);
	}
}
