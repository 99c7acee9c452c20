package com.jalrerix.foobar2000controller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.FloatMath;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalrerix.foobar2000controller.common.AlbumArt;
import com.jalrerix.foobar2000controller.common.DataHelper;
import com.jalrerix.foobar2000controller.common.DiscoverFoobar;
import com.jalrerix.foobar2000controller.common.Foovar;
import com.jalrerix.foobar2000controller.common.wizard.NetworkHelper;
import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.PlaylistManageFragment;
import com.jalrerix.foobar2000controller.common.activity.About;
import com.jalrerix.foobar2000controller.common.activity.FileBrowser;
import com.jalrerix.foobar2000controller.common.activity.Help;
import com.jalrerix.foobar2000controller.common.activity.Preferences;
import com.jalrerix.foobar2000controller.common.adapter.BrowserAdapter;
import com.jalrerix.foobar2000controller.common.adapter.LibraryBrowserAdapter;
import com.jalrerix.foobar2000controller.common.adapter.MetaDataListAdapter;
import com.jalrerix.foobar2000controller.common.adapter.NewPlaylistAdapter;
import com.jalrerix.foobar2000controller.common.adapter.QueueAdapter;
import com.jalrerix.foobar2000controller.common.api.Fb2kAPI;
import com.jalrerix.foobar2000controller.common.comms.foobar2000.FoobarCommand;
import com.jalrerix.foobar2000controller.common.fragment.AlbumArtFragment;
import com.jalrerix.foobar2000controller.common.fragment.FileListFragment;
import com.jalrerix.foobar2000controller.common.fragment.LibraryBrowserFragment;
import com.jalrerix.foobar2000controller.common.fragment.NowPlayingFragment;
import com.jalrerix.foobar2000controller.common.fragment.PlaylistFragment;
import com.jalrerix.foobar2000controller.common.fragment.QueueFragment;
import com.jalrerix.foobar2000controller.common.fragment.dialogs.CustomDialogFragment;
import com.jalrerix.foobar2000controller.common.fragment.dialogs.CustomListDialogFragment;
import com.jalrerix.foobar2000controller.common.fragment.dialogs.LoadingDialog;
import com.jalrerix.foobar2000controller.common.holder.MetaDataHolder;
import com.jalrerix.foobar2000controller.common.holder.Server;
import com.jalrerix.foobar2000controller.common.holder.ServerHolder;
import com.jalrerix.foobar2000controller.common.holder.Song;
import com.jalrerix.foobar2000controller.common.service.AlbumArtService;
import com.jalrerix.foobar2000controller.common.service.PoolingService;
import com.jalrerix.foobar2000controller.common.timer.MediaTimerAction;
import com.jalrerix.foobar2000controller.common.timer.ServerTimerAction;
import com.jalrerix.foobar2000controller.common.timer.TimerC;
import com.jalrerix.foobar2000controller.common.widget.CustomIcsSpinner;
import com.jalrerix.foobar2000controller.common.widget.SongProgressBar;
import com.jalrerix.foobar2000controller.common.wizard.DatabaseHelper;
import com.jalrerix.foobar2000controller.common.wizard.ServerWizardActivity;
import com.google.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen: a {@link ViewPager} with the queue, playlist, now playing, library and files tabs.
 */
