/*
 * Lets the user keep a list of media-player servers, find them on the local Wi-Fi subnet, and add,
 * edit, delete, test or wake them. A ViewFlipper switches between the saved-server list at child 0
 * and further pages, with the entry form at child 2. Button and key handlers move between these
 * pages and share the modifying flag and clickedId. Saved servers live in a DataHelper database
 * and are reloaded into the list by FillServersList after every change. The active server id is
 * kept in default shared preferences and sent to PoolingService. Scanning, connection checks and
 * wake-on-LAN run as AsyncTasks whose results are shown through MainActivity.showMessage.
 */
package com.jalrerix.foobar2000controller.common;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockActivity;
import com.jalrerix.foobar2000controller.MainActivity;
import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.holder.Server;
import com.jalrerix.foobar2000controller.common.holder.ServerHolder;
import com.jalrerix.foobar2000controller.common.service.PoolingService;
import com.jalrerix.foobar2000controller.common.wizard.NetworkHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity hosting the whole server management screen; prepareViews must run before the handlers
 * set in onCreate, because those handlers use the views it looks up.
 */
public class DiscoverFoobar extends SherlockActivity {
	
	// Variables declaration
	ExpandableListView exList;
	ExpandableListAdapter exLA;
	/**
	 * Local address from NetworkHelper.getMyIp; when it is null, subnet is never computed.
	 */
	String IP;
	/**
	 * Subnet prefix used to build the scan start address (subnet + ".0") in the discover handler.
	 */
	String subnet;
	ViewFlipper flipper;
	ArrayAdapter<String> searchAdapter;
	/**
	 * Backing list for searchAdapter; cleared at the start of every scan.
	 */
	ArrayList<String> searchResults = new ArrayList<String>();
	/**
	 * Form values keyed by the names passed to insert and, as column names, to updateServer;
	 * rebuilt from the form on every save.
	 */
	HashMap<String, String> hashMapData = new HashMap<String, String>();
	ListView list;
	ImageButton discoverButton;
	ImageButton addManualButton;
	TextView addNewServer;
	Button addServerButton;
	Button cancelButton;
	EditText serverIP;
	EditText serverPort;
	EditText serverName;
	EditText serverFolder;
	EditText serverTimeout;
	EditText serverMAC;
	EditText serverUser;
	EditText serverPass;
	EditText server3GIP;
	EditText server3Gport;
	CheckBox advancedSettingsCheck;
	/**
	 * Database id of the server last tapped or long-pressed; later read by the update where
	 * clause, CheckConnection and the context-menu actions.
	 */
	int clickedId;
	SherlockActivity context;
	DataHelper dh;
	/**
	 * Default port, shown in the form by resetForm and passed to the scan as a string that
	 * doInBackground parses to int.
	 */
	String port = "8888";
	/**
	 * True only between SearchForFoobars.onPreExecute and its onPostExecute or onCancelled; while
	 * true, the discover button stops the running scan instead of starting a second one.
	 */
	Boolean searching;
	/**
	 * Only ever holds a scan task; the save, pick, back-out and destroy paths cancel it if it is
	 * still running.
	 */
	AsyncTask<String, Float, Void> dTask;
	/**
	 * Context-menu item ids; onContextItemSelected switches on these values.
	 */
	static final int MODIFY=0;
	static final int VIEW_DETAILS=1;
	static final int CHECK_CONNECTIVITY=2;
	static final int DELETE=3;
	static final int DELETE_ALL=4;
	static final int WAKE_UP=5;
	static final int WAKE_UP_ALL=6;
	/**
	 * Cached copy of the "selectedServerId" preference, refreshed by FillServersList.
	 */
	long selectedServerId;
	ListView addedServers;
	ArrayAdapter<ServerHolder> addedServerAdapter; 
	ServersAdapter serversAdapter;
	/**
	 * True while the form edits an existing row; it turns the save into an update and makes cancel
	 * or back jump straight to child 0.
	 */
	Boolean modifying=false;
	Boolean network=false;
	/**
	 * Cleared in onCreate when NetworkHelper reports WRONG_SUBNET; the discover button then shows
	 * a message instead of scanning.
	 */
	Boolean discoverable=true;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView, otherwise the platform throws;
	    // both progress bars start hidden.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    requestWindowFeature(Window.FEATURE_PROGRESS);
	    setContentView(R.layout.servers);
	    setProgressBarIndeterminateVisibility(false);
	    setProgressBarVisibility(false);
	    context = this;
	    searching = false;
	    // An active network of any type sets network; the Wi-Fi check happens later, when a scan
	    // is requested.
	    ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cManager.getActiveNetworkInfo();
		if (net != null) {
			network=true;
		}
	    IP = NetworkHelper.getMyIp();
	    if (IP!=null) {
	    	subnet = NetworkHelper.getSubnet(IP);
		    if (subnet.equals(NetworkHelper.WRONG_SUBNET)) {
		    	discoverable=false;
		    }
	    }
	    
