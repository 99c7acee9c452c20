/*
 * Runs a multi-screen setup flow in which the user either scans the local subnet for a server or
 * types one in by hand, then saves it and marks it as the selected server. A ViewFlipper holds the
 * screens, which are addressed by the screen-index constants. Button handlers and the back key
 * move between these screens. Three AsyncTasks do the network work off the UI thread: DetermineIP
 * prefills the subnet on every resume, SearchForFoobars probes each address and fills mServers,
 * and TestConnection checks one server. Both paths end in addServerToDatabase, which inserts the
 * first time and updates that same row through mServerId afterwards within one activity instance.
 * Dialogs use the showDialog/onCreateDialog/onPrepareDialog trio, with onPrepareDialog rebinding
 * the input fields that the dialog buttons read.
 */
package com.jalrerix.foobar2000controller.common.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.provider.Settings;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalrerix.foobar2000controller.MainActivity;
import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.activity.Preferences;
import com.jalrerix.foobar2000controller.common.holder.ServerHolder;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class ServerWizardActivity extends Activity{

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog. They
	 * share numbers with the screen indexes below, but the two sets are never compared with each
	 * other.
	 */
	private static final int SERVER_NAME_DIALOG = 0;
	private static final int SERVERS_EXCEEDED = 1;

	private static final int SET_IP_AND_PORT = 2;

	private static final int SEND_EMAIL_DIALOG = 3;

	private static final int WIFI_NOT_ENABLED_DIALOG = 4;
	
	/**
	 * Child indexes passed to mViewFlipper.setDisplayedChild, so they must follow the order of
	 * children in the wizard layout. Index 3 has no name here, and onKeyDown refers to it as
	 * QUESTION_SETUP + 1.
	 */
	private static final int LAST_STEP = 7;
	private static final int MANUAL = 6;
	private static final int AUTO = 5;
	private static final int CHOOSE = 4;
	private static final int QUESTION_SETUP = 2;
	private static final int QUESTION_APP = 1;
	private static final int WELCOME = 0;
	
	/**
	 * Appears only as a case label in onKeyDown; no shown code displays a child with this index.
	 */
	private static final int APP_EXPLANATION = 111;

	/**
	 * Results returned by validateManualForm and checked by the test button and the
	 * SET_IP_AND_PORT dialog.
	 */
	private static final int VALID = 1;
	private static final int INVALID = 2;

	/**
	 * Direction argument for set_displayed_screen; the screen change does not depend on it.
	 */
	private static final int FORWARD = 0;
	
	private ProgressBar mAuto_search_progress, mAuto_search_progressbar;
	private ImageView mNext_0, mNext_1, mNext_2, search_server_button;
	private ViewFlipper mViewFlipper;

	/**
	 * Position of the tapped row in discovered_servers_list. Rows are built in mServers order, so
	 * the same index selects the ServerHolder.
	 */
	private int mSelectedServer;

	/**
	 * Written by the scan's background thread and read on the UI thread. Adds and iterations are
	 * synchronized on the list itself. The list is replaced with a fresh one at the start of each
	 * scan.
	 */
	private ArrayList<ServerHolder> mServers;

	/**
	 * Kept so that cancel_task can stop the scan from the search button, the back key on AUTO, the
	 * name dialog and onDestroy.
	 */
	private AsyncTask<Void, Object, Void> mSearch_task;

	private EditText mName_server, mUserInput, mPassInput, mCustomMySubNet,
			mCustomMPort, mEmail;

	private TextView mIp_dialog;

	/**
	 * mDiscoverable gates the scan loop in doInBackground and is set by DetermineIP and by the
	 * SET_IP_AND_PORT dialog. mSearching makes the search button act as start or cancel.
	 */
	private boolean mDiscoverable, mSearching;

	private ListView discovered_servers_list;

	/**
	 * Stored with every saved or updated server row.
	 */
	private String mTimeout = "1000";

	/**
	 * Port probed by the scan. It keeps 8888 unless the SET_IP_AND_PORT dialog supplies a parsable
	 * value, and it is also the fallback when the manual port field does not parse.
	 */
	private int mPort = 8888;

	/**
	 * Remembered between showings of the name dialog so onPrepareDialog can refill the name field.
	 */
	private String mServerName = "";
	/**
	 * Credentials sent with every scan probe and copied into each server found.
	 */
	private String mUser = "";
	private String mPass = "";

	private Button mButton_auto, mButton_manual, mSend_email, mTest_manual_server, mAdd_manual_server_done;

	private Dialog mDialog;

	private CheckBox mIsHostName;

	private String mySubNet, mDefaultManualIP;

	/**
	 * True while the manual address field accepts free text; validateManualForm skips its dot
	 * checks in that mode.
	 */
	private boolean isHostname = false;

	/**
	 * Ensures the two text watchers are attached only once, on the first valid test, however often
	 * Test is pressed.
	 */
	private boolean mWatchersAdded = false;

	/**
	 * Row id of the server saved during this activity instance. It is null until the first save
	 * and then turns later saves into updates of that row.
	 */
	private Long mServerId;

	private ImageView mLast_step_finish_button;

	private String myIp;

	// Regex for email input
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile( 
		    "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
		    "\\@" +
		    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
		    "(" +
		    "\\." +
		    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
		    ")+"
		);
	
	/**
	 * Wires every screen's buttons to flipper moves, builds the empty view for the results list,
	 * and finally blocks with SERVERS_EXCEEDED when the server limit applies.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.wizard);
		
		mViewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper1);
		
		mButton_auto = (Button) findViewById(R.id.auto_button);
		
		mButton_auto.setOnClickListener(new OnClickListener() {
            
			@Override
			public void onClick(View v) {
				mViewFlipper.setDisplayedChild(AUTO);
				// Scanned servers are addressed by IP, so hostname mode is turned off for this
				// path.
				isHostname = false;
				
			}
		});
		
		mButton_manual = (Button) findViewById(R.id.manual_button);
		
		mButton_manual.setOnClickListener(new OnClickListener() {
            
			@Override
			public void onClick(View v) {
				mViewFlipper.setDisplayedChild(MANUAL);
				// Copies the checkbox so validation on the manual screen follows its current
				// state.
				isHostname = mIsHostName.isChecked();
			}
		});
		
		mLast_step_finish_button = (ImageView) findViewById(R.id.last_step_finish_button);
		mLast_step_finish_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishThisAndStartMainActivity();
			}
		});
		
		mSend_email = (Button) findViewById(R.id.question_setup_email_button);
		mSend_email.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(SEND_EMAIL_DIALOG);
			}
		});

		discovered_servers_list = (ListView) findViewById(R.id.discovered_servers_list);
		discovered_servers_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position,
					long id) {
				mSelectedServer = position;
				showDialog(SERVER_NAME_DIALOG);
			}
		});

		mAuto_search_progressbar = (ProgressBar) findViewById(R.id.auto_search_progressbar);

		mAuto_search_progress = (ProgressBar) findViewById(R.id.auto_search_progress);
		
		// An empty view is built in code below the title and attached to the list's parent. The
		// ListView shows it whenever the adapter is null or empty, prompting the user to press
		// search.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.BELOW, R.id.auto_title_l);
		
		// Ids assigned by hand to the views created here.
		int EMPTY_VIEW_RELATIVE_LAYOUT_ID = 2131038208;
		RelativeLayout emptyview = new RelativeLayout(this);
		emptyview.setId(EMPTY_VIEW_RELATIVE_LAYOUT_ID);
		emptyview.setLayoutParams(params);
		
	    int EMPTY_VIEW_TEXTVIEW_ID = 2131038209;
		TextView child = new TextView(this);
		child.setId(EMPTY_VIEW_TEXTVIEW_ID);
		RelativeLayout.LayoutParams params_child = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_child.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params_child.addRule((RelativeLayout.CENTER_VERTICAL));
		child.setLayoutParams(params_child);
		child.setGravity(Gravity.CENTER_HORIZONTAL);
		emptyview.addView(child);
		child.setText(getResources().getString(R.string.press_search));
		
		// Starts hidden; once it is registered through setEmptyView the ListView toggles its
		// visibility.
		emptyview.setVisibility(View.GONE);
		((ViewGroup) discovered_servers_list.getParent()).addView(emptyview);
		discovered_servers_list.setEmptyView(emptyview);
		
		search_server_button = (ImageView) findViewById(R.id.search_server_button);
		search_server_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button toggles between starting and cancelling. Clearing the adapter first
				// removes the previous results before the new task installs its own empty adapter.
				if(!mSearching){
					discovered_servers_list.setAdapter(null);
					
					mSearch_task = new SearchForFoobars().execute();
				}
				else{
					cancel_task();
				}
			}
		});
		
		mTest_manual_server = (Button) findViewById(R.id.test_server_manual);
		mTest_manual_server.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flow: validate the address, attach the change watchers once, then probe in the
				// background. A successful TestConnection enables Done, and any later edit to
				// address or port disables Done again, so only a tested address can be saved.
				TextView ip_manual = (TextView) findViewById(R.id.ip_manual);
				int validation = validateManualForm(ip_manual.getText().toString());
				
				if(validation == VALID){
						
					TextView port_manual = (TextView) findViewById(R.id.port_manual);
					
					if (!mWatchersAdded) ip_manual.addTextChangedListener(new TextWatcher() {
			    		public void afterTextChanged(android.text.Editable s) {
			    			mTest_manual_server.setEnabled(true);
			    			mAdd_manual_server_done.setEnabled(false);
			    		}
			    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			    		public void onTextChanged(CharSequence s, int start, int before, int count) {}
			    	});
					
					if (!mWatchersAdded) port_manual.addTextChangedListener(new TextWatcher() {
			    		public void afterTextChanged(android.text.Editable s) {
			    			mTest_manual_server.setEnabled(true);
			    			mAdd_manual_server_done.setEnabled(false);
			    		}
			    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			    		public void onTextChanged(CharSequence s, int start, int before, int count) {}
			    	});
					mWatchersAdded = true;
					
					ServerHolder server = buildServerFromManualForm();
					
					new TestConnection().execute(server);
				}
				else if(validation == INVALID){
					Toast.makeText(ServerWizardActivity.this, getResources().getString(R.string.wrong_ip), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		mAdd_manual_server_done = (Button) findViewById(R.id.add_server_manual_done);
		// Stays disabled until TestConnection succeeds on the manual screen.
		mAdd_manual_server_done.setEnabled(false);
		mAdd_manual_server_done.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					// getCurrentFocus can return null when nothing has focus; the resulting
					// exception is caught so saving still goes ahead.
					View view = getWindow().getCurrentFocus();
					InputMethodManager inputManager = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE); 
					inputManager.hideSoftInputFromWindow (view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				catch(Exception e){
					e.printStackTrace();	
				}
				
				ServerHolder server = buildServerFromManualForm();
				
				// The first save inserts and remembers the id; later saves in this instance
				// overwrite that row rather than adding another.
				if(mServerId != null){
					addServerToDatabase(server, mServerId);	
				}
				else{
					mServerId = addServerToDatabase(server);
				}
				switchToLastStep(server);
				
			}
		});

		mNext_0 = (ImageView) findViewById(R.id.next_0);
		mNext_0.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				set_displayed_screen(QUESTION_APP, FORWARD);
				// Checks connectivity as the user leaves the welcome screen, offering Wi-Fi
				// settings when the active network is not Wi-Fi.
				checkWifi();
			}
		});

		mNext_1 = (ImageView) findViewById(R.id.next_1);
		mNext_1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				set_displayed_screen(QUESTION_SETUP, FORWARD);
			}
		});

		mNext_2 = (ImageView) findViewById(R.id.next_2);
		mNext_2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				set_displayed_screen(CHOOSE, FORWARD);
			}
		});

		mIsHostName = (CheckBox) findViewById(R.id.is_hostname);
		mIsHostName.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				set_is_hostname();
			}
		});
		
		// With two or more stored servers the limit dialog is shown, unless the app_package
		// resource equals the package name compared here.
		DatabaseHelper dh = new DatabaseHelper(this);
		Long num_of_servers = dh.getNumOfServers();
		dh.close();
		
		if(num_of_servers >= 2 && !getResources().getString(R.string.app_package).equals("com.jalrerix.foobar2000controllerpro")){
			showDialog(SERVERS_EXCEEDED);
		}				
	}
	
	/**
	 * Insert-only form; passing a null id makes the two-argument overload insert a new row.
	 */
	private Long addServerToDatabase(ServerHolder server) {
		Long id = addServerToDatabase(server, null);
		return id;
	}
	
	/**
	 * With a null serverId a new row is inserted and its id is returned. Otherwise the row with
	 * that id is updated, and the folder column is not written. In both cases the row becomes the
	 * selected server and the wizard is marked complete.
	 */
	private Long addServerToDatabase(ServerHolder server, Long serverId) {

		DatabaseHelper dh = new DatabaseHelper(this);
		
		Long id = null;

		if (serverId == null) {
			id = dh.insert(server.ip, String.valueOf(server.port), server.folder,
					server.name, server.MAC, mTimeout, server.user, server.pass);
		} else {
			ContentValues values = new ContentValues();
			id = serverId;
			values.put("ip", server.ip);
			values.put("port", server.port);
			values.put("name", server.name);
			values.put("MAC", server.MAC);
			values.put("user", server.user);
			values.put("pass", server.pass);
			values.put("timeout", mTimeout);
			// The id is bound as an argument to the placeholder instead of being joined into the
			// clause.
			String whereClause = "id= ?";
			String[] whereArgs = {String.valueOf(id)};
			dh.updateServer(values, whereClause, whereArgs);	
		}
		
		setDefaultServer(id);

		dh.close();
		
		Preferences.putBooleanPreference("wizardCompleted", true, this);
		
		return id;
	}
	
	/**
	 * Shows the final screen and, only when test is true, probes the server. TestConnection gives
	 * feedback only while the manual screen is showing, so from this screen a probe shows nothing.
	 */
	private void switchToLastStepAndTestConnection(ServerHolder server, Boolean test){
		mViewFlipper.setDisplayedChild(LAST_STEP);
		if(test){
			new TestConnection().execute(server);
		}
	}
	
	private void switchToLastStep(ServerHolder server){
		mViewFlipper.setDisplayedChild(LAST_STEP);
		// Switch screens but don't test connection
		switchToLastStepAndTestConnection(server, false);
	}
	
	/**
	 * finish() only schedules the activity's end, so startActivity on the next lines still runs.
	 */
	private void finishThisAndStartMainActivity(){
		finish();
		Intent mainActivity = new Intent(getBaseContext(),
				MainActivity.class);
		startActivity(mainActivity);
	}

	private void setDefaultServer(Long id) {
		SharedPreferences myPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = myPrefs.edit();
		editor.putLong("selectedServerId", id);
		// commit writes synchronously, so the selection is stored before the main screen starts.
		editor.commit();
	}

	private void set_displayed_screen(int child, int direction) {
		mViewFlipper.setDisplayedChild(child);

	}

	/**
	 * cancel(true) also interrupts the worker thread. AsyncTask then calls onCancelled instead of
	 * onPostExecute, which resets the search button and progress bars.
	 */
	private void cancel_task() {
		if (mSearch_task != null) {
			if (!mSearch_task.isCancelled()) {
				mSearch_task.cancel(true);
			}
		}
	}

	/**
	 * Toggles instead of reading the checkbox, so isHostname must already match the checkbox for
	 * each change to land in the right mode. IP mode uses the phone keypad limited to digits and
	 * dots.
	 */
	private void set_is_hostname() {
		EditText manual_ip = (EditText) findViewById(R.id.ip_manual);
		if (!isHostname) {
			manual_ip.setInputType(InputType.TYPE_CLASS_TEXT);
			isHostname = true;
		} else {
			manual_ip.setInputType(InputType.TYPE_CLASS_PHONE);
			manual_ip.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
			isHostname = false;
		}
	}
	
	private int validateManualForm(String ip_manual_text){
		int valid = VALID;
		if(!isHostname && (ip_manual_text.endsWith(".") || ip_manual_text.equals("") || !ip_manual_text.contains("."))){
			valid = INVALID;
		}
		return valid;
	}
	
	/**
	 * Reads the manual form into a ServerHolder. A blank name becomes the default_ string, and a
	 * port that does not parse, such as "" or "80a", becomes mPort, which is 8888 unless changed
	 * through SET_IP_AND_PORT.
	 */
	private ServerHolder buildServerFromManualForm(){
		TextView ip_manual = (TextView) findViewById(R.id.ip_manual);
		String ip_manual_text = ip_manual.getText().toString();

		TextView name_manual = (TextView) findViewById(R.id.name_manual);
		String name_manual_text = name_manual.getText().toString();
		if (name_manual_text.equals("")) {
			name_manual_text = getResources().getString(R.string.default_);
		}

		TextView port_manual = (TextView) findViewById(R.id.port_manual);
		String port_manual_text = port_manual.getText().toString();
		int port_manual_int;
		try {
			port_manual_int = Integer.parseInt(port_manual_text);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			port_manual_int = mPort;
		}

		TextView mac_manual = (TextView) findViewById(R.id.mac_manual);
		String mac_manual_text = mac_manual.getText().toString();

		TextView user_manual = (TextView) findViewById(R.id.user_manual);
		String user_manual_text = user_manual.getText().toString();

		TextView pass_manual = (TextView) findViewById(R.id.pass_manual);
		String pass_manual_text = pass_manual.getText().toString();

		ServerHolder server = new ServerHolder(ip_manual_text, port_manual_int,
				"foobar2000controller", name_manual_text, mac_manual_text,
				user_manual_text, pass_manual_text);
		
		return server;
	}
	
	/**
	 * Called once per dialog id; the dialog built here is reused on later showDialog calls, and
	 * onPrepareDialog runs before each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		mDialog = new Dialog(ServerWizardActivity.this);
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View layout = null;
		
		switch (id) {

		case SERVER_NAME_DIALOG:
			inflater = getLayoutInflater();
			layout = inflater.inflate(R.layout.name_server,
					(ViewGroup) findViewById(R.id.RelativeLayout1));

			adBuilder.setTitle(getResources().getString(
					R.string.add_new_server_));

			adBuilder.setPositiveButton(getResources().getString(R.string.add),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Stops the scan before the chosen entry is read and stored.
							cancel_task();

							mServerName = mName_server.getText().toString();

							ServerHolder server = mServers
									.get(mSelectedServer);
							
							if (!mServerName.equals("")) {
								server.name = mServerName;

							} else {
								server.name = getResources().getString(R.string.default_);
							}
							// Only servers that answered 401 during the scan show the credential
							// fields, so only those take the typed user and password; the rest
							// keep the scan credentials.
							if(server.authentication){
								server.user = mUserInput.getText().toString();
								server.pass = mPassInput.getText().toString();
							}
							
							if(mServerId != null){
								addServerToDatabase(server, mServerId);	
							}
							else{
								mServerId = addServerToDatabase(server);
							}
							
							switchToLastStep(server);
						}
					});

			adBuilder.setNegativeButton(
					getResources().getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {

						}
					});
			break;
			
			// Not cancelable, so the user must choose. One option opens the store page and closes
			// the wizard, or opens the main screen without adding a server if that intent fails.
			// The other deletes every stored server and stays in the wizard.
			case SERVERS_EXCEEDED:
				adBuilder = new AlertDialog.Builder(this);
				adBuilder
						.setMessage(
								getResources().getString(
										R.string.serversExceededWizard))
						.setCancelable(false)
						.setTitle(
								getResources().getString(
										R.string.numOfServersExceeded))
						.setPositiveButton(
								getResources().getString(R.string.go_pro),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										try {
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setData(Uri
													.parse("market://details?id=com.jalrerix.foobar2000controllerpro"));
											startActivity(intent);
											finish();
										} catch (Exception e) {
											e.printStackTrace();
											// we probably don't have the Market,
											// let's continue with the App
											// without adding any server
											finishThisAndStartMainActivity();
										}

									}
								})
						.setNegativeButton(
								getResources().getString(
										R.string.delete_existing),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										DatabaseHelper dh = new DatabaseHelper(
												ServerWizardActivity.this);
										dh.deleteAll();
										dh.close();
										dialog.cancel();
									}
								});

				break;

			// The user types any address in the target subnet; its last component is cut off to
			// form the scan prefix, and a port that does not parse falls back to 8888. The values
			// take effect on the next search.
			case SET_IP_AND_PORT:
				inflater = getLayoutInflater();
				layout = inflater.inflate(R.layout.set_ip_and_port,
						(ViewGroup) findViewById(R.id.RelativeLayout1));

				adBuilder.setTitle(getResources().getString(
						R.string.set_ip_and_port_title));
				adBuilder.setMessage(getResources().getString(
						R.string.set_ip_and_port));
				adBuilder.setPositiveButton(
						getResources().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								
								int validation = validateManualForm(mCustomMySubNet.getText().toString());
								if(validation == VALID){
									mySubNet = mCustomMySubNet.getText().toString();

									int lastIndexOfDot = mySubNet.lastIndexOf(".");
									mySubNet = mySubNet.substring(0, lastIndexOfDot);

									try {
										mPort = Integer.valueOf(mCustomMPort.getText().toString());
									} catch (NumberFormatException e) {
										mPort = 8888;
										e.printStackTrace();
									}

									mDiscoverable = true;
								}
								else if(validation == INVALID){
									Toast.makeText(ServerWizardActivity.this, getResources().getString(R.string.wrong_ip), Toast.LENGTH_LONG).show();
									mDiscoverable = false;
								}
							}
						});

				adBuilder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
								int which) {
							}
						});

				break;

			case SEND_EMAIL_DIALOG:
				layout = inflater.inflate(R.layout.send_email,
						(ViewGroup) findViewById(R.id.RelativeLayout1));

				adBuilder
						.setTitle(getResources().getString(R.string.send_me_email));
				adBuilder.setPositiveButton(
						getResources().getString(R.string.send),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String email = mEmail.getText().toString();

								if (checkEmail(email)) {
									SendEmail(email);
								} else {
									MainActivity.showMessage(getResources().getString(R.string.insert_email), 0, getApplicationContext());
								}
							}
						});

				adBuilder.setNegativeButton(
						getResources().getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});

				break;

			// Offers to open the system Wi-Fi settings; on return onResume reruns DetermineIP.
			case WIFI_NOT_ENABLED_DIALOG:
				adBuilder.setTitle(R.string.enabled_wifi_dialog_title);
				adBuilder.setMessage(R.string.enabled_wifi_dialog);
				adBuilder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								startActivity(new Intent(
										Settings.ACTION_WIFI_SETTINGS));
							}
						});
				adBuilder.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						});
				break;

			default:

				break;
		}
		// Only dialogs that inflated a custom layout attach it; the other dialogs use just their
		// title and message.
		if (layout != null) {
			adBuilder.setView(layout);
		}
		Dialog dialog = adBuilder.create();

		return dialog;
		
	}

	/**
	 * Each showing rebinds mName_server, mCustomMySubNet, mEmail and the others, because the
	 * button listeners built in onCreateDialog read these fields when clicked.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		mDialog = dialog;

		switch (id) {

		case SERVER_NAME_DIALOG:

			mIp_dialog = (TextView) dialog.findViewById(R.id.server_ip);
			mName_server = (EditText) dialog.findViewById(R.id.server_name_input);
			mUserInput = (EditText) dialog.findViewById(R.id.server_user_input);
			mPassInput = (EditText) dialog.findViewById(R.id.server_pass_input);
			
			RelativeLayout auth = (RelativeLayout) dialog.findViewById(R.id.authentication);

			// Refills the last confirmed name, or shows a hint when no name has been entered yet.
			if (mServerName.equals("")) {
				mName_server.setHint(getResources().getString(R.string.define_custom_name));
			} else {
				mName_server.setText(mServerName);
			}

			//if the search has not been performed, the following fields won't be initialized
			if (mServers != null) { 
				ServerHolder server = mServers.get(mSelectedServer);
				
				if(server.authentication){
					auth.setVisibility(View.VISIBLE);
				} else {
					auth.setVisibility(View.GONE);
				}
				
				mIp_dialog.setText(server.ip);
			}
			break;

		case SET_IP_AND_PORT:
			
			mCustomMySubNet = (EditText) dialog.findViewById(R.id.set_ip_ipaddress);
			
			mCustomMPort = (EditText) dialog.findViewById(R.id.set_port);
			// Shows the port the scan will use, 8888 until changed.
			mCustomMPort.setText(String.valueOf(mPort));
								
			break;

		case SEND_EMAIL_DIALOG:
			mEmail = (EditText) dialog.findViewById(R.id.email);

			break;
		}
	}

	/**
	 * A first back press steps one screen back along the fixed table below and consumes the key.
	 * On the final screen it opens the main screen. On the welcome screen it opens the main screen
	 * when servers exist and otherwise falls to default handling. Repeated back events are
	 * consumed with no action, and other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = true;

		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			// Defaults to the current screen, so screens missing from the switch stay put.
			int child_to_display = mViewFlipper.getDisplayedChild();

			switch (mViewFlipper.getDisplayedChild()) {
				
				case LAST_STEP:	
					ret = false;
					break;
					
				// TO CHECK IF SERVERS IN DATABASE	
				case WELCOME:
					DatabaseHelper db = new DatabaseHelper(getApplicationContext());
					Long num = db.getNumOfServers();
					db.close();
					if(num > 0){
						finishThisAndStartMainActivity();
					}
					else{
						ret = super.onKeyDown(keyCode, event);
					}
					break;
				
				case QUESTION_APP:
					child_to_display = WELCOME;
					break;			
					
				case QUESTION_SETUP:
					child_to_display = QUESTION_APP;
				break;
	
				// The unnamed screen at index 3.
				case QUESTION_SETUP + 1:
					child_to_display = QUESTION_SETUP;
				break;
	
				case CHOOSE:
					child_to_display = QUESTION_SETUP;
				break;
				
				case APP_EXPLANATION:
					child_to_display = QUESTION_APP;
					break;	
	
				// Leaving the scan screen stops any running probe loop.
				case AUTO:
					cancel_task();
					child_to_display = CHOOSE;
					break;
					
				case MANUAL:
					child_to_display = CHOOSE;
					break;
	
			}

			// ret is false only on the final screen or when default handling refused the key; only
			// the final-screen case opens the main screen.
			if(ret){
				mViewFlipper.setDisplayedChild(child_to_display);
			}
			else if(!ret && mViewFlipper.getDisplayedChild() == LAST_STEP){
				finishThisAndStartMainActivity();
			}			
		}
		else if (keyCode != KeyEvent.KEYCODE_BACK) {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	/**
	 * Opens a chooser for any app that handles plain-text send, addressed to the typed address, so
	 * the user receives the link themselves.
	 */
	private void SendEmail(String email) {

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { email });

		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources()
				.getString(R.string.foobar2000_controller_components));

		// The email must have the static link to the current d/l page
		intent.putExtra(android.content.Intent.EXTRA_TEXT, getResources()
				.getString(R.string.components_link));

		startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_me_email)));
	}

	private boolean checkEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	/**
	 * Having no active network counts the same as a non-Wi-Fi network, and both show
	 * WIFI_NOT_ENABLED_DIALOG.
	 */
	private void checkWifi() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isWiFi = false;
		if (activeNetwork != null) {
			if (activeNetwork.getType() == cm.TYPE_WIFI) {
				isWiFi = true;
			} else {
				isWiFi = false;
			}
		}

		if (!isWiFi) {
			showDialog(WIFI_NOT_ENABLED_DIALOG);
		}
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, so returning from the Wi-Fi settings screen refreshes the subnet
		// and the manual field.
		new DetermineIP().execute();
		super.onResume();	
	}

	@Override
	protected void onDestroy() {
		// Stops the probe loop so it does not keep running after the activity is gone.
		cancel_task();
		super.onDestroy();
	}
	
	/**
	 * Finds the device address and its subnet in the background and sets mDiscoverable. When no
	 * address is found, mySubNet keeps its previous value, which may still be null.
	 */
	private class DetermineIP extends AsyncTask<Void, Void, String>{

		EditText ip_field;
		
		@Override
		protected String doInBackground(Void... params) {
			
			// myIp, mySubNet and mDiscoverable are written on the worker thread and read later on
			// the UI thread.
			myIp = NetworkHelper.getMyIp();
			if(myIp != null){
				mySubNet = NetworkHelper.getMySubnet(myIp);
				
				//if wlan not available, ip won't be retrieved. mySubnet = "0.0.0.0"
				if(mySubNet.equals(NetworkHelper.WRONG_SUBNET)){
					mDiscoverable = false;
				}
				else{
					mDiscoverable = true;
				}
				
			}
			else{
				mDiscoverable = false;
			}
		
			return mySubNet;
		}
		
		@Override
		protected void onPostExecute(String subNet) {
			if(subNet != null){
				ip_field = (EditText) findViewById(R.id.ip_manual);
				// Prefills a prefix such as "192.168.1." for the user to complete.
				// validateManualForm rejects it as it stands because it ends with a dot.
				ip_field.setText(subNet + ".");
				mDefaultManualIP = subNet + ".";
			}
			
		}		
	}
	
	/**
	 * Probes the addresses of mySubNet one after another, starting at .1. Progress and each hit
	 * are published to the UI, and the scan button doubles as cancel while it runs.
	 */
	private class SearchForFoobars extends AsyncTask<Void, Object, Void> {

		String current_ip;
		boolean connectable = false;
		int discovered_servers = 0;
		
		@Override
		protected void onPreExecute() {
			
			//mySubNet may still be null while DetermineIP runs in the background
			if(mySubNet != null){
				// Asks for a subnet and port when detection gave the invalid subnet or marked the
				// network undiscoverable.
				if(mySubNet.equals(NetworkHelper.WRONG_SUBNET) || !mDiscoverable){
					showDialog(SET_IP_AND_PORT);
				}
			}
			
			// Progress runs from 0 to MAX_IP, because each probe publishes its loop index i.
			mAuto_search_progressbar.setMax(NetworkHelper.MAX_IP);
			mAuto_search_progressbar.setProgress(0);
			mAuto_search_progressbar.setVisibility(View.VISIBLE);
			mAuto_search_progress.setVisibility(View.VISIBLE);
			mSearching = true;
			search_server_button.setImageDrawable(getResources().getDrawable(
					android.R.drawable.ic_menu_close_clear_cancel));
			
			//Initialize lists and data containers
			ArrayList<String> array = new ArrayList<String>();

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					ServerWizardActivity.this, android.R.layout.simple_list_item_1, array); 
			
			discovered_servers_list.setAdapter(arrayAdapter);

			mServers = new ArrayList<ServerHolder>();

		}

		@Override
		protected Void doInBackground(Void... params) {
			boolean finished = false;
			String URL;

			// When mDiscoverable is false, no probe is made; the run ends with zero servers, and
			// onPostExecute then offers the SET_IP_AND_PORT dialog.
			if (mDiscoverable) {
				current_ip = mySubNet + ".1";
				int connection;
				
				// Ends when getNextIp returns MAX_IP_REACHED or the task is cancelled. Probes run
				// one at a time, each limited by NetworkHelper.TIMEOUT, so a full pass of empty
				// addresses takes about their count times that timeout.
				for (int i = 0; !finished && !isCancelled(); i++) {
					
					URL = NetworkHelper.getServerURL(current_ip, mPort);
					
					connection = NetworkHelper.testConnection(URL, mUser, mPass, NetworkHelper.TIMEOUT);
					// Both 200 and 401 count as a server. A 401 sets authentication, which adds "
					// *" to the list entry and shows the credential fields in the name dialog.
					if(connection == HttpURLConnection.HTTP_OK || connection == HttpURLConnection.HTTP_UNAUTHORIZED){
						
						ServerHolder server = new ServerHolder(current_ip,
								mPort, "foobar2000controller");
						
						// Get MAC address from arp cache and save in server
						String MAC = NetworkHelper.getMacFromArpCache(current_ip);
						if (MAC != null) {
							server.MAC = MAC;
						}

						server.user = mUser;
						server.pass = mPass;
						
						if(connection == HttpURLConnection.HTTP_UNAUTHORIZED){
							server.authentication = true;
						}

						// Locks against onProgressUpdate iterating the same list on the UI thread.
						synchronized (mServers) {
							mServers.add(server);
						}

						connectable = true;
						discovered_servers++;
					}
					else{
						connectable = false;
					}
					// The index is boxed as a Float because the progress type is Object;
					// onProgressUpdate casts it back and rounds it.
					publishProgress((float) i, connectable);
					current_ip = NetworkHelper.getNextIp(current_ip, mySubNet);
					if (current_ip.equals(NetworkHelper.MAX_IP_REACHED)) {
						finished = true;
					}
				}

			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... progress) {
			super.onProgressUpdate(progress);

			// The whole list is rebuilt only after a hit, from a snapshot taken under the list
			// lock.
			if ((Boolean) progress[1]) {
				ArrayList<String> array = new ArrayList<String>();
				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
						ServerWizardActivity.this, android.R.layout.simple_list_item_1, array);

				synchronized (mServers) {
					for (ServerHolder server : mServers) {
						String listed_text = server.ip;
						if(server.authentication){
							listed_text += " *"; 
						}
						arrayAdapter.add(listed_text);
					}
				}
				arrayAdapter.notifyDataSetChanged();

				discovered_servers_list.setAdapter(arrayAdapter);

			}

			int progressInt = Math.round((Float) progress[0]);
			mAuto_search_progressbar.setProgress(progressInt);

		}

		@Override
		protected void onPostExecute(Void v) {
			setProgressBarIndeterminateVisibility(false);
			setProgressBarVisibility(false);
			search_server_button.setImageDrawable(getResources().getDrawable(
					android.R.drawable.ic_menu_search));
			mSearching = false;
			mAuto_search_progress.setVisibility(View.INVISIBLE);
			mAuto_search_progressbar.setVisibility(View.INVISIBLE);
			
			// If no server was found, the user can enter another subnet or port and search again.
			if (discovered_servers == 0) {
				try{
					showDialog(SET_IP_AND_PORT);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		/**
		 * Runs instead of onPostExecute after cancel_task. It resets the same UI state but never
		 * offers the subnet dialog.
		 */
		@Override
		protected void onCancelled() {
			setProgressBarIndeterminateVisibility(false);
			setProgressBarVisibility(false);
			search_server_button.setImageDrawable(getResources().getDrawable(
					android.R.drawable.ic_menu_search));
			mSearching = false;
			mAuto_search_progress.setVisibility(View.INVISIBLE);
			mAuto_search_progressbar.setVisibility(View.INVISIBLE);
		}

	}
	
	/**
	 * Probes one server's URL. It uses the longer manual timeout when the manual screen was
	 * showing at start. On that screen a 200 unlocks Done and fills the MAC from the ARP cache,
	 * while any other result clears the MAC and shows cant_connect.
	 */
	private class TestConnection extends AsyncTask<ServerHolder, Void, Void>{
		
		int connection_status = -2;
		boolean manual;
		String ip = null;
		
		@Override
		protected void onPreExecute() {
			// -1 stays in place when the server or its ip is null, so that case follows the
			// failure branch.
			connection_status = -1;
			// The screen is captured before the background work starts, so the timeout choice does
			// not depend on later navigation.
			manual = (mViewFlipper.getDisplayedChild() == MANUAL);
		}

		@Override
		protected Void doInBackground(ServerHolder... params) {
			ServerHolder server = params[0];
			if(server != null){
				if(server.ip != null){
					this.ip = server.ip;
					int timeout = NetworkHelper.TIMEOUT;
					if(manual){
						timeout = NetworkHelper.TIMEOUT_MANUAL;
					}
					connection_status = NetworkHelper.testConnection(NetworkHelper.getServerURL(server.ip, server.port), server.user, server.pass, timeout);
				}
			}
			return null;
		}		
		
		@Override
		protected void onPostExecute(Void v) {
			if(connection_status != -2){
				if (connection_status == HttpURLConnection.HTTP_OK){
					if(manual){
						Toast.makeText(ServerWizardActivity.this, getResources().getString(R.string.connected_successfully), Toast.LENGTH_LONG).show();
						mTest_manual_server.setEnabled(false);
						mAdd_manual_server_done.setEnabled(true);
						String MAC = NetworkHelper.getMacFromArpCache(ip);
						if(MAC != null){
							if(!MAC.equals("00:00:00:00:00:00")){
								TextView mac_manual = (TextView) findViewById(R.id.mac_manual);
								mac_manual.setText(MAC);
							}
						}
					}
				}
				else{
					// Checks the screen showing now, not the one captured in onPreExecute.
					if(mViewFlipper.getDisplayedChild() == MANUAL){
						Toast.makeText(ServerWizardActivity.this, getResources().getString(R.string.cant_connect), Toast.LENGTH_LONG).show();
						TextView mac_manual = (TextView) findViewById(R.id.mac_manual);
						mac_manual.setText("");
					}
				}
			}
		}	
	}
		
}