public class MainActivity extends SherlockFragmentActivity implements PlayControl.PlayControlListener, SongProgressBar.SongProgressBarListener, NowPlayingFragment.NowPlayingFragmentListener,
		FileListFragment.FileListFragmentListener, LibraryBrowserFragment.LibraryBrowserFragmentListener, QueueFragment.QueueFragmentListener, View.OnClickListener, NewPlaylistAdapter.NewPlaylistAdapterListener,
		ViewPager.OnPageChangeListener, PlaylistFragment.PlaylistFragmentListener, CustomListDialogFragment.CustomListDialogFragmentListener, CustomDialogFragment.ConfirmDialogFragmentListener, SharedPreferences.OnSharedPreferenceChangeListener,
		IcsAdapterView.OnItemSelectedListener, SensorEventListener, QueueAdapter.QueueAdapterListener, TimerC.TimerCListener {
	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a {@link FragmentPagerAdapter}
	 * derivative, which will keep every loaded fragment in memory.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;
	
	/** Data sync layer. */
	PlayControl mPC;
	
	/**
	 * Page indexes in the ViewPager. They are also indexes into SECTIONS and the positions
	 * SectionsPagerAdapter.getItem switches on, so a reorder must change all three together.
	 * onStartLoading also receives QUEUE and PLAYLIST as section codes, with -1 meaning the global
	 * loading dialog.
	 */
	public static final int QUEUE = 0;
	public static final int PLAYLIST = 1;
	public static final int NOW_PLAYING = 2;
	public static final int MEDIA_LIBRARY = 3;
	public static final int FILES = 4;
	
	/** The playlist fragment adapter. */
	private NewPlaylistAdapter mPlaylist_adapter;
	
	/**
	 * Dialog ids passed to showDialogCustom. Each dialog stores its id with setId and reports it
	 * back as dialog_id in onItemSelected and the button callbacks, so ids must not collide among
	 * dialogs that report back. LIST_DIALOG is the exception: its reported id comes from the "id"
	 * argument (QUERY_INFO, PATH, or 1 for the playlist page list).
	 */
	static final int CONFIRM_EXIT_DIALOG = 0;
	static final int LOADING_DIALOG = 1;
	static final int FLUSH_QUEUE_DIALOG = 2;
	static final int METADATA_DIALOG = 3;
	static final int REMOVE_SONG_DIALOG = 4;
	static final int PLAYBACK_ORDER_DIALOG = 6;
	static final int STOP_ON_EXIT_DIALOG = 7;
	static final int METADATA_ACTIONS_DIALOG = 8;
	static final int DISABLE_METADATA_DIALOG = 9;
	static final int DISCONNECTION_DIALOG = 10;
	static final int ENQUEUE_AND_PLAY_ALL_DIALOG = 11;
	static final int LIST_DIALOG = 12;
	static final int QUERY_INFO = 13;
	static final int PATH = 14;
	static final int SONG_ACTIONS = 15;
	static final int MORE_OF_THE_SAME = 16;
	static final int SEARCH_DIALOG = 17;
	static final int SERVERS_DIALOG = 18;
	static final int SERVER_ACTIONS_DIALOG = 19;
	static final int SONG_INFO_DIALOG = 20;
	static final int RELEASE_NOTES_DIALOG = 21;
	static final int QUEUE_ACTIONS = 22;
	static final int POWER_ACTIONS_DIALOG = 23;
	static final int TIMER_DIALOG = 24;
	static final int TIMER_DIALOG_CANCEL = 25;
	
	/** The Constant RATE_SONG_DIALOG. */
	static final int RATE_SONG_DIALOG = 5;
	
	/** The selected song position in playlist. */
	private int mSelected_song_position_in_playlist = 0;
	
	/** To indicate that the rating action is for the selected song in playlist. */
	static final int SELECTED_SONG = 321455;
	/** To indicate that the rating action is for the currently playing song. */
	static final int CURRENT_SONG = 321456;
	
	/** The last selected tab. */
	static final String CURRENT_TAB = "current_tab";
	
	/** Songs actions on the song info at song actions dialog. */
	static final int SONG_ACTION_SONG_INFO = 3;
	/** Add song to queue from song actions dialog. */
	static final int SONG_ACTION_ADD_TO_QUEUE = 0;
	/** Removes song from queue from song actions dialog. */
	static final int SONG_ACTION_REMOVE_FROM_QUEUE = 1;
	/** Remove from playlist from song actions dialog. */
	static final int SONG_ACTION_REMOVE_FROM_PLAYLIST = 2;
	/** More of the same from song actions dialog. */
	static final int SONG_ACTION_MORE_OF_THE_SAME = 4;
	
	/** Remove from queue from queue actions dialog. */
	static final int QUEUE_ACTION_REMOVE_FROM_QUEUE = 0;
	/** Show in playlist from queue actions dialog. */
	static final int QUEUE_ACTION_SHOW_IN_PLAYLIST = 1;
	
	/** More of the same with album option. */
	static final int MOTS_ALBUM = 1;
	/** More of the same with artist option. */
	static final int MOTS_ARTIST = 0;
	/** More of the same with rating option. */
	static final int MOTS_RATING = 2;
	
	/** Saved metadata scroll. */
	private int mPosition_in_page_helper = -1;
	/**
	 * Together with mPosition_in_page_helper, the first visible row of the queue list and that
	 * row's top offset in pixels, saved before a queue edit and applied once in onQueueChanged. A
	 * position of -1 means nothing is waiting to be restored.
	 */
	private int mScroll_y_helper = 0;
	
	/**
	 * The same pair for the playlist list: set before enqueue, dequeue, reorder or queue removal,
	 * applied once in onPlaylistChanged and then reset to -1 and 0.
	 */
	private int mPosition_in_playlist_helper = -1;
	private int mScroll_playlist__y_helper = 0;
	
	/** Indicates if onResume was called in order to fill queue again. */
	private boolean mUpdate_queue_text = false;
	
	/** For detecting if from adapter. */
	private boolean mFromAdapter = true;
	
	/** The active disconnection dialog. */
	private CustomDialogFragment mDisconnection_dialog;
	

	/** Some network and GUI elements. */
	private ImageButton mPlay_button, mStop_button, mNext_button, mPrevious_button, mVolume_button;

	/** The loader dialog. */
	private LoadingDialog mLoader_dialog;
	
	/** The loader dialog. */
	private ArrayList<LoadingDialog> mLoader_dialog_list = new ArrayList<LoadingDialog>();

	/**
	 * Volume seek bar. User drags send its progress as the server volume, and setVolumeBar
	 * overwrites it whenever the server reports a volume.
	 */
	private SeekBar mVolume_bar;

	private TextView mVolume_text;

	/**
	 * Container of the volume bar. The volume button fades it in and out, and Back hides it before
	 * doing anything else.
	 */
	private RelativeLayout mVolume_bar_layout;

	/**
	 * True until onEstablishedConnectionToServer runs and again after a disconnection. The exit
	 * paths only offer the stop-on-exit question while this is false, since stopping needs a live
	 * server.
	 */
	private boolean mDisconnected = true;

	/** The Constant MAX_TIMER_H. */
	static final int MAX_TIMER_H = 3;
	
	/** The Constant MAX_TIMER_M. */
	static final int MAX_TIMER_M = 59;
	/**
	 * Kept as fields so the value-change listener built inside the timer dialog can read both
	 * pickers and rewrite the trigger-time message.
	 */
	NumberPicker mTimerHourPicker;

	NumberPicker mTimerMinutePicker;

	TextView mTimerDialogMessage;

	/** Indicates that it is dragging the song progress. */
	private boolean isDragging = false;

	/**
	 * Set to true when pushing a song or a playlist into its fragment threw because the fragment
	 * was not ready.
	 */
	boolean mPendingUpdateNowPlayingFragment = false;
	boolean mPendingUpdatePlaylistFragment = false;

	/** The song currently playing. */
	private Song mSong;

	/** The album art bitmap. */
	private Bitmap mAlbum_art_bitmap;

	/** The sort type. */
	private Sort_holder mSortType = new Sort_holder();

	/** The app_is_stopped. */
	private boolean mApp_is_stopped;

	/** The last volume command. */
	private long mLast_volume_command = 0;
	
	/** The sac menu item. */
	private boolean mSac_enabled = false;
	
	/** The tabs' titles. */
	static final int[] SECTIONS = new int[] { R.string.queue_fragment_title, R.string.playlist_fragment_title, R.string.now_playing_fragment_title, R.string.library_fragment_title,
			R.string.files_fragment_title };
	
	/** Set to true at first start of NowPlayingFragment. 
	 *  The photo is changed only if the app is running. */
	private boolean mAlbumArtInitialized = false;

	/** The Constant VIBRATION_TIME. */
	static final int VIBRATION_TIME = 35;

	/** The vibrate flag. */
	private boolean mVibrate = false;
	
	/** The keep Screen on flag. */
	private boolean mScreenOn = false;

	/** The vibrator. */
	private Vibrator mVibrator;
	
	/** Fragment attached. */
	private boolean mPlaylist_attached = false;
	/**
	 * Set and cleared by the fragments' attach and detach callbacks. instantiateItem can hand back
	 * a fragment that is not attached, so most calls into a fragment check the matching flag
	 * first.
	 */
	private boolean mNowPlaying_attached = false;
	private boolean mLibrary_attached = false;
	private boolean mFiles_attached = false;
	private boolean mQueue_attached = false;
	
	ArrayList<Integer> mFragments_order = new ArrayList<Integer>();
	
	/** The ad. */
	AdView ad;
	/**
	 * Created in prepareViews; its thread is stopped in onDestroy.
	 */
	Ads ads;
	
	/**
	 * Time in ms of the last accelerometer sample that was processed. Starting at -1 lets the
	 * first sample pass the 100 ms gap check.
	 */
	private long mLast_update = -1;
	/**
	 * Axis values of the previous processed sample, used to measure how much the summed
	 * acceleration changed.
	 */
	private float last_x;
	private float last_y;
	private float last_z;
	/**
	 * Threshold from the "shakeSensitivity" preference. A sample counts as a shake only when the
	 * computed speed in onSensorChanged is above it.
	 */
	private int mShake_sensitiviy;
	private boolean mShake = false;
	private boolean mShake_in_background = false;
	/**
	 * Minimum gap in ms between two shake actions, so one physical shake that spans several
	 * samples fires its action only once.
	 */
	static final int TIME_BETWEEN_SHAKES = 1500;
	/**
	 * Time in ms of the last shake that fired an action; -1 lets the first shake through.
	 */
	private long mLast_shake_update = -1;
	/**
	 * Axis values of the current sample, copied to last_x, last_y and last_z after each processed
	 * sample.
	 */
	private float x;
	private float y;
	private float z;
	/**
	 * Looked up in registerAccelerometerSensor; unRegisterAccelerometerSensor does nothing while
	 * it is still null.
	 */
	private SensorManager mSensor_manager;
	private Sensor mAccelerometer;
	/**
	 * Action code from the "shakeAction" preference: 1 to 5 as listed in onSensorChanged. When the
	 * preference does not parse as an integer the previous value stays.
	 */
	private int mShake_action;
	/**
	 * Set only when muteAudioForVolumeKeys muted the DTMF stream, so unMuteAudioForVolumeKeys
	 * undoes just a mute this activity made.
	 */
	private boolean muted;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The saved state is discarded, so fragments are rebuilt and the pager starts at the now playing tab
		savedInstanceState = null;
		super.onCreate(savedInstanceState);

		// Without any stored server the wizard is started and this activity finishes, so none of
		// the setup below runs and mPC stays null.
		if (!hasServer()) {
			Intent serverWizardActivity = new Intent(getBaseContext(), ServerWizardActivity.class);
			startActivity(serverWizardActivity);
			finish();
		} else {
			// Passing true re-reads the defaults, filling any missing keys from preferences.xml
			// before the getXxxPreference calls below read them.
			PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// From here on, every preference change goes through onSharedPreferenceChanged, which
			// reconnects, restarts services or updates fields depending on the key.
			preferences.registerOnSharedPreferenceChangeListener(this);
			setOrientation();
			mVibrate = Preferences.getBooleanPreference("vibrateOnTouch", this);
			if (mVibrate) {
				mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			}
			mScreenOn = Preferences.getBooleanPreference("keep_screen_on", this);
			// Starts a network thread right away, before any view exists; it uses the stored
			// server, not a PlayControl.
			setItemsPerPageAsConfigured();
		    setContentView(R.layout.activity_main);
			// Runs before prepareViews; on an update it shows the release notes dialog through the
			// fragment manager.
			checkFirstTime();
			// Must follow setContentView because it looks up the control buttons, volume bar and
			// ad view by id and calls setOnClickListener on several of them directly.
			prepareViews();
			// Create the adapter that will return a fragment for each of the
			// sections of the app.
	
			mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
	
			// Set up the ViewPager with the sections adapter.
			mViewPager = (ViewPager) findViewById(R.id.pager);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			mViewPager.setOnPageChangeListener(this);
			// With a limit of four, all five pages stay alive at once, so instantiateItem returns
			// existing fragments and loaders and data updates reach tabs that are off screen.
			mViewPager.setOffscreenPageLimit(SECTIONS.length-1);
			
			PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
			pagerTabStrip.setDrawFullUnderline(false);
			pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.ics_blue));
	
			if (savedInstanceState != null) {
				mViewPager.setCurrentItem(savedInstanceState.getInt(CURRENT_TAB));
			} else {
				mViewPager.setCurrentItem(NOW_PLAYING);
			}
		}
	}
	
	/**
	 * Pushes the "pipp" preference as an integer to the selected server on a new thread, since
	 * Fb2kAPI talks to the network. A value that does not parse throws NumberFormatException
	 * inside that thread only. The same code runs again in onSharedPreferenceChanged when "pipp"
	 * changes.
	 */
	private void setItemsPerPageAsConfigured() {
		// Configure items per page in foobar
		new Thread() {
			@Override
			public void run() {
				Server server = new Server((int) Preferences.getLongPreference("selectedServerId", MainActivity.this), MainActivity.this);
				Foovar foovar = PlayControl.createFoovar(MainActivity.this, server);
				Fb2kAPI.SetItemsPerPage(foovar, Integer.parseInt(Preferences.getStringPreference("pipp", MainActivity.this)));
			}
		}.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		muteAudioForVolumeKeys();

	}

	/**
	 * Mutes the audio for volume keys
	 */
	private void muteAudioForVolumeKeys() {
		// Only when both volume-key preferences are on: volume keys then drive the DTMF stream,
		// which is muted here, while onKeyDown sends them to the server as volume commands.
		if(Preferences.getBooleanPreference("volumeKey", this) && Preferences.getBooleanPreference("volumeKeyMute", this)){
			setVolumeControlStream(AudioManager.STREAM_DTMF);
			AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamMute(AudioManager.STREAM_DTMF, true);
			muted = true;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Preferences.putBooleanPreference("app_is_stopped", false, this);
		mApp_is_stopped = false;
		// The loading dialog goes up before connecting; it is closed by dismissAllDialogues, which
		// both connection callbacks call.
		showDialogCustom(LOADING_DIALOG);
		// onStop destroys and nulls mPC, so each return to the foreground builds a fresh
		// PlayControl and connects again.
		if (mPC == null) {
			mPC = new PlayControl(this, false);
		}
		if (mPC != null) mPC.Connect();
		// Shake settings are re-read here because they may have changed while the activity was
		// hidden. A parse failure keeps the previous action or sensitivity.
		mShake = Preferences.getBooleanPreference("shake", this);
		if (mShake) {
			mShake_in_background = Preferences.getBooleanPreference("shakeInBg", this);
			try {
				mShake_action = Integer.parseInt(Preferences.getStringPreference("shakeAction", this));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			try {
				mShake_sensitiviy = Integer.parseInt(Preferences.getStringPreference("shakeSensitivity", this));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			registerAccelerometerSensor();
		}
		// Set by the Refresh menu item and by a server switch; the queue empty-text is rewritten
		// once and the flag cleared.
		if (mUpdate_queue_text) {
			try {
				onQueueAttached();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mUpdate_queue_text = false;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if(extras != null) {
            String source = extras.getString("source");
            String url = extras.getString("url");
            // Only intents whose "source" extra is "PlaylistRadioReceiver" are handled: the "url"
            // extra is shown in a toast and the playlist is fetched again.
            if (source != null && source.equals("PlaylistRadioReceiver")) {
            	Toast.makeText(this, String.format("Added %s to playlist.", url), Toast.LENGTH_LONG).show();
            	if (mPC != null) mPC.RefreshPlaylist();
            }
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reset so that after returning, ProcessAlbumArt treats the first missing album art as the
		// initial state instead of clearing the shown art.
		mAlbumArtInitialized = false;
		dismissAllDialogues();
		if (mDisconnection_dialog != null)  mDisconnection_dialog.dismiss();
		mDisconnection_dialog = null;
		if (mPC != null) {
			// Receivers are dropped on every pause; onEstablishedConnectionToServer registers them
			// again after the next Connect.
			mPC.unRegisterAlbumArtSevice();
			mPC.unRegisterPoolingService();
		}
		// With shake-in-background enabled the accelerometer stays registered, and onSensorChanged
		// then sends actions straight to the server.
		if (!mShake_in_background) unRegisterAccelerometerSensor();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unMuteAudioForVolumeKeys();
		if (mPC != null) {
			// Destroying and nulling the PlayControl here is why onResume and several handlers
			// check mPC for null.
			mPC.Destroy();
			mPC = null;
		}
		// The polling service and accelerometer are stopped only when
		// "disable_background_preference" is false; when it is true they keep running after the
		// activity is hidden.
		boolean enable_background = Preferences.getBooleanPreference("disable_background_preference", this);
		if (!enable_background) {
			stopService();
			unRegisterAccelerometerSensor();
		}
		Preferences.putBooleanPreference("app_is_stopped", true, this);
		mApp_is_stopped = true;
		// Re-armed so the next disconnection after coming back may send one automatic Wake-on-LAN
		// again.
		wolPending = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ads != null) ads.stopAdThread();
	}
	
	/**
	 * Unmutes audio for volume keys if needed.
	 */
	private void unMuteAudioForVolumeKeys() {
		if (muted){
			AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamMute(AudioManager.STREAM_DTMF, false);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the visible page under CURRENT_TAB when the pager exists.
		if (mViewPager != null) outState.putInt(CURRENT_TAB, mViewPager.getCurrentItem());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/** 
	 * Checks the last used sort, updates the SaC item and the timer title.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			// field stays -1 until a sort item is chosen. It holds that item's id, which is looked
			// up in the sort submenu to show the check mark.
			if (mSortType.field != -1) {
				MenuItem fav = menu.findItem(R.id.sort_playlist);
				fav.getSubMenu().findItem(mSortType.field).setChecked(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// Before API 11 the state is shown by swapping the icon; later the item's checked
			// state is used.
			if (Build.VERSION.SDK_INT < 11) menu.findItem(R.id.sac_menu).setIcon(mSac_enabled ? R.drawable.ic_menu_sac_enabled : R.drawable.ic_menu_sac);
				else menu.findItem(R.id.sac_menu).setChecked(mSac_enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		// "timer_on" decides whether the timer item offers to set a new timer or cancel the
		// running one; onOptionsItemSelected reads the same preference to pick the dialog.
		boolean timer_on = Preferences.getBooleanPreference("timer_on", this);
		try {
			if (timer_on) menu.findItem(R.id.timer).setTitle(R.string.cancel_timer);
			else menu.findItem(R.id.timer).setTitle(R.string.set_timer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Called when a menu option is selected.
	 * 
	 * @param item
	 *            the  {@link MenuItem}
	 * @return true, if successful
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.hasSubMenu()) return super.onOptionsItemSelected(item);
		
		// Choosing the same sort item again flips direction. Example: field is -1; picking
		// sort_artist leaves desc false and sorts ascending, storing field = sort_artist. Picking
		// it again matches with desc false, so desc becomes true and the sort is descending; a
		// third pick goes back to ascending.
		boolean desc = false;
		if (mSortType.field == item.getItemId() && !mSortType.desc) {
			desc = true;
			mSortType.desc = true;
		} else if (mSortType.field == item.getItemId() && mSortType.desc) {
			desc = false;
			mSortType.desc = false;
		}
		
		switch (item.getItemId()) {
		case R.id.song_info:
			if (mPC != null) {
				// The reply arrives in onMetadataGathered, which closes the loader and shows the
				// info inline or as a dialog.
				mPC.getCurrentSongInfo();
				showDialogCustom(LOADING_DIALOG);
			}
			break;
		case R.id.search:
			showDialogCustom(SEARCH_DIALOG);
			return true;
		case R.id.refresh:
			// onResume reconnects first; the flag set after it makes
			// onEstablishedConnectionToServer rewrite the queue empty-text once connected.
			onResume();
			mUpdate_queue_text = true;
			break;
		case R.id.settings:
			Intent settingsActivity = new Intent(getBaseContext(), Preferences.class);
			startActivity(settingsActivity);
			break;
		case R.id.about:
			startActivity(new Intent(this, About.class));
			return true;
		case R.id.exit:
			// "stop" decides what exit does: "1" stops playback first, "2" asks through
			// STOP_ON_EXIT_DIALOG when connected, anything else just exits. "confirm_exit_new"
			// puts the confirmation dialog in front of all three.
			String stop = Preferences.getStringPreference("stop", this);
			boolean ask = Preferences.getBooleanPreference("confirm_exit_new", this);
			if (ask) {
				showDialogCustom(CONFIRM_EXIT_DIALOG);
			} else {
				if (stop.equals("1")) {
					if (mPC != null) mPC.Stop("false");
					try {
						// Blocks the UI thread for 500 ms so the stop command has time to go out
						// before Exit ends the process.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Exit();
				} else if (stop.equals("2") && !mDisconnected) {
					showDialogCustom(STOP_ON_EXIT_DIALOG);
				} else {
					Exit();
				}
			}
			return true;
		case R.id.sac_menu:
			if (mPC != null) {
				mPC.toggleSAC();
			}
			break;
		case R.id.change_server:
			showDialogCustom(SERVERS_DIALOG);
			break;
		case R.id.timer:
			boolean timer_on = Preferences.getBooleanPreference("timer_on", this);
			if (timer_on) {
				showDialogCustom(TIMER_DIALOG_CANCEL);
			} else {
				showDialogCustom(TIMER_DIALOG);
			}
			break;
		case R.id.power_actions:
			showDialogCustom(POWER_ACTIONS_DIALOG);
			break;
		case R.id.play_folder:
			// The dialog receives null args here, so enqueueAndPlayAll falls back to the files
			// tab's current path.
			if (!Preferences.getBooleanPreference("enqueueAndPlayDialogDontShow", this)) {
				showDialogCustom(ENQUEUE_AND_PLAY_ALL_DIALOG);
			} else {
				enqueueAndPlayAll(null);
			}
			break;
		case R.id.play_folder_library:
			if (mPC != null) {
				showDialogCustom(LOADING_DIALOG);
				// Position 0 of the current library step is passed, as onLibraryItemClick passes
				// the tapped position.
				mPC.requestLastMediaLibraryStepAndStartSong(0);
			}
			break;
		case R.id.help:
			startActivity(new Intent(this, Help.class));
			return true;
		case R.id.play_song:
			PlaylistFragment playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
			if (playlist_fragment != null && mPlaylist_attached) {
				// mSelected_song_position_in_playlist is the song whose info was last requested
				// through the song actions dialog, so play, enqueue, dequeue and rate act on that
				// song.
				if (mPC != null) mPC.StartSong(mSelected_song_position_in_playlist, 0);
				playlist_fragment.showNormalView();
				return true;
			}
			return false;
		case R.id.queue_song:
			playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
			if (playlist_fragment != null && mPlaylist_attached) {
				// mDont_update_library makes the next onMediaLibraryChanged skip its
				// RefreshPlaylist call once and then clear the flag.
				if (mPC != null) mPC.setLastCommand(36);
				if (mPC != null) mPC.EnqueueSong(mSelected_song_position_in_playlist);
				mDont_update_library = true;
				playlist_fragment.showNormalView();
				return true;
			}
			return false;
		case R.id.dequeue_song:
			playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
			if (playlist_fragment != null && mPlaylist_attached) {
				if (mPC != null) mPC.setLastCommand(39);
				if (mPC != null) mPC.DequeueSong(mSelected_song_position_in_playlist);
				mDont_update_library = true;
				playlist_fragment.showNormalView();
				return true;
			}
			return false;
		case R.id.rate_song:
			Bundle args = new Bundle();
			playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
			if (playlist_fragment != null && mPlaylist_attached) {
				// The rating is read from the metadata view's rating entry; SELECTED_SONG tells
				// the positive-button handler to rate the selected playlist song rather than the
				// playing one.
				args.putInt("rating", PlayControl.ParseRating(playlist_fragment.getMetaDataAdapter().getInfo(R.string._md_rating)));
				args.putInt("song", SELECTED_SONG);
			}
			showDialogCustom(RATE_SONG_DIALOG, args);
			return true;
		case R.id.remove_song:
			showDialogCustom(REMOVE_SONG_DIALOG);
			return true;
		case R.id.rate_song_now_playing:
			if (mSong != null) {
				args = new Bundle();
				args.putInt("rating", mSong.rating);
				args.putInt("song", CURRENT_SONG);
				showDialogCustom(RATE_SONG_DIALOG, args);
				return true;
			}
			return false;
		case android.R.id.home:
			switch (mViewPager.getCurrentItem()) {
			case PLAYLIST:
				playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
				if (playlist_fragment != null && mPlaylist_attached) {
					playlist_fragment.showNormalView();
				}
				break;
			default:
				break;
			}
			break;
		case R.id.sort_artist:
		{
			// Builds the sort field from the string resource by replacing "_md_" with "%" and
			// appending "%"; a resource "_md_x" would give "%x%". desc is the direction worked out
			// above.
			if (mPC != null) mPC.SortPlaylistBy(getResources().getString(R.string._md_artist).replace("_md_", "%")+"%", desc);
			mSortType.field = R.id.sort_artist;
			item.setChecked(true);
			break;
		}
		case R.id.sort_album:
		{
			if (mPC != null) mPC.SortPlaylistBy(getResources().getString(R.string._md_album).replace("_md_", "%")+"%", desc);
			mSortType.field = R.id.sort_album;
			item.setChecked(true);
			break;
		}
		case R.id.sort_title:
		{
			if (mPC != null) mPC.SortPlaylistBy(getResources().getString(R.string._md_title).replace("_md_", "%")+"%", desc);
			mSortType.field = R.id.sort_title;
			item.setChecked(true);
			break;
		}
		case R.id.sort_date:
		{
			if (mPC != null) mPC.SortPlaylistBy(getResources().getString(R.string._md_date).replace("_md_", "%")+"%", desc);
			mSortType.field = R.id.sort_date;
			item.setChecked(true);
			break;
		}
		case R.id.sort_length:
		{
			if (mPC != null) mPC.SortPlaylistBy(getResources().getString(R.string._md_length).replace("_md_", "%")+"%", desc);
			mSortType.field = R.id.sort_length;
			item.setChecked(true);
			break;
		}
		case R.id.sort_rating:
		{
			if (mPC != null) mPC.SortPlaylistBy(getResources().getString(R.string._md_rating).replace("_md_", "%")+"%", desc);
			mSortType.field = R.id.sort_rating;
			item.setChecked(true);
			break;
		}
		case R.id.sort_track_number:
		{
			if (mPC != null) mPC.SortPlaylistBy(getResources().getString(R.string._md_tracknumber).replace("_md_", "%")+"%", desc);
			mSortType.field = R.id.sort_track_number;
			item.setChecked(true);
			break;
		}
		case R.id.sort_disc_number:
		{
			if (mPC != null) mPC.SortPlaylistBy(getResources().getString(R.string._md_discnumber).replace("_md_", "%")+"%", desc);
			mSortType.field = R.id.sort_disc_number;
			item.setChecked(true);
			break;
		}
		case R.id.manage_playlists:
			startActivity(new Intent(getBaseContext(), FileBrowser.class));
			return true;
		case R.id.flush_queue:
			if (mPC != null) showDialogCustom(FLUSH_QUEUE_DIALOG);
			break;
		}
		// After a sort item, field equals its id, so the direction computed at the top is stored;
		// for other items the sort state stays as it was.
		if (mSortType.field == item.getItemId()) mSortType.desc = desc;
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Last sort chosen from the menu: the menu item id (or -1 for none) and whether it ran
	 * descending.
	 */
	class Sort_holder {
		int field = -1;
		boolean desc = false;
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
	   // The files actions below wrap the server call in a runnable and hand it to
	   // checkPlaylistAndCreateIt, which prepares the target playlist on a worker thread and then
	   // posts the runnable back to this thread.
	   AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	   switch(item.getItemId()){
	      // Re-requests the current library step; requestLastMediaLibraryStepAndEnqueueSong below
	      // does the same for the single item at the long-pressed position.
	      case LibraryBrowserFragment.ENQUEUE_ALL:
	    	  mPC.requestLastMediaLibraryStep();
	         break;
	      case LibraryBrowserFragment.ENQUEUE_THIS:
	    	  if (mPC != null) mPC.requestLastMediaLibraryStepAndEnqueueSong(info.position);
	        break;
	      case FileListFragment.ENQUEUE_FILE:
	      {
	    	  // Created on the UI thread inside this callback, so runnables posted to it from the
	    	  // worker thread run on the UI thread.
	    	  Handler uiThreadCallback = new Handler();
	    	  final AdapterView.AdapterContextMenuInfo contextMenuInfo = info;
	    	  Runnable runInUIThread = new Runnable() {
	    		  @Override
	    		  public void run() {
	    			  try {
	    				  if (mPC != null) {
	    					  FileListFragment filelist_fragment = (FileListFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, FILES);
	    					  if (filelist_fragment != null && mFiles_attached) {
	    						  mPC.AddFilesToPlaylist(filelist_fragment.getListAdapter().getItem(contextMenuInfo.position).getString("pu"));
	    					  }
	    				  }
	    			  } catch (Exception e) {
	    					e.printStackTrace();
	    			  }
	    		  }
	    	  };
	    	  // The file's "pu" value is read only when the runnable runs, after the playlist
	    	  // step, from the files fragment looked up again at that moment.
	    	  checkPlaylistAndCreateIt(uiThreadCallback, runInUIThread);
	        break;
	      }
	      case FileListFragment.ENQUEUE_FOLDER:
	      {
	    	  Handler uiThreadCallback = new Handler();
	    	  final AdapterView.AdapterContextMenuInfo contextMenuInfo = info;
	    	  Runnable runInUIThread = new Runnable() {
	    		  @Override
	    		  public void run() {
	    			  try {
	    				  if (mPC != null) {
		    					  FileListFragment filelist_fragment = (FileListFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, FILES);
		    					  if (filelist_fragment != null && mFiles_attached) {
		    						  mPC.AddFolderToPlaylist(filelist_fragment.getListAdapter().getItem(contextMenuInfo.position).getString("pu"), false);
		    					  }
	    				  }
	    			  } catch (Exception e) {
	    					e.printStackTrace();
	    			  }
	    		  }
    		  };
    	  checkPlaylistAndCreateIt(uiThreadCallback, runInUIThread);
	        break;
	      }
	      case FileListFragment.ENQUEUE_SUBFOLDERS:
	      {
	    	  Handler uiThreadCallback = new Handler();
	    	  final AdapterView.AdapterContextMenuInfo contextMenuInfo = info;
	    	  Runnable runInUIThread = new Runnable() {
	    		  @Override
	    		  public void run() {
	    			  try {
	    				  if (mPC != null) {
	    					  FileListFragment filelist_fragment = (FileListFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, FILES);
	    					  if (filelist_fragment != null && mFiles_attached) {
	    						  // Differs from ENQUEUE_FOLDER only in passing true as the second
	    						  // argument to AddFolderToPlaylist.
	    						  mPC.AddFolderToPlaylist(filelist_fragment.getListAdapter().getItem(contextMenuInfo.position).getString("pu"), true);
	    					  }
	    				  }
	    			  } catch (Exception e) {
	    					e.printStackTrace();
	    			  }
	    		  }
    		  };
    		  
    	  checkPlaylistAndCreateIt(uiThreadCallback, runInUIThread);
	        break;
	      }
	      case FileListFragment.ENQUEUE_AND_PLAY_SUBFOLDERS:
	      {
	    	  Handler uiThreadCallback = new Handler();
	    	  final AdapterView.AdapterContextMenuInfo contextMenuInfo = info;
	    	  Runnable runInUIThread = new Runnable() {
				  @Override
				  public void run() {
					  try {
						  if (mPC != null) {
			    			  FileListFragment filelist_fragment = (FileListFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, FILES);
			    			  if (filelist_fragment != null && mFiles_attached) {
			    				  // Passes false here, while enqueueAndPlayAll passes true to the
			    				  // same call.
			    				  mPC.AddFolderAndSubfoldersToPlaylistAndPlay(filelist_fragment.getListAdapter().getItem(contextMenuInfo.position).getString("pu"), false);
			    			  }
		    			  }
					  } catch (Exception e) {
							e.printStackTrace();
					  }
				  }
			  };
				checkPlaylistAndCreateIt(uiThreadCallback, runInUIThread);
	        break;
	      }
	      case FileListFragment.ENQUEUE_ALL:
	      {
	    	  Handler uiThreadCallback = new Handler();
	    	  Runnable runInUIThread = new Runnable() {
				  @Override
				  public void run() {
					  try {
					      if (mPC != null) {
					    	  FileListFragment filelist_fragment = (FileListFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, FILES);
				    		  if (filelist_fragment != null && mFiles_attached) {
				    			  // Uses the folder the files tab is showing rather than a
				    			  // long-pressed item, so no menu info is read.
				    			  mPC.AddFolderToPlaylist(filelist_fragment.getListAdapter().getCurrentPath(), false);
				    		  }
				    	  }
					  } catch (Exception e) {
							e.printStackTrace();
					  }
				  }
			  };
			    	  
			  checkPlaylistAndCreateIt(uiThreadCallback, runInUIThread);
	        break;
	      }
	      default:
			break;
	   }
	   return super.onContextItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		// mVibrator is set whenever mVibrate is true, both here in onCreate and in
		// onSharedPreferenceChanged.
		if (mVibrate) mVibrator.vibrate(VIBRATION_TIME);
		switch (v.getId()) {
		case R.id.stopButton:
			if (mPC != null) mPC.Stop("true");
			break;
		case R.id.previousButton:
			if (mPC != null) mPC.PreviousSong();
			break;
		case R.id.playButton:
			if (mPC != null) mPC.PlayPause();
			break;
		case R.id.nextButton:
			if (mPC != null) mPC.NextSong();
			break;
		case R.id.volumeButton:
			setVolumeVisibility();
			break;
		case R.id.artist:
		case R.id.track:
		case R.id.album:
		{
			if (mSong == null) break; // no song info yet
			Bundle args = new Bundle();
			args.putParcelable("song", mSong);
			showDialogCustom(MORE_OF_THE_SAME, args);
			break;
		}
		case R.id.server_more_actions:
			showDialogCustom(SERVER_ACTIONS_DIALOG);
			break;
		case R.id.library_back_button:
			showLibraryLoader();
			if (mPC != null) mPC.MediaLibraryBack();
			break;
		case R.id.current_query:
			if (mPC != null) {
				// Copied because the last step is removed for display; the list from getQueryInfo
				// is left untouched.
				ArrayList<String> query_info = new ArrayList<String>(mPC.getQueryInfo());
				// The last step is the current one
				if (query_info.size() > 1) query_info.remove(query_info.size() - 1);
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.go_to));
				args.putStringArrayList("items", query_info);
				// With id QUERY_INFO the pick returns to onItemSelected's QUERY_INFO case, which
				// steps back by the list size minus the chosen position.
				args.putInt("id", QUERY_INFO);
				showDialogCustom(LIST_DIALOG, args);
			}
			break;
		case R.id.sacButton:
			if (mPC != null) mPC.toggleSAC();
			break;
		case R.id.nextRandomButton:
			if (mPC != null) mPC.StartSong(-4, 3);
			break;
		case R.id.playbackOrderButton:
			if (mPC != null) showDialogCustom(PLAYBACK_ORDER_DIALOG);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Back hides the volume bar, leaves the metadata view or goes one level up in the library and files tabs.
	 * Volume keys change the server volume when enabled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first Back event of a press is handled, so holding Back does not climb
			// several library or folder levels.
			if (event.getRepeatCount() == 0) {
				try {
					// Two near copies follow: this one when the volume layout exists, which also
					// handles the visible volume bar and shows loaders; the one after it when the
					// layout is missing. Pages with no branch here fall to the default Back
					// handling.
					if (mVolume_bar_layout != null) {
						if (mVolume_bar_layout.getVisibility() == View.VISIBLE) {
							hideVolumeControl();
							return true;
						}
						if (mViewPager.getCurrentItem() == PLAYLIST) {
							PlaylistFragment playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
							if (playlist_fragment != null && mPlaylist_attached && playlist_fragment.getDisplayedView() == PlaylistFragment.METADATA_VIEW) {
								playlist_fragment.showNormalView();
								return true;
							}
							return super.onKeyDown(keyCode, event);
						}
						// On the library page Back is always consumed: at the root nothing
						// happens, otherwise the loader shows and the library steps back.
						if (mViewPager.getCurrentItem() == MEDIA_LIBRARY) {
							if (!mPC.isMediaLibraryRoot()) {
								showLibraryLoader();
								mPC.MediaLibraryBack();
							}
							return true;
						}
						if (mViewPager.getCurrentItem() == FILES) {
							FileListFragment filelist_fragment = (FileListFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, FILES);
							if (filelist_fragment != null && mFiles_attached) {
								BrowserAdapter adapter = filelist_fragment.getListAdapter();
								// At the path "%20", the value onFileClick also treats specially,
								// there is no parent to go to, and Back is still consumed.
								if (adapter != null && mPC != null && !adapter.getCurrentPath().equals("%20")) {
									filelist_fragment.changeLoaderVisibility(true);
									onBrowseUp(adapter.getParentFolder());
									filelist_fragment.setLastDirection(FileListFragment.BACK);
									return true;
								}
							}
							return true;
						}
						// Queue and now playing pages leave the switch here and get the default
						// Back handling.
						break;
					}
					if (mViewPager.getCurrentItem() == PLAYLIST) {
						PlaylistFragment playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
						if (playlist_fragment != null && mPlaylist_attached && playlist_fragment.getDisplayedView() == PlaylistFragment.METADATA_VIEW) {
							playlist_fragment.showNormalView();
							return true;
						}
						return super.onKeyDown(keyCode, event);
					}
					// Same library step back as above, but without showing a loader.
					if (mViewPager.getCurrentItem() == MEDIA_LIBRARY) {
						if (!mPC.isMediaLibraryRoot()) mPC.MediaLibraryBack();
						return true;
					}
					if (mViewPager.getCurrentItem() == FILES) {
						FileListFragment filelist_fragment = (FileListFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, FILES);
						if (filelist_fragment != null && mFiles_attached) {
							BrowserAdapter adapter = filelist_fragment.getListAdapter();
							if (adapter != null && mPC != null && !adapter.getCurrentPath().equals("%20")) {
								onBrowseUp(adapter.getParentFolder());
								filelist_fragment.setLastDirection(FileListFragment.BACK);
								return true;
							}
						}
						return true;
					}
				} catch (NullPointerException e) {
					// Falls back to the default handling
				}
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume keys are consumed only when "volumeKey" is on and a PlayControl exists;
			// otherwise they reach the default handling.
			if (mPC != null && Preferences.getBooleanPreference("volumeKey", this)) {
				mPC.VolumeUp();
				return true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (mPC != null && Preferences.getBooleanPreference("volumeKey", this)) {
				mPC.VolumeDown();
				return true;
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void prepareViews() {
		// The play, previous, next and stop buttons must exist in the layout, since
		// setOnClickListener is called on them without a null check.
		mPlay_button = (ImageButton) findViewById(R.id.playButton);
		mPlay_button.setOnClickListener(this);
	
		mPrevious_button = (ImageButton) findViewById(R.id.previousButton);
		mPrevious_button.setOnClickListener(this);
		if (mPrevious_button != null)
			mPrevious_button.setKeepScreenOn(mScreenOn);
	
		mNext_button = (ImageButton) findViewById(R.id.nextButton);
		mNext_button.setOnClickListener(this);
	
		mVolume_button = (ImageButton) findViewById(R.id.volumeButton);
		if (mVolume_button != null)
			mVolume_button.setOnClickListener(this);
	
		mStop_button = (ImageButton) findViewById(R.id.stopButton);
		mStop_button.setOnClickListener(this);
	
		mVolume_text = (TextView) findViewById(R.id.volume_text);
	
		mVolume_bar = (SeekBar) findViewById(R.id.volumeSeekBar);
		mVolume_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	
			// This Thread is never started; run() is called directly, so the volume is sent on the
			// thread that delivers seek bar events and mLast_volume_command records the send time.
			Thread th = new Thread() {
				@Override
				public void run() {
					int value = mVolume_bar.getProgress();
					if (mPC != null)
						mPC.SetVolumeLevel(value);
					mLast_volume_command = System.currentTimeMillis();
				}
			};
	
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The release always sends the final position, so the value reaches the server
				// even when the last drag events were throttled.
				th.run();
			}
	
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
	
			}
	
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags send commands; setVolumeBar also moves the bar and would
				// otherwise echo server volumes back. Example: with the last send at 0 ms, moves
				// at 40 and 90 ms only update the text, a move at 130 ms sends, and the release
				// sends the final value.
				if (fromUser) {
					if (mVolume_text != null)
						mVolume_text.setText(String.valueOf(progress));
					// Send at most one volume command every 100 ms
					if (System.currentTimeMillis() - mLast_volume_command >= 100) {
						th.run();
					}
				}
			}
		});
		// Ads is built here and its thread stopped in onDestroy.
		mVolume_bar_layout = (RelativeLayout) findViewById(R.id.volumeSeekBarLayout);
		ad = (AdView) findViewById(R.id.ad);
		ads = new Ads(this);
		if (mViewPager != null && ad != null && mViewPager.getCurrentItem() != NOW_PLAYING) ad.setVisibility(View.GONE);
	}
	
	@Override
	public void onProgressChanged(int progress, int length) {
		// Ignored while the user drags the song progress, so the position shown by onDrag is not
		// overwritten by server updates.
		if (!isDragging) {
			// progress arrives in milliseconds and is divided by 1000 for the title and
			// mSong.elapsed, while length is formatted as given. Passing -1 as status takes the
			// playing branch of setActivityTitle, which keeps the artist part of the subtitle.
			setActivityTitle(null, null, PlayControl.TransformIntoMinutesAndSeconds(progress / 1000), PlayControl.TransformIntoMinutesAndSeconds(length), -1);
			if (mSong != null) mSong.elapsed = progress / 1000;
			
			NowPlayingFragment now_playing_fragment = getNowPlayingFragment();
			if (now_playing_fragment != null && mNowPlaying_attached) {
				try {
					now_playing_fragment.onProgressChanged(progress, length);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onPlayStatusChanged(int play_status, int previous_playing_state, String artist) {
		setPlayStatus(play_status);
		// With a previous state of 0 only the play button changes; the title is left to
		// onSongChanged. Paused and stopped rewrite the subtitle status, and playing puts the
		// artist back while keeping the time.
		if (previous_playing_state != 0) {
			switch (play_status) {
			case 0: // stopped
			case 1: // paused
				setActivityTitle(null, null, null, null, play_status);
				break;
			case 2: // playing
				setActivityTitle(null, artist, null, null, -1);
				break;
			default:
				break;
			}
		}
	}
	@Override
	public void onSongChanged(PlayControl play_control) {
		
	}
	
	private NowPlayingFragment getNowPlayingFragment() {
		NowPlayingFragment fragment = null;
		try {
			// In landscape the pager's now playing page holds an AlbumArtFragment (see getItem),
			// so the NowPlayingFragment is the one placed in the layout with id now_playing. A
			// failed lookup or cast is caught and null is returned.
			if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) fragment = (NowPlayingFragment) getSupportFragmentManager().findFragmentById(R.id.now_playing);
			else fragment = (NowPlayingFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, NOW_PLAYING);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fragment;
	}
	
	@Override
	public void onSongChanged(Song song) {
		NowPlayingFragment now_playing_fragment = getNowPlayingFragment();
		// mSong is stored even when the fragment is not attached; onNowPlayingFragmentCreated
		// replays it later.
		mSong = song;
		if (mNowPlaying_attached && now_playing_fragment != null) {
			try {
				now_playing_fragment.onSongChanged(song);
			} catch (Exception e) {
				// The update failed because the fragment was not ready; the flag is set and the
				// rest of the refresh still runs.
				mPendingUpdateNowPlayingFragment = true;
			}
			setActivityTitle(song.getTrack(), song.getArtist(), song.getFormattedElapsed(), song.getFormattedLength(), song.getPlayingStatus());
			onSACChanged(false);
			setPlayStatus(song.getPlayingStatus());
			setVolumeBar(song.getVolumeLevel());
			setPlayingSongInFilesList();
			setPlayingSonginLibrary(song);
			// A song update means the connection delivered data, so any loading dialogs left open
			// are closed.
			dismissAllDialogues();
		}
	}
	
	/**
	 * Sets the playing song in library browser.
	 *
	 * @param song the new playing song
	 */
	public void setPlayingSonginLibrary(Song song) {
		LibraryBrowserFragment library_fragment = (LibraryBrowserFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, MEDIA_LIBRARY);
		if (library_fragment != null && mLibrary_attached) {
			library_fragment.setPlayingSong(song);
		}
	}
	

	@Override
	public void onPlaylistChanged(NewPlaylistAdapter playlist_adapter, int current_position, int current_page, int items_per_page, String playlist_name) {
		// The adapter is stored before the fragment call so onPlaylistFragmentCreated can replay
		// it if the fragment is not ready yet.
		PlaylistFragment playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
		mPlaylist_adapter = playlist_adapter;
		try {
			playlist_fragment.onPlaylistChanged(playlist_adapter, current_position, current_page, items_per_page, playlist_name);
			// A saved scroll position is applied once and cleared, so later playlist refreshes
			// keep the user's own scrolling.
			if (mPosition_in_playlist_helper != -1) {
				playlist_fragment.setSelection(mPosition_in_playlist_helper, mScroll_playlist__y_helper);
				mPosition_in_playlist_helper = -1;
				mScroll_playlist__y_helper = 0;
			}
		} catch (NullPointerException e) {
			// The fragment's views were not ready; the saved scroll is dropped so it is not
			// applied to a later, unrelated refresh.
			mPendingUpdatePlaylistFragment = true;
			mPosition_in_playlist_helper = -1;
			mScroll_playlist__y_helper = 0;
			e.printStackTrace();
		}
	}

	@Override
	public void onVolumeChanged(int volume) {
		setVolumeBar(volume);
	}
	
	/**
	 * Limits automatic Wake-on-LAN to one per disconnection cycle: cleared after the first
	 * disconnect or on a successful connection, and set again in onStop.
	 */
	private boolean wolPending = true;

	@Override
	public void onDisconnectedFromServer() {
		// Sent only when "automatic_wol_preference" is on; the WOL task reports the result in a
		// toast.
		if (wolPending) {
			if (Preferences.getBooleanPreference("automatic_wol_preference", this)) {
				new WOL().execute();
			}
			wolPending = false;
		}
		// Only one disconnection dialog is shown at a time. While one is open, later disconnect
		// reports just close loading dialogs; the reference is cleared when the user picks a
		// button.
		if (mDisconnection_dialog == null) {
			try {
				stopService();
				dismissAllDialogues();
				mDisconnected = true;
				stopService();
				showDialogCustom(DISCONNECTION_DIALOG);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			dismissAllDialogues();
		}
	}

	@Override
	public void onPlaybackOrderChanged(int playback_order) {
		
		NowPlayingFragment now_playing_fragment = getNowPlayingFragment();
		if (now_playing_fragment != null && mNowPlaying_attached) {
			now_playing_fragment.onPlaybackOrderChanged(playback_order);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onSACChanged(final boolean sac) {
		// The menu is rebuilt only on a real change; onPrepareOptionsMenu then reads mSac_enabled
		// for the icon or check mark.
		if (sac != mSac_enabled) {
			mSac_enabled = sac;
			try {
				invalidateOptionsMenu();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRatingChanged(int rating) {
		if (mSong != null) mSong.rating = rating;
	}

	@Override
	public void onStartLoading(int section) {
		// -1 shows the blocking loading dialog; QUEUE and PLAYLIST show that tab's own loader;
		// other sections show nothing.
		switch (section) {
		case -1:
			showDialogCustom(LOADING_DIALOG);
			break;
		case QUEUE:
			showQueueLoader();
			break;
		case PLAYLIST:
			showPlaylistLoader();
			break;
		default:
		}
	}
	
	private void showPlaylistLoader() {
		PlaylistFragment playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
		if (playlist_fragment != null && mPlaylist_attached) playlist_fragment.changeLoaderVisibility(true);
	}
	
	private void showQueueLoader() {
		QueueFragment queue_fragment = (QueueFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, QUEUE);
		if (queue_fragment != null && mQueue_attached) queue_fragment.changeLoaderVisibility(true);
	}
	
	@Override
	public void onStopLoading(int section) {
		// The playlist, files and library loaders are hidden whatever the section; the queue
		// loader is hidden in onQueueChanged instead.
		PlaylistFragment playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
		if (playlist_fragment != null && mPlaylist_attached) playlist_fragment.changeLoaderVisibility(false);
		
		FileListFragment filelist_fragment = (FileListFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, FILES);
		if (filelist_fragment != null && mFiles_attached) filelist_fragment.changeLoaderVisibility(false);
		
		LibraryBrowserFragment library_fragment = (LibraryBrowserFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, MEDIA_LIBRARY);
		if (library_fragment != null && mLibrary_attached) library_fragment.changeLoaderVisibility(false);
		
		// Only the global section closes loading dialogs, matching onStartLoading's -1.
		if (section == -1) dismissAllDialogues();
		
	}

	@Override
	public void onAlbumArtHasChanged(String album_art_url) {
		// The image is decoded off the UI thread by ProcessAlbumArt, which also decides whether a
		// missing image clears the shown art.
		new ProcessAlbumArt().execute(album_art_url);
		
	}
	
	/**
	 * One-shot flag set by enqueue and dequeue actions; the next onMediaLibraryChanged skips its
	 * playlist refresh and clears it.
	 */
	private boolean mDont_update_library = false;
	
	@Override
	public void onMediaLibraryChanged(LibraryBrowserAdapter media_library_adapter, int previous_position, int item_playing) {
		LibraryBrowserFragment library_fragment = (LibraryBrowserFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, MEDIA_LIBRARY);
		// The library data reaches the fragment only while it is attached, but the playing-song
		// mark and the playlist refresh below run either way.
		if (library_fragment != null && mLibrary_attached) {
			library_fragment.setMediaLibrary(media_library_adapter, previous_position, item_playing);
			library_fragment.setQueryInfo(mPC.getQueryInfo());
			library_fragment.setIsRoot(mPC.getIsLibraryRoot());
		}
		if (mSong != null) {
			setPlayingSonginLibrary(mSong);
		}
		// A library change normally also refreshes the playlist, except right after an enqueue or
		// dequeue that set mDont_update_library.
		if (mPC != null && !mDont_update_library) mPC.RefreshPlaylist();
		else mDont_update_library = false;
	}

	/**
	 * Updates the action bar title and subtitle. Status 0 is stopped, 1 paused and any other value playing.
	 */
	private void setActivityTitle(String track, String artist, String elapsed, String length, int playing_status) {
		// Null arguments keep the current title or subtitle parts. The subtitle has the form
		// "elapsed/length | status-or-artist", and partial updates split the current subtitle on "
		// | " to keep the other half.
		ActionBar action_bar = getSupportActionBar();
		String _title, _subtitle;
		String[] subtitle = null;
		 if (action_bar != null) {
	
			switch (playing_status) {
	
			case 1:
				if (track != null && action_bar != null) {
					_title = track;
					action_bar.setTitle(_title);
				}
				if (elapsed != null && length != null && action_bar != null) {
					_subtitle = elapsed + "/" + length + " | " + getResources().getString(R.string.paused);
					action_bar.setSubtitle(_subtitle);
				} else if (action_bar != null && action_bar.getSubtitle() != null) {
					// Example: current subtitle "1:05/3:40 | Artist", paused with no times, gives
					// "1:05/3:40 | " followed by the paused text.
					subtitle = ((String) action_bar.getSubtitle()).split(" \\| ");
					if (subtitle.length >= 1) {
						_subtitle = subtitle[0] + " | " + getResources().getString(R.string.paused);
						action_bar.setSubtitle(_subtitle);
					}
				}
				break;
	
			// Stopped: the title goes back to the app name only when a track is passed, and the
			// subtitle always becomes the nothing-playing text.
			case 0:
				if (track != null && action_bar != null) {
					_title = getResources().getString(R.string.app_name);
					action_bar.setTitle(_title);
				}
				_subtitle = getResources().getString(R.string.nothing_playing);
				if (action_bar != null) action_bar.setSubtitle(_subtitle);
				break;
	
			default:
				if (track != null && action_bar != null) {
					_title = track;
					action_bar.setTitle(_title);
				}
				if (artist != null && elapsed != null && length != null && action_bar != null) {
					_subtitle = elapsed + "/" + length + " | " + artist;
					action_bar.setSubtitle(_subtitle);
				} else if (artist != null && action_bar != null) {
					String subt = (String) action_bar.getSubtitle();
					if (subt != null) subtitle = ((String) action_bar.getSubtitle()).split(" \\| ");
					if (subtitle != null && subtitle.length >= 1) {
						_subtitle = subtitle[0] + " | " + artist;
						action_bar.setSubtitle(_subtitle);
					}
				} else if (action_bar != null) {
					// Progress ticks pass only times: subtitle "1:05/3:40 | Artist" with elapsed
					// "1:06" gives "1:06/3:40 | Artist". Without a second part nothing changes.
					String subt = (String) action_bar.getSubtitle();
					if (subt != null) subtitle = ((String) action_bar.getSubtitle()).split(" \\| ");
					if (subtitle != null && subtitle.length > 1) {
						_subtitle = elapsed + "/" + length + " | " + subtitle[1];
						action_bar.setSubtitle(_subtitle);
					}
				}
				break;
	
			}
		}
	}

	@Override
	public void onDrag(int progress, int length) {
		// Blocks server progress updates until onStopTracking; progress is formatted as given,
		// without the division by 1000 done in onProgressChanged.
		isDragging = true;
		setActivityTitle(null, null, PlayControl.TransformIntoMinutesAndSeconds(progress), PlayControl.TransformIntoMinutesAndSeconds(length), -1);
	}

	@Override
	public void onStopTracking(final int progress) {
		isDragging = false;
		// Without a PlayControl, for example while the activity is stopped, the seek goes straight
		// to the selected server on a new thread.
		if (mPC != null) mPC.JumpTo(progress);
		else {
			Server server = PlayControl.getSelectedServer(this);
			final Foovar foo = PlayControl.createFoovar(this, server);
			new Thread() {
				@Override
				public void run() {
					Fb2kAPI.Seek(foo, progress);
				}
			}.start();
		}
	}
	
	private void announceChange() {
		// Waits 300 ms on a new thread and then asks PlayControl to broadcast, only when
		// "poolingtime" is -1 or above 2, the same rule onSongFinished uses.
		int refresh_time = Integer.parseInt(Preferences.getStringPreference("poolingtime", getApplicationContext()));
		if (refresh_time == -1 || refresh_time > 2) {
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(300);
						if (mPC != null) mPC.SendBroadcast();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	@Override
	public void onNowPlayingFragmentCreated() {
		// Replays the last known song into the newly created fragment; before the first song
		// arrives nothing happens.
		if (mSectionsPagerAdapter != null && mSong != null) {
			onSongChanged(mSong);
		}
	}
	
	private void setVolumeVisibility() {
		Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
		Animation myFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		// Fade-in makes the layout visible when it starts so the animation can be seen; fade-out
		// hides it only when it ends.
		myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				mVolume_bar_layout.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
		myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mVolume_bar_layout.setVisibility(View.INVISIBLE);
			}
		});
		// INVISIBLE and GONE both count as hidden, so the button fades in; otherwise it fades out.
		if (mVolume_bar_layout.getVisibility() == View.INVISIBLE || mVolume_bar_layout.getVisibility() == View.GONE) {
			mVolume_bar_layout.startAnimation(myFadeInAnimation);		
		} else {
			mVolume_bar_layout.startAnimation(myFadeOutAnimation);		
		}
	}
	
	private void hideVolumeControl() {
		Animation myFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mVolume_bar_layout.setVisibility(View.INVISIBLE);
			}
		});
		// Only a visible bar is faded out; onKeyDown already returns early after this for a
		// visible bar.
		if (mVolume_bar_layout != null) {
			if (mVolume_bar_layout.getVisibility() == View.VISIBLE) mVolume_bar_layout.startAnimation(myFadeOutAnimation);		
		}
		
	}

	private void setPlayStatus(int play_status) {
		if (mPlay_button == null) mPlay_button = (ImageButton) findViewById(R.id.playButton);
		if (mPlay_button != null) {
			// Stopped and paused show the play icon, playing shows the pause icon, and any other
			// value leaves the icon as it is.
			switch (play_status) {
			case 0: // stopped
			case 1: // paused
				mPlay_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_play));
				break;
			case 2: // playing
				mPlay_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_pause));
				break;
			}
		}
	}
	
	private void setVolumeBar(int volume) {
		// The text is updated together with the bar so the number matches the server volume.
		if (mVolume_bar == null) mVolume_bar = (SeekBar) findViewById(R.id.volumeSeekBar);
		if (mVolume_bar != null) mVolume_bar.setProgress(volume);
		if (mVolume_text != null)
			mVolume_text.setText(String.valueOf(volume));
	}

	@Override
	public void onMoreInfoClicked(NewPlaylistAdapter adapter, View v, ListView listView) {
		if (mVibrate)
			mVibrator.vibrate(VIBRATION_TIME);
		// The order of this list must match the SONG_ACTION_* values 0 to 4, because the picked
		// index comes back to onItemSelected's SONG_ACTIONS case.
		ArrayList<String> actions = new ArrayList<String>();
		actions.add(0, getResources().getString(R.string.add_to_queue));
		actions.add(1, getResources().getString(R.string.remove_from_queue));
		actions.add(2, getResources().getString(R.string.remove_element_from_pl));
		actions.add(3, getResources().getString(R.string.song_info));
		actions.add(4, getResources().getString(R.string.more_of_the_same));
		Bundle args = new Bundle();
		Song song = adapter.getItem((Integer)v.getTag());
		args.putStringArrayList("actions", actions);
		args.putInt("position_in_playlist", adapter.getPositionInPlaylist((Integer)v.getTag()));
		args.putParcelable("song", song);
		args.putInt("position_in_page", (Integer)v.getTag());
		
		// The first visible row and its top offset are saved for the dialog and for the playlist
		// restore; if no child exists the offset is 0 and the helper keeps its old value.
		args.putInt("position_in_list_view", listView.getFirstVisiblePosition());
		mPosition_in_playlist_helper = listView.getFirstVisiblePosition();
		try {
			args.putInt("scroll_y", listView.getChildAt(0).getTop());
			mScroll_playlist__y_helper = listView.getChildAt(0).getTop();
		} catch(Exception e) {
			e.printStackTrace();
			args.putInt("scroll_y", 0);
		}
		
		showDialogCustom(SONG_ACTIONS, args);
	}

	/**
	 * Gets the and show metadata info for the song at the given position in current playlist.
	 *
	 * @param position the position
	 */
	private void getAndShowMetadataInfo(int position) {
		if (mPC != null) mPC.gatherMetadata(position);
	}

	@Override
	public void onItemClick(int song_position) {
		// Plays the tapped song from the current playlist page.
		if (mVibrate) mVibrator.vibrate(VIBRATION_TIME);
		if (mPC != null) {
			mPC.setLastCommand(2);
			mPC.StartSong(song_position, 0);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Any scroll event on the playlist page leaves the metadata view, so the user is back in
		// the list when swiping.
		if (position == PLAYLIST) {
			PlaylistFragment playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
			if (playlist_fragment != null && mPlaylist_attached) {
				playlist_fragment.showNormalView();
			}
		}
		// In landscape the ad is visible only on the now playing page.
		if (position == NOW_PLAYING && getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			if (ad != null) ad.setVisibility(View.VISIBLE);
		} else if (position != NOW_PLAYING && getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			if (ad != null) ad.setVisibility(View.GONE);			
		}
		
	}

	
	@Override
	public void onPageSelected(int arg0) {
	}

	@Override
	public void onPlaylistFragmentCreated() {
		// Replays the stored adapter into the newly created fragment, using its own position,
		// page, page size and name.
		if (mPlaylist_adapter != null) onPlaylistChanged(mPlaylist_adapter, mPlaylist_adapter.getCurrentPosition(), mPlaylist_adapter.getCurrentPage(), mPlaylist_adapter.getItemsPerPage(), mPlaylist_adapter.getPlaylistName());
	}

	@Override
	public void onMetadataGathered(MetaDataListAdapter adapter) {
		// On the playlist page the metadata opens inline; from any other page a song info dialog
		// shows it instead, after the loader closes.
		if (mViewPager != null && mViewPager.getCurrentItem() == PLAYLIST) {
			PlaylistFragment playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
			if (playlist_fragment != null && mPlaylist_attached) {
				playlist_fragment.onMetadataGathered(adapter);
			}
		} else {
			dismissAllDialogues();
			Bundle args = new Bundle();
			args.putParcelableArrayList("data", adapter.getData());
			showDialogCustom(SONG_INFO_DIALOG, args);
		}
	}
	
	@Override
	public void onPlaylistsListUpdated(
			ArrayList<PlaylistManageFragment.PlaylistHolder> playlists, int current_playlist) {
		// Forwards the playlist list only while the playlist fragment is attached.
		PlaylistFragment playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
		if (playlist_fragment != null && mPlaylist_attached) {
			playlist_fragment.onPlaylistsListUpdated(playlists, current_playlist);
		}
	}

	@Override
	public void onPlaylistSelected(int playlist) {
		if (mPC != null) mPC.SwitchPlaylist(playlist);
	}

	@Override
	public void onPlaylistPageSelected(int page) {
		if (mPC != null) mPC.ChangePlaylistPage(page);
	}

	@Override
	public void onItemSelected(SherlockDialogFragment dialog, int position, int dialog_id) {
		switch (dialog_id) {
		case PLAYBACK_ORDER_DIALOG:
			// The picked index is passed to PlayControl as the playback order.
			mPC.setPlayBackOrder(position);
			break;
		case MORE_OF_THE_SAME:
		{
			if (dialog.getArguments() != null && mPC != null) {
				Song song = dialog.getArguments().getParcelable("song");
				// Builds a query from the song's field. For rating, "GREATER rating-1" includes
				// the song's own rating: a rating of 4 gives "%rating% GREATER 3".
				switch (position) {
				case MOTS_ARTIST:
					mPC.DoQuery("%artist% IS "+song.artist);
					break;
				case MOTS_ALBUM:
					mPC.DoQuery("%album% IS "+song.album);
					break;
				case MOTS_RATING:
					int rating = song.rating;
					mPC.DoQuery("%rating% GREATER "+(rating-1));
					break;
				}
				// Switches to the playlist page so the results of the query are in view.
				if (mViewPager != null) mViewPager.setCurrentItem(PLAYLIST);
			}
			break;
		}
		case SONG_ACTIONS:
			if (mPC != null) {
				Bundle args = dialog.getArguments();
				switch (position) {
				case SONG_ACTION_ADD_TO_QUEUE:
				case SONG_ACTION_REMOVE_FROM_QUEUE:
				{
					// The scroll is saved first so onPlaylistChanged restores it after the queue
					// change refreshes the playlist.
					PlaylistFragment playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
					if (playlist_fragment != null && mPlaylist_attached) {
						if (mPC != null) {
							mPosition_in_playlist_helper = args.getInt("position_in_list_view");
							mScroll_playlist__y_helper = args.getInt("scroll_y");
							if (position == SONG_ACTION_ADD_TO_QUEUE) mPC.setLastCommand(36);
							else mPC.setLastCommand(39);
							// The playlist scroll is set to the song's position before the enqueue
							// or dequeue request goes out.
							mPC.setPlaylistScroll(args.getInt("position_in_playlist"));
							if (position == SONG_ACTION_ADD_TO_QUEUE) mPC.EnqueueSong(args.getInt("position_in_playlist"));
							else mPC.DequeueSong(args.getInt("position_in_playlist"));
							mDont_update_library = true;
						}
					}
					break;
				}
				case SONG_ACTION_REMOVE_FROM_PLAYLIST:
				{
					// Removal goes through a confirmation dialog that carries the position, which
					// the REMOVE_SONG_DIALOG positive handler reads.
					Bundle args_in = new Bundle();
					args_in.putInt("position_in_playlist", args.getInt("position_in_playlist"));
					showDialogCustom(REMOVE_SONG_DIALOG, args_in);
					break;
				}
				case SONG_ACTION_SONG_INFO:
					showDialogCustom(LOADING_DIALOG);
					// Stored so later play, enqueue, dequeue and rate actions from the metadata
					// view target this song.
					mSelected_song_position_in_playlist = args.getInt("position_in_playlist");
					getAndShowMetadataInfo(mSelected_song_position_in_playlist);					
					break;
				case SONG_ACTION_MORE_OF_THE_SAME:
				{
					Bundle args_in = new Bundle();
					args_in.putParcelable("song", args.getParcelable("song"));
					showDialogCustom(MORE_OF_THE_SAME, args_in);
					break;
				}
				}
			}
			break;
		case QUEUE_ACTIONS:
			if (mPC != null) {
				Bundle args = dialog.getArguments();
				Song song = args.getParcelable("song");
				switch (position) {
				// The saved queue scroll is copied into the playlist helpers too, so both lists
				// keep their place after the removal.
				case QUEUE_ACTION_REMOVE_FROM_QUEUE:
					if (mPC != null) {
						mPC.setLastCommand(39);
						mPC.RemoveSongFromQueue(song);
						mPosition_in_page_helper = args.getInt("position");
						mScroll_y_helper = args.getInt("scroll_y");
						mPosition_in_playlist_helper = mPosition_in_page_helper;
						mScroll_playlist__y_helper = mScroll_y_helper;
					}
					break;
				case QUEUE_ACTION_SHOW_IN_PLAYLIST:
				{
					Bundle args_in = new Bundle();
					args_in.putInt("position_in_playlist", args.getInt("position_in_playlist"));
					// Sets "fCP" before asking PlayControl to show the song; the page switch
					// happens later in onSongInPlaylistShown.
					Preferences.putBooleanPreference("fCP", true, this);
					mPC.ShowSongInPlaylist(song);
					break;
				}
				}
			}
			break;
		case PATH:
			if (mPC != null) {
				showFilesLoader();
				Bundle args = dialog.getArguments();
				// "path" holds raw paths in the same order as the formatted items shown, so the
				// picked index selects the raw path to browse.
				ArrayList<String> path = args.getStringArrayList("path");
				mPC.Browse(path.get(position));
			}
			break;
		case QUERY_INFO:
			if (mPC != null) {
				showLibraryLoader();
				// Steps back by the number of entries minus the picked position. Example: three
				// entries shown, picking the first steps back 3, picking the last steps back 1.
				mPC.MediaLibraryBack(((AlertDialog)dialog.getDialog()).getListView().getCount()-position);
				mPC.RefreshMediaLibraryBrowser();
			}
			break;
		case 1: // playlist page list
			// Pages are listed from 1, so the 0-based position is turned back into a page number.
			onPlaylistPageSelected(position+1);
			break;
		case METADATA_ACTIONS_DIALOG:
		{
			Bundle args = dialog.getArguments();
			// "id" holds a string resource id stored as a long; its text is turned into a query
			// field by the same "_md_" to "%" rewrite used for sorting.
			String metadata_tag = getResources().getString((int) args.getLong("id"));
			metadata_tag = metadata_tag.replace("_md_", "%")+"%";
			int position_in_metadata_list = args.getInt("position");
			int group = args.getInt("group");
			PlaylistFragment playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
			if (playlist_fragment != null && mPlaylist_attached) {
				MetaDataListAdapter metaDataAdapter = playlist_fragment.getMetaDataAdapter();
				String value = metaDataAdapter.getItem(position_in_metadata_list).value;
				ArrayList<String> actions = new ArrayList<String>();
				String name = metaDataAdapter.getItem(position_in_metadata_list).name;
				long id = metaDataAdapter.getItemId(position_in_metadata_list);
				
				// An unknown value ("?" or "N/A") cannot be filtered on, so instead the user is
				// offered to hide that field; rating is excluded and keeps its own actions.
				if ((value.equals("?") || value.equals("N/A")) && (int) id != R.string._md_rating) {
					args = new Bundle();
					args.putString("metadata_tag", metaDataAdapter.getItem(position_in_metadata_list).name);
					args.putInt("key", (int) id);
					showDialogCustom(DISABLE_METADATA_DIALOG, args);
					break;
				}
				
				String title;
				// Groups 0 to 3 run a query; groups 4, 5 and 6 open a second actions dialog with
				// group 0, 1 or 2, so the next pick lands in a query case. Example: a date field
				// picked at 0 gives a group 1 dialog, and its third item gives "tag SINCE value
				// AND tag PRESENT".
				switch (group) {
				case 0: // IS / HAS
					switch (position) {
					case 0: // IS
						if (mPC != null) {
							mPC.DoQuery(metadata_tag+" IS "+value);
							playlist_fragment.showNormalView();
						}
						break;
					case 1: // Has
						if (mPC != null) {
							mPC.DoQuery(metadata_tag+" HAS "+value);
							playlist_fragment.showNormalView();							
						}
						break;
					}
					 break;
				case 1: // dates
					switch (position) {
					case 0: // BEFORE
						if (mPC != null) {
							mPC.DoQuery(metadata_tag+" BEFORE "+value+" AND "+metadata_tag+" PRESENT");
							playlist_fragment.showNormalView();							
						}
						break;
					case 1: // DURING
						if (mPC != null) {
							mPC.DoQuery(metadata_tag+" DURING "+value+" AND "+metadata_tag+" PRESENT");
							playlist_fragment.showNormalView();							
						}
						break;
					case 2: // SINCE
						if (mPC != null) {
							mPC.DoQuery(metadata_tag+" SINCE "+value+" AND "+metadata_tag+" PRESENT");
							playlist_fragment.showNormalView();							
						}
						break;
					case 3: // AFTER
						if (mPC != null) {
							mPC.DoQuery(metadata_tag+" AFTER "+value+" AND "+metadata_tag+" PRESENT");
							playlist_fragment.showNormalView();							
						}
						break;
					}
					break;
				case 2: // numbers
					switch (position) {
					case 0: // LESS
						if (mPC != null) {
							mPC.DoQuery(metadata_tag+" LESS "+value+" AND "+metadata_tag+" PRESENT");
							playlist_fragment.showNormalView();							
						}
						break;
					case 1: // IS
						if (mPC != null) {
							mPC.DoQuery(metadata_tag+" IS "+value);
							playlist_fragment.showNormalView();							
						}
						break;
					case 2: // IS OR GREATER
						if (mPC != null) {
							mPC.DoQuery(metadata_tag+" IS "+value+" OR "+metadata_tag+" GREATER "+value+" AND "+metadata_tag+" PRESENT");
							playlist_fragment.showNormalView();							
						}
						break;
					case 3: // GREATER
						if (mPC != null) {
							mPC.DoQuery(metadata_tag+" GREATER "+value+" AND "+metadata_tag+" PRESENT");
							playlist_fragment.showNormalView();							
						}
						break;
					}
					break;
				case 3: // rating
					switch (position) {
					case 0: // IS OR GREATER
						String rating = value;
						if (!(rating.equals("?") || rating.equals(""))) {
							// Turns the shown rating into an integer minus one: "4,5" becomes 4.5,
							// floors to 4 and gives "3", so the query matches ratings above 3. "?"
							// or "" give -1.
							Float fRating = Float.parseFloat(rating.replace(',', '.'));
							Integer iRating = (int) FloatMath.floor(fRating);
							rating = String.valueOf(iRating.intValue()-1);
						} else rating = "-1";
						if (mPC != null) {
							mPC.DoQuery("%rating% GREATER "+rating);
							playlist_fragment.showNormalView();							
						}
						break;
					case 1: // RATE SONG DIALOG
						args = new Bundle();
						playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
						if (playlist_fragment != null) {
							args.putInt("rating", PlayControl.ParseRating(playlist_fragment.getMetaDataAdapter().getInfo(R.string._md_rating)));
							args.putInt("song", SELECTED_SONG);
						}
						showDialogCustom(RATE_SONG_DIALOG, args);
						break;
					case 2: // DISABLE METADATA DIALOG
						args = new Bundle();
						args.putString("metadata_tag", metaDataAdapter.getItem(position_in_metadata_list).name);
						args.putInt("key", (int) id);
						showDialogCustom(DISABLE_METADATA_DIALOG, args);
						break;
					}
					break;
				// The first item opens the equal and contains choices as group 0; the second
				// offers to hide the field.
				case 4: // text filters
					switch (position) {
					case 0:
						title = getTrans(R.string.filter_by, "{0}", metaDataAdapter.getItem(position_in_metadata_list).name, this);
						group = 0;
						actions.add(getTrans(R.string.equal, "{0}", " '"+value+"'", this));
						actions.add(getTrans(R.string.contains, "{0}", " '"+value+"'", this));
						args = new Bundle();
						args.putStringArrayList("actions", actions);
						args.putString("title", title);
						args.putInt("group", group);
						args.putInt("position", position_in_metadata_list);
						args.putLong("id", id);
						showDialogCustom(METADATA_ACTIONS_DIALOG, args);
						break;
						
					case 1:
						args = new Bundle();
						args.putString("metadata_tag", metaDataAdapter.getItem(position_in_metadata_list).name);
						args.putInt("key", (int) id);
						showDialogCustom(DISABLE_METADATA_DIALOG, args);
						break;
					}
					break;
				case 6: // number filters
					switch (position) {
					case 0:
						// File size is shown human-readable
						if (id == R.string._md_filesize && (!value.equals("?") && !value.equals("N/A"))) {
							try {
								value = MetaDataListAdapter.humanReadableByteCount(Long.parseLong(value), true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						title = getTrans(R.string.filter_by, "{0}", metaDataAdapter.getItem(position_in_metadata_list).name, this);
						group = 2;
						actions.add(getTrans(R.string.less, "{0}", " '"+value+"'", this));
						actions.add(getTrans(R.string.equal, "{0}", " '"+value+"'", this));
						actions.add(getTrans(R.string.equal_greater, "{0}", " '"+value+"'", this));
						actions.add(getTrans(R.string.greater, "{0}", " '"+value+"'", this));

						args = new Bundle();
						args.putStringArrayList("actions", actions);
						args.putString("title", title);
						args.putInt("group", group);
						args.putInt("position", position_in_metadata_list);
						args.putLong("id", id);
						showDialogCustom(METADATA_ACTIONS_DIALOG, args);							
						break;
					case 1:
						args = new Bundle();
						args.putString("metadata_tag", metaDataAdapter.getItem(position_in_metadata_list).name);
						args.putInt("key", (int) id);
						showDialogCustom(DISABLE_METADATA_DIALOG, args);
						break;
					}
					break;
				case 5: // date filters
					switch (position) {
					case 0:
						title = getTrans(R.string.filter_by, "{0}", metaDataAdapter.getItem(position_in_metadata_list).name, this);
						group = 1;
						actions.add(getTrans(R.string.before, "{0}", " '"+value+"'", this));
						actions.add(getTrans(R.string.during, "{0}", " '"+value+"'", this));
						actions.add(getTrans(R.string.since, "{0}", " '"+value+"'", this));
						actions.add(getTrans(R.string.after, "{0}", " '"+value+"'", this));
						args = new Bundle();
						args.putStringArrayList("actions", actions);
						args.putString("title", title);
						args.putInt("group", group);
						args.putInt("position", position_in_metadata_list);
						args.putLong("id", id);
						showDialogCustom(METADATA_ACTIONS_DIALOG, args);							
						break;
					case 1:
						args = new Bundle();
						args.putString("metadata_tag", metaDataAdapter.getItem(position_in_metadata_list).name);
						args.putInt("key", (int) id);
						showDialogCustom(DISABLE_METADATA_DIALOG, args);
						break;
					}
					break;
				default:
					args = new Bundle();
					args.putString("metadata_tag", metaDataAdapter.getItem(position_in_metadata_list).name);
					args.putInt("key", (int) id);
					showDialogCustom(DISABLE_METADATA_DIALOG, args);
					break;
				}
			}
		}
			break;
		case SERVERS_DIALOG:
		{
			Bundle bundle = dialog.getArguments();
			ArrayList<ServerHolder> servers = bundle.getParcelableArrayList("servers");
			// The list holds only servers other than the current one, in the same order as the
			// items shown; a position past its end is ignored.
			if (position < servers.size()) DataHelper.setDefaultServer((long) servers.get(position).id, getApplicationContext());
			break;
		}
		case SERVER_ACTIONS_DIALOG:
			// wake server
			new WOL().execute();
			break;
		}
	}

	@Override
	public void onMetadataViewDisplayed() {
		dismissAllDialogues();
		// The metadata explanation dialog is shown only on the first display, then the preference
		// records it.
		if (!Preferences.getBooleanPreference("metadata_dialog_displayed", this)) {
			showDialogCustom(METADATA_DIALOG);
			Preferences.putBooleanPreference("metadata_dialog_displayed", true, this);
		}
	}

	/**
	 * Creates and shows the dialog with the given id.
	 *
	 * @param id the id
	 */
	private void showDialogCustom(int id) {
		SherlockDialogFragment dialog = null;
		dialog = onCreateDialogCustom(id, null);
		onPrepareDialogCustom(id, dialog, null);
	}

	/**
	 * Creates and shows the dialog with the given id.
	 *
	 * @param id the id
	 * @param args the args
	 */
	private void showDialogCustom(int id, Bundle args) {
		SherlockDialogFragment dialog = null;
		dialog = onCreateDialogCustom(id, args);
		onPrepareDialogCustom(id, dialog, args);
	}

	/**
	 * Shows the dialog and keeps track of the loading and disconnection dialogs.
	 *
	 * @param id the id
	 * @param dialog the dialog
	 * @param args the args
	 */
	private void onPrepareDialogCustom(int id, SherlockDialogFragment dialog, Bundle args) {
		try {
			// An unknown id gives a null dialog; the resulting exception is caught and nothing is
			// shown.
			dialog.show(getSupportFragmentManager(), "");
			switch (id) {
			case LOADING_DIALOG:
				// Loading dialogs cannot be cancelled by the user, and each one is kept in the
				// list so dismissAllDialogues can close every open loader.
				dialog.setCancelable(false);
				mLoader_dialog = (LoadingDialog) dialog;
				mLoader_dialog_list.add(mLoader_dialog);
				break;
			// Holding this reference makes onDisconnectedFromServer skip opening a second dialog
			// and makes a server change in onSharedPreferenceChanged skip reconnecting.
			case DISCONNECTION_DIALOG:
				mDisconnection_dialog = (CustomDialogFragment) dialog;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a dialog.
	 *
	 * @param id the id
	 * @param args the args
	 * @return the dialog, or null for an unknown id
	 */
	private SherlockDialogFragment onCreateDialogCustom(int id, Bundle args) {
		// One CustomDialogFragment is prepared up front for every id; the loading dialog case
		// returns a separate LoadingDialog and leaves it unused.
		CustomDialogFragment customDialog = new CustomDialogFragment(this);
		switch (id) {
		case DISCONNECTION_DIALOG:
		{
			View layout = getLayoutInflater().inflate(R.layout.disconnected_dialog, (ViewGroup) findViewById(R.id.disconnected_layout));
			CustomIcsSpinner spinner = (CustomIcsSpinner) layout.findViewById(R.id.servers);
			EditText ip_field = (EditText) layout.findViewById(R.id.ip_field);
			ImageButton more_button = (ImageButton) layout.findViewById(R.id.server_more_actions);
			if (more_button != null) more_button.setOnClickListener(this);
			// setSelection below fires onItemSelected once; this flag makes that first call be
			// ignored so it does not rewrite the selected server.
			mFromAdapter = true;
			ArrayList<ServerHolder> servers = getServersList();
			ServersSpinnerAdapter spinner_adapter = new ServersSpinnerAdapter(this,
					android.R.layout.simple_list_item_single_choice,
					servers, (int) Preferences.getLongPreference("selectedServerId", this));
			spinner.setAdapter(spinner_adapter);
			spinner.setOnItemSelectedListener(this);
			spinner.setSelection(spinner_adapter.getSelectedServerPosition());
			// The IP field starts with the active server's address; the positive button saves an
			// edited value before reconnecting.
			ip_field.setText(spinner_adapter.getActiveServer().ip);
			
			customDialog.setTitle(R.string.disconnected);
			// The server name is put in quotes and substituted for "{0}" in the message.
			customDialog.setMessage(getTrans(R.string.disconnected_from, "{0}", "\""+spinner_adapter.getActiveServer().name+"\"", MainActivity.this));
			customDialog.setView(layout);
			customDialog.setPositiveButton(R.string.connect);
			
			customDialog.setNeutralButton(R.string.menu_settings);
			customDialog.setNegativeButton(R.string.menu_exit);
			customDialog.setCancelable(false);
			customDialog.setId(DISCONNECTION_DIALOG);
			return customDialog;
		}
		case LIST_DIALOG:
			customDialog.setTitle(args.getString("title"));
			customDialog.setItems(args.getStringArrayList("items"));
			customDialog.setId(args.getInt("id"));
			customDialog.setArguments(args);
			return customDialog;
		case PLAYBACK_ORDER_DIALOG:
			customDialog.setItems(R.array.playbackOrders);
			customDialog.setId(PLAYBACK_ORDER_DIALOG);
			return customDialog;
		case SONG_ACTIONS:
			customDialog.setTitle(R.string.song_actions);
			customDialog.setItems(args.getStringArrayList("actions"));
			customDialog.setId(SONG_ACTIONS);
			customDialog.setArguments(args);
			return customDialog;
		case QUEUE_ACTIONS:
			customDialog.setTitle(R.string.song_actions);
			customDialog.setItems(args.getStringArrayList("actions"));
			customDialog.setId(QUEUE_ACTIONS);
			customDialog.setArguments(args);
			return customDialog;
		case MORE_OF_THE_SAME:
		{
			ArrayList<String> actions = new ArrayList<String>();
			Song song = args.getParcelable("song");
			actions.add(0, getResources().getString(R.string.Artist) + " ("+song.artist+")");
			actions.add(1, getResources().getString(R.string.Album) + " ("+song.album+")");
			if (song.rating == 5) actions.add(2, getResources().getString(R.string.rating_5));
			else actions.add(2, getTrans(R.string.rating_x_or_more, "{0}", String.valueOf(song.rating), this));
			customDialog.setTitle(R.string.more_of_the_same);
			customDialog.setItems(actions);
			customDialog.setArguments(args);
			customDialog.setId(MORE_OF_THE_SAME);
			return customDialog;
		}
		case REMOVE_SONG_DIALOG:
			customDialog.setTitle(R.string.remove_song);
			customDialog.setMessage(R.string.remove_song_message);
			customDialog.setPositiveButton(R.string.ok);
			customDialog.setNegativeButton(android.R.string.cancel);
			customDialog.setId(REMOVE_SONG_DIALOG);
			customDialog.setArguments(args);
			return customDialog;
		case RATE_SONG_DIALOG:
		{
			View layout = getLayoutInflater().inflate(R.layout.rate_dialog, (ViewGroup) findViewById(R.id.rate_dialog_linear_layout));
			RatingBar rating = (RatingBar) layout.findViewById(R.id.rating_bar);
			rating.setRating(args.getInt("rating"));
			customDialog.setArguments(args);
			customDialog.setView(layout);
			customDialog.setTitle(R.string.rate);
			customDialog.setPositiveButton(R.string.set_rating);
			customDialog.setNegativeButton(android.R.string.cancel);
			customDialog.setId(RATE_SONG_DIALOG);
			return customDialog;
		}
		case LOADING_DIALOG:
			return new LoadingDialog();
		case FLUSH_QUEUE_DIALOG:
			customDialog.setTitle(R.string.flush_queue);
			customDialog.setMessage(R.string.dequeue_all);
			customDialog.setPositiveButton(R.string.yes);
			customDialog.setNegativeButton(R.string.no);
			customDialog.setId(FLUSH_QUEUE_DIALOG);
			return customDialog;
		case METADATA_DIALOG:
			customDialog.setTitle(R.string.metadata);
			customDialog.setMessage(R.string.metadata_info);
			customDialog.setPositiveButton(R.string.ok);
			customDialog.setId(1648730);
			return customDialog;
		case CONFIRM_EXIT_DIALOG:
			View exit_dialog = getLayoutInflater().inflate(R.layout.exit_dialog, null);
			Spinner power_options_spinner = (Spinner) exit_dialog.findViewById(R.id.power_options);
			ArrayAdapter<CharSequence> power_options_adapter = ArrayAdapter.createFromResource(this, R.array.power_options_array, android.R.layout.simple_spinner_item);
			power_options_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			power_options_spinner.setAdapter(power_options_adapter);
			// The version is -1 before any connection, so power options stay disabled with a
			// warning until a server reports version 1 or higher.
			if (mHTTPControlVersion < 1) {
				TextView warning = (TextView) exit_dialog.findViewById(R.id.warning_text);
				warning.setVisibility(View.VISIBLE);
				power_options_spinner.setEnabled(false);
			}
			customDialog.setTitle(R.string.menu_exit);
			customDialog.setMessage(R.string.menu_exit_confirm);
			customDialog.setView(exit_dialog);
			customDialog.setPositiveButton(R.string.ok);
			customDialog.setNegativeButton(R.string.cancel);
			customDialog.setId(CONFIRM_EXIT_DIALOG);
			return customDialog;
		case METADATA_ACTIONS_DIALOG:
			// With null args this case falls through into DISABLE_METADATA_DIALOG, which also
			// checks args and then returns null.
			if (args != null) {
				customDialog.setTitle(args.getString("title"));
				customDialog.setItems(args.getStringArrayList("actions"));
				customDialog.setArguments(args);
				customDialog.setId(METADATA_ACTIONS_DIALOG);
				return customDialog;
			}
		case DISABLE_METADATA_DIALOG:
			if (args != null) {
				customDialog.setTitle(getTrans(R.string.disable_metadata, "{0}", args.getString("metadata_tag"), MainActivity.this));
				customDialog.setMessage(getResources().getString(R.string.disable_metadata_message) + "\n\n- "+args.getString("metadata_tag")+"\n");
				customDialog.setPositiveButton(getResources().getString(R.string.ok));
				customDialog.setNegativeButton(getResources().getString(R.string.cancel));
				customDialog.setArguments(args);
				customDialog.setId(DISABLE_METADATA_DIALOG);
				return customDialog;
			}
			return null;
		case STOP_ON_EXIT_DIALOG:
			customDialog.setTitle(R.string.stop_on_exit_title);
			customDialog.setMessage(R.string.stop_on_exit);
			customDialog.setView(getLayoutInflater().inflate(R.layout.dont_ask_again, (ViewGroup) findViewById(R.id.dont_ask_again_layout)));
			customDialog.setPositiveButton(R.string.ok);
			customDialog.setNegativeButton(R.string.no);
			customDialog.setId(STOP_ON_EXIT_DIALOG);
			return customDialog;
		case ENQUEUE_AND_PLAY_ALL_DIALOG:
			customDialog.setTitle(R.string.add_folder_subfolders_and_play);
			customDialog.setMessage(R.string.add_folder_subfolders_and_play_message);
			customDialog.setView(getLayoutInflater().inflate(R.layout.dont_ask_again, (ViewGroup) findViewById(R.id.dont_ask_again_layout)));
			customDialog.setPositiveButton(R.string.ok);
			customDialog.setNegativeButton(R.string.cancel);
			customDialog.setArguments(args);
			customDialog.setId(ENQUEUE_AND_PLAY_ALL_DIALOG);
			return customDialog;
		case SERVERS_DIALOG:
		{
			
			// Removes the selected server, so the dialog lists only the others; the names are
			// added in the same order, so a picked index matches otherServers in onItemSelected.
			ArrayList<ServerHolder> otherServers;
			otherServers = getServersList();
			ArrayList<String> items = new ArrayList<String>();
			int selected_server_id = (int) Preferences.getLongPreference("selectedServerId", this);
			int index = 0;
			for (ServerHolder server : otherServers) {
				if (server.id == selected_server_id) {
					otherServers.remove(index);
					break;
				}
				index++;
			}
			for (ServerHolder server : otherServers) {
				if (server.id != selected_server_id) items.add(server.name);
			}
			Bundle serverArgs = new Bundle();
			serverArgs.putParcelableArrayList("servers", otherServers);
			customDialog.setArguments(serverArgs);
			customDialog.setTitle(R.string.choose_server);
			// With no other server only a message is shown; the neutral button still leads to
			// adding a new server.
			if (otherServers.size() == 0) customDialog.setMessage(R.string.no_more_servers_available);
			if (otherServers.size() > 0) customDialog.setItems(items);
			customDialog.setNegativeButton(R.string.Back);
			customDialog.setNeutralButton(R.string.new_server);
			customDialog.setId(SERVERS_DIALOG);
			return customDialog;
		}
		case SEARCH_DIALOG:
		{
			// The dialog fragment listens for the keyboard action on the search field.
			View view = getLayoutInflater().inflate(R.layout.search_dialog, (ViewGroup) findViewById(R.id.search_dialog_layout));
			EditText edit_text = (EditText) view.findViewById(R.id.search_field);
			edit_text.setOnEditorActionListener(customDialog);
			edit_text.setFocusable(true);
			edit_text.requestFocus();
			customDialog.setTitle(R.string.Search);
			customDialog.setMessage(R.string.search_dialog_message);
			customDialog.setView(view);
			customDialog.setId(SEARCH_DIALOG);
			customDialog.setPositiveButton(R.string.Search);
			customDialog.setNegativeButton(R.string.cancel);
			return customDialog;
		}
		case SERVER_ACTIONS_DIALOG:
		{
			ArrayList<String> server_actions = new ArrayList<String>();
			server_actions.add(getResources().getString(R.string.wakeServer));
			customDialog.setTitle(R.string.server_actions);
			customDialog.setItems(server_actions);
			customDialog.setId(SERVER_ACTIONS_DIALOG);
			return customDialog;
		}
		case SONG_INFO_DIALOG:
			// Shows the gathered metadata through a MetaDataListAdapter, with no buttons set.
			ArrayList<MetaDataHolder> metadataHolders = args.getParcelableArrayList("data");
			MetaDataListAdapter adapter = new MetaDataListAdapter(getApplicationContext(), R.layout.metadata_row, metadataHolders);
			customDialog.setId(SONG_INFO_DIALOG);
			customDialog.setAdapter(adapter);
			return customDialog;
		case RELEASE_NOTES_DIALOG:
			customDialog.setTitle(args.getString("title"));
			customDialog.setMessage(getBaseContext().getString(R.string.last_release) + getBaseContext().getString(R.string.release));
			customDialog.setId(RELEASE_NOTES_DIALOG);
			customDialog.setPositiveButton(R.string.ok);
			return customDialog;
		case POWER_ACTIONS_DIALOG:
			View power_actions_dialog = getLayoutInflater().inflate(R.layout.power_actions_dialog, null);
			Spinner power_actions_spinner = (Spinner) power_actions_dialog.findViewById(R.id.power_options);
			ArrayAdapter<CharSequence> power_actions_adapter = ArrayAdapter.createFromResource(this, R.array.power_options_array, android.R.layout.simple_spinner_item);
			power_actions_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			power_actions_spinner.setAdapter(power_actions_adapter);
			if (mHTTPControlVersion < 1) {
				TextView warning = (TextView) power_actions_dialog.findViewById(R.id.warning_text);
				warning.setVisibility(View.VISIBLE);
				power_actions_spinner.setEnabled(false);
			}
			customDialog.setTitle(R.string.power_actions_dialog_title);
			customDialog.setMessage(R.string.power_actions_dialog_message);
			customDialog.setView(power_actions_dialog);
			customDialog.setPositiveButton(R.string.ok);
			customDialog.setNegativeButton(R.string.cancel);
			customDialog.setId(POWER_ACTIONS_DIALOG);
			return customDialog;
		case TIMER_DIALOG:
			View timer_dialog = getLayoutInflater().inflate(R.layout.timer_dialog, null);
			mTimerHourPicker = (NumberPicker) timer_dialog.findViewById(R.id.hour_picker);
			mTimerMinutePicker = (NumberPicker) timer_dialog.findViewById(R.id.minutes_picker);
			mTimerDialogMessage = (TextView) timer_dialog.findViewById(R.id.timerDialogMessage);
			// The preview time is now plus the picked minutes and hours, formatted in 24-hour form
			// only when the system setting is "24"; a null setting uses 12-hour form. Example: at
			// 14:50 with 1 hour and 15 minutes, "16:05".
			Calendar now = Calendar.getInstance();
			String value = Settings.System.getString(getContentResolver(), android.provider.Settings.System.TIME_12_24);
			SimpleDateFormat df = new SimpleDateFormat("HH:mm");
			if (value == null || !value.equals("24")) df = new SimpleDateFormat("hh:mm aa");
			//Number Pickers
			mTimerHourPicker.setMaxValue(MAX_TIMER_H);
			mTimerHourPicker.setMinValue(0);
			mTimerHourPicker.setFocusable(true);
			mTimerHourPicker.setFocusableInTouchMode(true);
	    	mTimerMinutePicker.setMaxValue(MAX_TIMER_M);
	    	mTimerMinutePicker.setMinValue(1); // No zero-length timer while the hour is 0
	    	mTimerMinutePicker.setFocusable(true);
	    	mTimerMinutePicker.setFocusableInTouchMode(true);
			now.add(Calendar.MINUTE, mTimerMinutePicker.getValue());
			now.add(Calendar.HOUR, mTimerHourPicker.getValue());
			String text = df.format(now.getTime());
			mTimerDialogMessage.setText(getTrans(R.string.timer_triggered_at_dialog, "{0}", text, this));
	
	    	NumberPicker.OnValueChangeListener onChange = new NumberPicker.OnValueChangeListener() {
	    		@Override
	    		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	    			if (newVal != oldVal) {
	    				if (picker.getId() == R.id.hour_picker) {
	    					// A minute value of 0 is allowed only when the hour is above 0, so the
	    					// timer length cannot become zero.
	    					if (newVal > 0) mTimerMinutePicker.setMinValue(0);
	    					else mTimerMinutePicker.setMinValue(1);
	    				}
	    				Calendar now = Calendar.getInstance();
	    				now.add(Calendar.MINUTE, mTimerMinutePicker.getValue());
	    				now.add(Calendar.HOUR, mTimerHourPicker.getValue());
	    				String value = Settings.System.getString(getContentResolver(), android.provider.Settings.System.TIME_12_24);
	    				SimpleDateFormat df = new SimpleDateFormat("HH:mm");
	    				if (value == null || !value.equals("24")) df = new SimpleDateFormat("hh:mm aa");
	    				String text = df.format(now.getTime());
	    				mTimerDialogMessage.setText(getTrans(R.string.timer_triggered_at_dialog, "{0}", text, getApplicationContext()));
	    			}
	    		}
	    	};
	    	mTimerHourPicker.setOnValueChangedListener(onChange);
			mTimerMinutePicker.setOnValueChangedListener(onChange);
	
			Spinner timer_power_actions_spinner = (Spinner) timer_dialog.findViewById(R.id.server_action);
			ArrayAdapter<CharSequence> timer_power_actions_adapter = ArrayAdapter.createFromResource(this, R.array.power_options_array, android.R.layout.simple_spinner_item);
			timer_power_actions_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			timer_power_actions_spinner.setAdapter(timer_power_actions_adapter);
			if (mHTTPControlVersion < 1) {
				TextView warning = (TextView) timer_dialog.findViewById(R.id.warning_text);
				warning.setVisibility(View.VISIBLE);
				timer_power_actions_spinner.setEnabled(false);
			}
			
			Spinner timer_media_actions_spinner = (Spinner) timer_dialog.findViewById(R.id.media_action);
			ArrayAdapter<CharSequence> timer_media_actions_adapter = ArrayAdapter.createFromResource(this, R.array.media_actions_array, android.R.layout.simple_spinner_item);
			timer_media_actions_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			timer_media_actions_spinner.setAdapter(timer_media_actions_adapter);
			
			customDialog.setTitle(R.string.set_timer);
			customDialog.setView(timer_dialog);
			customDialog.setPositiveButton(R.string.add);
			customDialog.setNegativeButton(R.string.cancel);
			customDialog.setId(TIMER_DIALOG);
			return customDialog;
		case TIMER_DIALOG_CANCEL:
			customDialog.setTitle(R.string.cancel_timer);
			customDialog.setMessage(R.string.confirm_cancel_timer);
			customDialog.setPositiveButton(R.string.yes);
			customDialog.setNegativeButton(R.string.no);
			customDialog.setId(TIMER_DIALOG_CANCEL);
			return customDialog;
		default:
			return null;
		}
	}
	
	private ArrayList<ServerHolder> getServersList() {
		// Reads every stored server and maps the "name", "id" and "ip" fields into holders; the id
		// text is parsed as an int.
		DataHelper dh = new DataHelper(this);
		ArrayList<ServerHolder> servers_list = new ArrayList<ServerHolder>();
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		
		list = dh.getAllServers();
		
		dh.close();
		
		for(HashMap<String, String> server_data : list) {
			ServerHolder server = new ServerHolder();
			server.name = server_data.get("name");
			server.id = Integer.parseInt(server_data.get("id"));
			server.ip = server_data.get("ip");
			servers_list.add(server);
		}
		
		return servers_list;
	}


	@Override
	public void onPositiveButtonClicked(SherlockDialogFragment dialog, int dialog_id) {
		switch (dialog_id) {
		case POWER_ACTIONS_DIALOG:
			// From the power actions dialog the action runs without exiting the app (exit is
			// false).
			Spinner power_actions_spinner = (Spinner) dialog.getDialog().findViewById(R.id.power_options);
			String selectedPowerAction = (String) power_actions_spinner.getSelectedItem();
			ExecutePowerOptions(selectedPowerAction, false);
			break;
		case TIMER_DIALOG:
			// The pickers and spinners are read back from the dialog's own view rather than from
			// the fields.
			NumberPicker hour = (NumberPicker) dialog.getDialog().findViewById(R.id.hour_picker);
			NumberPicker minutes = (NumberPicker) dialog.getDialog().findViewById(R.id.minutes_picker);
			Spinner media_action_spinner = (Spinner) dialog.getDialog().findViewById(R.id.media_action);
			Spinner server_action_spinner = (Spinner) dialog.getDialog().findViewById(R.id.server_action);
			int serverid = (int) Preferences.getLongPreference("selectedServerId", this);
			String[] media_actions = getResources().getStringArray(R.array.media_actions_array);
			String[] server_actions = getResources().getStringArray(R.array.power_options_array);
			String media_action_string = (String) media_action_spinner.getSelectedItem(); 
			String server_action_string = (String) server_action_spinner.getSelectedItem(); 
	
			// Index 0 of both arrays is "do nothing"
			MediaTimerAction action = null;
			// Each action is chosen by comparing the selected text with the resource array
			// entries; index 0 and any unmatched text leave the action null.
			if (!media_action_string.equals(media_actions[0])) {
				if (media_action_string.equals(media_actions[1])) action = new MediaTimerAction(FoobarCommand.Foobar2000Commands.PLAY_PAUSE.value(), null, null, null, serverid);
				else if (media_action_string.equals(media_actions[2])) action = new MediaTimerAction(FoobarCommand.Foobar2000Commands.STOP.value(), null, null, null, serverid);
				else if (media_action_string.equals(media_actions[3])) action = new MediaTimerAction(FoobarCommand.Foobar2000Commands.MUTE.value(), null, null, null, serverid);
			}
			
			ServerTimerAction server_action = null;
			if (!server_action_string.equals(server_actions[0])) {
				if (server_action_string.equals(server_actions[1]))	server_action = new ServerTimerAction(FoobarCommand.Foobar2000Commands.POWER_SHUTDOWN.value(), serverid);
				else if (server_action_string.equals(server_actions[2])) server_action = new ServerTimerAction(FoobarCommand.Foobar2000Commands.POWER_REBOOT.value(), serverid);
				else if (server_action_string.equals(server_actions[3])) server_action = new ServerTimerAction(FoobarCommand.Foobar2000Commands.POWER_SUSPEND.value(), serverid);
				else if (server_action_string.equals(server_actions[4])) server_action = new ServerTimerAction(FoobarCommand.Foobar2000Commands.POWER_HIBERNATE.value(), serverid);
			}
	
			// The delay is given in minutes: 2 hours and 30 minutes give 150. Both actions are
			// added even when null.
			TimerC timer = new TimerC(this, hour.getValue()*60+minutes.getValue(), Calendar.MINUTE);
			timer.setTimerCListener(this);
			timer.addAction(action);
			timer.addAction(server_action);
			timer.enqueue();
			Calendar now = Calendar.getInstance();
			now.add(Calendar.MINUTE, minutes.getValue());
			now.add(Calendar.HOUR, hour.getValue());
			String text = timer.getTriggeredTimeFormatted();
			Toast.makeText(this, getTrans(R.string.timer_triggered_at, "{0}", text, this), Toast.LENGTH_LONG).show();
		
			break;
		case TIMER_DIALOG_CANCEL:
			// A TimerC built from the context alone is used only to cancel.
			TimerC timer_ = new TimerC(this);
			timer_.cancel();
			break;
		case CONFIRM_EXIT_DIALOG:
			// The "stop" codes work as in the exit menu item, but each path ends in
			// ExecutePowerOptions, which runs the chosen power action and then exits.
			String stop = Preferences.getStringPreference("stop", this);
			// Ask me again
			boolean dont_ask = ((CheckBox) dialog.getDialog().findViewById(R.id.dont_ask_again)).isChecked();
			if (dont_ask) Preferences.putBooleanPreference("confirm_exit_new", false, this);
			Spinner power_options_spinner = (Spinner) dialog.getDialog().findViewById(R.id.power_options);
			// Execute power option on exit
			String selected_power_action = (String) power_options_spinner.getSelectedItem();
			
			if (stop.equals("0")) {
				ExecutePowerOptions(selected_power_action);
			} else {
				if (stop.equals("1")) {
					if (mPC != null) mPC.Stop("false");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ExecutePowerOptions(selected_power_action);
				} else {
					if (stop.equals("2") && !mDisconnected) {
						showDialogCustom(STOP_ON_EXIT_DIALOG);
					} else {
						ExecutePowerOptions(selected_power_action);
					}
				}
			}
			break;
		case FLUSH_QUEUE_DIALOG:
			mPC.FlushQueue();
			break;
		case DISCONNECTION_DIALOG:
		{
			// An edited IP is written to the stored server and passed to PlayControl before
			// reconnecting; an unchanged IP skips the update.
			EditText ip = (EditText) dialog.getDialog().findViewById(R.id.ip_field);
			DataHelper dh = new DataHelper(this);
			int server_id = (int) Preferences.getLongPreference("selectedServerId", this);
			ServerHolder server = dh.getServerHolderById(server_id);
			if (server != null && ip != null && server.ip != null) {
				if (!server.ip.equals(ip.getText().toString())) {
					ContentValues values = new ContentValues();
					values.put("ip", ip.getText().toString());
					String whereClause = "id= ?";
					String[] whereArgs = new String[1];
					whereArgs[0] = String.valueOf(server_id);
					dh.updateServer(values, whereClause, whereArgs);
					if (mPC != null) mPC.setServerIp(ip.getText().toString());
				}
			}
			dh.close();
			// Cleared before reconnecting so a new failure can open a fresh disconnection dialog.
			mDisconnection_dialog = null;
			showDialogCustom(LOADING_DIALOG);
			if (mPC == null) mPC = new PlayControl(this, false);
			if (mPC != null) mPC.Connect();
			else onDisconnectedFromServer();
			break;
		}
		case STOP_ON_EXIT_DIALOG:
			if (mPC != null) mPC.Stop("false");
			// The "don't ask again" box stores "1", so later exits stop playback without asking.
			dont_ask = ((CheckBox) dialog.getDialog().findViewById(R.id.dont_ask_again)).isChecked();
			if (dont_ask) Preferences.putStringPreference("stop", "1", this);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Exit();
			break;
		case DISABLE_METADATA_DIALOG:
		{
			// The key is disabled in the preferences and in the adapter, and the list is
			// refreshed, only while the playlist fragment is attached.
			PlaylistFragment playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
			if (playlist_fragment != null && mPlaylist_attached) {
				Preferences.disablePreference(dialog.getArguments().getInt("key"), getApplicationContext());
				playlist_fragment.getMetaDataAdapter().disableMetadata(dialog.getArguments().getInt("key"));
				playlist_fragment.getMetaDataAdapter().refresh();
			}
			break;
		}	
		case ENQUEUE_AND_PLAY_ALL_DIALOG:
		{
			// args carry a "folder" when the dialog came from the files tab, and are null when it
			// came from the menu.
			Bundle args = dialog.getArguments();
			dont_ask = ((CheckBox) dialog.getDialog().findViewById(R.id.dont_ask_again)).isChecked();
			if (dont_ask) Preferences.putBooleanPreference("enqueueAndPlayDialogDontShow", true, this);
			enqueueAndPlayAll(args);
			break;
		}
		case REMOVE_SONG_DIALOG:
			if (mPC != null) {
				Bundle args = dialog.getArguments();
				// Args come from the song actions dialog; without them the song from the metadata
				// view (mSelected_song_position_in_playlist) is removed.
				int position;
				if (args != null) position = args.getInt("position_in_playlist");
				else position = mSelected_song_position_in_playlist;
				mPC.RemoveSongFromPlaylist(position);
				PlaylistFragment playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
				if (playlist_fragment != null && mPlaylist_attached) {
					playlist_fragment.showNormalView();
					MetaDataListAdapter metaDataAdapter = playlist_fragment.getMetaDataAdapter();
					String artist = "no_artist", title = "no_title";
					if (metaDataAdapter != null) {
						artist = metaDataAdapter.getInfo(R.string._md_artist);
						title = metaDataAdapter.getInfo(R.string._md_title);
					}					
				}
			}
			break;
		case SEARCH_DIALOG:
		{
			EditText edit_text = (EditText) dialog.getDialog().findViewById(R.id.search_field);
			if (mPC != null) {
				// Runs the search and switches to the playlist page, where the results appear.
				String search_string = String.valueOf(edit_text.getEditableText());
				mPC.Search(search_string);
				if (mViewPager != null) mViewPager.setCurrentItem(PLAYLIST);
			}
		}
			break;
		case RATE_SONG_DIALOG:
			if (mPC != null) {
				RatingBar rating = (RatingBar) dialog.getDialog().findViewById(R.id.rating_bar);
				// The RatingBar's progress is used as the rating. SELECTED_SONG rates the selected
				// playlist song; any other value rates the playing song and updates mSong.
				int rating_int = rating.getProgress();
				if (dialog.getArguments().getInt("song") == SELECTED_SONG) {
					mPC.RateSong(rating_int, mSelected_song_position_in_playlist);
					PlaylistFragment playlist_fragment;
					switch (mViewPager.getCurrentItem()) {
					case PLAYLIST:
						playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
						if (playlist_fragment != null && mPlaylist_attached) {
							MetaDataListAdapter metaDataAdapter = playlist_fragment.getMetaDataAdapter();
							metaDataAdapter.setValue(R.string._md_rating, String.valueOf(rating_int));
							playlist_fragment.getListAdapter().setInfo(metaDataAdapter.getPositionInPage(), 11, String.valueOf(rating_int));
						}
						break;
					default:
						break;
					}
				} else {
					// Rates the playing song and writes the rating into the playing row of the
					// playlist page when attached.
					mPC.RateSong(rating_int);
					mSong.rating = rating_int;
					PlaylistFragment playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
					if (playlist_fragment != null && mPlaylist_attached) {
						try {
							playlist_fragment.getListAdapter().setInfo(mPC.getItemPlayingPaged(), 11, String.valueOf(rating_int));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			break;
		}
	}
	
	private void enqueueAndPlayAll(Bundle args) {
		if (mPC != null) {
			
			// A non-empty "folder" is played with its subfolders directly; an empty or missing
			// folder does nothing.
			if (args != null) {
				String folder = args.getString("folder");
				if (folder != null && !"".equals(folder)) mPC.AddFolderAndSubfoldersToPlaylistAndPlay(args.getString("folder"), true);
			} else {
		    	// Without args the files tab's current path is used, after
		    	// checkPlaylistAndCreateIt has prepared the playlist.
		    	Handler uiThreadCallback = new Handler();
		    	Runnable runInUIThread = new Runnable() {
		    		  @Override
		    		  public void run() {
		    			  try {
		    				  if (mPC != null) {
			    					  FileListFragment filelist_fragment = (FileListFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, FILES);
			    					  if (filelist_fragment != null && mFiles_attached) {
			    						  mPC.AddFolderAndSubfoldersToPlaylistAndPlay(filelist_fragment.getListAdapter().getCurrentPath(), true);
			    					  }		    				  
		    				  }
		    			  } catch (Exception e) {
								e.printStackTrace();
						  }
		    		  }
	    		  };
	    		  
			  checkPlaylistAndCreateIt(uiThreadCallback, runInUIThread);
			}
		}
	}
	
	private void ExecutePowerOptions(String selected_power_action) {
		ExecutePowerOptions(selected_power_action, true);
	}
	
	private void ExecutePowerOptions(final String selected_power_action, final boolean exit) {
		// The power action is matched against localized strings on a worker thread. When exit is
		// true the exit runnable is posted first, so the app ends about 500 ms later while the
		// command is being sent.
		final Foovar foo = PlayControl.createFoovar(this, null);
		final Handler uiThreadCallback = new Handler();
		final Runnable runInUIThread = new Runnable() {
			  @Override
			  public void run() {
				  try {
					  Thread.sleep(500);
				  } catch (InterruptedException e) {
					  e.printStackTrace();
				  } finally {
					  Exit();
				  }
			  }
		};
		
		new Thread() {
			@Override
			public void run() {
				// "Do nothing" only exits when asked to; text that matches no option neither runs
				// a command nor exits.
				if (selected_power_action.equals(getString(R.string.do_nothing))) {
					if (exit) uiThreadCallback.post(runInUIThread);
				} else if (selected_power_action.equals(getString(R.string.shutdown))) {
					if (exit) uiThreadCallback.post(runInUIThread);
					Fb2kAPI.Shutdown(foo);
				} else if (selected_power_action.equals(getString(R.string.reboot))) {
					if (exit) uiThreadCallback.post(runInUIThread);
					Fb2kAPI.Reboot(foo);
				} else if (selected_power_action.equals(getString(R.string.suspend))) {
					if (exit) uiThreadCallback.post(runInUIThread);
					Fb2kAPI.Suspend(foo);
				} else if (selected_power_action.equals(getString(R.string.hibernate))) {
					if (exit) uiThreadCallback.post(runInUIThread);
					Fb2kAPI.Hibernate(foo);
				}
			}
		}.start();
	}

	@Override
	public void onNegativeButtonClicked(SherlockDialogFragment dialog, int dialog_id) {
		switch (dialog_id) {
		case DISCONNECTION_DIALOG:
			mDisconnection_dialog = null;			
			Exit();
			break;
		case STOP_ON_EXIT_DIALOG:
			// Ask me again
			boolean dont_ask = ((CheckBox) dialog.getDialog().findViewById(R.id.dont_ask_again)).isChecked();
			if (dont_ask) Preferences.putStringPreference("stop", "0", this);
			Exit();
			break;
		default:
			dialog.dismiss();
			break;
		}
	}
	
	private void Exit() {
		if (mPC != null) {
			try {
				// Clears the notification and queued events before ending, since System.exit skips
				// the remaining lifecycle callbacks.
				mPC.CancelNotificationBar();
				PoolingService.cancel_enqueued_events(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.exit(0);
	}
	
	/**
	 * Returns the string resource with old_ replaced by new_, or unchanged if new_ is empty.
	 *
	 * @param string the string resource id
	 * @param old_ the text to replace
	 * @param new_ the replacement
	 * @param context the context
	 * @return the resulting text
	 */
	public static String getTrans(int string, String old_, String new_, Context context) {
		String in = context.getResources().getString(string);
		String out;
		if (new_.equals("")) out = in;
		else out = in.replace(old_, new_);
		return out;
	}

	@Override
	public void onMetadataClick(ArrayList<String> actions, String title, int group, int position, long id) {
		// Packs the metadata choices into the Bundle that onItemSelected's METADATA_ACTIONS_DIALOG
		// case reads back.
		Bundle args = new Bundle();
		args.putStringArrayList("actions", actions);
		args.putString("title", title);
		args.putInt("group", group);
		args.putInt("position", position);
		args.putLong("id", id);
		showDialogCustom(METADATA_ACTIONS_DIALOG, args);
	}

	void startService() {
		// The default start waits 5 seconds.
		startService(true, 5000);
	}

	/**
	 * Starts the pooling service, optionally after a delay in milliseconds.
	 */
	void startService(boolean delayed, final int delay) {
		final Intent intent = new Intent(this, PoolingService.class);
		intent.setAction("checkInfo");
		// A delayed start sleeps on a new thread; if that thread is interrupted the service is not
		// started.
		if (delayed) {
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(delay);
						MainActivity.this.startService(intent);
					} catch (InterruptedException e) {
					}
				}
			}.start();
		} else {
			startService(intent);
		}
	}

	void stopService() {
		stopService(new Intent(this, PoolingService.class));
	}

	void stopAlbumArtService() {
		stopService(new Intent(this, AlbumArtService.class));
	}

	@Override
	public void onNeutralButtonClicked(CustomDialogFragment customDialogFragment, int dialogId) {
		switch (dialogId) {
		case DISCONNECTION_DIALOG:
		{
			// Opens the settings and clears the reference, leaving the disconnection dialog's own
			// dismissal to the dialog fragment.
			mDisconnection_dialog = null;
			Intent settingsActivity = new Intent(getBaseContext(), Preferences.class);
			startActivity(settingsActivity);
			break;
		}
		case SERVERS_DIALOG:
		{
			// With two or more servers, and when the app_package resource differs from the value
			// compared here, DiscoverFoobar is opened instead; otherwise the server wizard starts,
			// the service stops and this activity finishes.
			DatabaseHelper db = new DatabaseHelper(getApplicationContext());
			Long num = db.getNumOfServers();
			db.close();
			if (num >= 2 && !getApplicationContext().getResources().getString(R.string.app_package).equals("com.jalrerix.foobar2000controllerpro")) {
				Intent discoverFoobarActivity = new Intent(getBaseContext(), DiscoverFoobar.class);
				startActivity(discoverFoobarActivity);
				break;
			}
			Intent serverWizardActivity = new Intent(getBaseContext(), ServerWizardActivity.class);
			startActivity(serverWizardActivity);
			stopService();
			finish();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment
	 * corresponding to one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);

		}

		/**
		 * Builds each page's fragment and keeps it across configuration changes with
		 * setRetainInstance. The now playing page is a NowPlayingFragment in portrait and an
		 * AlbumArtFragment otherwise.
		 */
		@Override
		public SherlockFragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			SherlockFragment fragment = null;
			switch (position) {
			case QUEUE:
				fragment = new QueueFragment();
				fragment.setRetainInstance(true);
				break;
			case PLAYLIST:
				fragment = new PlaylistFragment();
				fragment.setRetainInstance(true);
				break;
			case NOW_PLAYING:
				if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) fragment = new NowPlayingFragment();
				else fragment = new AlbumArtFragment();
				fragment.setRetainInstance(true);
				break;
			case MEDIA_LIBRARY:
				fragment = new LibraryBrowserFragment();
				fragment.setRetainInstance(true);
				break;
			case FILES:
				fragment = new FileListFragment();
				fragment.setRetainInstance(true);
				break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return SECTIONS.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Page titles come from SECTIONS in upper case, so SECTIONS must list titles in page
			// order.
			return getString(SECTIONS[position]).toUpperCase();
		}
		
	}

	/**
	 * Server choices for the disconnection dialog. The closed spinner always shows the active
	 * server's name whatever position is asked for; dropdown rows show name and IP, with the
	 * active server in blue.
	 */
	public class ServersSpinnerAdapter extends ArrayAdapter<ServerHolder> {
		private List<ServerHolder> servers;
		int active_server;
		 
        public ServersSpinnerAdapter(Context context, int textViewResourceId, List<ServerHolder> servers, int active_server) {
                super(context, textViewResourceId, servers);
                this.servers = servers;
                this.active_server = active_server;
        }
        
        /**
         * Returns the index of the server whose id matches active_server, or 0 when none does.
         */
        public int getSelectedServerPosition() {
        	int out = 0;
        	for (int i = 0; i < servers.size(); i++) {
        		if (servers.get(i).id == active_server) {
        			out = i;
        			break;
        		}
        	}
        	return out;
        }
        
        public String getActiveServerIP() {
        	return servers.get(getSelectedServerPosition()).ip;
        }
        
        public ServerHolder getActiveServer() {
        	return servers.get(getSelectedServerPosition());
        }
        
        public void setActiveServerId(int id) {
        	active_server = id;
        }
        
        @Override
        public int getCount() {
            return servers.size();
        }
        
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return getCustomView(position, convertView, parent);
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // Converts 4 dp to pixels with rounding: at density 2.0, 4 * 2.0 + 0.5 = 8.5, cast
                // to 8 px.
                int padding_in_dp = 4;
				final float scale = getResources().getDisplayMetrics().density;
				int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

				TextView title = new TextView(getApplicationContext());
				title.setText(servers.get(getSelectedServerPosition()).name);
				title.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
				title.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium);
				title.setEllipsize(TextUtils.TruncateAt.END);
				title.setMaxLines(1);
				title.setLines(1);

				return title;
        }

	

		/**
		 * Dropdown rows reuse the playlist row layout, with the IP in the item count field.
		 */
		public View getCustomView(int position, View convertView, ViewGroup parent) {
			int padding_in_dp = 8;
			final float scale = getResources().getDisplayMetrics().density;
			int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
	
			View row = getLayoutInflater().inflate(R.layout.playlist_navigation_row, parent, false);
			TextView label = (TextView) row.findViewById(R.id.playlist_name);
			TextView item_count = (TextView) row.findViewById(R.id.item_count);
			row.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
			label.setText(servers.get(position).name);
			item_count.setText(servers.get(position).ip);
			if (servers.get(position).id == active_server) label.setTextColor(getResources().getColor(R.color.ics_blue));
	
			return row;
		}
	}

	/**
	 * Playlist choices for a spinner. The closed view shows only the title set through setTitle;
	 * dropdown rows show name and item count, and the active playlist is marked by position, not
	 * id.
	 */
	public class NavigationAdapter extends ArrayAdapter<PlaylistManageFragment.PlaylistHolder> {
		private List<PlaylistManageFragment.PlaylistHolder> playlists;
		private String title = "";
		private String subtitle = "";
		String[] actions = {MainActivity.this.getResources().getString(R.string.delete_playlist), MainActivity.this.getResources().getString(R.string.select_page)};
		int active_playlist;
		 
        public NavigationAdapter(Context context, int textViewResourceId, List<PlaylistManageFragment.PlaylistHolder> playlists, int active_playlist) {
                super(context, textViewResourceId, playlists);
                this.playlists = playlists;
                this.active_playlist = active_playlist;
        }
        
        @Override
        public int getCount() {
            return playlists.size();
            
        }
        
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return getCustomView(position, convertView, parent);
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                int padding_in_dp = 4;
				final float scale = getResources().getDisplayMetrics().density;
				int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

				TextView title = new TextView(getApplicationContext());
				// Shows the stored title, not the playlist at the given position.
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
		}
		
		public void setTitle(String title, int active_playlist) {
			this.active_playlist = active_playlist;
			this.title = title;
			notifyDataSetChanged();
		}

		public String getTitle() {
			return title;
		}

		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public void setPlaylists(List<PlaylistManageFragment.PlaylistHolder> playlists) {
			this.playlists = playlists;
			notifyDataSetChanged();
		}

		public View getCustomView(int position, View convertView, ViewGroup parent) {
			int padding_in_dp = 8;
			final float scale = getResources().getDisplayMetrics().density;
			int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
	
			View row = getLayoutInflater().inflate(R.layout.playlist_navigation_row, parent, false);
			TextView label = (TextView) row.findViewById(R.id.playlist_name);
			TextView item_count = (TextView) row.findViewById(R.id.item_count);
			row.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
			label.setText(playlists.get(position).playlist_name);
			item_count.setText(playlists.get(position).item_count+" "+getResources().getString(R.string.items));
			// The active entry is matched by list position.
			if (position == active_playlist) label.setTextColor(getResources().getColor(R.color.ics_blue));
	
			return row;
		}
	}

	/**
	 * Loads album art in the background: onPreExecute fetches the now playing fragment and maximum
	 * size on the UI thread, doInBackground decodes into the shared mAlbum_art_bitmap, and
	 * onPostExecute shows or clears the art.
	 */
	private class ProcessAlbumArt extends AsyncTask<String, Void, Bitmap> {
		String album_art_url;
		NowPlayingFragment now_playing_fragment;
		int max_size;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The pager page is cast to NowPlayingFragment; the fields are read later from the
			// worker thread.
			now_playing_fragment = ((NowPlayingFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, NOW_PLAYING));
			max_size = AlbumArt.getMaxSize(getApplicationContext());
		}

		@Override
		protected Bitmap doInBackground(String... data) {
			Bitmap bitmap = null;
			album_art_url = data[0];
			// An out-of-memory decode is caught, a collection is requested, and the result becomes
			// null.
			if (album_art_url != null) {
				try {
					mAlbum_art_bitmap = AlbumArt.readBitmapImage(album_art_url, max_size, max_size);
				} catch (OutOfMemoryError e) {
					System.gc();
					mAlbum_art_bitmap = null;
				}
			} else {
				// A null URL with an attached fragment returns null early; otherwise the previous
				// mAlbum_art_bitmap is returned.
				if (now_playing_fragment != null && mNowPlaying_attached) return bitmap;
			}
			bitmap = mAlbum_art_bitmap;
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap album_art_bitmap) {
			super.onPostExecute(album_art_bitmap);
			// A null result clears the art only after the first one since resume; the first just
			// sets mAlbumArtInitialized, which onPause resets.
			if (now_playing_fragment != null && mNowPlaying_attached) {
				if (album_art_bitmap != null) {
					now_playing_fragment.setAlbumArt(mAlbum_art_bitmap, false);
				} else {
					if (mAlbumArtInitialized) now_playing_fragment.onAlbumArtChanged(false);
					else mAlbumArtInitialized = true;
				}
			}
		}
	}

	/**
	 * Sends a Wake-on-LAN packet twice to the broadcast address of the selected server's subnet.
	 */
	private class WOL extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The application context is taken on the UI thread in onPreExecute and used for the
		 * server lookup and the toasts.
		 */
		private Context context;
		private Exception ex;
		private boolean exc = false;

		@Override
		protected void onPreExecute() {
			context = getApplicationContext();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			int id = (int) Preferences.getLongPreference("selectedServerId", context);
			Server server = new Server(id, context);
			String subnet = NetworkHelper.getSubnet(server.getIP());
			if (subnet.equals("0.0.0.0")) return false;
			String broadcastIP = subnet + ".255";
			try {
				// The packet is sent twice, 100 ms apart; any exception stops the task, and its
				// message is shown.
				NetworkHelper.wakeServer(broadcastIP, server.getMAC());
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				NetworkHelper.wakeServer(broadcastIP, server.getMAC());
				return true;
			} catch (Exception e) {
				ex = e;
				e.printStackTrace();
				exc = true;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			// Three outcomes: sent, failed with an exception, or no subnet.
			if (sent) {
				showMessage(getTrans(R.string.WOLsignalSent, "", "", context), Toast.LENGTH_SHORT, context);
			} else if (exc) {
				showMessage(ex.getMessage(), Toast.LENGTH_SHORT, context);
			} else if (!sent) {
				showMessage(getTrans(R.string.nosubnetWOL, "", "", context), Toast.LENGTH_SHORT, context);
			}
		}
	}

	@Override
	public void onPlaylistPageClicked(NewPlaylistAdapter adapter) {
		if (mVibrate) mVibrator.vibrate(VIBRATION_TIME);
		if (adapter != null) {
			// Pages are listed from 1 to the page count and the dialog reports id 1. Example: 3
			// pages give "1", "2", "3", and picking "2" (position 1) changes to page 2.
			ArrayList<String> pages = new ArrayList<String>();
			int num_pages = adapter.getNumberOfPages();
			for (int i = 0; i < num_pages; i++) {
				pages.add(String.valueOf(i + 1));
			}
			Bundle args = new Bundle();
			args.putInt("id", 1);
			args.putStringArrayList("items", pages);
			args.putString("title", getResources().getString(R.string.selected_page)+" "+adapter.getCurrentPage());
			showDialogCustom(LIST_DIALOG, args);
		}
	}

	/**
	 * -1 until a connection reports the server's version; below 1, power options are disabled and
	 * the queue shows the text asking for a newer version.
	 */
	private int mHTTPControlVersion = -1;

	@Override
	public void onEstablishedConnectionToServer(PlayControl play_control) {
		// A successful connection cancels any pending automatic Wake-on-LAN and closes the loading
		// dialogs opened for the connect.
		wolPending = false;
		dismissAllDialogues();
		// mPC can be null here when a preference change dropped it during the connect, so the
		// connected instance is adopted.
		if (mPC == null) mPC = play_control;
		mHTTPControlVersion = mPC.getHTTPControlVersion();
		// The receivers are registered before initializing and starting the polling service, so
		// its first updates are received.
		mPC.registerAlbumArtReceiver(this);
		mPC.registerPoolingReceiver(this);
		mPC.initializePlayControl();
		mPC.setUpdatePlaylist(true);
		mDisconnected = false;
		// Starts the polling service after the default 5-second delay.
		startService();
		mPC.GetFilesList();
		mPC.InitializeMediaLibraryBrowser();
		// Each tab shows its loader until its data arrives through the matching callback.
		showLibraryLoader();
		showPlaylistLoader();
		showFilesLoader();
		showQueueLoader();
		if (mUpdate_queue_text) {
			try {
				onQueueAttached();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mUpdate_queue_text = false;
		}
	}

	/**
	 * Shows the library loader.
	 */
	private void showLibraryLoader() {
		LibraryBrowserFragment library_fragment = (LibraryBrowserFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, MEDIA_LIBRARY);
		if (library_fragment != null && mLibrary_attached) library_fragment.changeLoaderVisibility(true);
	}

	/**
	 * Shows the files loader.
	 */
	private void showFilesLoader() {
		FileListFragment filelist_fragment = (FileListFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, FILES);
		if (filelist_fragment != null && mFiles_attached) filelist_fragment.changeLoaderVisibility(true);
	}

	private void dismissAllDialogues() {
		// Every tracked loader is dismissed and the list cleared; mLoader_dialog keeps its last
		// reference.
		for (LoadingDialog dialog : mLoader_dialog_list) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mLoader_dialog_list.clear();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Connection settings drop the current PlayControl and restart the polling service after
		// 500 ms.
		if (key.equals("ip") || key.equals("port") || key.equals("timeout") || 
				key.equals("folder") || key.equals("serverModified")) {
			mPC = null;
			stopService();
			startService(true, 500);
	    } else if ("selectedServerId".equals(key)) {
	    	mUpdate_queue_text = true;
	    	if (mPC != null) mPC.Destroy();
	    	mPC = null;
	    	stopService();
	    	stopAlbumArtService();
	    	// No reconnect while the disconnection dialog is open, because its Connect button
	    	// reconnects, nor while the activity is stopped, because onResume reconnects.
	    	if (mDisconnection_dialog == null && !mApp_is_stopped) {
				mPC = new PlayControl(this, false);
				showDialogCustom(LOADING_DIALOG);
				if (mPC != null) mPC.Connect();
			}
	    } else {
	    	// The remaining keys only adjust services or local settings and keep the current
	    	// connection.
	    	if (key.equals("pipp")) {
	    		// Configure items per page in foobar
				new Thread() {
					@Override
					public void run() {
						Server server = new Server((int) Preferences.getLongPreference("selectedServerId", MainActivity.this), MainActivity.this);
						Foovar foovar = PlayControl.createFoovar(MainActivity.this, server);
						Fb2kAPI.SetItemsPerPage(foovar, Integer.parseInt(Preferences.getStringPreference("pipp", MainActivity.this)));
					}
				}.start();
	    	} else if (key.equals("poolingtime")) {
	    		// Pooling Service
	    		stopService();
	    		startService();
	    	} else if (key.equals("enable_notifications") || key.equals("enable_notifications_front") ) {
	    			stopService();
	    			startService(true, 500);
	    	} else if (key.equals("disable_background_preference")) {
	    		stopService();
				if (Preferences.getBooleanPreference(key, this)) {
					startService(true, 500);
				} else {
					if (mPC != null) {
						mPC.unRegisterPoolingService();
						mPC.unRegisterAlbumArtSevice();
					}
				}
			} else if ("vibrateOnTouch".equals(key)) {
				mVibrate = Preferences.getBooleanPreference("vibrateOnTouch", this);
				if (mVibrate) mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				else mVibrator = null;
			} else if ("keep_screen_on".equals(key)) {
				mScreenOn = Preferences.getBooleanPreference("keep_screen_on", this);
				if (mPrevious_button != null) mPrevious_button.setKeepScreenOn(mScreenOn);
			} else if ("shake".equals(key)) {
				mShake = Preferences.getBooleanPreference("shake", this);
		    	if (mShake) {
		    		try {
		    			mShake_action = Integer.parseInt(Preferences.getStringPreference("shakeAction", this));
		    		} catch (NumberFormatException e) {
		    			e.printStackTrace();
		    		}
		    		try {
		    			mShake_sensitiviy = Integer.parseInt(Preferences.getStringPreference("shakeSensitivity", this));
		    		} catch (NumberFormatException e) {
		    			e.printStackTrace();
		    		}
		    		registerAccelerometerSensor();
		    	} else {
		    		unRegisterAccelerometerSensor();
		    	}
		    } else if ("shakeAction".equals(key)) {
		    	try {
	    			mShake_action = Integer.parseInt(Preferences.getStringPreference("shakeAction", this));
	    		} catch (NumberFormatException e) {
	    			e.printStackTrace();
	    		}
		    } else if ("shakeSensitivity".equals(key)) {
		    	try {
	    			mShake_sensitiviy = Integer.parseInt(Preferences.getStringPreference("shakeSensitivity", this));
	    		} catch (NumberFormatException e) {
	    			e.printStackTrace();
	    		}
		    } else if ("orientation".equals(key)) {
		   		setOrientation();
		   	} else if ("timer_on".equals(key)) {
		    	try {
		    		invalidateOptionsMenu();
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		}
	}

	@Override
	public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
		// Ignores the first call after the dialog is built; later picks store the new server id,
		// which reaches onSharedPreferenceChanged without reconnecting while this dialog is open,
		// and put its IP in the field.
		if (mDisconnection_dialog != null && !mFromAdapter) {
			Preferences.putLongPreference("selectedServerId", ((ServersSpinnerAdapter) parent.getAdapter()).getItem(position).id, this);
			((ServersSpinnerAdapter) parent.getAdapter()).setActiveServerId(((ServersSpinnerAdapter) parent.getAdapter()).getItem(position).id);
			((ServersSpinnerAdapter) parent.getAdapter()).notifyDataSetChanged();
			
			((EditText) mDisconnection_dialog.getDialog().findViewById(R.id.ip_field)).setText(((ServersSpinnerAdapter) parent.getAdapter()).getActiveServer().ip);
			
			
		} else if (mFromAdapter) {
			// Clears the flag set when the dialog was built, so the next pick is handled.
			mFromAdapter = false;
		}
		
	}

	@Override
	public void onNothingSelected(IcsAdapterView<?> parent) {
		
	}

	@Override
	public void onFillFileList(BrowserAdapter adapter) {
		// A null adapter is ignored. Otherwise loading dialogs close even when the files fragment
		// is not attached.
		if (adapter != null) {
			FileListFragment filelist_fragment = (FileListFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, FILES);
			if (filelist_fragment != null && mFiles_attached) {
				filelist_fragment.onFillFileList(adapter);
				setPlayingSongInFilesList();
				filelist_fragment.changeLoaderVisibility(false);
			}
			dismissAllDialogues();
		}
	}
	
	/**
	 * Written by the worker thread in setPlayingSongInFilesList and read by the runnable it posts.
	 */
	protected String song_path;
	private void setPlayingSongInFilesList() {
		// The path is read from PlayControl off the UI thread, then the fragment is updated on the
		// UI thread through the Handler.
		final Handler uiThreadCallback = new Handler();
		final Runnable runInUIThread = new Runnable() {
			@Override
			public void run() {
				try {
					FileListFragment filelist_fragment = (FileListFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, FILES);
					if (filelist_fragment != null && mFiles_attached) filelist_fragment.setPlayingSong(song_path);
				} catch (Exception e) {
					e.printStackTrace();
				}
				}
		};
		new Thread() {
			@Override
			public void run() {
				if (mPC != null) song_path = mPC.getPath();
				uiThreadCallback.post(runInUIThread);
			}
		}.start();
	}

	@Override
	public void onBrowseOperation() {
	}

	@Override
	public void onBrowseAndPlay(String song) {
		dismissAllDialogues();
	}

	@Override
	public void onBrowseAndPlayWholeFolder() {
		dismissAllDialogues();
	}

	@Override
	public void onFileClick(final JSONObject item, final BrowserAdapter adapter, final int position) {
		if (mVibrate) mVibrator.vibrate(VIBRATION_TIME);
		if (mPC != null) {
			// At the path "%20" every item is browsed into.
			if (adapter.getCurrentPath().equals("%20")) {
				try {
					mPC.Browse(item.getString("pu"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					// An item with an empty "fs" value is browsed into; a non-empty one with a
					// non-empty "cm" is played; a non-empty "fs" with an empty "cm" does nothing.
					if (item.getString("fs").equals("")) {
						if (mPC != null) mPC.Browse(item.getString("pu"));
					} else {
						if (!item.getString("cm").equals("")) {
							Handler uiThreadCallback = new Handler();
			    			Runnable runInUIThread = new Runnable() {
			    				@Override
			    				public void run() {
					    			try {
					    				// With "play_whole_folder" the whole folder plays starting
					    				// at the song's position; otherwise only the song plays.
					    				if (Preferences.getBooleanPreference("play_whole_folder", MainActivity.this)) {
					    					String path = adapter.getCurrentPath();
					    					int song_position = adapter.getSongPosition(position);
					    					if (mPC != null) mPC.BrowseAndPlayWholeFolder(path, song_position);
					    				} else {
					    					final String song = item.getString("pu");
					    					if (mPC != null) mPC.BrowseAndPlay(song);
					    				}
						    			FileListFragment filelist_fragment = (FileListFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, FILES);
						    			if (filelist_fragment != null && mFiles_attached) {
						    				filelist_fragment.getPreviousPosition();
						    			}
					           		} catch (JSONException e) {
						           		e.printStackTrace();
					           		}
			    				}
			    			};
			    			
			    			checkPlaylistAndCreateIt(uiThreadCallback, runInUIThread);
			    			
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void checkPlaylistAndCreateIt(final Handler uiThreadCallback, final Runnable runInUIThread) {
		// On a worker thread: when "create_new_playlist" is on, switches to the playlist named by
		// "playlist_name_files" (or the default name when empty), creating it when existsPlaylist
		// returns -1.
		new Thread() {
			@Override
			public void run() {
				String playlist_name;
				int playlist_position;
				if (mPC != null && Preferences.getBooleanPreference("create_new_playlist", MainActivity.this)) {
					String current_playlist_name = mPC.requestCurrentPlaylistName();
					playlist_name = Preferences.getStringPreference("playlist_name_files", MainActivity.this);
					if (playlist_name.equals("")) playlist_name = getResources().getString(R.string.playlist_name);
					// Nothing is switched when the current playlist already has that name.
					if (!current_playlist_name.equals(playlist_name)) {
						playlist_position = mPC.existsPlaylist(playlist_name);
						if (playlist_position == -1) playlist_position = mPC.createPlaylist(playlist_name);
						mPC.SwitchPlaylist(playlist_position);
					}
				}
				
				// "clear_playlist" empties the target playlist before the files are added.
				if (mPC != null && Preferences.getBooleanPreference("clear_playlist", MainActivity.this)) mPC.clearPlaylist();

				// The runnable is posted even when mPC is null; each runnable checks mPC itself.
				uiThreadCallback.post(runInUIThread);
			}
		}.start();
	}
	

	@Override
	public void onBrowseUp(String parent_folder) {
		if (mVibrate) mVibrator.vibrate(VIBRATION_TIME);
		if (mPC != null) mPC.Browse(parent_folder);
	}

	@Override
	public void onShowDialog(int dialog) {
		onShowDialog(dialog, null);
	}

	@Override
	public void onShowDialog(int dialog, Bundle args) {
		// Only the files tab's enqueue-and-play request is mapped to a dialog.
		switch (dialog) {
		case FileListFragment.ENQUEUE_AND_PLAY_ALL_DIALOG:
			showDialogCustom(ENQUEUE_AND_PLAY_ALL_DIALOG, args);
			break;
		}
		
	}

	private boolean hasServer() {
		// Returns false only when the server list is empty.
		boolean serverExists = true;
		DataHelper dh = new DataHelper(this);
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		list = dh.getAllServers();
		if (list.size() < 1) {
			serverExists = false;
		}
		dh.close();

		return serverExists;
	}

	@Override
	public void onLibraryItemClick(LibraryBrowserAdapter adapter, ListView list_view, int position) {
		if (mVibrate)
			mVibrator.vibrate(VIBRATION_TIME);
		// The playlist is refreshed first, then the library steps deeper for a folder or starts
		// the tapped song.
		if (mPC != null) mPC.RefreshPlaylist();
		// A non-song entry steps into that item and records the first visible row.
		if (adapter != null && !adapter.getIsSong()) {
			if (mPC != null) {
				mPC.MediaLibraryStep(adapter.getItem(position));
				mPC.keepPreviousPosition(list_view.getFirstVisiblePosition());
			}	
		} else {
			if (mPC != null) {
				mPC.requestLastMediaLibraryStepAndStartSong(position);
			}				
		}
	}

	@Override
	public void onPathClicked(ArrayList<String> path, ArrayList<String> path_formatted) {
		if (mVibrate)
			mVibrator.vibrate(VIBRATION_TIME);
		// "path" holds the raw paths parallel to the formatted items, read back in
		// onItemSelected's PATH case.
		Bundle args = new Bundle();
		args.putString("title", getResources().getString(R.string.go_to));
		args.putStringArrayList("items", path_formatted);
		args.putInt("id", PATH);
		args.putStringArrayList("path", path);
		showDialogCustom(LIST_DIALOG, args);
	}
	
	public int getScreenOrientation(){
		return getScreenOrientation(this);
	}
	
	public static int getScreenOrientation(SherlockFragmentActivity activity) {
	    // The configuration orientation is used; only when it is undefined are display width and
	    // height compared, with equal sides giving square.
	    Display getOrient = activity.getWindowManager().getDefaultDisplay();
	    int orientation = Configuration.ORIENTATION_UNDEFINED;
	    if (orientation==Configuration.ORIENTATION_UNDEFINED) {
	        Configuration config = activity.getResources().getConfiguration();
	        orientation = config.orientation;
	        if(orientation==Configuration.ORIENTATION_UNDEFINED) {
	            //if height and widht of screen are equal then 
	            // it is square orientaion
	            if(getOrient.getWidth()==getOrient.getHeight()){
	                orientation = Configuration.ORIENTATION_SQUARE;
	            } else { 
	                if(getOrient.getWidth() < getOrient.getHeight()){
	                    orientation = Configuration.ORIENTATION_PORTRAIT;
	                }else{ 
	                    orientation = Configuration.ORIENTATION_LANDSCAPE;
	                }
	            }
	        }
	    }
	    return orientation;
	}
	
	public static Integer[] getScreenMetrics(Activity activity) {
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		// Returns the default display's width and height, in that order.
		return new Integer[] { display.getWidth(), display.getHeight() };
	}

	@Override
	public void onRatingSelected(int rating) {
		// Rates the playing song and writes the new rating into its row on the playlist page.
		if (mPC != null) mPC.RateSong(rating);
		PlaylistFragment playlist_fragment = (PlaylistFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, PLAYLIST);
		if (playlist_fragment != null && mPlaylist_attached) {
			try {
				playlist_fragment.getListAdapter().setInfo(mPC.getItemPlayingPaged(), 11, String.valueOf(rating));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSongFinished() {
		if (mPC != null) {
			mPC.postNewSong();
			// "poolingtime" of -1 or above 2 also triggers a broadcast: "5" broadcasts, "2" does
			// not.
			int refresh_time = Integer.parseInt(Preferences.getStringPreference("poolingtime", this));
			if (refresh_time == -1 || refresh_time > 2) mPC.SendBroadcast();
		}
	}
	
	public static void showMessage(String message, int length, Context context) {
		// Empty messages are not shown.
		if (!"".equals(message)) {
			Toast.makeText(context, message, length).show();
		}
	}

	@Override
	public void onPlaylistAttached() {
		// The attach callbacks only set flags; onQueueAttached also sets the queue empty-text.
		mPlaylist_attached = true;
	}

	@Override
	public void onLibraryBrowserAttached() {
		mLibrary_attached = true;
	}

	@Override
	public void onFilesListAttached() {
		mFiles_attached = true;
	}

	@Override
	public void onNowPlayingAttached() {
		mNowPlaying_attached = true;
	}

	@Override
	public void onPlaylistDetached() {
		mPlaylist_attached = false;
	}

	@Override
	public void onLibraryBrowserDetached() {
		mLibrary_attached = false;
	}

	@Override
	public void onFilesListDetached() {
		mFiles_attached = false;
	}

	@Override
	public void onNowPlayingDetached() {
		mNowPlaying_attached = false;
	}

	@Override
	public void onQueueAttached() {
		mQueue_attached = true;
		try {
			if (mPC != null) {
				QueueFragment queue_fragment = (QueueFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, QUEUE);
				if (queue_fragment != null && mQueue_attached) {
					// Below version 1, including the -1 before any connection, the empty queue
					// asks for a newer version.
					if (mHTTPControlVersion < 1) queue_fragment.setEmptyText(R.string.last_version_queue_needed);
					else queue_fragment.setEmptyText(R.string.no_elements_queue);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onQueueDetached() {
		mQueue_attached = false;
	}
	
	/**
	 * Stores the installed version on first run and shows the release notes after an update.
	 */
	private void checkFirstTime() {
	    // The stored version defaults to "0". First run only records versions; later runs compare
	    // the stored value with the installed version code.
	    SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	    boolean firstTime = mPreferences.getBoolean("firstTime", true);
	    String storedVersion = mPreferences.getString("version", "0");
		PackageManager pm = getPackageManager();
	    try {
			PackageInfo pi = pm.getPackageInfo(getResources().getString(R.string.app_package), 0);
			int version = pi.versionCode;
		    if (firstTime) {
		    	SharedPreferences.Editor editor = mPreferences.edit();
	            editor.putBoolean("firstTime", false);
	            editor.putString("previous_version", String.valueOf(storedVersion));
	            editor.putString("version", String.valueOf(version));
	            editor.commit();
		    }  else {
		        // Example: stored "41" and installed 42 store 42 and show the release notes; equal
		        // values do nothing.
		        if (Float.parseFloat(storedVersion) < version) {
		        	SharedPreferences.Editor editor = mPreferences.edit();
		            editor.putString("version", String.valueOf(version));
		            editor.putString("previous_version", String.valueOf(storedVersion));
		            editor.commit();
		            Bundle args = new Bundle();
		            args.putString("title", getResources().getString(R.string.new_version)+ " "+pi.versionName);
		            showDialogCustom(RELEASE_NOTES_DIALOG, args);
		        }
		    }
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void registerAccelerometerSensor() {
		mSensor_manager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// When registration fails the listener is unregistered again, so no sensor events arrive.
		boolean accelSupported = mSensor_manager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		if (!accelSupported) unRegisterAccelerometerSensor();
	}

	private void unRegisterAccelerometerSensor() {
		if (mSensor_manager != null) mSensor_manager.unregisterListener(this);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	/**
	 * Runs the configured shake action: 1 next random song, 2 next song, 3 mute, 4 play/pause, 5 stop.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Ignored unless the shake preference is on.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && mShake) {
            long curTime = System.currentTimeMillis();
            // only allow one update every 100ms.
            if ((curTime - mLast_update) > 100) {
                long diffTime = (curTime - mLast_update);
                mLast_update = curTime;
				float[] values = event.values;
                x = values[0];
                y = values[1];
                z = values[2];
                // Speed is the change of the summed axes per ms scaled by 10000. Example: sum from
                // 9.8 to 14.8 over 125 ms gives 5 / 125 * 10000 = 400, compared with
                // mShake_sensitiviy.
                float speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;
                if (speed > mShake_sensitiviy) {
                	// At most one action per TIME_BETWEEN_SHAKES ms.
                	if ((curTime - mLast_shake_update) > TIME_BETWEEN_SHAKES) {
                		mLast_shake_update = curTime;
                		// Execute action
                		if (!mApp_is_stopped && mPC != null) {
                			switch(mShake_action) {
	                			case 1:
	                				mPC.StartSong(-4, 3);
	                				break;
	                			case 2:
	                				mPC.NextSong();
	                				break;
	                			case 3:
	                				mPC.ToggleMute();
	                				break;
	                			case 4:
	                				mPC.PlayPause();
	                				break;
	                			case 5:
	                				mPC.Stop("true");
	                				break;
	                		}
	                		
	                	} else {
	                		// Built for the direct calls below; each action runs on its own
	                		// thread.
	                		final Foovar foo = PlayControl.createFoovar(getApplicationContext(), null);
	                		switch(mShake_action) {
	                			case 1:
	                				new Thread() {
	                					@Override
	                					public void run() {
	                						Fb2kAPI.NextRandomSong(foo);
	                					}
	                				}.start();
	                				break;
	                			case 2:
	                				new Thread() {
	                					@Override
	                					public void run() {
	                						Fb2kAPI.NextSong(foo);
	                					}
	                				}.start();
	                				break;
	                			case 3:
	                				new Thread() {
	                					@Override
	                					public void run() {
	                						Fb2kAPI.Mute(foo);
	                					}
	                				}.start();
	                				break;
	                			case 4:
	                				new Thread() {
	                					@Override
	                					public void run() {
	                						Fb2kAPI.PlayPause(foo);
	                					}
	                				}.start();
	                				break;
	                			case 5:
	                				new Thread() {
	                					@Override
	                					public void run() {
	                						Fb2kAPI.Stop(foo);
	                					}
	                				}.start();
	                				break;
	                		}
	                	}
                	}
                }
                // The previous values are updated after every processed sample, shake or not.
                last_x = x;
                last_y = y;
                last_z = z;
            }
		}
	}
	
	public void setOrientation() {
		String orient = Preferences.getStringPreference("orientation", this);
		// "1" is portrait, "2" landscape; any other value or null leaves the orientation
		// unspecified.
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		if (orient == null) setRequestedOrientation(orientation);
		else {
			if (orient.equals("1")) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else if (orient.equals("2")) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			setRequestedOrientation(orientation);
		}
	}

	@Override
	public void onQueueFragmentCreated() {
	}

	@Override
	public void onQueueChanged(ArrayList<Song> queue) {
		QueueFragment queue_fragment = (QueueFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, QUEUE);
		// The adapter is built whether or not the fragment is attached; a saved scroll is applied
		// once and cleared.
		QueueAdapter queue_adapter = new QueueAdapter(queue, this);
		if (queue_fragment != null && mQueue_attached) {
			queue_fragment.onQueueChanged(queue_adapter);
			// Restores the queue scroll saved before a removal or reorder, then resets the
			// helpers.
			if (mPosition_in_page_helper != -1) {
				queue_fragment.setSelection(mPosition_in_page_helper, mScroll_y_helper);
				mPosition_in_page_helper = -1;
				mScroll_y_helper = 0;
			}
			if (mPC != null) {
				if (mHTTPControlVersion < 1) queue_fragment.setEmptyText(R.string.last_version_queue_needed);
				else queue_fragment.setEmptyText(R.string.no_elements_queue);
			}
			queue_fragment.changeLoaderVisibility(false);
		}
	}

	@Override
	public void onItemQueueActionsClicked(QueueAdapter adapter, View v, ListView list_view) {
		// The order must match QUEUE_ACTION_REMOVE_FROM_QUEUE (0) and
		// QUEUE_ACTION_SHOW_IN_PLAYLIST (1), which onItemSelected compares with the picked index.
		ArrayList<String> actions = new ArrayList<String>();
		actions.add(0, getResources().getString(R.string.remove_from_queue));
		actions.add(1, getResources().getString(R.string.show_in_playlist));
		Bundle args = new Bundle();
		Song song = adapter.getItem((Integer)v.getTag());
		args.putStringArrayList("actions", actions);
		args.putParcelable("song", song);
		args.putInt("position", list_view.getFirstVisiblePosition());
		try {
			args.putInt("scroll_y", list_view.getChildAt(0).getTop());
		} catch(Exception e) {
			e.printStackTrace();
		}
		showDialogCustom(QUEUE_ACTIONS, args);
	}

	@Override
	public void onItemQueueActionsClicked(QueueAdapter adapter, View v) {
		// This overload hands the click to the queue fragment itself.
		QueueFragment queue_fragment = (QueueFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, QUEUE);
		if (queue_fragment != null && mQueue_attached) {
			queue_fragment.onItemQueueActionsClicked(adapter, v);
		}
	}

	@Override
	public void onSongInPlaylistShown(int positon_in_page) {
		// The row is stored for onPlaylistChanged to scroll to; switching the page brings the
		// playlist into view.
		mPosition_in_playlist_helper = positon_in_page; 
		if (mViewPager != null) mViewPager.setCurrentItem(PLAYLIST);
	}

	@Override
	public void onQueueItemsReordered(ArrayList<Song> reordered_songs, ListView list_view) {
		// The first visible row and offset are saved before the reorder request so onQueueChanged
		// can restore them.
		mPosition_in_page_helper = list_view.getFirstVisiblePosition();
		try {
			mScroll_y_helper = list_view.getChildAt(0).getTop();
			mScroll_playlist__y_helper = mScroll_y_helper;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mPC != null) mPC.ReOrderQueueLegacy(reordered_songs);
	}

	@Override
	public void onTimerCanceled() {
	}

	@Override
	public void onPlaylistItemsReordered(Song reordered_song, int delta, ListView list_view) {
		// Saves the same scroll helpers as the queue reorder, then asks PlayControl to move the
		// song by delta.
		mPosition_in_page_helper = list_view.getFirstVisiblePosition();
		try {
			mScroll_y_helper = list_view.getChildAt(0).getTop();
			mScroll_playlist__y_helper = mScroll_y_helper;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mPC != null) mPC.MoveSong(reordered_song, delta);
	}
}
