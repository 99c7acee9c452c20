/*
 * Shows the app's settings screen from the preferences XML resource and holds the preference keys
 * and static SharedPreferences helpers that other classes use. On creation it sets the screen
 * orientation from the saved setting before the activity is built. It then wires click handlers
 * that open server management, the server wizard, release notes and, outside the pro package, an
 * upgrade dialog. Next it fetches version data for the selected server on a background thread into
 * instance fields, and posts a UI-thread runnable that appends that data to the version preference
 * summary. The static get/put helpers all read and write the default SharedPreferences, so a value
 * saved by one caller is seen by every other.
 */
package com.jalrerix.foobar2000controller.common.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.DiscoverFoobar;
import com.jalrerix.foobar2000controller.common.Foovar;
import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.api.Fb2kAPI;
import com.jalrerix.foobar2000controller.common.holder.Server;
import com.jalrerix.foobar2000controller.common.service.PoolingService;
import com.jalrerix.foobar2000controller.common.wizard.ServerWizardActivity;

public class Preferences extends SherlockPreferenceActivity {
    //prefs
	private Preference versionPreference;
	/**
	 * Set by the background thread in onCreate and read by the posted runnable; a value below 5
	 * adds the not-last-version note to the Installer line.
	 */
	private int version_code;
	/**
	 * Read twice: below 1 selects the installer-based foobar2000 version lookup and also adds the
	 * not-last-version note to the HTTP Control line.
	 */
	private int http_control_version_code;
	/**
	 * When this equals "-1", the runnable skips the whole summary update and only the app version
	 * line remains.
	 */
	private String version_name;
	private String http_control_version_name;
	/**
	 * Left out of the summary when it equals "-1" or is empty.
	 */
	private String foobar2000_version;
    /**
     * Keys for the default SharedPreferences; renaming one leaves values already saved under the
     * old string unread.
     */
    public static final String VIBRATE_ON_TOUCH = "vibrateOnTouch";
    public static final String SCREEN_ORIENTATION = "orientation";
    public static final String DISABLE_BACKGROUND = "disable_background_preference";
    public static final String ENABLE_NOTIFICATION = "enable_notifications";
    public static final String ENABLE_NOTIFICATION_FRONT = "enable_notifications_front";
	public static final String AUTOMATIC_WOL = "automatic_wol_preference";
    public static final String CONFIRM_EXIT = "confirm_exit_new";
    public static final String INCOMING_CALL = "incoming_call";
    public static final String ALL_TOAST = "alltoast";
    public static final String SONG_TOAST = "songtoast";
    public static final String NOTIFICATION_WITH_APP_IN_FRONT = "notification_with_app_in_front";
    public static final String KEEP_SCREEN_ON = "keep_screen_on";
    public static final String STOP_ON_EXIT = "stop";
    public static final String STOPED_UPDATING = "stoped_updating";
    public static final String APP_IS_STOPPED = "app_is_stopped";
    public static final String SELECTED_SERVER_ID = "selectedServerId";
    public static final String VOLUME_KEYS = "volumeKey";
    public static final String VOLUME_KEYS_MUTE = "volumeKeyMute";
    public static final String SHAKE = "shake";
    public static final String SHAKE_SENSITIVITY = "shakeSensitivity";
    public static final String SHAKE_ACTION = "shakeAction";
    public static final String CLEAR_PLAYLIST = "clear_playlist";
    public static final String SHAKE_IN_BACKGROUND = "shakeInBg";
    public static final String TIMER_ENABLED = "timer_on";
    public static final String CURRENT_PLAYING_STATUS = "currentPlayingStatus";
    public static final String CURRENT_ARTIST = "currentArtist";
    public static final String CURRENT_TITLE = "currentTitle";
    public static final String WIDGET_REFRESHING = "widgetRefreshing";
    public static final String WIDGET_ENABLED = "widgetEnabled";
    public static final String VOLUME_STEPS = "volumeSteps";
    public static final String VOLUME_DB = "volume_in_db_preference";
    public static final String FILES_PLAYLIST_NAME = "playlist_name_files";
    public static final String PLAY_WHOLE_FOLDER = "play_whole_folder";
    public static final String SLOW_DEVICE_PLAY_FROM_FILE = "slow_device_play_from_file";
    public static final String CURSOR_FOLLOWS_PLAYBACK = "cFP";
    public static final String FORCE_PLAYBACK_CURSOR = "fCP";
    public static final String ENQUEUE_AND_PLAY_ALL_DIALOG_DONT_SHOW = "enqueueAndPlayDialogDontShow";
    public static final String METADATA_DIALOG_DISPLAYED = "metadata_dialog_displayed";
    public static final String NEW_PLAY_FROM_FILE_DIALOG_DISPLAYED = "new_play_from_file_dialog_displayed";
    public static final String CREATE_NEW_PLAYLIST = "create_new_playlist";
    public static final String ON_OUTGOING_CALL = "on_outgoing_call";
    public static final String ON_RING = "on_ring";
    public static final String ON_ANSWER = "on_answer";
    public static final String ON_END = "on_end";
    public static final String PLAYING_STATUS = "playing_status";
    public static final String PAUSED_BY_CALL = "pausedByCall";
    public static final String MUTED_BY_CALL = "mutedByCall";
    public static final String PREVIOUS_PLAYING_STATUS = "previous_playing_status";
    public static final String PAUSE_ENQUEUED = "pause_enqueued";
    public static final String RELEASE_NOTES = "release_notes_preference";
    public static final String VERSION = "version_preference";
    public static final String GO_PRO = "go_pro_preference";
    String customPref;
    String editTextPreference;
    String secondEditTextPreference;
    String ListPreference;
    String ringtonePreference;
    /**
     * Loaded by getPrefs on every onStart, defaulting to true when the key was never saved.
     */
    boolean vibrate;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Runs before super.onCreate, so the orientation request is in place before the preference
    	// screen is built.
    	setOrientation(); //set the right orientation setting
        super.onCreate(savedInstanceState);
        // Inflates the preference hierarchy; every findPreference call below depends on this
        // having run first.
        addPreferencesFromResource(R.xml.preferences);
        this.getSupportActionBar().setTitle(R.string.menu_settings);
        
