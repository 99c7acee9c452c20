/*
 * Controls a remote player and keeps a local copy of its state: the current song, time, volume,
 * rating, playback order, the playlist pages and the list of playlists. Each change is reported to
 * the hosting activity through PlayControlListener. Most public commands build a five-element
 * String array (command, three parameters, refresh flag) and run it through the SendRequest or
 * SendPlaylistRequest AsyncTask. A "true" refresh flag chains into RequestInfo or RequestPlaylist.
 * RequestInfo's onPostExecute parses info.json into fields and chains RequestQueue,
 * RequestPlaylist (then FillPlaylist) and RequestMediaLibraryList. Two BroadcastReceivers feed
 * PoolingService and AlbumArtService pushes back into the same fields, which worker-thread
 * doInBackground bodies also write.
 */
package com.jalrerix.foobar2000controller.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.FloatMath;

import com.jalrerix.foobar2000controller.MainActivity;
import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.activity.Preferences;
import com.jalrerix.foobar2000controller.common.adapter.BrowserAdapter;
import com.jalrerix.foobar2000controller.common.adapter.LibraryBrowserAdapter;
import com.jalrerix.foobar2000controller.common.adapter.MetaDataListAdapter;
import com.jalrerix.foobar2000controller.common.adapter.NewPlaylistAdapter;
import com.jalrerix.foobar2000controller.common.api.Fb2kAPI;
import com.jalrerix.foobar2000controller.common.fragment.FileListFragment;
import com.jalrerix.foobar2000controller.common.holder.MetaDataHolder;
import com.jalrerix.foobar2000controller.common.holder.Server;
import com.jalrerix.foobar2000controller.common.holder.Song;
import com.jalrerix.foobar2000controller.common.service.AlbumArtService;
import com.jalrerix.foobar2000controller.common.service.PoolingService;
import com.jalrerix.foobar2000controller.common.widget.SongProgressBar;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MediaLibraryBrowserListener so the MediaLibraryBrowser built in the activity
 * constructor can call back into onStepBack, onStartLoadingLibrary, onLibraryUpdated and
 * onRequestLibrary at the bottom of the class.
 */
public class PlayControl implements MediaLibraryBrowser.MediaLibraryBrowserListener {

	/**
	 * Set only by the (FragmentActivity, boolean) constructor. The other constructors leave it
	 * null, and most methods call it without checking.
	 */
	private PlayControlListener mListener;
	
	/**
	 * The activity passed to the full constructor must implement this interface, because the
	 * constructor casts the context to it and rethrows a ClassCastException otherwise.
	 */
	public interface PlayControlListener {
		public void onSongChanged(PlayControl pC);
		public void onSongChanged(Song song);
		public void onVolumeChanged(int volume);
		public void onRatingChanged(int rating);
		public void onFillFileList(BrowserAdapter bAdapter);
		public void onBrowseOperation();
		public void onSACChanged(boolean sac_state);
		public void onPlayStatusChanged(int playing_status, int previous_playing_status, String artist);
		public void onPlaybackOrderChanged(int order);
		public void onPlaylistChanged(NewPlaylistAdapter mAdapter, int position, int page, int items_per_page, String playlist_name);
		public void onPlaylistsListUpdated(ArrayList<PlaylistManageFragment.PlaylistHolder> mPlaylists, int current_playlist);
		public void onSongInPlaylistShown(int position);
		public void onStartLoading(int which);
		public void onStopLoading(int which);
		public void onBrowseAndPlay(String song);
		public void onBrowseAndPlayWholeFolder();
		public void onAlbumArtHasChanged(String url);
		public void onQueueChanged(ArrayList<Song> songs);
		public void onDisconnectedFromServer();
		public void onEstablishedConnectionToServer(PlayControl pC);
		public void onMetadataGathered(MetaDataListAdapter meta_adapter);
		public void onShowDialog(int which, Bundle args);
		public void onShowDialog(int which);
		public void onMediaLibraryChanged(LibraryBrowserAdapter library_adapter, int previous_position, int item_playing);
	}

	/**
	 * FF and RW only pick the sign of the delta built in Jump: FF keeps the milliseconds as given,
	 * RW makes them negative.
	 */
	private static final int FF = 0;
	private static final int RW = 1;
	/**
	 * These sentinels are negative so the switch in ChangeSong can tell them apart from real
	 * playlist indexes, which start at 0 and are passed through the same song argument.
	 */
	public static final int PREVIOUS = -1;
	public static final int NEXT = -2;
	public static final int SONG = -3;
	public static final int RANDOM = -4;
	/**
	 * Selects the command in QueueOperation. QUEUE is also passed as the loader id in
	 * RequestQueue.onPreExecute.
	 */
	public static final int QUEUE = 0;
	public static final int DEQUEUE = 1;
	public static final int QUEUEALBUM = 2;
	/**
	 * Fifth element of every request array. SendRequest and SendPlaylistRequest compare it with
	 * "true" to decide whether to fetch fresh state after the command.
	 */
	public static final String REFRESH = "true";
	public static final String DONT_REFRESH = "false";
	/**
	 * Keys into playlistOptions, matching the option names copied by setPlaylistOptions ("pa" is
	 * the current playlist index, "ip" the playing item, "ipp" the items per page).
	 */
	public static final String CURRENT_PAGE = "page";
	public static final String PAGES = "pages";
	public static final String CURRENT_PLAYLIST = "pa";
	public static final String ITEM_PLAYING = "ip";
	public static final String ITEMS_PER_PAGE = "ipp";
	/**
	 * STOPED, PAUSED, PLAYING and UNKNOWN come from the isPlaying/isPaused fields; DISCONNECTED is
	 * produced only by the static widget helpers when the Foovar reports no connection.
	 */
	public static final int STOPED = 0;
	public static final int PAUSED = 1;
	public static final int PLAYING = 2;
	public static final int UNKNOWN = 3;
	public static final int DISCONNECTED = 4;
	/**
	 * Multiplied by the configured step in SetVolume, so UP gives a positive VolumeDelta and DOWN
	 * a negative one.
	 */
	public static final int UP = 1;
	public static final int DOWN = -1;
	/**
	 * Sources passed to StartSong. FROM_FILE_BROWSER and FROM_MEDIA_BROWSER make the following
	 * RequestInfo fetch the playlist again, and FROM_PLAYLIST marks the tapped row as playing at
	 * once.
	 */
	public static final int FROM_PLAYLIST = 0;
	public static final int FROM_MEDIA_BROWSER = 1;
	public static final int FROM_FILE_BROWSER = 2;
	public static final int FROM_NOW_PLAYING = 3;
	/**
	 * Operators placed between tag and value by DoQuery(tag, value, operator).
	 */
	public static final String IS = "IS";
	public static final String IS_NOT = "ISNOT";
	public static final String GREATER = "GREATER";
	public static final int reconnectPoolingTime = 3000;
	private Server server;
	private NotificationManager mManager;
	private Notification notification;
	/**
	 * 0 or 1, flipped by toggleSAC and forced to 0 by every song change through ChangeSong.
	 */
	private int SAC;
	/**
	 * Page numbers are stored 1-based: setCurrentPage turns a server page of 0 into 1.
	 */
	private int mCurrent_page;
	private int mNumber_of_pages;
	private int mPlaylist_scroll;
	/**
	 * Stays -1 until playlist options are parsed or SwitchPlaylist is called.
	 */
	private int mCurrent_playlist = -1;
	private String playlists_string;
	/**
	 * Holds the item count of whichever playlist was read last. getPlaylistsNames overwrites it
	 * for every entry, so after that call it holds the count of the last playlist in the list.
	 */
	private int playlistElements;
	
	private Song mSong;
	/**
	 * Filled key by key by setPlaylistOptions, or replaced as a whole by
	 * requestPlaylistElementsAmount. Keys that were never parsed read as null.
	 */
	private Map<String, String> playlistOptions = new HashMap<String, String>();
	/**
	 * The options JSON seen by the previous UpdatePlaylist run; needsToRequestPlaylist compares
	 * the new options against it.
	 */
	private JSONObject mPlaylist_options;
	private ArrayList<PlaylistManageFragment.PlaylistHolder> mPlaylists;
	private boolean connected;
	private FragmentActivity context;
	private boolean songHasChanged = false;
	private int playingState;
	private int playBackOrder;
	private String itemLengthInMinutesAndSeconds;
	private int itemLength;
	private int currentTime;
	private NewPlaylistAdapter mAdapter;
	private LibraryBrowserAdapter libraryAdapter;
	private int volume;
	private int rating;
	private int positionInPlaylist;
	private Foovar mFoo;
	private SongProgressBar mSB;
	private MediaLibraryBrowser mLB;
	private AlbumArt albumArt;
	private JSONArray playlist;
	private JSONArray playlists;
	/**
	 * itemPlaying is the index in the whole playlist; itemPlayingPaged is the same item counted
	 * from the start of the current page (see setItemPlayingPaged).
	 */
	private int itemPlaying;
	private int itemPlayingPaged;
	private int playlistItemsPerPage;
	private String selectedTitle;
	private String selectedArtist;
	private String selectedAlbum;
	/**
	 * RequestInfo starts the album art download only when the new albumArtUrl differs from oldURL,
	 * which commands set just before a song change.
	 */
	private String albumArtUrl = "";
	private String oldURL = "";
	/**
	 * When it holds Foovar.QUEUE_ITEMS_CMD or QUEUE_DEQUEUE_ITEMS_CMD, the next playlist rebuild
	 * scrolls to mPlaylist_scroll instead of the playing item and then resets it to -1.
	 */
	private int last_command;
	private String codec;
	private String artist = "";
	private String album = "";
	/**
	 * updatePlaylist and updateMediaLibraryBrowserList decide whether RequestInfo also fetches the
	 * playlist and the library list. playlistIsUpdated tells ShowPlaylist whether the cached JSON
	 * can be reused.
	 */
	private boolean updatePlaylist = false;
	private boolean updateMediaLibraryBrowserList = false;
	private boolean playlistIsUpdated = false;

	/**
	 * These flags are volatile because AsyncTask bodies and plain threads write them off the UI
	 * thread.
	 */
	private volatile boolean pooling = false;
	private volatile boolean poolingRunning = false;
	/**
	 * Set by the pooling receiver before postNewSong so a refresh triggered by the server does not
	 * cancel tasks already running.
	 */
	private volatile boolean fromPooling = false;
	private volatile boolean isLocked = false;
	private volatile boolean appIsStopped = false;

	/**
	 * Set by cancelCurrentRequests. ProcessPlaylist checks it in its loop, drops the half-built
	 * adapter and clears the flag again.
	 */
	private volatile boolean cancelled = false;
	private volatile boolean isProcessingPlaylist = false;
	private volatile boolean ratingIsUpdating = false;
	private volatile boolean reconnectPooling = false;

	private volatile boolean pausedByCall = false;

	private volatile boolean performPooling = true;
	
	private String track = "";
	/**
	 * Running tasks are kept here so cancelCurrentRequests can cancel them when a new song is
	 * started.
	 */
	private ArrayList<AsyncTask> asyncTasksList = new ArrayList<AsyncTask>();
	private ArrayList<AsyncTask> asyncListAlbumDownloader = new ArrayList<AsyncTask>();
	private ArrayList<AsyncTask> asyncPlaylistRequest = new ArrayList<AsyncTask>();

	// when true, RequestInfo also requests the playlist
	private boolean request_playlist = true;
	/**
	 * Guard against registering the same receiver twice; the unRegister methods reset them.
	 */
	private boolean album_receiver_registered = false;
	private boolean pooling_receiver_registered = false;
	/**
	 * Stays 1 until GetHTTPControlVersion returns in initializePlayControl or CheckConnection.
	 */
	private int mHTTPControl_version = 1;
	
	/**
	 * Written by the worker thread in the requestLastMediaLibraryStep* methods and then read by
	 * the Runnable they post to the UI thread.
	 */
	private ArrayList<String> current_query_info;
	
	/**
	 * Leaves every field at its default, so only methods that touch no server, listener or browser
	 * work on such an instance.
	 */
	public PlayControl (){}

	/**
	 * Builds the server and Foovar for the given id only. mListener, mSB and mLB stay null and no
	 * receiver is registered, so methods that use them need the other constructor.
	 */
	public PlayControl (FragmentActivity context, int server_id) {
		this.server = new Server(server_id, context);
		this.mFoo = createFoovar(context, this.server);
		this.context = context;
	}

	/**
	 * Reads the server id from the "selectedServerId" preference. Builds the progress bar and
	 * library browser, registers both broadcast receivers, and finally requires the context to be
	 * a PlayControlListener. The boolean parameter is not read.
	 */
	public PlayControl (FragmentActivity context, boolean async) {
		this.server = new Server((int) Preferences.getLongPreference("selectedServerId", context), context);

		this.mFoo = createFoovar(context, this.server);
		this.context = context;
		mSB = new SongProgressBar(context, this);
		mLB = new MediaLibraryBrowser(context, this.mFoo, this);
		this.registerPoolingReceiver(context);
		this.registerAlbumArtReceiver(context);
		try {

			mListener = (PlayControlListener) context;

		} catch (ClassCastException e) {

			throw new ClassCastException(context.toString()
					+ " must implement PlaylistControlListener");
		}
	}
	
	/**
	 * Registers album_art_service_receiver for AlbumArtService.BROADCAST_ACTION at most once per
	 * registration cycle.
	 */
	public void registerAlbumArtReceiver(Context context){
		if (!album_receiver_registered){
			IntentFilter filter = new IntentFilter();
			filter.addAction(AlbumArtService.BROADCAST_ACTION);
			context.registerReceiver(album_art_service_receiver, filter);
			album_receiver_registered = true;
		}
	}

	/**
	 * Registers pooling_service_receiver for PoolingService.BROADCAST_ACTION, guarded by
	 * pooling_receiver_registered in the same way.
	 */
	public void registerPoolingReceiver(Context context){
		if (!pooling_receiver_registered){
			IntentFilter filter = new IntentFilter();
			filter.addAction(PoolingService.BROADCAST_ACTION);
			context.registerReceiver(pooling_service_receiver, filter);
			pooling_receiver_registered = true;
		}
	}

	/**
	 * CheckConnection builds its own Foovar from the selected server, so the result reports on the
	 * preference server, not necessarily on mFoo.
	 */
	public void Connect(){
		new CheckConnection().execute(mFoo);
	}
	
	/**
	 * The version query runs on its own thread in parallel with RequestInfo, so
	 * getHTTPControlVersion may still return the default 1 while the first refresh is handled.
	 */
	public void initializePlayControl(){
		Thread t = new Thread(new Runnable(){

			@Override
			public void run() {
				Foovar foo = createFoovar(context, server);
				mHTTPControl_version = Fb2kAPI.GetHTTPControlVersion(foo);
			}
			
		});
		t.start();
		new RequestInfo().execute();
	}

	/**
	 * Only server and mFoo are replaced. mLB keeps the Foovar that was passed to it in the
	 * constructor.
	 */
	public void changeServer(){
		this.server = new Server((int) Preferences.getLongPreference("selectedServerId", context), context);
		this.mFoo = createFoovar(context, this.server);
	}

	public String getCurrentTitle() {
		return this.track;
	}

	public String getCurrentArtist() {
		return this.artist;
	}

	public String getCurrentAlbum() {
		return this.album;
	}
	
