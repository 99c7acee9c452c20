/*
 * Shows the remote player's file browser as a list in which the user can open folders, go back,
 * jump to a breadcrumb, tick songs and enqueue them, or enqueue whole folders from a context menu.
 * Loading starts with Initialize, which creates the Foovar client and then runs FillFilesList.
 * FillFilesList reads the listing through a FileManager, stores the path, parent folder and
 * breadcrumbs in fields, and rebuilds the adapter. Each navigation runs Browse and then
 * FillFilesList, and the LoadingDialog shown by Browse is dismissed by FillFilesList. checkedSongs
 * persists across folder changes, and previousPosition is a stack of scroll positions pushed on
 * taps and popped on back.
 */
package com.jalrerix.foobar2000controller.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalrerix.foobar2000controller.MainActivity;
import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.activity.FileBrowser;
import com.jalrerix.foobar2000controller.common.adapter.BrowserAdapter;
import com.jalrerix.foobar2000controller.common.fragment.dialogs.CustomDialogFragment;
import com.jalrerix.foobar2000controller.common.fragment.dialogs.LoadingDialog;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileBrowserFragment extends SherlockFragment{
	
	/**
	 * mPath holds each breadcrumb step's "cmd" and mPath_formatted its "path" text, index for
	 * index; FillFilesList replaces both after every load.
	 */
	private ArrayList<String> mPath, mPath_formatted;
	
	/**
	 * Holds the "pu" value of every ticked song; it is kept across folder changes so checkItems
	 * can re-tick rows, and only AddFiles clears it.
	 */
	private ArrayList<String> checkedSongs = new ArrayList<String>();
	
	BrowserAdapter bAdapter;
	
	private ListView list;
	private ImageButton backButton;
	private TextView pathCurrentView;
	
	/**
	 * Stays null until the first listing loads, and while it is null the back button does nothing.
	 */
	private String parentFolder;
	/**
	 * The value "%20" marks the root list, where the path view and back button are hidden and
	 * every row opens.
	 */
	private String pathCurrent = "";
	
	public final static int ADD_SONGS_MENU_ITEM = 0;
	
	/**
	 * Stack of first-visible list positions, one pushed per forward tap and popped when going
	 * back.
	 */
	private Vector<Integer> previousPosition = new Vector<Integer>();
	
	public final static int FORWARD = 0;
	public final static int UPDATE = 1;
	public final static int BACK = 2;
	/**
	 * Only BACK is checked, in FillFilesList, to decide whether to restore a scroll position.
	 */
	private int lastDirection = UPDATE;

	public final static int PATH = 14;
	
	/**
	 * Set by Initialize on a background thread; AddFiles and BrowseRequest depend on it having
	 * run.
	 */
	Foovar foo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.setHasOptionsMenu(true);
		View root = inflater.inflate(R.layout.manage_playlist_files, container, false);
		prepareViews(root);
		// Runs after prepareViews so the list and header views exist when FillFilesList fills
		// them.
		new Initialize().execute();
		return root;
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
    	if (!item.hasSubMenu()){
    		switch (item.getItemId()) {
    			case R.id.enqueueElements:
    				if (checkedSongs.size() != 0)
    					new AddFiles().execute();
    				break;
    		}
    	}
    	return true;
    }	
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// info.position is the long-pressed row that BrowseRequest reads back from the adapter.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch(item.getItemId()){
			// Ids 1 and 2 match the items added in the context-menu listener in prepareViews.
			case 1:
				new BrowseRequest().execute(info.position, "EnqueueDir");
				break;
			case 2:
				new BrowseRequest().execute(info.position, "EnqueueDirSubdirs");
				break;
		}
		
		return false;
	}
	
    public static class DownloadProgressDialog extends SherlockDialogFragment {
		private int max;
		/**
		 * Framework re-creation uses this constructor, which leaves max at 0.
		 */
		public DownloadProgressDialog(){
		}
		public DownloadProgressDialog(int max){
			this.max = max;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// re-created, e.g. after a rotation: the AddFiles task that fed it went with the old screen
			if (savedInstanceState != null) dismiss();
		}
		
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	ProgressDialog downloadProgressDialog = new ProgressDialog(getSherlockActivity());
        	downloadProgressDialog.setTitle(R.string.adding_elements);
        	downloadProgressDialog.setMessage(getString(R.string.please_wait));
        	downloadProgressDialog.setIndeterminate(false);
        	downloadProgressDialog.setCancelable(false);
        	downloadProgressDialog.setCanceledOnTouchOutside(false);
        	downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	downloadProgressDialog.setMax(max);
        	return downloadProgressDialog;
        }
    }
	
	private void prepareViews(View root) {
		list = (ListView)root.findViewById(R.id.files);
		backButton = (ImageButton)root.findViewById(R.id.backButton);
		pathCurrentView = (TextView)root.findViewById(R.id.path);
    	
    	backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (parentFolder != null){
					lastDirection = BACK;
					new Browse().execute(parentFolder);
				}
			}
    	});
    	
    	pathCurrentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomDialogFragment dialogFragment = new CustomDialogFragment(getSherlockActivity());
				Bundle args = new Bundle();
				// The dialog gets the display texts and the matching cmd values, so a chosen index
				// maps to a cmd in mPath.
				args.putStringArrayList("items", mPath_formatted);
				args.putStringArrayList("path", mPath);
				dialogFragment.setTitle(R.string.go_to);
				dialogFragment.setItems(mPath_formatted);
				dialogFragment.setId(PATH);
				dialogFragment.setArguments(args);
				dialogFragment.show(getFragmentManager(), "");
			}
    	});
   	
    	list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(getSherlockActivity().getResources().getString(R.string.folder_actions));
				menu.add(0, 1, 0, getSherlockActivity().getResources().getString(R.string.add_folder));
				menu.add(0, 2, 0, getSherlockActivity().getResources().getString(R.string.add_folder_subfolders));
			}
    	});
    	
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				lastDirection = FORWARD;
				
				// Pushed before knowing whether the tap opens a folder; a song toggle pops it
				// again below.
				setPreviousPosition(list.getFirstVisiblePosition());
				
				
				if (pathCurrent.equals("%20")){
					JSONObject obj = (JSONObject)parent.getAdapter().getItem(position);
					try {
						new Browse().execute(obj.getString("pu"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					JSONObject obj = (JSONObject)parent.getAdapter().getItem(position);
					try {
						// An empty "fs" marks a folder to open; any other entry is a song and is
						// toggled only when its "cm" is non-empty.
						if (obj.getString("fs").equals("")){
							new Browse().execute(obj.getString("pu"));
						} else {
							if (!obj.getString("cm").equals("")){
								((BrowserAdapter)parent.getAdapter()).setCheckedItem(position);
								String song = obj.getString("pu");
								FileBrowser activity = (FileBrowser)getSherlockActivity();
								// In CHOICE_MODE_MULTIPLE the click has already flipped the row,
								// so this reads its new state.
								if (list.isItemChecked(position)){
									checkedSongs.add(song);
									activity.setSongSelected(true);
								}
								else{
									removeSongFromCheckedSongs(song);
									if (checkedSongs.size() == 0)
										activity.setSongSelected(false);
								}
								
								// selecting a song is not a navigation, so drop the position pushed above
								getPreviousPosition();
								
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
    	});
	}

	private void setPreviousPosition(int position) {
		previousPosition.add(position);
	}
	
	/**
	 * Returns -1 when the stack is empty, because the failing remove is caught.
	 */
	private int getPreviousPosition() {
		int result = -1;
		try{
			result = previousPosition.remove(previousPosition.size()-1);
		} catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Clears only the ListView's check marks; AddFiles clears the adapter's marks separately.
	 */
	private void uncheckAll() {
		for (int i = 0; i < list.getCount(); i++){
			list.setItemChecked(i, false);
		}
	}

	private void removeSongFromCheckedSongs(String song) {
		checkedSongs.remove(song);
	}

	/**
	 * Must run after setAdapter, because it matches each new row's "pu" against checkedSongs.
	 */
	private void checkItems() {
		BrowserAdapter bAdapter = (BrowserAdapter)list.getAdapter();
		for (int i = 0; i < list.getCount(); i++){
			try {
				String song = bAdapter.getItem(i).getString("pu");
				if (checkedSongs.contains(song)){
					list.setItemChecked(i, true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the live list, so changes made by callers affect this fragment.
	 */
	public ArrayList<String> getCheckedSongs(){
		return checkedSongs;
	}
	
	public int getCheckedSongsSize(){
		if (checkedSongs != null)
			return checkedSongs.size();
		return 0;
	}
	
	/**
	 * Sends each checked song to foo one at a time while a progress bar counts them.
	 */
	private class AddFiles extends AsyncTask<Void, Integer, Void> {
		
		DownloadProgressDialog dialogFragment;
		ProgressDialog dialog;
		
		@Override
		protected Void doInBackground(Void... unused) {
			for (int i = 0; i< checkedSongs.size(); i++){
				String song = checkedSongs.get(i);
				foo.addSong(song);
				// Publishes i+1, so for 3 songs the bar shows 1, 2, 3 and reaches the max of 3 set
				// in onPreExecute.
				publishProgress(i+1);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
			return null;
		}
		protected void onPostExecute(Void unused) {
			// Cleared before the adapter and list marks are reset, so the next reload re-ticks
			// nothing.
			checkedSongs.clear();
			
			BrowserAdapter bAdapter = (BrowserAdapter)list.getAdapter();
			bAdapter.unchekAll();
			uncheckAll();
			FileBrowser activity = (FileBrowser)getSherlockActivity();
			if (activity != null) { // null once the screen is gone, e.g. re-created after a rotation
				activity.updatePlaylist();
				activity.setSongSelected(false);
			}
			if (dialog != null)
				dialog.dismiss();
		}
		protected void onProgressUpdate(Integer... values) {
			// show() adds the fragment asynchronously, so the dialog is looked up lazily and
			// updates sent before it exists are dropped.
			if (dialog == null)
				dialog = (ProgressDialog)dialogFragment.getDialog();
			if (dialog != null)
				dialog.setProgress(values[0]);
		}
		
		@Override
		protected void onPreExecute() {
			// The bar's max is fixed at the number of songs checked when the task starts.
			dialogFragment = new DownloadProgressDialog(checkedSongs.size());
			dialogFragment.setCancelable(false);
			dialogFragment.show(getFragmentManager(), "blabla");
		}
		
		@Override
		protected void onCancelled() {
		}

	}

	public void Browse(String path){
		new Browse().execute(path);
	}
	
	/**
	 * Shared between tasks: each Browse replaces it and shows it, and FillFilesList dismisses it.
	 */
	LoadingDialog loader;
	
	private class Browse extends AsyncTask<String, Void, Void> implements DialogInterface.OnCancelListener{
		@Override
		protected Void doInBackground(String... folder) {
			// The remote side keeps the current folder, so FillFilesList's separate FileManager,
			// which requests browser.json without a location, gets this folder.
			FileManager fM = new FileManager(getSherlockActivity());
			fM.goToFolder(folder[0]);
			return null;
		}
		protected void onPostExecute(Void files) {
			new FillFilesList().execute();
		}
		
		protected void onPreExecute() {
			loader = new LoadingDialog();
			loader.show(getFragmentManager(), "");
		}
		
		@Override
		protected void onCancelled() {
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}
	}
	
	private class FillFilesList extends AsyncTask<Void, Void, JSONArray> implements DialogInterface.OnCancelListener{
		@Override
		protected JSONArray doInBackground(Void... streams) {
			JSONArray files;
			try {
				
				// These fields are written on the background thread and read in onPostExecute on
				// the UI thread.
				FileManager fM = new FileManager(getSherlockActivity());
				files = fM.getCurrentFolderFiles();
				
				pathCurrent = fM.getCurrentFolder();
				parentFolder = fM.getParentFolder();
				mPath = fM.getPath();
				mPath_formatted = fM.getFormattedPath();
				
			}					
			catch (Exception e) {
				e.printStackTrace();
				this.cancel(true);
				return null;
			}			
			return files;
		}
		protected void onPostExecute(JSONArray files) {
			if (files != null){
				
				bAdapter = new BrowserAdapter(getSherlockActivity());
				if (bAdapter != null){
					if (!bAdapter.isOk) return;
					
			    	if (pathCurrent.equals("%20"))
			    		bAdapter.setRoot(true);
			    	
			    	bAdapter.addAll(files);
			    	
			    	// Multiple choice is required for the isItemChecked toggle in the item click
			    	// listener.
			    	list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	
					list.setAdapter(bAdapter);

					// Pops the position pushed when this folder was entered, e.g. a tap while row
					// 20 was first visible pushes 20, and BACK restores row 20.
					if (lastDirection == BACK){
						int position = getPreviousPosition();
						list.setSelection(position);
					}
					
					pathCurrentView.setText(URLDecoder.decode(pathCurrent));
					
					if (pathCurrent.equals("%20")){
						pathCurrentView.setVisibility(View.GONE);
						backButton.setVisibility(View.GONE);
					} else {
						pathCurrentView.setVisibility(View.VISIBLE);
						backButton.setVisibility(View.VISIBLE);
					}
					
					checkItems();
				}

			} else {
				try {
					MainActivity.showMessage(getSherlockActivity().getResources().getString(R.string.foo_unknown_error), Toast.LENGTH_LONG, getSherlockActivity());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			FileBrowser activity = (FileBrowser)getSherlockActivity();
			activity.dimissDialog(FileBrowser.FILES);
			// loader is still null when this run came from Initialize rather than Browse, and the
			// resulting exception is caught.
			try{
				loader.dismiss();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onCancelled() {
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}
		
		protected void onPreExecute() {
		}
		
	}
	
	private class BrowseRequest extends AsyncTask<Object, Void, Void> {
		
		@Override
		protected Void doInBackground(Object... obj) {		
			// The arguments are the row position and the command, in the order
			// onContextItemSelected passes them.
			int position = (Integer)obj[0];
			String command = (String)obj[1];
			JSONObject object = (JSONObject)list.getAdapter().getItem(position);
			try {
				foo.sendRequest("Browse", URLDecoder.decode(object.getString("pu")), command, "NoResponse");
				
				// Waits a second so the playlist refresh in onPostExecute comes after the remote
				// side has had time to act.
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			FileBrowser activity = (FileBrowser)getSherlockActivity();
			activity.updatePlaylist();
		}
	}
	
	private class Initialize extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... unused) {
			boolean result = true;
			foo = PlayControl.createFoovar(getSherlockActivity(), null);
	 		if (foo != null){
	 			// Its response is not used; the result is true whenever foo was created.
	 			foo.sendRequest(null, null, null, "state.json");
	 		}else{
	 			result = false;
	 		}
			return result;
		}
		
		protected void onPostExecute(Boolean result) {
			if (result){
				new FillFilesList().execute();
			} else {
				MainActivity.showMessage(getSherlockActivity().getResources().getString(R.string.foo_unknown_error), Toast.LENGTH_LONG, getSherlockActivity());
			}
		}
	}
	
}