        //custom manageServer listener
        final Preference customPref = (Preference) this.findPreference("manageServers");
        // findPreference returns null for a key missing from the XML, so this handler, the wizard
        // handler and the release-notes handler assume those keys exist.
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		// Opens server discovery without finishing this screen, so going back returns to
        		// settings.
        		Intent discoverFoobarActivity = new Intent(getBaseContext(), DiscoverFoobar.class);
        		startActivity(discoverFoobarActivity);
        		return true;
        }});
        
        //disable pro customization
        if (!getResources().getString(R.string.app_package).equals("com.jalrerix.foobar2000controllerpro")) {
        	// Outside the pro package the media buttons entry stays visible but disabled, with a
        	// pro-only note appended to its title; the null check allows XML that lacks the key.
        	Preference media_buttons=(Preference)findPreference("media_buttons_general");
        	if (media_buttons != null) {
        		media_buttons.setEnabled(false);
        		media_buttons.setTitle(media_buttons.getTitle()+" - "+getResources().getString(R.string.only_pro_version));
        	}
        }
        
        //custom wizard listener
        final Preference customPrefWizard = (Preference) this.findPreference("wizardServers");
        customPrefWizard.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		// Unlike the manage-servers entry, this starts the wizard, stops PoolingService
        		// and finishes this activity, so the user does not come back to settings.
        		Intent discoverWizardActivity = new Intent(getBaseContext(), ServerWizardActivity.class);
        		startActivity(discoverWizardActivity);
        		//stop pooling service
        		stopService(new Intent(getApplicationContext(), PoolingService.class));
        		//stop this activity
        		finish();
        		return true;
        }});
        
		// The first summary line is the app label plus the installed versionName; the background
		// thread later appends server details below it.
		versionPreference = (Preference) findPreference(Preferences.VERSION);
    	String last_release_summary = getResources().getString(R.string.app)+": "+getVersionName(this.getApplicationContext()); 
        if (!last_release_summary.equals(""))
        	versionPreference.setSummary(last_release_summary);
        
    	Preference releaseNotesPreference = (Preference) findPreference(RELEASE_NOTES);
    	releaseNotesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	// Returning false leaves the click unconsumed after the dialog is shown.
            	showReleaseNotesDialog();
            	return false;
            }
        });
    	
    	//disable pro customization
        if (!getResources().getString(R.string.app_package).equals("com.jalrerix.foobar2000controllerpro")) {
        	// Only wired outside the pro package; in the pro build this entry gets no click
        	// handler here.
        	Preference goProPreference = (Preference) findPreference(GO_PRO);
        	if (goProPreference != null) {
        		goProPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                    	showGoProDialog();
                    	return false;
                    }
                });
        	}
        }
        
    	//get Foovar infos
    	Server selected_Server = PlayControl.getSelectedServer(this);
    	// Final so the background thread can use it; built for whichever server PlayControl
    	// reports as selected.
    	final Foovar foo = PlayControl.createFoovar(this, selected_Server); 
        // Created on the UI thread during onCreate, so runnables posted to it run on the main
        // thread, where the preference summary can be changed.
        final Handler uiThreadCallback = new Handler();
        final Runnable runInUIThread = new Runnable() {
        	@Override
        	public void run() {
        		// Example: version_code 4 and http_control_version_code 0 produce an Installer
        		// line and an HTTP Control line, each ending with the not-last-version note.
        		if (!version_name.equals("-1")) {
        			String summary = versionPreference.getSummary()+"\n"+getResources().getString(R.string.installer)+": ";
        			summary += version_name;
            		if (version_code < 5) {
            			summary += " ("+getResources().getString(R.string.not_last_version)+")";
            		}
            		
            		// The foobar2000 line follows only when its version is neither "-1" nor empty.
            		summary += "\nHTTP Control: "+http_control_version_name;
            		if (http_control_version_code < 1) {
            			summary += " ("+getResources().getString(R.string.not_last_version)+")";
            		}
            		
            		//foobar2000
            		if (!foobar2000_version.equals("-1") && !foobar2000_version.equals(""))
            			summary += "\nfoobar2000 v"+foobar2000_version;
            		
            		//update preferences
            		versionPreference.setSummary(summary);
            		
            	}     
        	}
        };
        // The server calls run off the UI thread; their five results are written to instance
        // fields and shown only after the post below.
        Thread thread = new Thread(){  
            @Override
            public void run() {
            	// Fetched first because its value decides which foobar2000 version call follows.
            	http_control_version_code = Fb2kAPI.GetHTTPControlVersion(foo);
            	//older HTTP Control versions don't include the getVersion method,
            	//so the installer version is used to display the foobar version
            	if (http_control_version_code < 1) {
            		foobar2000_version = Fb2kAPI.GetFoobarInstallerVersion(foo);
            	} else {
            		foobar2000_version = Fb2kAPI.GetFoobar2000Version(foo);
            	}
            	http_control_version_name = Fb2kAPI.GetHTTPControlVersionText(foo);
            	version_name = Fb2kAPI.GetInstallerVersionName(foo);
            	version_code = Fb2kAPI.GetInstallerVersionCode(foo);
            	
            	// Hands the summary update to the UI thread once all five fields have been
            	// assigned.
            	uiThreadCallback.post(runInUIThread);
            }
        };
        // onCreate returns without waiting; the summary changes whenever the thread finishes.
        thread.start();
        
    }
    
    @Override
    protected void onStart() { 
    	super.onStart(); 
    	// Refreshes vibrate each time the screen starts, not only when it is created.
    	getPrefs(); 
    }
	
    @Override	
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retour = false;
        switch (item.getItemId()) {
        	//the back on top
            case android.R.id.home: {
            	// The action bar home arrow closes settings the way back does; all other items go
            	// to the superclass.
            	finish();
            	retour = true;
            	break;
            }
            default: {
            	retour = super.onOptionsItemSelected(item);
            	break;
            }
        }
        return retour;
    }
    
    private void getPrefs() {
    	//on save les préférences de l'utilisateur dans nos variables
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	this.vibrate = prefs.getBoolean(Preferences.VIBRATE_ON_TOUCH, true);
    }
    
    /**
     * Returns the resource string with every occurrence of new_ replaced by old_. Example: text
     * "Hi X", new_ "X", old_ "Bob" gives "Hi Bob". The empty check matters because replacing ""
     * would insert old_ between every character, so an empty new_ returns the text unchanged.
     */
    String getTrans(int string, String new_, String old_) {
    	String value = getResources().getString(string);
    	if (!new_.equals(""))
    		value = value.replace(new_, old_);
    	return value;
    }
    
  //get the version name
    static String getVersionName(Context context){
    	// Returns the installed package's versionName, or the empty string when the package lookup
    	// throws NameNotFoundException.
    	PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo= null;
        String version ="";
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
	        version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        return version;
    }
	
    private void showReleaseNotesDialog() {
    	final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	String title = getResources().getString(R.string.release_notes);
    	alertDialog.setTitle(title);
    	// The message is two string resources joined with no separator.
    	String version = getBaseContext().getString(R.string.last_release)+getBaseContext().getString(R.string.release);
    	alertDialog.setMessage(version);
    	// getTrans with empty arguments returns the Back label unchanged; the button only
    	// dismisses the dialog.
    	alertDialog.setButton(getTrans(R.string.Back, "", ""), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			alertDialog.dismiss();
    		}
    	});
		alertDialog.show();
    }
    
    /**
     * c'est la dialog qui apparait du goPro
     */
    private void showGoProDialog() {
    	// Cancelable, so pressing back closes the dialog just as No thanks does.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.go_pro_description))
		.setCancelable(true)
		.setTitle(getResources().getString(R.string.go_pro))
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				// "Market scheme"
				try {
					// Opens the store listing of the pro package; the catch stops a crash when no
					// installed app can handle the market link.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.jalrerix.foobar2000controllerpro"));
					startActivity(intent);
				} catch (Exception e) { e.printStackTrace(); }
			}
		}).setNegativeButton(getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
    }
	
	/* ----------------------------------------- */
    /* ------------- static methods on ------------ */
    /* ----------------------------------------- */
	/**
	 * return enabled or disabled preference
	 * @param preference
	 * @param context
	 * @return
	 */
	public static Boolean getBooleanPreference(String preference, Context context) {
		// A key that was never saved reads as false.
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
	    return app_preferences.getBoolean(preference, false);
	}
	
	/**
	 * can save enabled or disabled preference
	 * @param key
	 * @param value
	 * @param context
	 */
	public static void putBooleanPreference(String key, Boolean value, Context context) {
		// commit writes synchronously and returns only after the value is stored, so any later
		// read through the default preferences sees it.
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context); 
		SharedPreferences.Editor editor = myPrefs.edit(); 
		editor.putBoolean(key, value); 
		editor.commit();     
	}
	
	/**
	 * return string preference
	 * @param preference
	 * @param context
	 * @return
	 */
	public static String getStringPreference(String preference, Context context) {
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A key that was never saved reads as the empty string, which setOrientation treats as the
		// default.
		return app_preferences.getString(preference, "");
	}
	
	/**
	 * can save string preference
	 * @param key
	 * @param value
	 * @param context
	 */
	public static void putStringPreference(String key, String value, Context context) {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context); 
		SharedPreferences.Editor editor = myPrefs.edit(); 
		editor.putString(key, value); 
		editor.commit();     
	}
	
	/**
	 * return a long preference
	 * @param key
	 * @param context
	 * @return
	 */
	public static long getLongPreference(String key, Context context) {
		// A key that was never saved reads as 0.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0);
	}
	
	/**
	 * can save a long preference
	 * @param key
	 * @param value
	 * @param context
	 */
	public static void putLongPreference(String key, long value, Context context) {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context); 
		SharedPreferences.Editor editor = myPrefs.edit(); 
		editor.putLong(key, value); 
		editor.commit();     
	}
	
	/**
	 * return an int preference, default value is 0
	 * @param key
	 * @param context
	 * @return
	 */
	public static int getIntPreference(String key, Context context) {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context); 
		return myPrefs.getInt(key, 0);
	}
	
	/**
	 * can save an integer preference
	 * @param key
	 * @param value
	 * @param context
	 */
	public static void putIntPreference(String key, int value, Context context) {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context); 
		SharedPreferences.Editor editor = myPrefs.edit(); 
		editor.putInt(key, value); 
		editor.commit();     
	}
	
	/**
	 * make a preference to false
	 * @param preference
	 * @param context
	 */
	public static void disablePreference(int preference, Context context) {
		// Takes a string resource id and uses the resolved text as the key, then stores false
		// under it.
		String pref = context.getResources().getString(preference);
		putBooleanPreference(pref, false, context);
	}
	
	/**
	 * Maps the saved orientation string: "1" locks portrait, "2" locks landscape, and any other
	 * value, including the empty string of a never-saved key, leaves the orientation unspecified.
	 */
	public void setOrientation() {
		String orient = Preferences.getStringPreference(Preferences.SCREEN_ORIENTATION, this);
		//default orientation is auto (we don't lock the orientation so -1)
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		
		if (orient.equals("1")) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if (orient.equals("2")) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		
		// Takes effect at once; onCreate calls this before super.onCreate.
		this.setRequestedOrientation(orientation);
	}
	
}