	public String getCurrentCodec(){
		return this.codec;
	}

	public int getCurrentPage() {
		return this.mCurrent_page;
	}
	
	public int getCurrentPlaylist(){
		return this.mCurrent_playlist;
	}

	public int getItemsPerPage() {
		return this.playlistItemsPerPage;
	}

	public int getPlayBackOrder() {
		return this.playBackOrder;
	}

	public String getPlayBackOrderPrintable() {
		return getPlayBackOrderPrintable(this.mFoo);
	}

	/**
	 * Converts the numeric order (0 to 6, as cycled by togglePlayBackOrder) into text through
	 * foo.getOrder.
	 */
	public String getPlayBackOrderPrintable(Foovar foo) {
		int play = getPlayBackOrder();
		String printable_order = foo.getOrder(play);
		return printable_order;
	}

	public int getCurrentRating() {
		return this.rating;
	}

	public int getCurrentTime() {
		return this.currentTime;
	}

	public int getItemLength() {
		return this.itemLength;
	}

	/**
	 * Both values are seconds, e.g. itemLength 245 and currentTime 60 give 185.
	 */
	public int getRemainingTime() {
		return (this.itemLength - this.currentTime);
	}

	public int getPlayingState() {
		return this.playingState;
	}

	public int getSAC() {
		return this.SAC;
	}

	public int getVolume() {
		return this.volume;
	}

	public String getAlbumArtURL() {
		return this.albumArtUrl;
	}

	public String getOldAlbumArtURL() {
		return this.oldURL;
	}

	public boolean getSongHasChanged() {
		return this.songHasChanged;
	}

	public JSONArray getPlaylist() {
		return this.playlist;
	}

	public NewPlaylistAdapter getAdapter() {
		return this.mAdapter;
	}

	public LibraryBrowserAdapter getMediaLibraryBrowserAdapter() {
		return this.libraryAdapter;
	}

	public int getSelectedSongPositionInPlaylist() {
		return positionInPlaylist;
	}

	public String getSelectedTitle() {
		return selectedTitle;
	}

	public String getSelectedArtist() {
		return selectedArtist;
	}

	public String getSelectedAlbum() {
		return selectedAlbum;
	}

	public int getPlaylistItemsPerPage(){
		return this.playlistItemsPerPage;
	}
	
	/**
	 * Returns null for any key that setPlaylistOptions has not stored yet.
	 */
	public String getPlaylistOption(String option){
		return this.playlistOptions.get(option);
	}