	    prepareViews();
	    
	    // Loads saved servers off the UI thread; the adapter is attached in onPostExecute.
	    new FillServersList().execute();
	    
	    addedServers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
            	// Click on item sets it as the default server.
                int serverId = ((ServersAdapter)addedServers.getAdapter()).getItem(position).id;
                setDefaultServer((long) serverId);
                clickedId = serverId;
                // Each row is a CheckedTextView, so the cast to TextView yields the server name
                // for the message.
                MainActivity.showMessage(MainActivity.getTrans(R.string.serverSetActive, "{0}", ((TextView) v).getText().toString(),context), 0, context);
            }
	    });
	    
	    addedServers.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// Each item is added with an order value equal to its id, so the menu lists the
				// items in id order.
				menu.setHeaderTitle("");
				menu.add(0, MODIFY, 0, getResources().getString(R.string.modifyServer));
				menu.add(0, CHECK_CONNECTIVITY, 2, getResources().getString(R.string.checkServer));
				menu.add(0, DELETE, 3, getResources().getString(R.string.deleteServer));
				menu.add(0, DELETE_ALL, 4, getResources().getString(R.string.deleteAllServers));
				menu.add(0, WAKE_UP, 5, getResources().getString(R.string.wakeServer));
				menu.add(0, WAKE_UP_ALL, 6, getResources().getString(R.string.wakeAllServers));
			}
		});
	    
	    advancedSettingsCheck.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
                // Toggling the checkbox shows or hides the optional credential, MAC and
                // alternate-address rows.
                boolean checked = ((CheckBox) v).isChecked();
                showOrHideFields(checked);
            }
        });
	    
	}
	
	/**
	 * Opens the database helper, looks up every view and installs the click handlers; must run
	 * after setContentView and before anything reads dh or the view fields.
	 */
	public void prepareViews() {
		// Open the database helper:
	    dh = new DataHelper(context);
	    // Get fields id's:
	    serverIP = (EditText) findViewById(R.id.serverIP);
	    serverPort = (EditText) findViewById(R.id.serverPort);
	    serverName = (EditText) findViewById(R.id.serverName);
	    serverUser = (EditText) findViewById(R.id.serverUser);
	    serverPass = (EditText) findViewById(R.id.serverPass);
	    serverFolder = (EditText) findViewById(R.id.serverFolder);
	    serverTimeout = (EditText) findViewById(R.id.serverTimeout);
	    serverMAC = (EditText) findViewById(R.id.serverMAC); 
	    server3GIP = (EditText) findViewById(R.id.server3GIP);
	    server3Gport = (EditText) findViewById(R.id.server3Gport);
	    addNewServer = (TextView) findViewById(R.id.addNewServer);
	    addServerButton = (Button) findViewById(R.id.addServerButton);
	    cancelButton = (Button) findViewById(R.id.cancelButton);
	    addManualButton = (ImageButton) findViewById(R.id.addManualButton);
	    discoverButton = (ImageButton) findViewById(R.id.discover);
	    flipper = (ViewFlipper) findViewById(R.id.flipper);
	    list = (ListView) findViewById(R.id.serversFound);
	    addedServers= (ListView) findViewById(R.id.addedServers);
	    advancedSettingsCheck = (CheckBox) findViewById(R.id.advancedSettingsCheck);
	    
	    // Runs once only, because each call appends another " (*)" to the labels.
	    markMandatoryFields();
	    
	    addServerButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	// All ten form fields are copied, overwriting any values parseServerData left in the
        	// map.
        	hashMapData.put("ip", serverIP.getText().toString());
			hashMapData.put("port", serverPort.getText().toString());
			hashMapData.put("folder", serverFolder.getText().toString());
			hashMapData.put("timeout", serverTimeout.getText().toString());
			hashMapData.put("MAC", serverMAC.getText().toString());
			hashMapData.put("name", serverName.getText().toString());
			hashMapData.put("user", serverUser.getText().toString());
			hashMapData.put("pass", serverPass.getText().toString());
			hashMapData.put("mIp", server3GIP.getText().toString());
			hashMapData.put("mPort", server3Gport.getText().toString());
			// getCurrentFocus can return null when nothing has focus; the resulting exception is
			// caught, so saving continues with the keyboard still shown.
			View focusedView = getWindow().getCurrentFocus();
			try {
	    	    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    		inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    	} catch (Exception e) {
				e.printStackTrace();
			}
			// Stops any scan still running so its progress updates no longer touch the list after
			// the page changes.
			if (dTask!=null && !dTask.isCancelled()) dTask.cancel(true);
			// Insert to DataBase:
			if (modifying) {
				ContentValues values = new ContentValues();
				// Each map key becomes a column in the update, which applies only to the row whose
				// id equals clickedId.
				for (Map.Entry<String, String> entry :hashMapData.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					values.put(key, value);
				}
				String whereClause = "id= ?";
				String[] whereArgs = {String.valueOf(clickedId)};
				dh.updateServer(values, whereClause, whereArgs);
				// Reset here so that the next save inserts a new row.
				modifying = false;
				MainActivity.showMessage(MainActivity.getTrans(R.string.server_modified_successfully, "", "",context), 0, context);
			} else {
				Long count = dh.getNumOfServers();
				// Same quota as the add-server handler. With the first package name, the insert is
				// allowed only while fewer than two servers exist. With the second package name
				// there is no limit. Any other value always gets the dialog. Example: first
				// package and count 2 gives false || false, so showBuyProDialog runs.
				if ((count < 2 && MainActivity.getTrans(R.string.app_package, "", "",context).equals("com.jalrerix.foobar2000controller")) ||
						MainActivity.getTrans(R.string.app_package, "", "",context).equals("com.jalrerix.foobar2000controllerpro")) {
					// An empty folder field is saved as the same default folder name that
					// resetForm sets.
					if (hashMapData.get("folder").equals("")) hashMapData.put("folder","foobar2000controller");
					Long id = dh.insert(hashMapData);
					MainActivity.showMessage(MainActivity.getTrans(R.string.server_added_successfully, "", "",context), 0, context);
					// Set the server we just added as active server:
					setDefaultServer(id);
					MainActivity.showMessage(MainActivity.getTrans(R.string.serverSetActive, "{0}", hashMapData.get("name"), context), 0, context);
				} else {
					showBuyProDialog();
				}
			}
			// Flags in shared preferences that the server set has changed, for readers elsewhere
			// in the app.
			setServerModified(true, context);
			// Refreshes the list, slides back to the saved-server page and restores form defaults
			// for the next entry.
			new FillServersList().execute();
			flipper.setInAnimation(getBaseContext(), R.anim.slide_right_in);
		    flipper.setOutAnimation(getBaseContext(), R.anim.slide_right_out);
		    flipper.setDisplayedChild(0);
		    resetForm();
        	}
        });
    
	    cancelButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
        	flipper.setInAnimation(getBaseContext(), R.anim.slide_right_in);
		    flipper.setOutAnimation(getBaseContext(), R.anim.slide_right_out);
        	// A new entry was reached by stepping forward, so it goes back one page. An edit was
        	// opened straight at child 2 from child 0, so it jumps back there and leaves edit
        	// mode.
        	if (!modifying) {
        		flipper.showPrevious();
        	} else {
        		flipper.setDisplayedChild(0);
        		modifying = false;
        	}
        	resetForm();
        	}
        });
	
    	addNewServer.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	// Checks the quota before opening the next page, so the user is stopped before filling
        	// in the form.
        	Long count = dh.getNumOfServers();
        	if ((count < 2 && MainActivity.getTrans(R.string.app_package, "", "",context).equals("com.jalrerix.foobar2000controller")) ||
        			MainActivity.getTrans(R.string.app_package, "", "",context).equals("com.jalrerix.foobar2000controllerpro")) {
        		flipper.setInAnimation(getBaseContext(), R.anim.slide_left_in);
        		flipper.setOutAnimation(getBaseContext(), R.anim.slide_left_out);
        		flipper.showNext();
        	} else {
        		showBuyProDialog();
        	}
        	}
        });
    
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	addServerButton.setText(R.string.add_server);
        	flipper.setInAnimation(getBaseContext(), R.anim.slide_left_in);
		    flipper.setOutAnimation(getBaseContext(), R.anim.slide_left_out);
        	flipper.showNext();
        	// Each result row holds one formatted string from NetworkHelper; parseServerData turns
        	// it back into field values.
        	TextView server = (TextView) v;
        	// Replaces hashMapData; only five parsed fields are pushed into the form, and the rest
        	// keep their current text.
        	hashMapData = parseServerData((String) server.getText());
        	serverIP.setText(hashMapData.get("ip"));
        	serverPort.setText(hashMapData.get("port"));
        	serverFolder.setText(hashMapData.get("folder"));
        	serverTimeout.setText(hashMapData.get("timeout"));
        	serverMAC.setText(hashMapData.get("MAC"));
        	if (dTask!=null && !dTask.isCancelled()) dTask.cancel(true);
        	}
        });
    
	    addManualButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	addServerButton.setText(R.string.add_server);
        	// Starts from defaults so that leftovers from an earlier edit do not appear.
        	resetForm();
        	flipper.setInAnimation(getBaseContext(), R.anim.slide_left_in);
		    flipper.setOutAnimation(getBaseContext(), R.anim.slide_left_out);
        	flipper.showNext();}
        });
    
    
    	discoverButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	// Acts as a toggle: it starts a scan when idle and cancels the running one while
        	// searching is true.
        	if (discoverable) {
        		if (!searching) {
        			ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        			NetworkInfo net = cManager.getActiveNetworkInfo();
        			if (net!=null) {
        				// Scans only on Wi-Fi; a mobile connection and no connection both show the
        				// same noWifi message.
        				if (net.getType()==ConnectivityManager.TYPE_WIFI) {
        					dTask = new SearchForFoobars().execute(subnet + "." + "0" , port);
        				} else {
        					MainActivity.showMessage(MainActivity.getTrans(R.string.noWifi, "", "",context), 0, context);
        				}
        			} else {
        				MainActivity.showMessage(MainActivity.getTrans(R.string.noWifi, "", "",context), 0, context);
        			}
        		} else {
        			if (dTask!=null && !dTask.isCancelled()) dTask.cancel(true);
        		}
        	} else {
        		MainActivity.showMessage(MainActivity.getTrans(R.string.nosubnet, "", "",context), 0, context);
        	}
        	}
        });
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // The scan is cancelled before dh is closed; close errors are only logged.
        if (dTask!=null && !dTask.isCancelled()) dTask.cancel(true);
        try {
        	dh.close();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Only the first back event of a held key acts; repeats are consumed, because ret stays
		// true.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// On the saved-server page, back leaves the activity through exit.
			if (flipper.getDisplayedChild()==0) exit();
			else if (flipper.getDisplayedChild()>0) {
				flipper.setInAnimation(getBaseContext(), R.anim.slide_right_in);
				flipper.setOutAnimation(getBaseContext(), R.anim.slide_right_out);
				// Leaving the form page restores defaults. Then, as with cancel, an edit jumps to
				// child 0 and a new entry steps back one page.
				if (flipper.getDisplayedChild()==2) resetForm();
				if (!modifying) {
	        		flipper.showPrevious();
	        	} else {
	        		flipper.setDisplayedChild(0);
	        		modifying = false;
	        	}
			}
	    } else if (keyCode != KeyEvent.KEYCODE_BACK) {
	    	// Keys other than back get the default handling.
	    	ret = super.onKeyDown(keyCode, event);
	    }
		return ret;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info comes from the long-pressed row; clickedId is taken from the adapter item
		// at that position, so every case acts on that server.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    try {
	    	// get the id of the item clicked:
	    	clickedId = ((ServersAdapter) addedServers.getAdapter()).getItem(info.position).id;
	    } catch (NumberFormatException e) {
            e.printStackTrace();
        }
	    Server server;
	    List<Integer> ids; 
	    String subnet;
	    String broadcastIP;
	    switch (item.getItemId()) {
	    case MODIFY:
	        flipper.setInAnimation(getBaseContext(), R.anim.slide_left_in);
		    flipper.setOutAnimation(getBaseContext(), R.anim.slide_left_out);
	        // Edit opens the form page directly, so cancel and back return to child 0 rather than
	        // one page back.
	        flipper.setDisplayedChild(2);
	        addServerButton.setText(R.string.modify_server);
	        // fillForm reads the same keys the insert map uses. modifying is set afterwards, so
	        // the save button updates this row.
	        fillForm(dh.getServerById(clickedId));
	        modifying=true;
	        break;
	        
	    case CHECK_CONNECTIVITY:
	    	// CheckConnection reads clickedId in its onPreExecute.
	    	new CheckConnection().execute();
	    	break;
	    	
	    case DELETE:
	        // The list is reloaded afterwards, which re-checks the active server if it still
	        // exists.
	        dh.deleteServerById(clickedId);
	        Toast.makeText(context, getResources().getString(R.string.server_deleted_successfully), Toast.LENGTH_LONG).show();;
	        new FillServersList().execute();
	        break;
	        
	    case WAKE_UP:
	    	// Server loads the saved row by id; its address decides which subnet gets the
	    	// broadcast.
	    	server = new Server(clickedId,context);
	    	subnet = NetworkHelper.getSubnet(server.getIP());
	    	if (!subnet.equals(NetworkHelper.WRONG_SUBNET)) {
	    		broadcastIP = subnet + ".255";
	    		new WakeOnLan().execute(broadcastIP, server.getMAC());
	    	} else {
	    		MainActivity.showMessage(MainActivity.getTrans(R.string.nosubnetWOL, "", "",context), 0, context);
	    	}
	    	break;
	    case WAKE_UP_ALL:
	    	// Starts one WakeOnLan task per saved server. Each server without a usable subnet
	    	// shows its own nosubnetWOL message and is skipped.
	    	ids = dh.getAllServersIds();
	    	for (int id : ids) {
	    		server = new Server(id,context);
	    		subnet=NetworkHelper.getSubnet(server.getIP());
		    	if (!subnet.equals(NetworkHelper.WRONG_SUBNET)) {
		    		broadcastIP = subnet + ".255";
		    		new WakeOnLan().execute(broadcastIP, server.getMAC());
		    	} else {
		    		MainActivity.showMessage(MainActivity.getTrans(R.string.nosubnetWOL, "", "",context), 0, context);
		    	}
	    	}
	    	break;
	        
	    case DELETE_ALL:
	    	dh.deleteAll();
	    	Toast.makeText(context, getResources().getString(R.string.servers_deleted_successfully), Toast.LENGTH_LONG).show();
	        new FillServersList().execute();
	        break;
	        
	    default:
	        break;
	    }
	    // Returning false leaves the event open to further handling.
	    return false;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////// AsyncTasks: ///////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	private class SearchForFoobars extends AsyncTask <String, Float, Void> {
		/**
		 * Created on the worker thread and also read by the UI-thread callbacks, so access to its
		 * server list is synchronized on it.
		 */
		NetworkHelper nH;
		/**
		 * Last probe reply; "-1" means no server answered at that address.
		 */
		String response="";

		@Override
		protected void onPreExecute() {
			// Switches the discover button to a stop icon and gives the list a fresh adapter over
			// the cleared results.
			searching = true;
			discoverButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_stop));
			setProgressBarIndeterminateVisibility(true);
			setProgressBarVisibility(true);
			setProgress(0);
			searchResults.clear();
			searchAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, searchResults);
			list.setAdapter(searchAdapter);
		}

		@Override
		protected Void doInBackground(String... params) {
			
			String IP = params[0];
			int port = Integer.parseInt(params[1]);
			// Probe the addresses of the subnet and test if a foobar2000 plugin is running
			nH = new NetworkHelper(context, IP, port);
			int i=0;
			// testNext probes one address per call and returns false when the range is exhausted;
			// a cancel stops the loop between probes.
			while (nH.testNext() && !isCancelled()) {
				i++;
				response = nH.getLastResponse();
				if (!response.equals("-1")) {
					// Locked so that onProgressUpdate cannot read the formatted list while it is
					// being rebuilt.
					synchronized (nH) {
						nH.getTemplates();
						nH.setAllServersFormatted();
					}
				}
				// The first value scales progress to the 0–10000 range of the window progress bar:
				// at i equal to half of MAX_IP it is 0.5 × 100 × 100 = 5000. The second value is 1
				// when this probe found a server, else 0.
				publishProgress(Float.valueOf(i)/Float.valueOf(NetworkHelper.MAX_IP)*100*100, Float.valueOf(response.equals("-1") ? 0 : 1));
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Float... progress) {
			// Only updates carrying a hit touch the list, and each one appends every entry of the
			// helper's formatted list.
			if (progress[1] > 0) {
				searchAdapter = (ArrayAdapter<String>) list.getAdapter();
				synchronized (nH) {
					ArrayList<String> servers = nH.getAllServersFormatted();
					for (int i=0;i<servers.size();i++) {
						searchAdapter.add(servers.get(i));
					}
				}
			}
			// Rounded to the int that setProgress takes.
			int progressInt = Math.round(progress[0]);
			setProgress(progressInt);
		}

		@Override
		protected void onPostExecute(Void v) {
			// A normal finish reports the number of servers found and restores the search icon; a
			// cancel skips the message.
			MainActivity.showMessage(MainActivity.getTrans(R.string.foundXservers, "{0}", String.valueOf(nH.getNumServersFound()),context), 0, context);
			setProgressBarIndeterminateVisibility(false);
			setProgressBarVisibility(false);
			searching=false;
			discoverButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_search));
		}
		@Override
		protected void onCancelled() {
			setProgressBarIndeterminateVisibility(false);
			setProgressBarVisibility(false);
			discoverButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_search));
			searching=false;
		}
	}
	
	private class FillServersList extends AsyncTask <String, Float, Void> {
		/**
		 * Filled on the worker thread and handed to the adapter built there.
		 */
		ArrayList<ServerHolder> addedServersList = new ArrayList<ServerHolder>();
		
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... params) {
			// Fill my personal servers list:
			ArrayList<HashMap<String, String>> servers = null;
			// If the query throws, the helper is reopened and the query retried once; a second
			// failure is not caught.
			try {
				servers = dh.getAllServers();
			} catch (Exception e) {
				e.printStackTrace();
				dh = new DataHelper(context);
				servers = dh.getAllServers();
			}
			if (servers!=null) {
				for (int i=0;i<servers.size(); i++) {
					ServerHolder server = new ServerHolder();
					server.name = servers.get(i).get("name");
					// Ids are stored as strings in the row maps and parsed to int for
					// ServerHolder.
					server.id = Integer.parseInt(servers.get(i).get("id"));
					addedServersList.add(server);
				}
				// With no stored choice, getLongPreference returns 1, so the server with id 1
				// shows as active.
				selectedServerId = getLongPreference("selectedServerId");
				int active_server = (int) selectedServerId;
				serversAdapter = new ServersAdapter(context, android.R.layout.simple_list_item_single_choice, addedServersList, active_server);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Float... progress) {/*nothing to do*/}

		@Override
		protected void onPostExecute(Void v) {
			// Single-choice mode lets setItemChecked mark exactly one row.
			addedServers.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			addedServers.setAdapter(serversAdapter);
			selectedServerId = getLongPreference("selectedServerId");
			ServersAdapter adapter = (ServersAdapter) addedServers.getAdapter();
			int positionInList = adapter.getSelectedServerPosition();
			// A position of -1 means the active id is not in the list, so no row is checked.
			if (positionInList >= 0) addedServers.setItemChecked(positionInList, true);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////// Methods: //////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	private void showOrHideFields(boolean checked) {
		// Ids of the label and input of each optional field, so each pair is shown or hidden
		// together; GONE also frees the layout space.
		List<Integer> textIds = new ArrayList<Integer>();
        textIds.add(R.id.userTextView);
        textIds.add(R.id.serverUser);
        textIds.add(R.id.passTextView);
        textIds.add(R.id.serverPass);
        textIds.add(R.id.macTextView);
        textIds.add(R.id.serverMAC);
        textIds.add(R.id.mIpTextView);
        textIds.add(R.id.server3GIP);
        textIds.add(R.id.mPortTextView);
        textIds.add(R.id.server3Gport);
        for (Integer id : textIds) {
        	View view = findViewById(id);
        	if (checked) {
        		view.setVisibility(View.VISIBLE);
        	} else {
        		view.setVisibility(View.GONE);
        	}
        }
	}
	
	/**
	 * Restores new-entry defaults: name and optional fields blank and hidden, address prefilled
	 * from the local address base, default port and folder, and a timeout of 1000.
	 */
	private void resetForm() {
		List<EditText> fields = new ArrayList<EditText>();
		fields.add(serverName);
		fields.add(serverMAC);
		fields.add(serverUser);
		fields.add(serverPass);
		fields.add(server3GIP);
		fields.add(server3Gport);
		for (EditText text : fields) {
        	text.setText("");
        }
		showOrHideFields(false);
		advancedSettingsCheck.setChecked(false);
		try {
			// If the local address cannot be read, the exception is logged and a fixed prefix is
			// shown instead.
			serverIP.setText(NetworkHelper.getBaseIP(NetworkHelper.getLocalIpAddress()));
		} catch (Exception e) {
			e.printStackTrace();
			serverIP.setText("192.168.1.");
		}
		serverPort.setText(port);
		serverFolder.setText("foobar2000controller");
		serverTimeout.setText("1000");
	}
	
	private void clearForm() {
		List<EditText> fields = new ArrayList<EditText>();
		fields.add(serverIP);
		fields.add(serverPort);
		fields.add(serverName);
		fields.add(serverFolder);
		fields.add(serverMAC);
		fields.add(serverTimeout);
		fields.add(serverUser);
		fields.add(serverPass);
		fields.add(server3GIP);
		fields.add(server3Gport);
		for (EditText text : fields) {
        	text.setText("");
        }
	}
	
	/**
	 * Appends " (*)" to the labels of the four required fields: IP, port, timeout and folder.
	 */
	private void markMandatoryFields() {
		// Mark mandatory fields:
	    List<Integer> textIds = new ArrayList<Integer>();
	    textIds.add(R.id.ipTextView);
	    textIds.add(R.id.portTextView);
	    textIds.add(R.id.timeoutTextView);
	    textIds.add(R.id.folderTextView);
	    for (Integer id : textIds) {
	    	TextView txt = (TextView) findViewById(id);
	    	txt.setText(txt.getText() + " (*)");
	    }
	}
	
	private void fillForm(HashMap<String,String> data) {
		serverName.setText(data.get("name"));
		serverIP.setText(data.get("ip"));
		serverPort.setText(data.get("port"));
		serverFolder.setText(data.get("folder"));
		serverTimeout.setText(data.get("timeout"));
		serverUser.setText(data.get("user"));
		serverPass.setText(data.get("pass"));
		serverMAC.setText(data.get("MAC"));
		server3GIP.setText(data.get("mIp"));
		server3Gport.setText(data.get("mPort"));
	}
	
	/**
	 * commit writes the choice synchronously, so FillServersList can read it back right away.
	 * PoolingService is then started with action "server_changed" and the id in "server_id".
	 */
	private void setDefaultServer(Long id) {
		// Set as default:
    	SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      	SharedPreferences.Editor editor = myPrefs.edit();
      	editor.putLong("selectedServerId", id);
    	editor.commit();
    	// Notify the polling service:
    	Intent intent = new Intent(this, PoolingService.class);
    	intent.putExtra("server_id", id);
    	intent.setAction("server_changed");
    	startService(intent);
	}
	
	/**
	 * Static, so callers that do not hold this activity can set the flag with any Context.
	 */
	public static void setServerModified(boolean modified, Context context) {
    	SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
  		SharedPreferences.Editor editor = myPrefs.edit();
  		editor.putBoolean("serverModified", modified);
  		editor.commit();
    }
	
	/**
	 * Expects the scan's text format. The IP line must come first, because its end is the first
	 * newline in the whole string. The MAC must come last, because it runs to the end. The folder
	 * drops one character before its newline, so "Folder: music/\n" gives "music". Fields absent
	 * from the text get fixed defaults.
	 */
	private HashMap<String,String> parseServerData(String data) {
		String IP =  data.substring(data.indexOf("IP: ") + 4, data.indexOf("\n"));
		String port =  data.substring(data.indexOf("Port: ") + 6, data.indexOf("\n", data.indexOf("Port: ")));
		String folder =  data.substring(data.indexOf("Folder: ") + 8, data.indexOf("\n", data.indexOf("Folder: ")) - 1);
		String MAC =  data.substring(data.indexOf("MAC: ") + 5, data.length());
		HashMap<String,String> out = new HashMap<String, String>();
		out.put("ip", IP);
		out.put("port", port);
		out.put("folder", folder);
		out.put("timeout", "1000");
		out.put("MAC", MAC);
		out.put("name", "Jordan_"+folder);
		out.put("mIp", "192.168.1.2");
		out.put("mPort", "8888");
		return out;
	}
	
	/**
	 * Returns 1 when the key was never stored.
	 */
	private Long getLongPreference(String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getLong(key, Long.valueOf(1));
	}
	
	/**
	 * Reached by back on the first page; the scan is cancelled and the database closed before
	 * finish.
	 */
	private void exit() {
		if (dTask!=null && !dTask.isCancelled()) dTask.cancel(true);
        try {
        	dh.close();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        finish();
	}
	
	private void showBuyProDialog() {
    	// Not cancelable, so the user must choose one of the two buttons.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(context.getResources().getString(R.string.serversExceeded))
    	       .setCancelable(false)
    	       .setTitle(context.getResources().getString(R.string.numOfServersExceeded))
    	       .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   // Opening the store page fails when no app handles the URI; the error is
    	        	   // only logged.
    	        	   try {
    	        		   Intent intent = new Intent(Intent.ACTION_VIEW);
    	       		    	intent.setData(Uri.parse("market://details?id=com.jalrerix.foobar2000controllerpro"));
    	       				startActivity(intent);
    	        	   } catch (Exception e) {
    	        		   e.printStackTrace();
    	        	   }
    	           }
    	       })
    	       .setNegativeButton(context.getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   dialog.cancel();
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
    }
	
	////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////// Check Connection: /////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	private class CheckConnection extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Built on the UI thread in onPreExecute from the server with id clickedId, and kept so
		 * that onPostExecute can read its state code.
		 */
		Foovar foo;
		protected void onPreExecute() {
			Server server = new Server(clickedId,context);
			foo = PlayControl.createFoovar(context,server);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			return foo.isConnected();
		}
		
		@Override
		protected void onPostExecute(Boolean connected) {
			if (connected) {
				MainActivity.showMessage(MainActivity.getTrans(R.string.connected_successfully, "", "",context), 0, context);
			} else {
				// On failure, the HTTP status held by foo picks the message: 401 means wrong user
				// or password, 404 wrong folder, and anything else a generic connection error.
				switch (foo.getState()) {
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					MainActivity.showMessage(MainActivity.getTrans(R.string.wrong_user_password, "", "",context), 0, context);
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:
					MainActivity.showMessage(MainActivity.getTrans(R.string.wrong_folder, "", "",context), 0, context);
					break;
				default:
					MainActivity.showMessage(MainActivity.getTrans(R.string.connection_error, "", "",context), 0, context);
					break;
				}
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////// Wake on lan servers: ////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	private class WakeOnLan extends AsyncTask <String, Void, Boolean> {
		/**
		 * Holds the failure from doInBackground so onPostExecute can show its message.
		 */
		Exception e;
		protected void onPreExecute() {/*nothing to do*/}

		@Override
		protected Boolean doInBackground(String... params) {
			String broadcastip = params[0];
			String mac = params[1];
			try {
				// The wake request is sent twice, 100 ms apart. An interrupted sleep is logged and
				// the second send still happens. An exception from either send makes the task
				// report false.
				NetworkHelper.wakeServer(broadcastip, mac);
				try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
				NetworkHelper.wakeServer(broadcastip, mac);
				return true;
			} catch (Exception e) {
				this.e=e;
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean sent) {
			if (sent) {
				MainActivity.showMessage(MainActivity.getTrans(R.string.WOLsignalSent, "", "",context), 0, context);
			} else {
				MainActivity.showMessage(e.getMessage(), 0, context);
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////// ServersAdapter class: ///////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	public class ServersAdapter extends ArrayAdapter<ServerHolder> {
		/**
		 * The same list passed to super, so getCount and getView read the items the ArrayAdapter
		 * holds.
		 */
		private List<ServerHolder> servers;
		/**
		 * Database id of the active server, fixed when the adapter is built; FillServersList
		 * builds a new adapter on each reload.
		 */
		int active_server;
		
		public ServersAdapter(Context context, int textViewResourceId,
				List<ServerHolder> servers, int active_server) {
			super(context, textViewResourceId, servers);
			this.servers = servers;
			this.active_server=active_server;
		}
		
		/**
		 * Linear search for the first row whose id equals active_server; returns -1 when none
		 * matches.
		 */
		int getSelectedServerPosition() {
			int out=-1;
			for (int i=0; i<servers.size(); i++) {
				if (servers.get(i).id==active_server) {
					out = i;
					break;
				}
			}
			return out;
		}
		
		@Override
		public int getCount() {
			return servers.size();
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			// Modify padding according to device density:
			int padding_in_dp = 8;
			// Converts 8 dp to pixels, rounding to nearest: density 1.5 gives 8 × 1.5 + 0.5 =
			// 12.5, cast to 12, and density 2 gives 16.
			final float scale = getResources().getDisplayMetrics().density;
			int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
			// Inflate the row
			View row = getLayoutInflater().inflate(android.R.layout.simple_list_item_single_choice, parent, false);
	        CheckedTextView label = (CheckedTextView) row.findViewById(android.R.id.text1);
	        // Set padding and text
	        row.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
	        label.setText(servers.get(position).name);
	        // Checks the active server's row as it is drawn; other rows keep the layout's default
	        // state.
	        if (servers.get(position).id==active_server) label.setChecked(true);
	        return row;
	    }
	}
	
	
	
}