	/**
	 * Builds labels such as "Rock (12)" from each entry's name and count, skipping entries that
	 * fail to parse. Returns an empty list when playlists was never loaded. As a side effect
	 * playlistElements ends up holding the last entry's count.
	 */
	public ArrayList<String> getPlaylistsNames(){
		ArrayList<String> plArray = new ArrayList<String>();
		if (this.playlists != null){
			for (Integer i = 0; i < this.playlists.length(); i++){
				try {
					String playlist_name = Foovar.removeXMLentities(((JSONObject) this.playlists.get(i)).getString("name")) + " (" + ((JSONObject) this.playlists.get(i)).getString("count") + ")";
					
					try {
						playlistElements = Integer.parseInt(((JSONObject) this.playlists.get(i)).getString("count"));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					plArray.add(playlist_name);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return plArray;
	}

	/**
	 * Unlike getPlaylistsNames this does not check playlists for null, so call it only after a
	 * playlist.json reply has been parsed.
	 */
	public ArrayList<String> getPlaylistsNamesWithoutCount(){
		ArrayList<String> plArray = new ArrayList<String>();
		for (Integer i = 0; i < this.playlists.length(); i++){
			try {
				String playlist_name = Foovar.removeXMLentities(((JSONObject) this.playlists.get(i)).getString("name"));
				plArray.add(playlist_name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return plArray;		
	}

	/**
	 * getPlaylistOption returns null until options are parsed, and Integer.parseInt(null) throws
	 * NumberFormatException, so the R.string.no_playlist text is shown in that case.
	 */
	public String getCurrentPlaylistName(){
		String playlist_name = "";
		try {
			playlist_name = getPlaylistName(Integer.parseInt(getPlaylistOption(CURRENT_PLAYLIST)), false);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			playlist_name = context.getResources().getString(R.string.no_playlist);
		}

		return playlist_name;
	}

	public String getCurrentPlaylistNameWithCount(){
		String playlist_name = "";
		try {
			playlist_name = getPlaylistName(Integer.parseInt(getPlaylistOption(CURRENT_PLAYLIST)), true);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			playlist_name = context.getResources().getString(R.string.no_playlist);
		}

		return playlist_name;
	}

	/**
	 * Asks the server through Fb2kAPI with a fresh Foovar instead of reading the cached list.
	 * Returns "" when no Foovar can be built.
	 */
	public String requestCurrentPlaylistName(){
		String playlist_name = "";
		Foovar foo = PlayControl.createFoovar(context, server);
		if (foo != null) {
			playlist_name = Fb2kAPI.getCurrentPlaylist(foo);
		}
		return playlist_name;
	}

	/**
	 * getJSONObject throws JSONException for an index outside the array, so an unknown index
	 * yields "". The count branch appends " (n)" and also updates playlistElements.
	 */
	public String getPlaylistName(int playlist, boolean count){
		String playlist_name = "";
		try {
			JSONObject playlistObj = this.playlists.getJSONObject(playlist);

			if (count){
				playlist_name = Foovar.removeXMLentities(playlistObj.getString("name")) + " (" + playlistObj.getString("count") + ")";
			}else{
				playlist_name = Foovar.removeXMLentities(playlistObj.getString("name"));
			}
			playlistElements = Integer.parseInt(playlistObj.getString("count"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return playlist_name;
	}

	public int getItemPlaying(){
		return this.itemPlaying;
	}

	public boolean getUpdatePlaylist() {
		return updatePlaylist;
	}

	public boolean getUpdateMediaLibraryBrowserList(){
		return updateMediaLibraryBrowserList;
	}

	public boolean getPlaylistIsUpdated(){
		return playlistIsUpdated;
	}

	public LibraryBrowserAdapter getMediaLibraryAdapter(){
		return mLB.getAdapter();
	}

	/**
	 * Updates the local state before the server confirms. The request carries DONT_REFRESH, so the
	 * real state arrives later through the pooling receiver. UNKNOWN and DISCONNECTED match no
	 * case, so the state stays as it was while the toggle is still sent.
	 */
	public void PlayPause() {
		String[] params = { "PlayOrPause", "null", "null", "NoResponse", PlayControl.DONT_REFRESH};

		int previous_playing_state = playingState;
		try {

			switch (playingState) {
			case STOPED:
			case PAUSED:
				try {
					// Backdates the counter start by the elapsed time so the bar resumes where it
					// stopped, e.g. currentTime 30 starts it at uptime minus 30000 ms.
					mSB.startCounter(SystemClock.uptimeMillis() - (currentTime * 1000L));
				} catch (Exception e) {
					// If the counter throws (for instance mSB was cleared by Destroy), a new
					// progress bar is made and playback is shown from 0.
					mSB = new SongProgressBar(this.context, this);
					this.currentTime = 0;
					mSB.startCounter(SystemClock.uptimeMillis() - (this.currentTime * 1000L));
					e.printStackTrace();
				}
				playingState = PLAYING;
				break;
			case PLAYING:
				playingState = PAUSED;
				mSB.stopCounter();
				break;
			}

			mListener.onPlayStatusChanged(playingState, previous_playing_state, this.artist);
			asyncTasksList.add(new SendRequest().execute(params));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The static helpers below need no instance. createFoovar(context, null) picks the server from
	 * preferences, and nothing is sent when that fails.
	 */
	public static void SimplePlayPause(Context context){
		Foovar foo = createFoovar(context, null);
		if (foo != null){

			foo.sendRequest2("PlayOrPause", null, null, "NoResponse");
		}
	}

	public static void SimpleToggleMute(Context context){
		Foovar foo = createFoovar(context, null);
		if (foo != null){

			foo.sendRequest2("VolumeMuteToggle", null, null, "NoResponse");
		}
	}

	public static void NextSongRandom(Context context){
		Foovar foo = createFoovar(context, null);
		if (foo != null)
			foo.sendRequest2("StartRandom", null, null, "NoResponse");
	}

	/**
	 * Splits the "helper2" field of info.json on " - ", the same way setCurrentSong reads artist,
	 * track and album.
	 */
	public static String[] SimpleArtist(Context context){
		Foovar foo = createFoovar(context, null);
		String command = null;
		String param1 = null;
		String param2 = null;
		String param3 = "info.json";

		foo.sendRequest(command, param1, param2, param3);

		String[] splittedHelper = foo.getField("helper2").split(" - ");

		return splittedHelper;
	}

	/**
	 * pos must lie inside s; for example removeCharAt("[a]", 0) returns "a]", while pos -1 throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String removeCharAt(String s, int pos) {
		StringBuffer buf = new StringBuffer(s.length() - 1);
		buf.append(s.substring(0, pos)).append(s.substring(pos + 1));
		return buf.toString();
	}

	/**
	 * Returns {state, artist, title}, with the state as the decimal text of a PlayControl
	 * constant. The state stays STOPED unless at least four fields come back.
	 */
	public static String[] GetInfoForSimpleWidget(Context context){
		int playing = 0;
		int paused = 0;

		int state = PlayControl.STOPED;

		String title = "";
		String artist = "";

		Foovar foo = createFoovar(context, null);

		String response = foo.sendRequestAndGetText("FormatTitles", "%isplaying%|%ispaused%|%artist%|%title%", null, null);

		if (!foo.getIsConnected()){
			state = PlayControl.DISCONNECTED;
		}else{

			if (response != null){
				// An empty "[]" or very short reply is retried once with the same request.
				if (response.equals("[]") || response.length() < 5){
					response = foo.sendRequestAndGetText("FormatTitles", "%isplaying%|%ispaused%|%artist%|%title%", null, null);
				}

				// Strips the first two and last two characters and splits on "\",\"". For a reply
				// like ["1","0","A","T"] this yields 1, 0, A, T; replies shorter than 4 characters
				// give a single empty field.
				String[] splitt = (response == null || response.length() < 4 ? "" : response.substring(2, response.length() - 2)).split("\",\"");

				if (splitt.length > 3){

					try{
						// A "?" from the server counts as 0, like a number that fails to parse.
						if (splitt[0].equals("?")){
							playing = 0;
						}else{
							playing = Integer.valueOf(splitt[0]);
						}
					}catch(NumberFormatException e){
						playing = 0;
						e.printStackTrace();
					}catch(ArrayIndexOutOfBoundsException e){
						e.printStackTrace();
						playing = 0;
					}

					try{
						if (splitt[1].equals("?")){
							paused = 0;
						}else{
							paused = Integer.valueOf(splitt[1]);
						}
					}catch(NumberFormatException e){
						paused = 0;
						e.printStackTrace();
					}
					catch(ArrayIndexOutOfBoundsException e){
						e.printStackTrace();
						paused = 0;
					}

					// playing 1 with paused 1 gives PAUSED, playing 1 with paused 0 gives PLAYING,
					// and anything else gives STOPED.
					if (playing == 1){
						if (paused == 1){
							state = PlayControl.PAUSED;
						}else{
							state = PlayControl.PLAYING;
						}
					}else{
						state = PlayControl.STOPED;
					}

					try{
						// Html.fromHtml turns entities in the server text back into plain
						// characters.
						artist = Html.fromHtml(splitt[2]).toString();
						title = Html.fromHtml(splitt[3]).toString();
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}


		}

		String[] ret = {String.valueOf(state), artist, title};
		return ret;
	}


	/**
	 * Same state mapping as GetInfoForSimpleWidget, but only the two state fields are requested
	 * and parsed.
	 */
	public static int PlayingStatus(Context context){
		int playing = 0;
		int paused = 0;

		int ret = PlayControl.STOPED;

		Foovar foo = createFoovar(context, null);

		String response = foo.sendRequestAndGetText("FormatTitles", "%isplaying%|%ispaused%", null, null);

		if (!foo.getIsConnected()){
			ret = PlayControl.DISCONNECTED;
		}else{

			if (response != null){

				// Removes the first "[" and the last "]". If a bracket is missing, indexOf returns
				// -1, removeCharAt throws, and the catch leaves the reply unchanged.
				try{
					response = removeCharAt(response, response.indexOf("["));
					response = removeCharAt(response, response.lastIndexOf("]"));
				}catch (Exception e){
					e.printStackTrace();
				}

				// After the quotes are removed a reply like "1","1" becomes 1,1, which maps to
				// PAUSED.
				String[] splitt = response.replaceAll("\"", "").split(",");

				if (splitt.length > 1){

					try{
						if (splitt[0].equals("?")){
							playing = 0;
						}else{
							playing = Integer.valueOf(splitt[0]);
						}
					}catch(NumberFormatException e){
						playing = 0;
						e.printStackTrace();
					}catch(ArrayIndexOutOfBoundsException e){
						e.printStackTrace();
						playing = 0;
					}

					try{
						if (splitt[1].equals("?")){
							paused = 0;
						}else{
							paused = Integer.valueOf(splitt[1]);
						}
					}catch(NumberFormatException e){
						paused = 0;
						e.printStackTrace();
					}
					catch(ArrayIndexOutOfBoundsException e){
						e.printStackTrace();
						paused = 0;
					}

					if (playing == 1){
						if (paused == 1){
							ret = PlayControl.PAUSED;
						}else{
							ret = PlayControl.PLAYING;
						}
					}else{
						ret = PlayControl.STOPED;
					}



				}


			}

		}

		return ret;
	}

	public static void NextSong(Context context){
		Foovar foo = createFoovar(context, null);
		if (foo != null)
			foo.sendRequest2("StartNext", null, null, "NoResponse");
	}

	public static void PreviousSong(Context context){
		Foovar foo = createFoovar(context, null);
		if (foo != null)
			foo.sendRequest2("StartPrevious", null, null, "NoResponse");
	}

	public static void StopSong(Context context){
		Foovar foo = createFoovar(context, null);
		if (foo != null)
			foo.sendRequest2("Stop", null, null, "NoResponse");
	}

	/**
	 * The caller decides through refresh whether a RequestInfo follows the stop.
	 */
	public void Stop(String refresh) {
		String[] params = {"Stop", "null", "null", "NoResponse", refresh};
		new SendRequest().execute(params);
	}

	public void NextSong() {
		ChangeSong(NEXT, NEXT);
	}

	public void PreviousSong() {
		ChangeSong(PREVIOUS, PREVIOUS);
	}

	/**
	 * RANDOM is passed straight on. For a playlist index, request_playlist is cleared so the
	 * RequestInfo that follows the start skips refetching the playlist, unless the song came from
	 * a file or media browser where the playlist itself changed.
	 */
	public void StartSong(int song, int source) {

		switch (song) {
		case RANDOM:
			ChangeSong(song, song);
			break;
		default:
			request_playlist = false;
			if (source == PlayControl.FROM_FILE_BROWSER || source == PlayControl.FROM_MEDIA_BROWSER)
				request_playlist = true;
			NewPlaylistAdapter playlist_adapter = this.getAdapter();
			if (playlist_adapter != null && source == PlayControl.FROM_PLAYLIST) {
				playlist_adapter.setPlayingItem(song);
			}
			ChangeSong(SONG, song);
			break;
		}
	}

	/**
	 * The first switch picks the command from command and the second picks the parameter from
	 * song. RANDOM overrides the command as well. For example StartSong(5, FROM_PLAYLIST) sends
	 * {"Start","5","null","NoResponse","true"}, and NextSong sends {"StartNext","null",...}.
	 */
	private void ChangeSong(int command, int song) {
		String param1 = null;
		boolean update_pl = true;
		setSAC(0);
		String cmd = null;

		switch (command) {
		case SONG:
			cmd = "Start";
			break;
		case PREVIOUS:
			cmd = "StartPrevious";
			break;
		case NEXT:
			cmd = "StartNext";
			break;
		default:
			break;
		}

		switch (song) {
		case RANDOM:
			cmd = "StartRandom";
			param1 = "null";
			break;
		case PREVIOUS:
		case NEXT:
			param1 = "null";
			break;
		default:
			param1 = String.valueOf(song);
			break;
		}

		// update_pl is always true here, so every song change is followed by a RequestInfo.
		String[] params = { cmd, param1, "null", "NoResponse", String.valueOf(update_pl)};
		// Remembers the current art URL so RequestInfo can tell whether the new song brings a
		// different cover.
		this.setOldURL(albumArtUrl);
		// Pending info, art and playlist tasks are cancelled first, so their results for the
		// previous song cannot arrive after the new request.
		if (asyncTasksList.size() > 0 || asyncListAlbumDownloader.size() > 0 || asyncPlaylistRequest.size() > 0) {
			cancelCurrentRequests();
		}
		asyncTasksList.add(new SendRequest().execute(params));
	}

	public void Refresh() {
		this.setOldURL(albumArtUrl);
		new RequestInfo().execute();
	}
	
	/**
	 * Swaps only mFoo; tasks that build their own Foovar from server are not affected.
	 */
	public void Reconnect(Foovar foo) {
		mFoo = foo;
	}

	public void EnqueueSong(int song) {
		QueueOperation(QUEUE, song);
	}

	public void DequeueSong(int song) {
		QueueOperation(DEQUEUE, song);
	}

	public void EnqueueAlbum() {
		QueueOperation(QUEUEALBUM, 0);
	}

	/**
	 * SendPlaylistRequest uses the shared mFoo, and REFRESH makes it run RequestPlaylist
	 * afterwards so the list reflects the removal.
	 */
	public void RemoveSongFromPlaylist(int song) {
		String[] params = {"Del", String.valueOf(song), "null", "NoResponse", PlayControl.REFRESH};
		new SendPlaylistRequest().execute(params);

	}

	/**
	 * The switch overrides the if/else for all three values. QUEUEALBUM ignores song, which
	 * EnqueueAlbum passes as 0. QueueItems and DequeueItems also refresh the queue and the library
	 * browser when the request completes.
	 */
	private void QueueOperation(int which, int song) {
		String cmd;
		if (which == QUEUE) {
			cmd = "QueueItems";
		} else {
			cmd = "DequeueItems";
		}

		switch (which) {
		case QUEUE:
			cmd = "QueueItems";
			break;
		case DEQUEUE:
			cmd = "DequeueItems";
			break;
		case QUEUEALBUM:
			cmd = "QueueAlbum";
			break;
		}

		String[] params = {cmd, String.valueOf(song), "null", "NoResponse", PlayControl.REFRESH};
		new SendPlaylistRequest().execute(params);
	}

	/**
	 * newProgress and itemLength are seconds, and the server gets a percentage: 90 of 360 gives
	 * 25. The counter restarts from newProgress only while playing.
	 */
	public void JumpTo(int newProgress) {
		mSB.stopCounter();
		int seek = (int) FloatMath.floor((((float) newProgress / (float) itemLength) * 100));
		String[] params = {"Seek", String.valueOf(seek), "null", "NoResponse", DONT_REFRESH};
		new SendRequest().execute(params);
		if (getPlayingState() == PLAYING) {
			mSB.startCounter(SystemClock.uptimeMillis() - (newProgress * 1000L));
		}
	}

	public void FastForward(int miliseconds) {
		Jump(miliseconds, FF);
	}

	public void Rewind(int miliseconds) {
		Jump(miliseconds, RW);
	}

	/**
	 * RW takes the absolute value and negates it, so Rewind(5000) and Rewind(-5000) both send
	 * -5000. REFRESH makes a RequestInfo follow.
	 */
	private void Jump(int miliseconds, int direction) {
		String cmd = "SeekDelta";
		String param1 = null;
		switch (direction) {
		case FF:
			param1 = String.valueOf(miliseconds);
			break;
		case RW:
			param1 = String.valueOf(Math.abs(miliseconds) * -1);
			break;
		}
		String[] params = {cmd, param1, "null", "NoResponse", REFRESH};
		this.setOldURL(albumArtUrl);
		new SendRequest().execute(params);
	}

	/**
	 * Updates rating, mSong and the listener before sending. A rating of 0 is sent as "<not set>".
	 * ratingIsUpdating is cleared by a background thread after about one second.
	 */
	public void RateSong(int rating) {
		this.ratingIsUpdating = true;
		this.rating = rating;
		if (this.mSong != null) this.mSong.rating = rating;
		setCurrentRating(rating);
		String[] params = {"PlayingCommand", "Playback Statistics/Rating/" + rating, "null", "NoResponse", DONT_REFRESH};
		if (rating == 0) {
			params[1] = "Playback Statistics/Rating/<not set>";
		}
		
		new SendRequest().execute(params);
		
		new Thread(new Runnable(){
			
			public void run(){
				boolean run = false;
				// The loop runs once, since run stays false.
				do {
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ratingIsUpdating = false;
				} while (run);
			}
			
		}).start();
	}

	/**
	 * Uses the position stored by returnPositionInPlaylist or setPositionInPlaylist.
	 */
	public void RateSelectedSong(int rating) {
		RateSong(rating, positionInPlaylist);
	}

	/**
	 * The task receives (position, rating) and passes them to Fb2kAPI.RateSelectedSong as (rating,
	 * position).
	 */
	public void RateSong(int rating, int position){
		new RateSelectedSong().execute(position, rating);
	}

	public void FlushQueue() {
		String[] params = {"FlushQueue", "null", "null", "NoResponse", PlayControl.REFRESH};
		new SendPlaylistRequest().execute(params);
	}
	
	/**
	 * The step comes from the "volumeSteps" preference, defaulting to 10 when empty or not a
	 * number. Only the displayed value is clamped: at volume 95 with step 10 the view shows 100,
	 * while SetVolume still sends a delta of +10.
	 */
	public void VolumeUp(){
		int step = 10;
		String _step = Preferences.getStringPreference("volumeSteps", this.context);
		if (!_step.equals("")){
			try{
				step = Integer.parseInt(_step);
			}catch (NumberFormatException e){
				e.printStackTrace();
			}
		}
		if (volume + step >= 100) {
			volume = 100;
		} else {
			volume = volume + step;
		}
		mListener.onVolumeChanged(volume);
		SetVolume(UP);
	}

	/**
	 * Mirrors VolumeUp, clamping the displayed value at 0.
	 */
	public void VolumeDown() {
		int step = 10;
		String _step = Preferences.getStringPreference("volumeSteps", this.context);
		if (!_step.equals("")){
			try{
				step = Integer.parseInt(_step);
			}catch (NumberFormatException e){
				e.printStackTrace();
			}
		}
		if (volume - step <= 0) {
			volume = 0;
		} else {
			volume = volume - step;
		}
		mListener.onVolumeChanged(volume);
		SetVolume(DOWN);
	}

	/**
	 * Reads the step again and sends direction times step, e.g. DOWN with step 5 sends "-5".
	 */
	private void SetVolume(int direction) {
		int step = 10;
		String _step = Preferences.getStringPreference("volumeSteps", this.context);
		if (!_step.equals("")){
			try{
				step = Integer.parseInt(_step);
			}catch (NumberFormatException e){
				e.printStackTrace();
			}
		}
		String[] params = {"VolumeDelta", String.valueOf(direction * step), "null", "NoResponse", DONT_REFRESH};
		new SendRequest().execute(params);
	}

	/**
	 * Stores the absolute level without notifying the listener, unlike setVolume and
	 * setVolumeView.
	 */
	public void SetVolumeLevel(int volume) {
		String[] params = {"Volume", String.valueOf(volume), "null", "NoResponse", DONT_REFRESH};
		this.volume = volume;
		new SendRequest().execute(params);
	}

	public void setVolumeView(int volume) {
		this.volume = volume;
		mListener.onVolumeChanged(volume);
	}

	public void ToggleMute() {
		String[] params = {"VolumeMuteToggle", "null", "null", "NoResponse", DONT_REFRESH};
		new SendRequest().execute(params);
	}

	/**
	 * REFRESH makes SendRequest follow up with RequestInfo.
	 */
	public void DoQuery(String query) {
		String[] params = {"SearchMediaLibrary", query, "null", "NoResponse", PlayControl.REFRESH};
		new SendRequest().execute(params);
	}

	/**
	 * Builds a query such as "%genre% IS Jazz" from the tag, the operator constant and the value.
	 */
	public void DoQuery(String tag, String value, String operator){
		DoQuery("%" + tag + "% " + operator + " " + value);
	}

	/**
	 * With nothing playing oldURL becomes "", so any art URL in the reply counts as new.
	 */
	public void postNewSong() {

		if (this.playingState == STOPED) {
			setOldURL("");
		} else {
			setOldURL(albumArtUrl);
		}

		try {
			// Pending tasks are cancelled only for refreshes not marked as coming from pooling.
			if (asyncTasksList.size() > 0 && !this.fromPooling) {
				cancelCurrentRequests();
				this.fromPooling = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncTasksList.add(new RequestInfo().execute());
	}

	public void setFromPooling() {
		this.fromPooling = true;
	}

	/**
	 * Flips SAC between 0 and 1 and notifies the listener before the server confirms.
	 */
	public void toggleSAC() {
		SAC = (SAC == 0) ? 1 : 0;

		boolean sac_state = (SAC != 0) ? true : false;

		mListener.onSACChanged(sac_state);

		String[] params = {"SAC", String.valueOf(SAC), "null", "NoResponse", DONT_REFRESH};
		new SendRequest().execute(params);
	}

	/**
	 * Stores the new size locally right away; DONT_REFRESH means no RequestInfo follows.
	 */
	public void ChangePlaylistItemsPerPage(int items) {
		this.playlistItemsPerPage = items;
		String[] params = {"PlaylistItemsPerPage", String.valueOf(items), "null", "NoResponse", DONT_REFRESH};
		new SendRequest().execute(params);
	}

	/**
	 * REFRESH leads to RequestInfo, which fetches the page only when updatePlaylist is set.
	 */
	public void ChangePlaylistPage(int page) {
		String[] params = {"SwitchPlaylistPage", String.valueOf(page), "null", "NoResponse", PlayControl.REFRESH};
		new SendRequest().execute(params);

	}
	
	public void SwitchPlaylist(String playlist_name){
		
	}
	
	/**
	 * The local index changes before the server confirms the switch.
	 */
	public void SwitchPlaylist(int playlist) {
		String[] params = {"SwitchPlaylist", String.valueOf(playlist), "null", "NoResponse", PlayControl.REFRESH};
		this.mCurrent_playlist = playlist;
		new SendRequest().execute(params);
	}

	/**
	 * Sent through SendPlaylistRequest, so the playlist is fetched again afterwards.
	 */
	public void Search(String search) {
		String[] params = {"SearchMediaLibrary", search, "null", "NoResponse", PlayControl.REFRESH};
		new SendPlaylistRequest().execute(params);
	}
	
	/**
	 * When playlistIsUpdated is set, the adapter is rebuilt from the cached JSON by FillPlaylist.
	 * Otherwise playlist.json is fetched first by RequestPlaylist.
	 */
	public void ShowPlaylist() {
		if (getPlaylistIsUpdated()){
			try {
				new FillPlaylist().execute();
			} catch (Exception e) {
				e.printStackTrace();
				asyncPlaylistRequest.add(new RequestPlaylist().execute());
			}
		}else{
			asyncPlaylistRequest.add(new RequestPlaylist().execute());
		}
	}
	
	/**
	 * Refreshes the cached playlist, options and playlist list without notifying the listener.
	 */
	public void FillPlaylistArrays(){
		
		new RequestPlaylistArrays().execute();
		
	}

	public void InitializeMediaLibraryBrowser() {
		if (mLB != null){
			mLB.InitializeLibrary();
		}
	}

	/**
	 * Fetches playlist.json and then hands the playlist to the library browser.
	 */
	public void RefreshMediaLibraryBrowser() {
		new UpdatePlaylistAndMediaLibraryBrowser().execute();
	}

	public void UpdateMediaLibraryBrowser(boolean update) {
		new UpdatePlaylistAndMediaLibraryBrowser().execute();
	}

	/**
	 * A new adapter replaces the stored one when it differs or when the stored one lists songs; an
	 * equal folder-level adapter is kept. The listener gets the previous scroll position after a
	 * BACK step, otherwise the paged playing index when songs are shown and the index is within
	 * the count; -1 means none. Any exception still hides the loader.
	 */
	public void UpdateMediaLibraryBrowser(LibraryBrowserAdapter libraryAdapter) {

		try{
			int previous_position = -1;
			int item_playing = -1;

			if (this.libraryAdapter == null){
				this.libraryAdapter = libraryAdapter;
			}else{
				if (!libraryAdapter.isEqualTo(this.libraryAdapter)){
					this.libraryAdapter = libraryAdapter;
				}else{
					if (this.libraryAdapter.getIsSong()){
						this.libraryAdapter = libraryAdapter;
					}
				}
			}

			if (mLB.getLastDirection() == MediaLibraryBrowser.BACK){
				previous_position = mLB.getPreviousPosition();
			}else{
				if (getItemPlayingPaged() <= libraryAdapter.getCount() && libraryAdapter.getIsSong()){
					item_playing = getItemPlayingPaged();
				}
			}

			mListener.onMediaLibraryChanged(this.libraryAdapter, previous_position, item_playing);
			mListener.onStopLoading(MainActivity.MEDIA_LIBRARY);
		}catch (Exception e){
			mListener.onStopLoading(MainActivity.MEDIA_LIBRARY);
		}

	}

	public void RequestMediaLibraryList() {
		new RequestMediaLibraryList().execute();
	}

	/**
	 * The methods below forward library navigation to mLB, which reports back through the listener
	 * methods at the end of the class.
	 */
	public void MediaLibraryStep(String step) {
		mLB.Step(step);
	}

	public void MediaLibraryStepAndQueue(String step){
		mLB.StepAndQueue(step);
	}

	public void MediaLibraryBack() {
		mLB.Back();
	}

	public void MediaLibraryBack(int times) {
		mLB.Back(times);
	}

	public void keepPreviousPosition(int previous_position) {
		mLB.setPreviousPosition(previous_position);
	}

	/**
	 * Cancels every notification of the app, including the ongoing disconnected one.
	 */
	public void CancelNotificationBar() {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE); 
		mNotificationManager.cancelAll();
	}

	/**
	 * Uses notification id 0, so repeated calls replace the same entry. ip and port come from the
	 * default shared preferences and read "0" when missing.
	 */
	public void ShowNotConnectedNotification() {
		final int APP_ID = 0;
		mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, MainActivity.class);

		notification = new Notification(R.drawable.ic_notification_disconnected, getTrans(R.string.disconnected_from, "{0}", getSetting("ip") + ":" + getSetting("port")), System.currentTimeMillis());

		notification.setLatestEventInfo(context, getTrans(R.string.app_name, "", "") + " " + getTrans(R.string.the_app_is_not_connected, "", ""), getTrans(R.string.tried_to_connect_to, "", "") + " " + getSetting("ip") + ":" + getSetting("port"), PendingIntent.getActivity(context, 0, intent, 0));
		// FLAG_ONGOING_EVENT keeps the notification until CancelNotificationBar removes it.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		mManager.notify(APP_ID, notification);
	}

	/**
	 * Runs on a worker thread from RequestInfo. "helper2" is split on " - ". Two or three parts
	 * give artist, track and optional album. More parts, as in "A - B - C - D", mean a name
	 * contains the separator, so the three values are requested separately. A single part leaves
	 * the fields unchanged.
	 */
	private void setCurrentSong(Foovar foo) {

		if (foo != null) {
			String[] splittedHelper = foo.getField("helper2").split(" - ");

			if (splittedHelper.length > 1 && splittedHelper.length <= 3) {
				if (foo != null){
					try{
						this.artist = splittedHelper[0];
						this.track = splittedHelper[1];
						this.album = splittedHelper.length > 2 ? splittedHelper[2] : "";
						
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}else if (splittedHelper.length > 3){
				Song song = null;
				if (foo != null){
					song = Fb2kAPI.requestCurrentAlbumArtistTrack(foo);
				}
				if (song != null){
					this.artist = song.getArtist();
					this.track = song.getTrack();
					this.album = song.getAlbum();
				}
			}
		}
	}

	/**
	 * Copies artist, title and album from the Song; the catch covers a null song.
	 */
	public void setCurrentSong(Song song) {
		try{
			this.artist = song.artist;
			this.track = song.title;
			this.album = song.album;
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void setCurrentCodec(){
		setCurrentCodec(this.mFoo);
	}

	private void setCurrentCodec(Foovar foo){
		this.codec = foo.getField("codec");
	}

	private void setCurrentItemLength() {
		setCurrentItemLength(this.mFoo);
	}

	/**
	 * A length that is not a number becomes 0 and is shown as "00:00".
	 */
	private void setCurrentItemLength(Foovar foo) {
		int trackLength = 0;
		try {
			trackLength = Integer.parseInt(foo.getField("trackLength"));
		} catch (NumberFormatException e) {
			trackLength = 0;
			e.printStackTrace();
		}

		this.itemLength = trackLength;
		this.itemLengthInMinutesAndSeconds = TransformIntoMinutesAndSeconds(this.itemLength);
	}	

	private void setCurrentVolume() {
		setCurrentVolume(this.mFoo);
	}

	/**
	 * A volume that is not a number falls back to 50.
	 */
	private void setCurrentVolume(Foovar foo) {

		try {
			this.volume = Integer.parseInt(foo.getField("volume"));
		} catch (NumberFormatException e) {
			this.volume = 50;
			e.printStackTrace();
		}
	}	

	/**
	 * Only itemLength changes; itemLengthInMinutesAndSeconds is left as it was.
	 */
	private void setItemLength(int itemLength) {

		this.itemLength = itemLength;
		int seconds = itemLength;
		int minutes = seconds/60;
		seconds = seconds % 60;

		if (seconds < 10) {
			String total = minutes + ":0" + seconds;
		} else {
			String total = minutes + ":" + seconds;
		}
	}

	private void setCurrentTime() {
		setCurrentTime(this.mFoo);
	}

	/**
	 * elapsedTime is in seconds; a value that is not a number resets it to 0.
	 */
	private void setCurrentTime(Foovar foo) {
		try {
			this.currentTime = Integer.parseInt(foo.getField("elapsedTime"));
		} catch (NumberFormatException e) {
			this.currentTime = 0;
			e.printStackTrace();
		}
	}

	public void setCurrentTime(long currentTime) {
		this.currentTime = (int) currentTime;
		int seconds = (int) currentTime/1000;
		seconds = seconds % 60;
	}

	/**
	 * Stops the counter, shows time against the item length and restarts the counter backdated by
	 * time seconds when playing, e.g. 42 starts it at uptime minus 42000 ms.
	 */
	public void setTime(int time) {
		if (mSB != null) {
			mSB.stopCounter();
			mSB.updateProgress(time, getItemLength());
			if (getPlayingState() == PlayControl.PLAYING) {
				mSB.startCounter(SystemClock.uptimeMillis() - (time * 1000L));
			}

		}
	}

	public void setSongsInPlaylist() {
		setSongsInPlaylist(this.mFoo);
	}

	/**
	 * Reads the two fields from the last reply held by foo and parses them off the UI thread in
	 * ProcessPlaylist.
	 */
	public void setSongsInPlaylist(Foovar foo) {
		String[] pL = {foo.getField("playlist"), foo.getField("playlists")};
		new ProcessPlaylist().execute(pL);
	}
	
	/**
	 * Expects a JSON object whose "js" array holds {name, count} entries, and rebuilds mPlaylists
	 * from it. On a parse error the flag goes false, and mPlaylists keeps only the entries built
	 * before the failure.
	 */
	private void setPlaylists(String playlistsString){
		
		try {
			this.playlists = new JSONObject(playlistsString).getJSONArray("js");
			setPlaylistIsUpdated(true);
			mPlaylists = new ArrayList<PlaylistManageFragment.PlaylistHolder>();
			
			for (Integer i = 0; i < this.playlists.length(); i++){
				PlaylistManageFragment.PlaylistHolder playlist = new PlaylistManageFragment.PlaylistHolder();
				playlist.playlist_name = Foovar.removeXMLentities(((JSONObject) this.playlists.get(i)).getString("name"));
				playlist.item_count = ((JSONObject) this.playlists.get(i)).getString("count");
				mPlaylists.add(playlist);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			setPlaylistIsUpdated(false);
		}
	}
	
	/**
	 * Copies nine option keys. The flag ends up reflecting the last key, "ic": a later success
	 * sets it true again. mCurrent_playlist is parsed in every iteration, so on the first call it
	 * fails after "t" is stored, because "pa" is not in the map yet.
	 */
	private void setPlaylistOptions(JSONObject playlist){
		String[] playlistOpts = { "t", "pa", "pp", "page", "pages", "foc", "ip", "ipp", "ic"};
		
		for (Integer i = 0; i < playlistOpts.length; i++){
			try {
				this.playlistOptions.put(playlistOpts[i], playlist.getString(playlistOpts[i]));
				this.mCurrent_playlist = Integer.parseInt(this.playlistOptions.get("pa"));
				setPlaylistIsUpdated(true);
			} catch (Exception e) {
				e.printStackTrace();
				setPlaylistIsUpdated(false);
			} 
		}
	}

	/**
	 * Sets the seconds value only; the progress counter is not touched.
	 */
	public void updateCurrentTime(int time) {
		this.currentTime = time;
	}

	private void setCurrentPlayBackOrder() {
		setCurrentPlayBackOrder(this.mFoo);
	}

	/**
	 * An order that is not a number falls back to 0.
	 */
	private void setCurrentPlayBackOrder(Foovar foo) {
		try {
			this.playBackOrder = Integer.parseInt(foo.getField("order"));
		} catch (NumberFormatException e) {
			this.playBackOrder = 0;
			e.printStackTrace();
		}
	}

	/**
	 * Sent with DONT_REFRESH; the listener is told right away.
	 */
	public void setPlayBackOrder(int order) {
		this.playBackOrder = order;
		String[] params = {"PlaybackOrder", String.valueOf(order), "null", "NoResponse", DONT_REFRESH};
		new SendRequest().execute(params);

		mListener.onPlaybackOrderChanged(order);
	}

	/**
	 * Cycles 0 to 6 and wraps, e.g. 6 becomes 0.
	 */
	public void togglePlayBackOrder() {
		setPlayBackOrder((getPlayBackOrder() + 1 <= 6) ? getPlayBackOrder() + 1
				: 0);
	}

	/**
	 * "" and "?" count as 0. A comma decimal such as "3,5" becomes 3.5 and is floored to 3; text
	 * that is not a number gives 0.
	 */
	private int getRatingFromFoovar(Foovar foo){

		String rating = foo.getField("nowPlayingRating");

		String stars = String.valueOf(rating);
		if (stars.equals("")) {
			stars = "0";
		}

		if (stars.equals("?")) {
			stars = "0";
		}

		int iRating = 0;

		Float fRating;
		if (stars != null && stars != "" && !stars.equals("0")) {
			try {
				fRating = Float.parseFloat(stars.replace(',', '.'));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				fRating = 0.0f;
			}
			iRating = (int) FloatMath.floor(fRating);
		}
		
		return iRating;
	}

	private void setCurrentRating() {
		setCurrentRating(this.mFoo);
	}

	private void setCurrentRating(Foovar foo) {
		this.rating = getRatingFromFoovar(foo);
	}

	/**
	 * Same conversion as getRatingFromFoovar without the catch: text that is not a number, such as
	 * "abc", throws NumberFormatException to the caller, and null throws before any check.
	 */
	public static int ParseRating(String rating){
		String stars = rating;

		if (stars.equals("")) {
			stars = "0";
		}

		if (stars.equals("?")) {
			stars = "0";
		}

		int iRating = 0;

		Float fRating;
		if (stars != null && stars != "" && !stars.equals("0")) {
			fRating = Float.parseFloat(stars.replace(',', '.'));
			iRating = (int) FloatMath.floor(fRating);
		}
		return iRating;
	}


	/**
	 * Round-trips the int through ParseRating, so the stored value equals the argument; the
	 * listener gets the argument.
	 */
	private void setCurrentRating(int rating) {
		this.rating = PlayControl.ParseRating(String.valueOf(rating));
		mListener.onRatingChanged(rating);
	}

	/**
	 * Negative ratings are ignored entirely.
	 */
	public void setRating(int rating) {
		if (rating >= 0) {
			this.rating = rating;
			if (this.mSong != null) {
				this.mSong.rating = rating;
			}

			mListener.onRatingChanged(rating);
		}
	}

	private void setCurrentPlayingState() {
		setCurrentPlayingState(this.mFoo);
	}		

	/**
	 * isPlaying "0" with isPaused "0" is STOPED. isPlaying "0" with any other isPaused is PAUSED.
	 * isPlaying "1" is PLAYING whatever isPaused says, and any other value is UNKNOWN. The counter
	 * is stopped here but started by RequestInfo.
	 */
	private void setCurrentPlayingState(Foovar foo) {
		String isPlaying = foo.getField("isPlaying");
		String isPaused = foo.getField("isPaused");

		if (isPlaying.equals("0")) {
			if (isPaused.equals("0")) {

				this.playingState = STOPED;
			} else {
				this.playingState = PAUSED;
			}
			try {
				mSB.stopCounter();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (isPlaying.equals("1")) {
			this.playingState = PLAYING;
		} else {
			this.playingState = UNKNOWN;
		}
	}

	/**
	 * The previous state given to the listener is made up as the opposite state (PLAYING for
	 * stopped or paused, PAUSED for playing), not read from the old field. Other values are only
	 * stored.
	 */
	public void setPlayingState(int playing_status, int elapsed) {
		this.playingState = playing_status;

		switch (playing_status) {
		case PlayControl.STOPED:
		case PlayControl.PAUSED:
			try {
				mSB.stopCounter();
				mListener.onPlayStatusChanged(this.playingState, PlayControl.PLAYING, this.artist);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case PlayControl.PLAYING:
			setTime(elapsed);
			mListener.onPlayStatusChanged(this.playingState, PlayControl.PAUSED, this.artist);

			break;
		}
	}
	/**
	 * Same mapping as setCurrentPlayingState, without touching the instance.
	 */
	public static int getPlayingState(Foovar foo){
		String isPlaying = foo.getField("isPlaying");
		String isPaused = foo.getField("isPaused");

		if (isPlaying.equals("0")) {
			if (isPaused.equals("0")) {

				return STOPED;
			} else {
				return PAUSED;
			}
		} else if (isPlaying.equals("1")) {
			return PLAYING;
		} else {
			return UNKNOWN;
		}
	}
	
	public static String getVolume(Foovar foo){
		String vol = foo.getField("volume");
		return vol;
	}

	private void setAlbumArtURL() {
		setAlbumArtURL(this.mFoo);
	}

	private void setAlbumArtURL(Foovar foo) {
		this.albumArtUrl = foo.getField("albumArt");
	}

	/**
	 * Notifies the listener; the catch covers a null mListener.
	 */
	private void setSAC(int SAC) {

		try {
			this.SAC = SAC;

			boolean sac_state = (SAC != 0) ? true : false;

			mListener.onSACChanged(sac_state);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setVolume(int volume) {
		this.volume = volume;
		mListener.onVolumeChanged(volume);}

	private void setOldURL(String oldurl) {
		this.oldURL = oldurl;
	}
	
	/**
	 * parseInt on a missing "ipp" throws NumberFormatException, which reaches the caller.
	 */
	private void setPlaylistItemsPerPage(){
		this.playlistItemsPerPage = Integer.parseInt(getPlaylistOption("ipp"));
	}

	/**
	 * A server page of 0 is stored as 1; a missing "page" throws NumberFormatException to the
	 * caller.
	 */
	private void setCurrentPage() {

			this.mCurrent_page = ((Integer.parseInt(getPlaylistOption("page")) == 0) ? 1: Integer.parseInt(getPlaylistOption("page")));
	}

	private void setCurrentPage(int page) {
		this.mCurrent_page = ((page == 0) ? 1
				: page);
	}

	/**
	 * Zero pages is stored as 1, so the adapter always sees at least one page.
	 */
	private void setNumberOfPages() {
			this.mNumber_of_pages = Integer.parseInt(getPlaylistOption("pages")) == 0 ? 1 : Integer.parseInt(getPlaylistOption("pages"));
	}

	/**
	 * A missing or non-numeric "ip" gives 0.
	 */
	private void setItemPlaying() {
		try {
			this.itemPlaying = Integer.parseInt(getPlaylistOption("ip"));
		} catch (NumberFormatException e) {
			this.itemPlaying = 0;
		}
	}

	public void setUpdatePlaylist(boolean set) {
		this.updatePlaylist = set;
	}
	
	public void setUpdateMediaLibraryBrowserList() {
		this.updateMediaLibraryBrowserList = true;
	}

	public void setUpdateMediaLibraryBrowserList(boolean set){
		this.updateMediaLibraryBrowserList = set;
	}
	
	public void setPlaylistIsUpdated(boolean playlistIsUpdated){
		this.playlistIsUpdated = playlistIsUpdated;
	}

	public void setPositionInPlaylist(int position) {
		positionInPlaylist = position;
	}

	/**
	 * Asks for playlist.json with no command. The REFRESH flag makes SendPlaylistRequest follow
	 * with RequestPlaylist, which rebuilds the adapter and notifies the listener.
	 */
	public void RefreshPlaylist() {
		new SendPlaylistRequest().execute(new String[]{null, null, null, "playlist.json", PlayControl.REFRESH});
	}


	/**
	 * Returns, in resource order, the keys in the array whose boolean preference is on.
	 */
	private List<String> getMetadataPreferences(int array){
		List<String> enabled_md_string_resources = new ArrayList<String>();

		String[] metadata_array = this.context.getResources().getStringArray(array);
		
		for (String metadata : metadata_array){
			if (Preferences.getBooleanPreference(metadata, this.context)){
				enabled_md_string_resources.add(metadata);
			}
		}

		return enabled_md_string_resources;
	}
	
	/**
	 * Applies the same filter but returns the display strings. The two arrays must have the same
	 * length and order, because index i of one is paired with index i of the other.
	 */
	private List<String> getMetadataPreferences(int array, int string_array){
		List<String> enabled_md_string_resources = new ArrayList<String>();

		String[] metadata_array = this.context.getResources().getStringArray(array);
		String[] metadata_array_strings = this.context.getResources().getStringArray(string_array);
		
		for (int i = 0; i < metadata_array.length; i++){
			String metadata = metadata_array[i];
			String metadata_string = metadata_array_strings[i];
			
			if (Preferences.getBooleanPreference(metadata, this.context)){
				enabled_md_string_resources.add(metadata_string);
			}
		}

		return enabled_md_string_resources;
	}

	/**
	 * Cancels the first task of each list and clears the lists. Then stops AlbumArtService and
	 * sets cancelled so a running ProcessPlaylist drops its adapter.
	 */
	private void cancelCurrentRequests() {
		if (asyncTasksList.size() > 0) {
			AsyncTask currentAsyncTask = asyncTasksList.get(0);
			currentAsyncTask.cancel(true);

			asyncTasksList.clear();
		}
		if (asyncListAlbumDownloader.size() > 0) {
			AsyncTask currentAsyncTaskAlbumDownloader = asyncListAlbumDownloader
					.get(0);
			currentAsyncTaskAlbumDownloader.cancel(true);
			asyncListAlbumDownloader.clear();
		}

		if (asyncPlaylistRequest.size() > 0) {
			AsyncTask currentAsyncPlaylistRequest = asyncPlaylistRequest.get(0);
			currentAsyncPlaylistRequest.cancel(true);

			asyncPlaylistRequest.clear();
		}
		Intent albumArtintent = new Intent(this.context, AlbumArtService.class);
		this.context.stopService(albumArtintent);
		this.cancelled = true;
	}

	/**
	 * Missing settings read as "0".
	 */
	private String getSetting(String setting) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(setting, "0");
	}

	/**
	 * With an empty old_ the resource text is returned unchanged; otherwise every occurrence of
	 * old_ is replaced by new_.
	 */
	private String getTrans(int string, String old_, String new_) {
		String in = context.getResources().getString(string);
		String out;
		if (old_.equals("")) {
			out = in;
		} else {
			out = in.replace(old_, new_);
		}
		return out;
	}

	public String getCurrentTimeInMinutesAndSeconds() {
		String out = TransformIntoMinutesAndSeconds(this.getCurrentTime());
		return out;
	}

	public String getItemLengthInMinutesAndSeconds() {
		return this.itemLengthInMinutesAndSeconds;
	}

	/**
	 * Minutes are not wrapped into hours: 125 gives "02:05", 3725 gives "62:05".
	 */
	public static String TransformIntoMinutesAndSeconds(int time) {
		int seconds = time;
		int minutes = seconds/60;
		seconds = seconds % 60;

		String out = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
		return out;
	}

	public void setAppIsStopped(boolean isStopped) {
		this.appIsStopped = isStopped;
	}

	public boolean getAppIsStopped(){
		return this.appIsStopped;
	}

	/**
	 * Marks the Foovar disconnected, stops the counter, unregisters both receivers so no further
	 * pushes arrive, and tells the listener.
	 */
	public void setIsDisconnected(){
		if (mFoo != null){
			mFoo.setIsConnected(false);
		}

		if (mSB != null){
			mSB.stopCounter();
		}
		unRegisterPoolingService();
		unRegisterAlbumArtSevice();

		if (mListener != null){		
			mListener.onDisconnectedFromServer();
		}
	}

	/**
	 * Any exception, such as mFoo being null after Destroy, is reported as not connected.
	 */
	public boolean CheckConnection(){
		try {
			mFoo.isConnected();
			connected = mFoo.getIsConnected();
			return connected;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean IsConnected(){
		try {
			return mFoo.getIsConnected();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * -1 means the state could not be read.
	 */
	public int getState(){
		try{
			return mFoo.getState();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Gives text such as "Title - Artist (01:05/03:20)". Before the first RequestInfo the length
	 * part reads "null".
	 */
	public String getDefaultTitle() {
		String out = this.getCurrentTitle() + " - " + this.getCurrentArtist() + " (" + getCurrentTimeInMinutesAndSeconds() + "/" + getItemLengthInMinutesAndSeconds() + ")";
		return out;
	}

	public String[] getDefaultTitleActionBar() {
		String [] out = {this.getCurrentTitle(), this.getCurrentArtist(), getCurrentTimeInMinutesAndSeconds() + "/" + getItemLengthInMinutesAndSeconds()};
		return out;
	}

	/**
	 * 0 matches View.VISIBLE; any other value hides the library loader.
	 */
	public void setMediaLibraryBrowserLoaderVisibility(int visibility) {		
		if (visibility == 0){
			mListener.onStartLoading(MainActivity.MEDIA_LIBRARY);
		}else{
			mListener.onStopLoading(MainActivity.MEDIA_LIBRARY);
		}
	}

	/**
	 * The counter is stopped before mSB is dropped. After this, mFoo and server are null, so later
	 * calls must go through the null checks or catches in CheckConnection, IsConnected and
	 * getState.
	 */
	public void Destroy(){
		if (mSB != null){
			mSB.stopCounter();
			mSB = null;
		}
		unRegisterAlbumArtSevice();
		unRegisterPoolingService();
		mFoo = null;
		server = null;
	}

	public int getItemPlayingPaged(){
		return this.itemPlayingPaged;
	}

	/**
	 * Example: itemPlaying 57 on page 3 with 25 items per page gives 57 - 50 = 7.
	 */
	public void setItemPlayingPaged(){
		this.itemPlayingPaged = getItemPlaying()-((getCurrentPage() - 1) * getItemsPerPage());
	}

	public int getPlaylistElementsAmount(){
		return this.playlistElements;
	}

	/**
	 * Blocking; called from the doInBackground of the browse-and-play tasks. Reloads playlists,
	 * reads "pa" (from playlist_options.json for installer versions above 2, from the full
	 * playlist otherwise), then returns the current playlist's item count. Clearing
	 * playlistIsUpdated makes the next ShowPlaylist fetch again.
	 */
	public int requestPlaylistElementsAmount(){
		try {
			String playlistsString;
			playlistsString = Fb2kAPI.GetPlaylists(mFoo);
			setPlaylists(new JSONObject(playlistsString).getString("playlists"));
			
			try {
				if (Fb2kAPI.GetInstallerVersionCode(mFoo) > 2){
					String playlist_string = Fb2kAPI.GetJsonFile(mFoo, "playlist_options.json");
					playlistOptions = Fb2kAPI.getPlaylistOptions(playlist_string);
					mCurrent_playlist = Integer.parseInt(playlistOptions.get("pa"));
				}else{
					String playlist_string = Fb2kAPI.GetPlaylist(mFoo);
					playlistOptions = Fb2kAPI.getPlaylistOptions(playlist_string);
					mCurrent_playlist = Integer.parseInt(playlistOptions.get("pa"));
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			playlistElements = Integer.parseInt(((JSONObject) this.playlists.get(mCurrent_playlist)).getString("count"));
			
			setPlaylistIsUpdated(false);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return this.playlistElements;
	}

	/**
	 * Returns the index of the first playlist whose name matches exactly, or -1 when none matches,
	 * the reply is null or mFoo is null.
	 */
	public int existsPlaylist(String playlist_name){
		if (mFoo != null){
			playlists_string = Fb2kAPI.GetPlaylists(mFoo);
			int i = 0;
			if (playlists_string != null){
				ArrayList<String> playlistsNames = Fb2kAPI.getPlaylistsNamesWithoutCount(playlists_string);
				for(String name : playlistsNames){
					if (name.equals(playlist_name)){
						return i;
					}else{
						i++;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Blocking. Sends CreatePlaylist with playlistElements as the second parameter, reloads
	 * playlist.json into the cached state, then finds the new playlist's index by name through
	 * another request. Returns -1 when it is not found.
	 */
	public int createPlaylist(String playlist_name){
		Foovar foo = createFoovar(context, this.server);
		foo.sendRequest("CreatePlaylist", playlist_name, String.valueOf(this.playlistElements), "NoResponse");
		String playlistString = null;
		String playlistsString = null;
		foo.sendRequest(null, null, null, "playlist.json");

		try {
			playlistString = foo.getField("playlist");
			playlistsString = foo.getField("playlists");
			this.playlist = new JSONObject(playlistString).getJSONArray("js");
			JSONObject playlist = new JSONObject(playlistString);
			setPlaylistOptions(playlist);
			setPlaylists(playlistsString);
			setCurrentPage();
			setNumberOfPages();
			setItemPlaying();
			setPlaylistItemsPerPage();
			setItemPlayingPaged();
			setPlaylistIsUpdated(true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int playlist_position = existsPlaylist(playlist_name);
		
		return playlist_position;		
	}

	public boolean isMediaLibraryRoot() {
		boolean root;
		try {
			root = mLB.isRoot();
		} catch (Exception e) {
			e.printStackTrace();
			root = false;
		}
		return root;
	}

	public void setDontMovePlaylist(boolean b){
	}

	/**
	 * Receives PoolingService pushes. Nothing happens until mSong exists, i.e. after the first
	 * RequestInfo.
	 */
	private BroadcastReceiver pooling_service_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("action")) {
				int action;
				int playing_status;
				int previous_playing_status;
				Song pooling_song;
				int elapsed;
				int volume;
				int rating;

				Bundle extras = intent.getExtras();
				if (extras != null){
					action = extras.getInt("action");

					switch (action){
					case PoolingService.SONG_CHANGED:
					case PoolingService.TIME_CHANGED:
					case PoolingService.PLAYING_STATUS_CHANGED:
						pooling_song = (Song) extras.getParcelable("song");
						// For the same artist and title, time and status pushes update the counter
						// while SONG_CHANGED does nothing. A different song triggers a full
						// refresh marked as pooling, so running tasks are not cancelled.
						if (pooling_song != null && mSong != null){
							if (pooling_song.artist.equals(mSong.artist) && pooling_song.title.equals(mSong.title)){
								if (action == PoolingService.PLAYING_STATUS_CHANGED || action == PoolingService.TIME_CHANGED){
									setPlayingState(pooling_song.playing_status, pooling_song.elapsed);

									setTime(pooling_song.elapsed);
								}
							}else{

								setFromPooling();
								postNewSong();
							}
						}
						break;
					// A previous status of PAUSED or PLAYING only updates state and time; coming
					// from STOPED needs a full refresh because a new song may have started.
					case -1:
						previous_playing_status =  extras.getInt("previous_playing_status");
						playing_status = extras.getInt("playing_status");
						switch (previous_playing_status){
						case PAUSED:
						case PLAYING:
							elapsed = extras.getInt("elapsed");
							if (mListener != null){
								setPlayingState(playing_status, elapsed);
							}
							break;
						case STOPED:
							setFromPooling();
							postNewSong();
							break;
						}
						break;
					case PoolingService.VOLUME_CHANGED:
						volume = extras.getInt("volume");

						if (mListener != null){
							setVolume(volume);
						}
						break;
					case PoolingService.RATING_CHANGED:
						rating = extras.getInt("rating");
						if (mListener != null){
							setRating(rating);
						}
						break;
					case PoolingService.DISCONNECTED:
						// disconnected
						setIsDisconnected();
						break;
					}
				}
			}

		}

	};

	/**
	 * Forwards the path of a ready album art image to the listener; other reasons are ignored.
	 */
	private BroadcastReceiver album_art_service_receiver = new BroadcastReceiver() {
		// Called when the BroadcastReceiver gets an Intent it's registered to receive

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.hasExtra("reason")) {
				int reason;
				String album_art_path;

				Bundle extras = intent.getExtras();
				if (extras != null){
					reason = extras.getInt("reason");
					switch(reason){
					case AlbumArtService.ALBUM_ART_READY:
						album_art_path = extras.getString("album_art_path");
						mListener.onAlbumArtHasChanged(album_art_path);
						break;
					default:
						break;
					}
				}
			}
		}
	};
	
	/**
	 * Stores any value; only QUEUE_ITEMS_CMD and QUEUE_DEQUEUE_ITEMS_CMD change how the playlist
	 * tasks scroll.
	 */
	public void setLastCommand(int last){
		switch (last){
		case Foovar.QUEUE_ITEMS_CMD:
		case Foovar.QUEUE_DEQUEUE_ITEMS_CMD:
			this.last_command = last;
			break;
		default:
			this.last_command = last;
			break;
		}
	}

	/**
	 * The broadcast carries no "song" extra, so pooling_service_receiver here reads a null song
	 * and takes no action.
	 */
	public void SendBroadcast(){
		Intent broadcast = new Intent();
		broadcast.setAction(PoolingService.BROADCAST_ACTION);
		broadcast.putExtra("action", PoolingService.SONG_CHANGED);
		context.sendBroadcast(broadcast);
	}
	/**
	 * Starts AlbumArtService for the current URL; the result comes back through
	 * album_art_service_receiver.
	 */
	public void gatherAlbumArt() {
		Intent albumArtintent = new Intent(this.context, AlbumArtService.class);
		String url = this.albumArtUrl;
		albumArtintent.putExtra("request", Foovar.ALBUM_ART);
		albumArtintent.putExtra("param1", url);
		this.context.startService(albumArtintent);
	}

	public String getPath() {

		return Fb2kAPI.getPath(this.mFoo);
	}

	/**
	 * The literal "false" means no RequestInfo follows.
	 */
	public void clearPlaylist(){
		if (mFoo != null){
			new SendRequest().execute(new String[]{"EmptyPlaylist", "null", "null", "NoResponse", "false"});
		}
	}

	public String getCurrentSongPath(){
		return Fb2kAPI.getCurrentSongPath(mFoo);
	}

	public void gatherMetadata(int position_in_playlist){
		new GatherMetadata().execute(position_in_playlist);
	}

	public void getCurrentSongInfo() {
		new GatherMetadata().execute(itemPlaying);
	}

	/**
	 * The page offset counts a page 0 as the first page. Example: page 3, 25 per page, row 4 gives
	 * 25 * 2 + 4 = 54, which is also kept as the selected position.
	 */
	public int returnPositionInPlaylist(int position){
		Integer start_position = playlistItemsPerPage * (mCurrent_page - ((mCurrent_page == 0) ? 0 : 1));
		int position_in_playlist = position + start_position;
		this.positionInPlaylist = position_in_playlist;
		return position_in_playlist;
	}

	public void SortPlaylistBy(String sort_pattern, boolean descending){
		String[] params = {(descending ? "SortDescending" : "Sort"), sort_pattern, "null", "NoResponse", PlayControl.REFRESH};
		new SendRequest().execute(params);
	}

	public void SortPlaylistBy(String sort_pattern, int direction){
		String[] params = {"Sort", sort_pattern, "null", "NoResponse", PlayControl.REFRESH};
		new SendRequest().execute(params);
	}

	public String getArtist() {
		return artist;
	}
	
	public String getAlbum(){
		return album;
	}
	
	public String getTrack(){
		return track;
	}
	
	/**
	 * Unregistering a receiver that is not registered throws, which is swallowed; the flag is
	 * reset only on success.
	 */
	public void unRegisterPoolingService(){
		try{
			context.unregisterReceiver(pooling_service_receiver);
			pooling_receiver_registered = false;
		}catch (Exception e){
		
		}
	}
	
	public void unRegisterAlbumArtSevice(){
		try{
			context.unregisterReceiver(album_art_service_receiver);
			album_receiver_registered = false;
		}catch (Exception e){
		
		}
	}
	
	/**
	 * The playlist counts as unchanged only when "ic", "page", "pages" and "ipp" all match the
	 * stored options. A missing key makes it count as changed. mPlaylist_options must not be null.
	 */
	public boolean needsToRequestPlaylist(JSONObject playlist){
		boolean needs_to_request_playlist = true;
		try {
			if (playlist.get("ic").equals(this.mPlaylist_options.get("ic")) && playlist.get("page").equals(this.mPlaylist_options.get("page")) && playlist.get("pages").equals(this.mPlaylist_options.get("pages")) && playlist.get("ipp").equals(this.mPlaylist_options.get("ipp"))){
				needs_to_request_playlist = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return needs_to_request_playlist;
	}
	
	/**
	 * Fetches only the playlist options. The first run always counts as changed. When nothing
	 * changed, only the playing item and page are updated on the existing mAdapter, which must
	 * already exist.
	 */
	private class UpdatePlaylist extends AsyncTask<Void, Void, Boolean> {
		Foovar fooPlay = createFoovar(context, server);
		JSONObject playlist_options = null;
		
		@Override
		protected Boolean doInBackground(Void... requests) {

			String playlist_options_string = Fb2kAPI.getPlaylistOptionsString(fooPlay);
			Boolean playlist_has_changed = false;
			try {
				playlist_options = new JSONObject(playlist_options_string);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			// With no previous options there is nothing to compare, so the playlist is treated as
			// changed.
			if (mPlaylist_options == null){
				mPlaylist_options = playlist_options;
				playlist_has_changed = true;
			}else{
				playlist_has_changed = needsToRequestPlaylist(playlist_options);
				mPlaylist_options = playlist_options;
			}
			return playlist_has_changed;
		}

		@Override
		protected void onPostExecute(Boolean playlist_has_changed) {
			if (playlist_has_changed){
				if (getUpdatePlaylist() && request_playlist){
					asyncPlaylistRequest.add(new RequestPlaylist().execute());
				}else if (!getUpdatePlaylist()){
					setPlaylistIsUpdated(false);
				}
				request_playlist = true;
			}else{
				//reset the request_playlist to true
				request_playlist = true;
				

				mListener.onPlaylistsListUpdated(mPlaylists, mCurrent_playlist);

				// sets the currently playing item
				try {
					itemPlaying = Integer.parseInt(mPlaylist_options.getString("ip"));
				} catch (NumberFormatException e) {
					itemPlaying = 0;
					e.printStackTrace();
				} catch (JSONException e) {
					itemPlaying = 0;
					e.printStackTrace();
				}

				// Same arithmetic as setItemPlayingPaged, using the fields directly.
				itemPlayingPaged = itemPlaying-((mCurrent_page - 1) * playlistItemsPerPage);
				int position_in_pl;
				switch (last_command){
					default:
						position_in_pl = itemPlaying;
						break;
					case Foovar.QUEUE_ITEMS_CMD:
					case Foovar.QUEUE_DEQUEUE_ITEMS_CMD:
						position_in_pl = mPlaylist_scroll;
						last_command = -1;
						break;
				}
				try {
					mAdapter.setCurrentPage(Integer.parseInt(playlist_options.getString("page")));


				} catch (NumberFormatException e) {
					mAdapter.setCurrentPage(1);
					e.printStackTrace();
				} catch (JSONException e) {
					mAdapter.setCurrentPage(1);
					e.printStackTrace();
				}
				
				mAdapter.setItemsPerPage(playlistItemsPerPage);

				// A cancelled task still hides the loader but does not move the playing row or
				// notify the listener.
				if (!this.isCancelled()){
					mAdapter.setPlayingItem(position_in_pl);

					mListener.onPlaylistChanged(mAdapter, position_in_pl, mCurrent_page, playlistItemsPerPage, getCurrentPlaylistNameWithCount());
					setPlaylistIsUpdated(true);
				}
				mListener.onStopLoading(MainActivity.PLAYLIST);
			}



		}

		@Override
		protected void onPreExecute() {
			isLocked = true;
		}

		@Override
		protected void onCancelled() {
			fooPlay.Cancel();
		}
	}

	/**
	 * Builds its own Foovar from the selected server instead of using the one passed in, and reads
	 * the control version only when connected.
	 */
	private class CheckConnection extends AsyncTask<Foovar, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Foovar... data) {
			Foovar foo = createFoovar(context, null);
			boolean connected = false;
			if (foo == null){
				connected = false;
			}else{
				
				if (foo.isConnected()){
					mHTTPControl_version = Fb2kAPI.GetHTTPControlVersion(foo);
				}
				connected = foo.connected();
			}

			return connected;
		}

		@Override
		protected void onPostExecute(Boolean connected) {
			if (connected == true){
				mListener.onEstablishedConnectionToServer(PlayControl.this);
			}else{
				mListener.onDisconnectedFromServer();
			}

			super.onPostExecute(connected);
		}
	}

	/**
	 * Each request uses a fresh Foovar, so mFoo is not changed. The text "null" in any slot
	 * becomes a Java null, and a fifth element of "true" makes onPostExecute start RequestInfo
	 * unless the task was cancelled.
	 */
	private class SendRequest extends AsyncTask<String[], Void, Boolean> {

		public SendRequest() {
		}

		@Override
		protected Boolean doInBackground(String[]... requests) {
			boolean songHasChanged;
			String[] request = requests[0];
			String command;
			String param1;
			String param2;
			String param3;

			if (request[0].equals("null")){
				command = null;
			}else{
				command = request[0];
			}

			if (request[1].equals("null")){
				param1 = null;
			}else{
				param1 = request[1];
			}

			if (request[2].equals("null")){
				param2 = null;
			}else{
				param2 = request[2];
			}

			if (request[3].equals("null")){
				param3 = null;
			}else{
				param3 = request[3];
			}

			if (request[4].equals("true")){
				songHasChanged = true;
			}else{
				songHasChanged = false;
			}


			// Returns false when no Foovar can be built, so no refresh follows.
			Foovar foo = PlayControl.createFoovar(context, server);
			if (foo != null){

				foo.sendRequest(command, param1, param2, param3);

				return songHasChanged;
			}else{
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean songHasChanged) {
			if (songHasChanged && !this.isCancelled()) {
				new RequestInfo().execute();
			}
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Unlike SendRequest this uses the shared mFoo, and it accepts real nulls as well as the text
	 * "null". When sending throws, mFoo is rebuilt and the request retried once; a second failure
	 * returns false.
	 */
	private class SendPlaylistRequest extends AsyncTask<String[], Void, Boolean> {

		String command;
		String param1;
		String param2;
		String param3;

		public SendPlaylistRequest() {
		}

		@Override
		protected Boolean doInBackground(String[]... requests) {
			boolean playlistHasChanged;
			String[] request = requests[0];

			if (request[0] == null || request[0].equals("null")){
				this.command = null;
			}else{
				this.command = request[0];
			}

			if (request[1] == null || request[1].equals("null")){
				this.param1 = null;
			}else{
				this.param1 = request[1];
			}

			if (request[2] == null || request[2].equals("null")){
				this.param2 = null;
			}else{
				this.param2 = request[2];
			}

			if (request[3] == null || request[3].equals("null")){
				this.param3 = null;
			}else{
				this.param3 = request[3];
			}

			if (request[4].equals("true")){
				playlistHasChanged = true;
			}else{
				playlistHasChanged = false;
			}



			try {
				mFoo.sendRequest(this.command, this.param1, this.param2, this.param3);
			} catch (Exception e){
				e.printStackTrace();
				try{
					mFoo = createFoovar(context, server);
					mFoo.sendRequest(this.command, this.param1, this.param2, this.param3);
				} catch (Exception e2){
					e2.printStackTrace();
					return false;
				}
			}
			
			return playlistHasChanged;
		}

		@Override
		protected void onPostExecute(Boolean playlistHasChanged) {
			if (playlistHasChanged && !this.isCancelled()) {
				asyncPlaylistRequest.add(new RequestPlaylist().execute());
			}

			// Queue-changing commands also refresh the queue view and the library browser,
			// whatever the refresh flag said.
			if (command != null && (command.equals("FlushQueue") || command.equals("QueueItems") || command.equals("DequeueItems"))){
				RefreshQueue();
				RefreshMediaLibraryBrowser();
			}
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Parses playlist and playlists JSON off the UI thread and builds a new adapter, one Song per
	 * "js" entry (track, artist, album, len, rating, queued). A set cancelled flag drops the
	 * adapter, and the flag is cleared after the loop, including when it was set before the task
	 * started.
	 */
	private class ProcessPlaylist extends AsyncTask<String[], Void, NewPlaylistAdapter> {

		@Override
		protected NewPlaylistAdapter doInBackground(String[]... params) {
			isProcessingPlaylist = true;
			
			String playlistString = params[0][0];
			String playlistsString = params[0][1];
			try {
				JSONObject playlist = new JSONObject(playlistString);
				setPlaylistOptions(playlist);
				setPlaylists(playlistsString);
				setCurrentPage();
				setNumberOfPages();
				setItemPlaying();
				setPlaylistItemsPerPage();
				setItemPlayingPaged();
				setPlaylistIsUpdated(true);
				PlayControl.this.playlist = playlist.getJSONArray("js");

				mAdapter = new NewPlaylistAdapter(context, getItemPlaying(), getCurrentTitle(), getCurrentPage(), getItemsPerPage());

				for (Integer i = 0; i < PlayControl.this.playlist.length(); i++) {
					if (cancelled){
						mAdapter = null;
						break;
					}
					Song song = new Song(((JSONObject) PlayControl.this.playlist.get(i)).getString("track"), ((JSONObject) PlayControl.this.playlist.get(i)).getString("artist"), ((JSONObject) PlayControl.this.playlist.get(i)).getString("album"));
					song.length = Song.convertTimeToInt(((JSONObject) PlayControl.this.playlist.get(i)).getString("len"));
					song.rating = Song.convertRatingToInt(((JSONObject) PlayControl.this.playlist.get(i)).getString("rating"));
					song.queue = ((JSONObject) PlayControl.this.playlist.get(i)).getString("queued");
					song.position_in_playlist = NewPlaylistAdapter.getPositionInPlaylist(playlistItemsPerPage, mCurrent_page, i);
					mAdapter.addItem(song);
				}
				cancelled = false;

			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return mAdapter;
		}

		@Override
		protected void onPostExecute(NewPlaylistAdapter mAdapter) {
			// A null adapter, from a JSON error or cancellation, only hides the loader.
			if (mAdapter == null) {
				mListener.onStopLoading(MainActivity.PLAYLIST);
				return;
			}
			int position_in_pl;
			switch (last_command){
			default:
				position_in_pl = getItemPlaying();
				break;
			case Foovar.QUEUE_ITEMS_CMD:
			case Foovar.QUEUE_DEQUEUE_ITEMS_CMD:
				position_in_pl = mPlaylist_scroll;
				last_command = -1;
				break;
			}

			mAdapter.setCurrentPosition(position_in_pl);
			mAdapter.setCurrentPage(mCurrent_page);
			mAdapter.setNumberOfPages(mNumber_of_pages);
			mAdapter.setItemsPerPage(playlistItemsPerPage);
			mAdapter.setPlaylistName(getCurrentPlaylistNameWithCount());
			
			mListener.onPlaylistChanged(mAdapter, position_in_pl, mCurrent_page, playlistItemsPerPage, getCurrentPlaylistNameWithCount());
			mListener.onPlaylistsListUpdated(mPlaylists, mCurrent_playlist);
			setPlaylistIsUpdated(true);
			mListener.onStopLoading(MainActivity.PLAYLIST);
			isProcessingPlaylist = false;
			asyncPlaylistRequest.clear();
		}

		@Override
		protected void onPreExecute() {
			mListener.onStartLoading(MainActivity.PLAYLIST);
		}

		@Override
		protected void onCancelled() {
		}

	}
	
	/**
	 * Rebuilds the Song list from the cached playlist JSON without a request. An absent playlist
	 * gives an empty list and a parse error gives null.
	 */
	private class FillPlaylist extends AsyncTask<Void, Void, ArrayList<Song>> {

		@Override
		protected ArrayList<Song> doInBackground(Void... params) {
			try {
				ArrayList<Song> songs = new ArrayList<Song>();
				if (playlist != null){
				for (Integer i = 0; i < PlayControl.this.playlist.length(); i++) {
					Song song = new Song(((JSONObject) PlayControl.this.playlist.get(i)).getString("track"), ((JSONObject) PlayControl.this.playlist.get(i)).getString("artist"), ((JSONObject) PlayControl.this.playlist.get(i)).getString("album"));
					song.length = Song.convertTimeToInt(((JSONObject) PlayControl.this.playlist.get(i)).getString("len"));
					song.rating = Song.convertRatingToInt(((JSONObject) PlayControl.this.playlist.get(i)).getString("rating"));
					song.queue = ((JSONObject) PlayControl.this.playlist.get(i)).getString("queued");
					song.position_in_playlist = NewPlaylistAdapter.getPositionInPlaylist(playlistItemsPerPage, mCurrent_page, i);
					songs.add(song);
				}
				}
				return songs;
				
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Song> songs) {
			mAdapter = new NewPlaylistAdapter(context, getItemPlaying(), getCurrentTitle(), getCurrentPage(), getItemsPerPage());
			mAdapter.addItems(songs);

			int position_in_pl;
			switch (last_command){
			default:
				position_in_pl = getItemPlaying();
				break;
			case Foovar.QUEUE_ITEMS_CMD:
			case Foovar.QUEUE_DEQUEUE_ITEMS_CMD:
				position_in_pl = mPlaylist_scroll;
				last_command = -1;
				break;
			}

			mAdapter.setCurrentPosition(position_in_pl);
			mAdapter.setCurrentPage(mCurrent_page);
			mAdapter.setNumberOfPages(mNumber_of_pages);
			mAdapter.setItemsPerPage(playlistItemsPerPage);
			mAdapter.setPlaylistName(getCurrentPlaylistNameWithCount());
			
			mListener.onPlaylistChanged(mAdapter, position_in_pl, mCurrent_page, playlistItemsPerPage, getCurrentPlaylistNameWithCount());
			setPlaylistIsUpdated(true);
			mListener.onStopLoading(MainActivity.PLAYLIST);
		}

		@Override
		protected void onPreExecute() {
			mListener.onStartLoading(MainActivity.PLAYLIST);
		}
		
	}
	
	

	/**
	 * Fetches info.json and copies every now-playing field into the instance. The Foovar is made
	 * in onPreExecute on the UI thread. setCurrentSong runs in the background because it may need
	 * another request.
	 */
	private class RequestInfo extends AsyncTask<Void, Void, Boolean> {

		Foovar foo;

		@Override
		protected Boolean doInBackground(Void... requests) {

			String command = null;
			String param1 = null;
			String param2 = null;
			String param3 = "info.json";

			if (foo != null){
				foo.sendRequest(command, param1, param2, param3);
			}
			
			setCurrentSong(foo);
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean songHasChanged) {
			if (foo != null) {
				setCurrentCodec(foo);
				setCurrentTime(foo);
				setCurrentItemLength(foo);
				setCurrentVolume(foo);
				setCurrentPlayingState(foo);
				setCurrentRating(foo);
				setCurrentPlayBackOrder(foo);
				setAlbumArtURL(foo);
				
				// All three values share one try, so a bad "itemplaying" also leaves the page and
				// the items per page unchanged.
				try {
					itemPlaying = Integer.parseInt(foo.getField("itemplaying"));

					setCurrentPage(Integer.parseInt(foo.getField("page")));
					playlistItemsPerPage = Integer.parseInt(foo.getField("itemsPage"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				setItemPlayingPaged();

				// mSong is what the pooling receiver compares pushes against.
				mSong = new Song(track, artist, album, codec, currentTime, itemLength,
						volume, playingState, rating, playBackOrder);
				mListener.onSongChanged(mSong);
				if (playingState == PLAYING && mSB != null){
					mSB.startCounter(SystemClock.uptimeMillis() - (currentTime * 1000L));
				}

				// The art request starts only while playing or paused and when the URL changed.
				// Passing null first clears the old cover.
				if ((playingState == PLAYING || playingState == PAUSED) && !oldURL.equals(albumArtUrl)) {

					mListener.onAlbumArtHasChanged(null);
					Intent albumArtintent = new Intent(context, AlbumArtService.class);
					albumArtintent.putExtra("request", Foovar.ALBUM_ART);
					albumArtintent.putExtra("param1", albumArtUrl);
					context.startService(albumArtintent);

					if (albumArt != null){
						setOldURL(albumArt.getURL());
					}
				}

				new RequestQueue().execute();

				// Runs the playlist fetch only when the view wants updates and StartSong did not
				// clear request_playlist; the flag is then reset for the next refresh.
				if (getUpdatePlaylist() && request_playlist){
					asyncPlaylistRequest.add(new RequestPlaylist().execute());
				}else if (!getUpdatePlaylist()){
					setPlaylistIsUpdated(false);
				}
				if (!request_playlist)
					mListener.onStopLoading(MainActivity.PLAYLIST);
				//reset the request_playlist to true
				request_playlist = true;

				if (getUpdateMediaLibraryBrowserList()){
					new RequestMediaLibraryList().execute();
				}

				asyncTasksList.clear();
				isLocked = false;
				int refresh_time = 1;
				try{
					refresh_time = Integer.parseInt(Preferences.getStringPreference("poolingtime", context));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		protected void onPreExecute() {
			isLocked = true;
			foo = createFoovar(context, null);
		}

		@Override
		protected void onCancelled() {
			if (foo != null) {
				foo.Cancel();
			}
			isLocked = false;
		}

	}

	/**
	 * The Foovar is built when the task object is created, on the calling thread. The parsed JSON
	 * updates the shared state in the background, and onPostExecute hands the result to
	 * FillPlaylist.
	 */
	private class RequestPlaylist extends AsyncTask<Void, Void, String[]> {
		Foovar fooPlay = createFoovar(context, server);

		public RequestPlaylist() {
		}

		@Override
		protected String[] doInBackground(Void... params) {

			String playlistString;
			String playlistsString;

			String[] pL = new String[2];

			String command = null;
			String param1 = null;
			String param2 = null;
			String param3 = "playlist.json";

			fooPlay.sendRequest(command, param1, param2, param3);

			if (!isCancelled()) {
				pL[0] = fooPlay.getField("playlist");
				pL[1] = fooPlay.getField("playlists");

				try {
					playlistString = pL[0];

					playlistsString = pL[1];

					playlist = new JSONObject(playlistString).getJSONArray("js");

					JSONObject playlist = new JSONObject(playlistString);
					setPlaylistOptions(playlist);
					setPlaylists(playlistsString);
					
					setCurrentPage();
					setNumberOfPages();
					setItemPlaying();
					setPlaylistItemsPerPage();
					setItemPlayingPaged();
					setPlaylistIsUpdated(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return pL;
		}

		@Override
		protected void onPostExecute(String[] pL) {

			if (!this.isCancelled()) {
				mListener.onPlaylistsListUpdated(mPlaylists, mCurrent_playlist);
				new FillPlaylist().execute();
			}else{
				mListener.onStopLoading(MainActivity.PLAYLIST);
			}
		}

		@Override
		protected void onPreExecute() {
			try{
				mListener.onStartLoading(MainActivity.PLAYLIST);
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			fooPlay.Cancel();
		}

	}

	/**
	 * After removal the queue, playlist and library are all refreshed, since queued marks appear
	 * in each.
	 */
	private class RemoveSongFromQueue extends AsyncTask<Song, Void, Void>{
		Foovar foo = createFoovar(context, server);

		@Override
		protected Void doInBackground(Song... song) {
			Fb2kAPI.RemoveSongFromQueue(foo, song[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			RefreshQueue();
			RefreshPlaylist();
			RefreshMediaLibraryBrowser();
		}

	}

	/**
	 * Built with its own Foovar; a cancelled run only hides the playlist loader.
	 */
	private class RequestQueue extends AsyncTask<Void, Void, ArrayList<Song>> {
		Foovar foo = createFoovar(context, server);

		@Override
		protected ArrayList<Song> doInBackground(Void... params) {
			ArrayList<Song> queue = Fb2kAPI.GetQueue(foo);
			return queue;
		}

		@Override
		protected void onPostExecute(ArrayList<Song> queue) {
			if (!this.isCancelled()) {
				mListener.onQueueChanged(queue);
			}else{
				mListener.onStopLoading(MainActivity.PLAYLIST);
			}
		}

		@Override
		protected void onPreExecute() {
			try{
				mListener.onStartLoading(QUEUE);
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			foo.Cancel();
		}
	}

	/**
	 * Rebuilds the queue in the given order. The queue is flushed, then consecutive songs from the
	 * same playlist are queued in one QueueItems call. Playlists [0,0,2,0] give three calls,
	 * switching to 2 and back to 0. The playlist and page saved at the start are restored at the
	 * end.
	 */
	private class ReOrderQueueLegacy extends AsyncTask<ArrayList<Song>, Void, Void>{
		Foovar foo = createFoovar(context, server);
		int current_playlist = 0;
		int current_page = 0;
		int playlist_to_queue;
		int previous_playlist;

		public ReOrderQueueLegacy() {
		}

		@Override
		protected Void doInBackground(ArrayList<Song>... songs) {
			this.current_playlist = mCurrent_playlist;
			this.current_page = mCurrent_page;
			this.previous_playlist = current_playlist;

			Fb2kAPI.FlushQueue(foo);
			int i = 0;
			while (i < songs[0].size()){
				ArrayList<Integer> items_to_queue =  new ArrayList<Integer>();
				Song song = songs[0].get(i);
				items_to_queue.add(song.position_in_playlist);
				playlist_to_queue = song.playlist;
				i++;
				while (i < songs[0].size() && playlist_to_queue == songs[0].get(i).playlist){
					items_to_queue.add(songs[0].get(i).position_in_playlist);
					i++;
				}

				if (previous_playlist != playlist_to_queue){
					Fb2kAPI.ChangePlaylist(this.foo, playlist_to_queue);
					previous_playlist = playlist_to_queue;
				}
				// ArrayList.toString renders the positions as "[3, 7]".
				Fb2kAPI.QueueItems(foo, items_to_queue.toString());
			}

			Fb2kAPI.ChangePlaylist(this.foo, current_playlist);
			Fb2kAPI.ChangePlaylistPage(foo, this.current_page);

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			RefreshQueue();
			RefreshPlaylist();
			RefreshMediaLibraryBrowser();
		}

		@Override
		protected void onPreExecute() {
			try {
				mListener.onStartLoading(MainActivity.QUEUE);
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		
	}

	/**
	 * Switches to the song's playlist and page when needed and returns the song's row within that
	 * page. Example: position 57 with 25 per page gives page 2 + 1 = 3 and row 57 - 50 = 7.
	 */
	private class ShowSongInPlaylist extends AsyncTask<Song, Void, Integer>{
		Foovar foo = PlayControl.createFoovar(context, server);

		@Override
		protected Integer doInBackground(Song... songs) {
			Song song = songs[0];
			if (mCurrent_playlist != song.playlist){
				Fb2kAPI.ChangePlaylist(foo, song.playlist);
			}

			Integer page = (int) Math.ceil(song.position_in_playlist / playlistItemsPerPage) + 1;

			if ((mCurrent_playlist == song.playlist && mCurrent_page != page) || mCurrent_playlist != song.playlist){
				Fb2kAPI.ChangePlaylistPage(foo, page);
			}

			int pageOffset = (page == 0) ? 0 : 1;

			int positon_in_page = song.position_in_playlist - (playlistItemsPerPage * (page - pageOffset));

			return positon_in_page;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mListener.onSongInPlaylistShown(result);
			RefreshPlaylist();
		}

	}

	/**
	 * Same parsing as RequestPlaylist, but without any listener call.
	 */
	private class RequestPlaylistArrays extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Foovar foo = createFoovar(context, server);

			String playlistString;
			String playlistsString;

			String command = null;
			String param1 = null;
			String param2 = null;

			String param3 = "playlist.json";

			foo.sendRequest(command, param1, param2, param3);
			try {
				playlistString = foo.getField("playlist");

				playlistsString = foo.getField("playlists");

				playlist = new JSONObject(playlistString).getJSONArray("js");

				JSONObject playlist = new JSONObject(playlistString);
				setPlaylistOptions(playlist);
				setPlaylists(playlistsString);
				setCurrentPage();
				setNumberOfPages();
				setItemPlaying();
				setPlaylistItemsPerPage();
				setItemPlayingPaged();
				setPlaylistIsUpdated(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

	}

	/**
	 * After parsing, RefreshMediaLibraryBrowser fetches playlist.json again and passes it to the
	 * browser.
	 */
	private class RequestMediaLibraryList extends AsyncTask<Void, Void, Void> {

		public RequestMediaLibraryList() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			Foovar foo = createFoovar(context, server);

			String playlistString;
			String playlistsString;

			String command = null;
			String param1 = null;
			String param2 = null;
			String param3 = "playlist.json";

			foo.sendRequest(command, param1, param2, param3);
			try {
				playlistString = foo.getField("playlist");

				playlistsString = foo.getField("playlists");

				playlist = new JSONObject(playlistString).getJSONArray("js");

				JSONObject playlist = new JSONObject(playlistString);
				setPlaylistOptions(playlist);
				setPlaylists(playlistsString);
				setCurrentPage();
				setNumberOfPages();
				setItemPlaying();
				setPlaylistItemsPerPage();
				setItemPlayingPaged();
				setPlaylistIsUpdated(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			RefreshMediaLibraryBrowser();
		}
	}

	/**
	 * Shows the library loader, refreshes the cached playlist and hands the JSON array to mLB.
	 */
	private class UpdatePlaylistAndMediaLibraryBrowser extends AsyncTask<Void, Void, Void> {

		public UpdatePlaylistAndMediaLibraryBrowser() {
		}

		@Override
		protected void onPreExecute() {
			mListener.onStartLoading(MainActivity.MEDIA_LIBRARY);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Foovar foo = createFoovar(context, server);

			String playlistString;
			String playlistsString;

			String command = null;
			String param1 = null;
			String param2 = null;
			String param3 = "playlist.json";

			foo.sendRequest(command, param1, param2, param3);
			try {
				playlistString = foo.getField("playlist");

				playlistsString = foo.getField("playlists");

				playlist = new JSONObject(playlistString).getJSONArray("js");

				JSONObject playlist = new JSONObject(playlistString);
				setPlaylistOptions(playlist);
				setPlaylists(playlistsString);
				setCurrentPage();
				setNumberOfPages();
				setItemPlaying();
				setPlaylistItemsPerPage();
				setItemPlayingPaged();
				setPlaylistIsUpdated(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			mLB.UpdateMediaLibraryBrowser(getPlaylist());
		}

	}

	public int getHTTPControlVersion(){
		return mHTTPControl_version;
	}

	/**
	 * Builds metadata rows for one playlist position from four preference-filtered groups. Each
	 * enabled key is sent as a title-format field, e.g. "_md_artist" becomes "%artist%". Reply
	 * values are read back by key, with display names taken by index from the matching strings
	 * array.
	 */
	private class GatherMetadata extends AsyncTask<Integer, Void, MetaDataListAdapter> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected MetaDataListAdapter doInBackground(Integer... params) {

			int position_in_playlist = params[0];

			ArrayList<MetaDataHolder> metaDataHolders = new ArrayList<MetaDataHolder>();

			if (mFoo != null){
				int[] arrays = {R.array.song_info, R.array.playback_info, R.array.technical_info, R.array.location_info};
				int[] string_arrays = {R.array.song_info_strings, R.array.playback_info_strings, R.array.technical_info_strings, R.array.location_info_strings};

				for (int i = 0; i < arrays.length; i++){
					if (this.isCancelled()) return null;
					int array = arrays[i];
					int string_array = string_arrays[i];

					metadata_list = new ArrayList<Fb2kAPI.MetaDataField>();

					List<String> list = getMetadataPreferences(array);
					List<String> list_string = getMetadataPreferences(array, string_array);

					for (String metadata : list){
						Fb2kAPI.MetaDataField field = new Fb2kAPI.MetaDataField();
						field.key = metadata;
						field.foobar_md_field_name = metadata.replace("_md_", "%") + "%";
						metadata_list.add(field);
					}

					JSONObject jsonResponse;
					String metadata = new String();

					metadata = Fb2kAPI.getMetaData(mFoo, metadata_list, position_in_playlist);

					try {
						jsonResponse = new JSONObject(metadata);

						for (int j = 0; j < jsonResponse.length(); j++){

							// Reply index j is paired with the j-th enabled key, so the reply must
							// hold exactly one value per requested field.
							String key = list.get(j);
							String name = list_string.get(j);
							MetaDataHolder holder = new MetaDataHolder();
							holder.name = name;
							holder.value = jsonResponse.getString(key);
							holder.group = array;
							holder.id = context.getResources().getIdentifier(key, "string", context.getPackageName());

							metaDataHolders.add(holder);

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}

			MetaDataListAdapter metaDataAdapter = new MetaDataListAdapter(context.getApplicationContext(), R.layout.metadata_row, metaDataHolders);
			metaDataAdapter.setPositionInPlaylist(position_in_playlist);

			// Same page offset as returnPositionInPlaylist, giving the row within the current
			// page.
			Integer offset = (mCurrent_page == 0) ? 0 : 1;

			int positon_in_page = position_in_playlist - (playlistItemsPerPage * (mCurrent_page - offset));
			metaDataAdapter.setPositionInPage(positon_in_page);

			return metaDataAdapter;
		}

		@Override
		protected void onPostExecute(MetaDataListAdapter adapter) {
			mListener.onMetadataGathered(adapter);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		private ArrayList<Fb2kAPI.MetaDataField> metadata_list;

	}

	public void setPlaylistScroll(int position) {
		this.mPlaylist_scroll = position;
	}

	public void ShowSongInPlaylist(Song song) {
		new ShowSongInPlaylist().execute(song);
	}

	public void RefreshQueue() {
		new RequestQueue().execute();
	}

	public void RemoveSongFromQueue(Song song){
		new RemoveSongFromQueue().execute(song);
	}

	public void ReOrderQueueLegacy(ArrayList<Song> queue){
		new ReOrderQueueLegacy().execute(queue);
	}

	public void MoveSong(Song song, int delta){
		new MoveSong().execute(song.getPositionInPlaylist(), delta);
	}

	/**
	 * Parameters arrive as (position, rating) from RateSong(int, int).
	 */
	private class RateSelectedSong extends AsyncTask<Integer, Void, Void>{
		Foovar foo = createFoovar(context, server);

		@Override
		protected Void doInBackground(Integer... p) {
			Fb2kAPI.RateSelectedSong(foo, p[1], p[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			RefreshPlaylist();
		}

	}

	/**
	 * Arguments are (position in playlist, delta); only the queue is refreshed afterwards.
	 */
	public class MoveSong extends AsyncTask<Integer, Void, Void>{
		Foovar foo = createFoovar(context, server);

		@Override
		protected Void doInBackground(Integer... arguments) {
			Fb2kAPI.MoveElement(foo, arguments[0], arguments[1]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			RefreshQueue();
			super.onPostExecute(result);
		}

	}


	/**
	 * 
	 * Browse methods
	 * 
	 */

	public void AddFilesToPlaylist(String files){
		// Adding happens in AddFilesToPlaylist off the UI thread, with loader id -1.
		new AddFilesToPlaylist().execute(files);
	}

	public void AddFolderToPlaylist(String origin, boolean recursive){
		if (recursive){
			new AddFolderAndSubfoldersToPlaylist().execute(origin);
		}else{
			new AddFolderToPlaylist().execute(origin);
		}

	}

	/**
	 * Runs at once when the "enqueueAndPlayDialogDontShow" preference is set or the dialog was
	 * already answered. Otherwise it asks the listener to show the dialog, passing the folder
	 * under "folder".
	 */
	public void AddFolderAndSubfoldersToPlaylistAndPlay(String origin, boolean play_options_dialog_was_shown) {
		if (Preferences.getBooleanPreference("enqueueAndPlayDialogDontShow", this.context) || play_options_dialog_was_shown){
			new AddFolderAndSubfoldersToPlaylistAndPlay().execute(origin);
		}else{
			Bundle args = new Bundle();
			args.putString("folder", origin);
			mListener.onShowDialog(FileListFragment.ENQUEUE_AND_PLAY_ALL_DIALOG, args);
		}
	}

	public void Browse(String browse_url){
		new Browse().execute(browse_url);
	}

	public void BrowseAndPlay(String song){
		new BrowseAndPlay().execute(song);
	}
	
	public void BrowseAndPlayWholeFolder(String path, int song) {
		new BrowseAndPlayWholeFolder().execute(path, String.valueOf(song));
	}

	public void GetFilesList(){
		new GetFilesList().execute();
	}
	
	/**
	 * setMainActivity is called on every adapter before it reaches the listener.
	 */
	private BrowserAdapter createBrowserAdapter(JSONArray files, String parent_folder, String current_path){
		BrowserAdapter bAdapter = new BrowserAdapter(context, files, current_path, parent_folder);
		bAdapter.setMainActivity();
		return bAdapter;
	}
	
	private class AddFilesToPlaylist extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... files) {
			FileManager fM = new FileManager(context);
			for (String file : files){
				fM.addFileToPlaylist(file);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			mListener.onBrowseOperation();
			mListener.onStopLoading(-1);
		}

		@Override
		protected void onPreExecute() {
			mListener.onStartLoading(-1);
		}

		@Override
		protected void onCancelled() {
			mListener.onStopLoading(-1);
		}
		
	}

	private class AddFolderToPlaylist extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... folders) {
			FileManager fM = new FileManager(context);
			for (String folder : folders){
				fM.enqueueFolder(folder, false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			mListener.onBrowseOperation();
			mListener.onStopLoading(-1);
		}

		@Override
		protected void onPreExecute() {
			mListener.onStartLoading(-1);
		}

		@Override
		protected void onCancelled() {
			mListener.onStopLoading(-1);
		}
		
	}

	private class AddFolderAndSubfoldersToPlaylist extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... folders) {
			FileManager fM = new FileManager(context);
			for (String folder : folders){
				fM.enqueueFolder(folder, true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			mListener.onBrowseOperation();
			mListener.onStopLoading(-1);
		}

		@Override
		protected void onPreExecute() {
			mListener.onStartLoading(-1);
		}

		@Override
		protected void onCancelled() {
			mListener.onStopLoading(-1);
		}
		
	}

	/**
	 * Adds a folder tree and starts its first song. song_count, read before adding, is the index
	 * the new items start at, e.g. 12 existing items means index 12; with "clear_playlist" on it
	 * stays 0. It waits 750 ms, or 1500 ms with "slow_device_play_from_file", before onPostExecute
	 * starts playback.
	 */
	private class AddFolderAndSubfoldersToPlaylistAndPlay extends AsyncTask<String, Void, Void> implements DialogInterface.OnCancelListener{
		
		int song_count = 0;

		@Override
		protected Void doInBackground(String... folders) {
			FileManager fM = new FileManager(context);

			if (!Preferences.getBooleanPreference("clear_playlist", context)){
				song_count = requestPlaylistElementsAmount();
			}

			for (String folder : folders){
				fM.enqueueFolder(folder, true);
			}

			try {
				if (Preferences.getBooleanPreference("slow_device_play_from_file", context)){
					Thread.sleep(1500);
				}else{
					Thread.sleep(750);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			StartSong(song_count, PlayControl.FROM_FILE_BROWSER);
			mListener.onBrowseOperation();
			mListener.onStopLoading(-1);
		}

		@Override
		protected void onPreExecute() {
			mListener.onStartLoading(-1);
		}

		@Override
		protected void onCancelled() {
			mListener.onStopLoading(-1);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			this.cancel(true);
		}
		
	}

	/**
	 * With one parameter the file is added and the last item is played, e.g. 13 items gives index
	 * 12; a second parameter gives the count directly. Source 4 matches no FROM_ constant, so
	 * StartSong clears request_playlist and does not mark a playlist row.
	 */
	private class BrowseAndPlay extends AsyncTask<String, Void, Void>{
		
		private String song = "";
		int song_count;

		@Override
		protected void onPreExecute() {
			mListener.onStartLoading(-1);
		}

		@Override
		protected Void doInBackground(String... params) {
			song = params[0];
			if (params.length <= 1){
				FileManager fM = new FileManager(context);
				fM.addFileToPlaylist(song);
				try {
					if (Preferences.getBooleanPreference("slow_device_play_from_file", context)){
						Thread.sleep(1500);
					}else{
						Thread.sleep(750);
					}
					song_count = requestPlaylistElementsAmount();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				song_count = Integer.parseInt(params[1]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			StartSong(song_count - 1, 4);
			// The single-argument URLDecoder.decode uses the platform default charset.
			mListener.onBrowseAndPlay(URLDecoder.decode(song));
		}
		
	}

	/**
	 * Adds one folder without subfolders and plays the chosen file at its new index: selected 3
	 * after 12 existing items gives 15.
	 */
	private class BrowseAndPlayWholeFolder extends AsyncTask<String, Void, Void>{
		
		private String path = "";
		int song_count;
		int selected_song = 0;

		@Override
		protected void onPreExecute() {
			mListener.onStartLoading(-1);
		}

		@Override
		protected Void doInBackground(String... params) {
			path = params[0];
			try{
				selected_song = Integer.parseInt(params[1]);
			}catch (NumberFormatException e){
				e.printStackTrace();
			}
			FileManager fM = new FileManager(context);

			if (!Preferences.getBooleanPreference("clear_playlist", context)){
				song_count = requestPlaylistElementsAmount();
			}
			fM.enqueueFolder(path, false);

			try {
				if (Preferences.getBooleanPreference("slow_device_play_from_file", context)){
					Thread.sleep(1500);
				}else{
					Thread.sleep(750);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			StartSong(selected_song + song_count, 4);
			mListener.onBrowseAndPlayWholeFolder();
		}
		
	}
	
	/**
	 * FileManager navigates to the folder and the adapter is built in the background; the listener
	 * gets it on the UI thread.
	 */
	private class Browse extends AsyncTask<String, Void, BrowserAdapter>{

		@Override
		protected BrowserAdapter doInBackground(String... folder) {
			FileManager fM = new FileManager(context);
			fM.goToFolder(folder[0]);
			JSONArray files = fM.getFiles();
			String parent_folder = fM.getParentFolder();
			String current_path = fM.getPathCurrent();
			BrowserAdapter adapter = createBrowserAdapter(files, parent_folder, current_path);
			adapter.setPath(fM.getPath());
			adapter.setFormattedPath(fM.getFormattedPath());
			return adapter;
		}

		@Override
		protected void onPostExecute(BrowserAdapter adapter){
			mListener.onFillFileList(adapter);
		}
		
	}
	
	/**
	 * Lists FileManager's current folder; a null file list reaches the listener as a null adapter.
	 */
	private class GetFilesList extends AsyncTask<Void, Void, BrowserAdapter>{

		@Override
		protected BrowserAdapter doInBackground(Void... folder) {
			FileManager fM = new FileManager(context);
			JSONArray files = fM.getFiles();
			String parent_folder = fM.getParentFolder();
			String current_path = fM.getPathCurrent();
			BrowserAdapter adapter;
			if (files != null){
				adapter = createBrowserAdapter(files, parent_folder, current_path);
				adapter.setPath(fM.getPath());
				adapter.setFormattedPath(fM.getFormattedPath());
			}else{
				adapter = null;
			}
			return adapter;
		}

		@Override
		protected void onPostExecute(BrowserAdapter adapter){
			mListener.onFillFileList(adapter);
		}
		
	}

	/**
	 * 
	 * Media Library Browser methods
	 * 
	 */

	@Override
	public void onStepBack(LibraryBrowserAdapter adapter) {
		// Stepping back in the library reloads the playlist through RefreshPlaylist.
		RefreshPlaylist();
	}

	@Override
	public void onStartLoadingLibrary() {
		setMediaLibraryBrowserLoaderVisibility(0);
	}

	@Override
	public void onLibraryUpdated(LibraryBrowserAdapter adapter) {
		UpdateMediaLibraryBrowser(adapter);
	}

	@Override
	public void onRequestLibrary() {
		RequestMediaLibraryList();
	}
	
	/**
	 * The worker thread reads the server's current library path and removes the local steps (minus
	 * the first entry). An empty remainder means the server is already inside that path, so it
	 * steps back and into the last step again. Otherwise the posted Runnable replays the whole
	 * local path from the root. The Handler binds to the calling thread's Looper, so call this on
	 * the UI thread.
	 */
	public void requestLastMediaLibraryStepAndStartSong(final int position){
		if (mLB != null){
			final Handler uiThreadCallback = new Handler();
			final Runnable runInUIThread = new Runnable()
			{

				@Override
				public void run() 
				{
					ArrayList<String> query_info = new ArrayList<String>(getQueryInfo());
					query_info.remove(0);
					if (current_query_info.size() != 0){
						mLB.GoToRoot();
						mLB.QueryMultipleSteps(query_info);
					}
					StartSong(position, PlayControl.FROM_MEDIA_BROWSER);
					if (mLB.isShowingSongs()) mLB.UpdateLibrary();
				}

			};

			Thread t = new Thread()
			{
				@Override
				public void run()
				{
					Foovar foo = createFoovar(context, server);
					current_query_info = Fb2kAPI.LibraryGetCurrentQueryInfo(foo);
					ArrayList<String> query_info = new ArrayList<String>(getQueryInfo());
					query_info.remove(0);
					current_query_info.removeAll(query_info);

					if (current_query_info.size() == 0){
						Fb2kAPI.LibraryStepBack(foo);
						Fb2kAPI.LibraryStep(foo, query_info.get(query_info.size() - 1));	
					}

					uiThreadCallback.post(runInUIThread);
				}
			};
			t.start();	
		}
	}
	
	/**
	 * Same path synchronisation as requestLastMediaLibraryStepAndStartSong, but the song is queued
	 * and the queue refreshed instead of played.
	 */
	public void requestLastMediaLibraryStepAndEnqueueSong(final int position){
		if (mLB != null){
			final Handler uiThreadCallback = new Handler();
			final Runnable runInUIThread = new Runnable()
			{

				@Override
				public void run() 
				{
					ArrayList<String> query_info = new ArrayList<String>(getQueryInfo());
					query_info.remove(0);
					if (current_query_info.size() != 0){
						mLB.GoToRoot();
						mLB.QueryMultipleSteps(query_info);
					}
					EnqueueSong(position);
					if (mLB.isShowingSongs()) mLB.UpdateLibrary();
					RefreshQueue();
				}

			};

			Thread t = new Thread()
			{
				@Override
				public void run()
				{
					Foovar foo = createFoovar(context, server);
					current_query_info = Fb2kAPI.LibraryGetCurrentQueryInfo(foo);
					ArrayList<String> query_info = new ArrayList<String>(getQueryInfo());
					query_info.remove(0);
					current_query_info.removeAll(query_info);

					if (current_query_info.size() == 0){
						Fb2kAPI.LibraryStepBack(foo);
						Fb2kAPI.LibraryStep(foo, query_info.get(query_info.size() - 1));	
					}

					uiThreadCallback.post(runInUIThread);
				}
			};
			t.start();	
		}
	}
	

	public void requestLastMediaLibraryStep(){
		if (mLB != null){
			mLB.requestLastMediaLibraryStep();
		}
	}
	
	public ArrayList<String> getQueryInfo(){
		return mLB.getQueryInfo();
	}

	public boolean getIsLibraryRoot() {
		return mLB.isRoot();
	}
	
	/**
	 * Creates server and mFoo from preferences when missing, then sets the new ip on both.
	 */
	public void setServerIp(String ip) {
		if (this.server == null){
			this.server = new Server((int) Preferences.getLongPreference("selectedServerId", context), context);
		}
		this.server.setIp(ip);

		if (this.mFoo == null){
			this.mFoo = createFoovar(context, this.server);
		}
		this.mFoo.setIp(ip);
	}

	/**
	 * A null server means the one in the "selectedServerId" preference. Any exception while
	 * building, such as a timeout that is not a number, returns null, so callers must check the
	 * result.
	 */
	public static Foovar createFoovar(Context context, Server server) {

		if (server == null){
			server = getSelectedServer(context);
		}
		Foovar foo;
		try {
			foo = new Foovar(server.getIP(), server.getPort(), server.getFolder(), Integer.parseInt(server.getTimeout()), server.getUser(), server.getPass(), context);
		} catch (Exception e) {
			e.printStackTrace();
			foo = null;
		}

		return foo;
	}

	public static Server getSelectedServer(Context context){
		Server server = new Server((int) Preferences.getLongPreference("selectedServerId", context), context);
		return server;
	}

	public static Server getServer(Context context, int server_id){
		Server server = new Server(server_id, context);
		return server;
	}

}
