/*
 * Polls a media-player server for the current song and turns each result into app broadcasts and a
 * status-bar notification. Every start request that carries no special action fetches song info on
 * a worker thread, then posts back to the main thread. There the result is compared with cached
 * title, artist, elapsed, volume, rating and playing status fields. The next poll is a one-shot
 * alarm whose intent carries the fetched values as extras, so the next onStart restores the cache
 * before comparing. A preference listener and two broadcast receivers create, refresh or remove
 * the notification, or stop the service, as preferences and album art change.
 */
package com.jalrerix.foobar2000controller.common.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.AlbumArt;
import com.jalrerix.foobar2000controller.common.Foovar;
import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.activity.Preferences;
import com.jalrerix.foobar2000controller.common.api.Fb2kAPI;
import com.jalrerix.foobar2000controller.common.holder.Server;
import com.jalrerix.foobar2000controller.common.holder.Song;
import com.jalrerix.foobar2000controller.common.notification.AdvancedNotification;
import com.jalrerix.foobar2000controller.common.notification.FoobarNotification;
import com.jalrerix.foobar2000controller.common.notification.SimpleNotification;

import java.util.Calendar;

public class PoolingService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {


	/**
	 * Extra keys used both in the alarm intent built by enqueue_event and in the broadcasts built
	 * by sendBroadcast(int).
	 */
	public static final String SERVER_ID = "server_id";
	public static final String ELAPSED = "elapsed";
	public static final String ARTIST = "artist";
	public static final String VOLUME = "volume";
	public static final String RATING = "rating";
	public static final String PLAYING_STATUS = "playing_status";
	public static final String TITLE = "title";
	
	
	/**
	 * The ACTION extra holds one of the codes below; a receiver reads it to learn which kind of
	 * change a broadcast reports.
	 */
	public static final String ACTION = "action";
	public static final String SONG = "song";
	public static final int SONG_CHANGED = 0;
	public static final int TIME_CHANGED = 1;
	public static final int VOLUME_CHANGED = 2;
	public static final int RATING_CHANGED = 3;
	public static final int PLAYING_STATUS_CHANGED = 4;
	public static final int DISCONNECTED = 10;
	
	public static final String PREVIOUS_PLAYING_STATUS = "previous_playing_status";

	
	private static final String CANCEL_NOTIFICATION = "cancelNotification";
	public static final String INFO_STRING = "info_string";
	/**
	 * Lowest tolerance for elapsed-time drift; with refresh_time 1 the threshold is Math.max(4, 1)
	 * = 4, so only a jump of 5 or more counts as a change.
	 */
	static final int MAX_DELAY = 4;
	
	
	/**
	 * Intent actions handled in onStart; SERVER_CHANGED reloads the server and
	 * POOLING_TIME_CHANGED re-reads the poll interval.
	 */
	public static final String SERVER_CHANGED = "server_changed";
	public static final String POOLING_TIME_CHANGED = "pooling_time_changed";
	public static final String EXTRA = "extra";

	
	/**
	 * Used for outgoing broadcasts and also registered by this service's own receiver, so the
	 * service hears what it sends.
	 */
	public static String BROADCAST_ACTION = "com.jalrerix.foobar2000controller.POOLING_SERVICE";

	/**
	 * Written by the worker thread in onStart and in pooling_service_receiver, then read on the
	 * main thread; null when the last fetch returned nothing.
	 */
	private Song song;
	/**
	 * Seconds between polls, since enqueue_event adds it with Calendar.SECOND; -1 stops
	 * rescheduling.
	 */
	private int refresh_time;
	
	/**
	 * Cached state compared against each fetch; restored from the alarm intent's extras at the
	 * start of each poll.
	 */
	private String title;
	private String artist;
	private int elapsed;
	private int volume;
	private int rating;
	private int playingstatus;
	private int previous_playingstatus;
	
	private Server server;
	private Foovar foo;
	/**
	 * Set the first time a notification is shown with the stored album art file; nothing in this
	 * class sets it back to false.
	 */
	private boolean isNotificationDisplayed;
	private FoobarNotification mNotification;


	@Override
	public IBinder onBind(Intent intent) {
		// Started only through start requests and alarms, so binding is refused.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Unregistered in onDestroy.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		this.server = PlayControl.getSelectedServer(this);
		this.foo = PlayControl.createFoovar(this,server);

		// The notification object and both receivers exist only if notifications are enabled at
		// creation; later code creates them lazily.
		if(this.notificationsEnabled()){
			this.initializeNotificationObject();
		}

		try {
			// The interval is stored as a string preference; an unparsable value falls back to 1
			// second.
			refresh_time = Integer.parseInt(Preferences.getStringPreference("poolingtime", this));

		}
		catch(NumberFormatException e){
			refresh_time = 1;
			e.printStackTrace();
		}	
	}
	
	
	/**
	 * When app_is_stopped is set, the result is true only if both disable_background_preference
	 * and enable_notifications are set; otherwise it follows enable_notifications_front alone.
	 */
	private boolean notificationsEnabled() {
		
		boolean result = false;
		
		boolean notification_bg = Preferences.getBooleanPreference("enable_notifications", this);
		boolean notification_front = Preferences.getBooleanPreference("enable_notifications_front", this);
		boolean app_is_stoped =Preferences.getBooleanPreference("app_is_stopped", this);
		// The flag is true unless the preference is set, so setting disable_background_preference
		// is what permits background notifications.
		boolean disable_in_background = true;
		if(Preferences.getBooleanPreference("disable_background_preference", this)) {
			disable_in_background = false;
		}

		
		if(app_is_stoped){
			
			if(!disable_in_background && notification_bg){
				result = true;
			}
		}
		else {
			if(notification_front) {
				result = true;
			}

		}
		
		return result;
		
	}

	private void initializeNotificationObject() {
		// API levels below HONEYCOMB get SimpleNotification; every later level gets
		// AdvancedNotification from either branch.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
			mNotification = new SimpleNotification(R.drawable.notification_bar, this);
		}
		else if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN ){
			mNotification = new AdvancedNotification(R.drawable.notification_bar, this);
		}
		else {
			mNotification = new AdvancedNotification(R.drawable.notification_bar, this);
		}
		
		// Both branches register the same two receivers; they are unregistered on
		// CANCEL_NOTIFICATION and in onDestroy, and registered again whenever the object is
		// recreated.
		if(Build.VERSION.SDK_INT >= MIN_SDK_RICH_NOTIFICATIONS){
			
			//register albumArt receiver
			IntentFilter album_art_intent = new IntentFilter();
			album_art_intent.addAction(AlbumArtService.BROADCAST_ACTION);
			this.registerReceiver(album_art_service_receiver, album_art_intent);

			IntentFilter pooling_intent = new IntentFilter();
			pooling_intent.addAction(PoolingService.BROADCAST_ACTION);
			this.registerReceiver(this.pooling_service_receiver, pooling_intent);			
		}
		else {
			
			//if no rich notification, register the album art receiver
			IntentFilter album_art_intent = new IntentFilter();
			album_art_intent.addAction(AlbumArtService.BROADCAST_ACTION);
			this.registerReceiver(album_art_service_receiver, album_art_intent);
			
			IntentFilter pooling_intent = new IntentFilter();
			pooling_intent.addAction(PoolingService.BROADCAST_ACTION);
			this.registerReceiver(this.pooling_service_receiver, pooling_intent);	
		}
	}
	
	static final int MIN_SDK_RICH_NOTIFICATIONS = 17;

	@Override
	public void onStart(Intent intent, int startId) {
		
		// Same rule as notificationsEnabled for the background case: with the app stopped and the
		// preference unset, the service ends without polling.
		if(Preferences.getBooleanPreference("app_is_stopped", this) && !Preferences.getBooleanPreference("disable_background_preference", this)){
			//the app is in background, and the user doesn't want info in background
				this.stopSelf();
		}
		else {
		
		// A null intent skips every branch, so no fetch runs and no further alarm is set.
		if(intent!=null) {
			if(intent.getAction()!=null && intent.getAction().equals(PoolingService.SERVER_CHANGED)){
				

				//change the server
				int server_id = (int)Preferences.getLongPreference("selectedServerId", this);

				this.server = PlayControl.getServer(this,server_id);
				
				this.foo = PlayControl.createFoovar(this,server);
			}
			else if(intent.getAction()!=null && intent.getAction().equals(PoolingService.POOLING_TIME_CHANGED)){
				
				try {
					refresh_time = Integer.parseInt(Preferences.getStringPreference("poolingtime", this));

				}
				catch(NumberFormatException e){
					refresh_time = 1;
					e.printStackTrace();
				}	
				
			}else if(intent.getAction()!=null && intent.getAction().equals(PoolingService.CANCEL_NOTIFICATION)){
				
				// Receivers are unregistered here because initializeNotificationObject registers
				// them again when a notification is next needed.
				if(this.mNotification!=null){
					this.mNotification.cancel();
					this.mNotification = null;
					// registered again with the next notification object
					unregisterReceiver(album_art_service_receiver);
					unregisterReceiver(pooling_service_receiver);
				}
				
			}				
			else {
			
				// Extras come from the previous poll's alarm; on a first start without them the
				// cache keeps its defaults (null title and artist, zeros), so the first fetch
				// counts as a song change.
				Bundle extras = intent.getExtras(); 

				if (extras != null) {
					this.artist = extras.getString(PoolingService.ARTIST);
					this.title = extras.getString(PoolingService.TITLE);
					this.elapsed = extras.getInt(PoolingService.ELAPSED);
					
					this.volume = extras.getInt(PoolingService.VOLUME);
					this.rating = extras.getInt(PoolingService.RATING);
					this.playingstatus = extras.getInt(PoolingService.PLAYING_STATUS);
				}

				// Created on the thread running onStart, the main thread, so the posted runnable
				// runs there while the network fetch runs on the worker thread below.
				final Handler uiThreadCallback = new Handler();
				final Runnable runInUIThread = new Runnable() {
					public void run() {

						if(PoolingService.this.song!=null){
							
							
							// A stopped player only gets a "nothing playing" notification; no
							// change checks run and no broadcast is sent for that poll.
							if(song.playing_status==PlayControl.STOPED && PoolingService.this.notificationsEnabled()){ //we stop
								String title = PoolingService.this.getText(R.string.nothing_playing).toString();
								String subtitle = PoolingService.this.getText(R.string.stoped).toString();
								new ShowNotification().execute(null,title,subtitle,String.valueOf(PlayControl.STOPED));
							}
							else {
								
									
								// The first notification uses the album art file stored in the
								// app's data directory, before any album art request has finished.
								if(!PoolingService.this.isNotificationDisplayed && PoolingService.this.notificationsEnabled()){

									PoolingService.this.isNotificationDisplayed = true;
									String url = Environment.getDataDirectory()+"/data/"+PoolingService.this.getPackageName()+"/albumart.jpg";
									new ShowNotification().execute(url,song.title,song.artist,String.valueOf(song.playing_status));	

								}
								//check for changes in song and notifies activity in case there is any
								if(checkIfSongHasChanged(song.artist,song.title)){

									if(PoolingService.this.notificationsEnabled()){
										//update notification
										new ShowNotification().execute(null,song.title,song.artist,String.valueOf(song.playing_status));

									}
									sendBroadcast(SONG_CHANGED);

									// Album art is fetched here only while the app is in the
									// background.
									if(Preferences.getBooleanPreference("app_is_stopped",getApplicationContext())){
										requestAlbumArt(song.album_art);
									}
								}
								else if ((checkIfElapsedTimeHasChanged(song.elapsed,Math.max(MAX_DELAY, refresh_time)))){
									//refreshes the elapsedTime for tracking in the activity

									if(PoolingService.this.notificationsEnabled()){
										new ShowNotification().execute(null,song.title,song.artist,String.valueOf(song.playing_status));

									}
									sendBroadcast(TIME_CHANGED);
									

								}
								else if(checkIfVolumeHasChanged(song.volume)){
									sendBroadcast(VOLUME_CHANGED);
								}
								else if(checkIfRatingHasChanged(song.rating)){
									sendBroadcast(RATING_CHANGED);
								}
								else if(checkIfPlayingStatusHasChanged(song.playing_status)){
									sendBroadcast(PLAYING_STATUS_CHANGED);
									
									if(PoolingService.this.notificationsEnabled()){
										new ShowNotification().execute(null,song.title,song.artist,String.valueOf(song.playing_status));

									}
								}	

							}
							

						}
						else {
							// No song info means the server did not answer; receivers get
							// DISCONNECTED with no other extras.
							sendBroadcast(DISCONNECTED);
							
							if(PoolingService.this.notificationsEnabled()){
								if(PoolingService.this.mNotification == null){
									PoolingService.this.initializeNotificationObject();
								}

								if(PoolingService.this.mNotification!=null){
									PoolingService.this.mNotification.showDisconnectedNotification(getApplicationContext(),PoolingService.this.server.getName(),PoolingService.this.server.getIP());

								}
								
								// The service stops 200 ms later, after the disconnected
								// notification is shown; this happens only when notifications are
								// enabled, otherwise polling goes on.
								new Thread() { 								
									@Override
									public void run() {
										try { 
											Thread.sleep(200); 
										} catch (InterruptedException e) { 
											e.printStackTrace();
										} finally { 
											stopSelf(); 
										} 
									} 
								}.start();
							}
						
						}

						// Runs even on disconnect; if the service then stops, onDestroy cancels
						// this alarm.
						if(PoolingService.this.refresh_time!=-1){
							enqueue_event(Calendar.SECOND, refresh_time);
						}
					}
				};
				// The fetch runs off the main thread; the result is stored in song before the
				// runnable is posted, so the runnable sees it.
				new Thread() {
					public void run() {
						song = (getSongInfo(PoolingService.this.foo));
						uiThreadCallback.post(runInUIThread);  // this is the trick to do in Thread what you need in the UIThread.

					}
				}.start();
			}
			
		}


		super.onStart(intent, startId);
		}
	}

	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		
		if(this.mNotification!=null) {
			this.mNotification.cancel();
			this.mNotification = null;
		}

		
		//cancel the alarm
		this.cancel_enqueued_events();

		try {
			foo.Cancel();
		}
		catch(Exception e){}

			// unregisterReceiver throws when a receiver was never registered, as when
			// notifications were never enabled; the exception is ignored.
			try{
				unregisterReceiver(album_art_service_receiver);
				unregisterReceiver(pooling_service_receiver);
			}
			catch(Exception e){}
		super.onDestroy();
	}


	private Song getSongInfo(Foovar foo){

		// A null or empty answer yields null, which callers treat as a disconnected server.
		String info_string = Fb2kAPI.GetInfo(foo);

		if(info_string!=null && !info_string.equals("")){

			return Fb2kAPI.getSongInfo(info_string, foo);
		}
		else {
			return null;

		}
	}

	private boolean checkIfSongHasChanged(String artist,String title){

		// With a cached title "A" and a fetched title "B", the new title and artist are stored and
		// true is returned; a null cache never matches.
		if((title.equals(this.title)) && (artist.equals(this.artist))) {
			return false;
		}
		else {
			this.title = title;
			this.artist = artist;
			return true;
		}
	}

	private boolean checkIfElapsedTimeHasChanged(int elapsed, int delay){

		// Cached 10 and fetched 15 with delay 4 gives |10 - 15| = 5 > 4, so 15 is cached and true
		// returned; a fetch of 14 leaves the cache at 10.
		if((Math.abs(this.elapsed - elapsed) > delay)){

			this.elapsed = elapsed;
			return true;
		}
		else {
			return false;
		}
	}
	
	private boolean checkIfRatingHasChanged(int rating) {
		if((rating != this.rating)) {
			this.rating = rating;
			return true;
		}
		else {
			return false;
		}	
	}

	private boolean checkIfVolumeHasChanged(int volume) {
		if(this.volume!=volume) {
			this.volume = volume; 
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * The old status is kept so the PLAYING_STATUS_CHANGED broadcast can report both values.
	 */
	private boolean checkIfPlayingStatusHasChanged(int playingstatus){
		
		if(this.playingstatus != playingstatus){
			this.previous_playingstatus = this.playingstatus;
			this.playingstatus = playingstatus;
			return true;
		}
		
		return false;
	}

	/**
	 * Sets a one-shot wake-up alarm that starts this service again; a negative time sets nothing.
	 */
	private void enqueue_event(int unit, int time) {
		if (time>=0){
			Calendar cal = Calendar.getInstance();

			cal.add(unit,time);

			Intent intent = new Intent(this, PoolingService.class);
			// The "checkInfo" action matches no special case in onStart, so it runs a normal poll.
			intent.setAction("checkInfo");
			if(song!=null){
				intent.putExtra(PoolingService.ARTIST, song.artist);
				intent.putExtra(PoolingService.TITLE, song.title);
				intent.putExtra(PoolingService.ELAPSED, song.elapsed);
				intent.putExtra(PoolingService.VOLUME, song.volume);
				intent.putExtra(PoolingService.RATING, song.rating);
				intent.putExtra(PoolingService.PLAYING_STATUS, song.playing_status);

			}

			// The fixed request code and action make this the same PendingIntent each time;
			// FLAG_UPDATE_CURRENT replaces its extras and set replaces any earlier alarm for it.
			PendingIntent sender = PendingIntent.getService(this, 321648413, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE); 

			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);

		}
	}

	private void cancel_enqueued_events() {

		Intent intent = new Intent(this, PoolingService.class);
		intent.setAction("checkInfo");

		// Must match enqueue_event's request code, component and action, or cancel would not find
		// the pending alarm; extras are ignored in that match.
		PendingIntent sender = PendingIntent.getService(this, 321648413, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE); 
		am.cancel(sender);

	}
	
	/**
	 * Static form for callers that hold only a Context, such as code outside this service.
	 */
	public static void cancel_enqueued_events(Context context) {

		Intent intent = new Intent(context, PoolingService.class);
		intent.setAction("checkInfo");

		PendingIntent sender = PendingIntent.getService(context, 321648413, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
		am.cancel(sender);
		
	}

	/**
	 * Every broadcast carries the action code; song changes carry the Song, time and status
	 * changes add their values, volume and rating carry only the number, and DISCONNECTED carries
	 * nothing else.
	 */
	public void sendBroadcast(int action) {
		
		Intent broadcast = new Intent();
		
		broadcast.setAction(PoolingService.BROADCAST_ACTION);
		broadcast.putExtra(PoolingService.ACTION, action);
		
		switch(action){
			case SONG_CHANGED:
				broadcast.putExtra(PoolingService.SONG, song);
				break;
				
			case TIME_CHANGED:
				broadcast.putExtra(ELAPSED, this.elapsed);
				broadcast.putExtra(PoolingService.SONG, song);
				break;	
			case PLAYING_STATUS_CHANGED:
				
				broadcast.putExtra(PREVIOUS_PLAYING_STATUS, previous_playingstatus);
				broadcast.putExtra(PoolingService.PLAYING_STATUS, playingstatus);
				broadcast.putExtra(PoolingService.SONG, song);
				
				break;
			case VOLUME_CHANGED: 
				broadcast.putExtra(PoolingService.VOLUME, volume);
				break;
			case RATING_CHANGED:
				broadcast.putExtra(PoolingService.RATING, rating);
				break;
		}
		this.sendBroadcast(broadcast);
	}

	
	/**
	 * Params are the album art path or null, title, subtitle, and the playing status as a decimal
	 * string.
	 */
	private class ShowNotification extends AsyncTask<String, Void, Bitmap>{


		String title;
		String subtitle;
		int playing_status;
		int max_size;
		boolean no_cover = false;
		
		@Override
		protected void onPreExecute() {
			// Images are scaled to a tenth of the size AlbumArt allows.
			this.max_size = AlbumArt.getMaxSize(PoolingService.this.getApplicationContext())/(10);
			
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... data) {
	
			String album_art_url = data[0]; this.title = data[1]; this.subtitle = data[2]; this.playing_status = Integer.parseInt(data[3]);;
			
			// With no path the result is a null bitmap and the notification shows without artwork;
			// a ".png" path selects the built-in no-cover image instead.
			if(album_art_url==null){
				return null;
			}
			else if(album_art_url.endsWith(".png")){
				no_cover = true;
				return null;
			}
			else {
				
				Bitmap album_art_bitmap;
				
				try {
					album_art_bitmap = AlbumArt.readBitmapImage(album_art_url, max_size, max_size);
				}
				catch(Exception e){
					album_art_bitmap = AlbumArt.readBitmapImage(album_art_url, max_size/10, max_size/10);
				}
				
				return album_art_bitmap;
			}		
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			

			// The object may have been removed by CANCEL_NOTIFICATION; recreating it also
			// registers the receivers again.
			if(PoolingService.this.mNotification == null){
				PoolingService.this.initializeNotificationObject();
			}
			
			if(PoolingService.this.mNotification!=null){
				
				if(no_cover){
					PoolingService.this.mNotification.showNotification(title, subtitle, R.drawable.nocover_notification, playing_status);

				}
				else {
					PoolingService.this.mNotification.showNotification(title, subtitle, result, playing_status);

				}

			}
			
			super.onPostExecute(result);
		}
		
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Turning either notification switch off ends the service, and onDestroy removes the
		// notification and the alarm.
		if(key.equals("enable_notifications")){

			boolean enable_notifications = sharedPreferences.getBoolean("enable_notifications", false);

			if(!enable_notifications){
				this.stopSelf();
			}

		}
		else if(key.equals("enable_notifications_front")){
			boolean enable_notifications = sharedPreferences.getBoolean("enable_notifications_front", false);

			if(!enable_notifications){
				this.stopSelf();
			}
		}
		else if(key.equals("app_is_stopped")){
			
			if(this.notificationsEnabled()){
				
				if(this.mNotification == null){
					this.initializeNotificationObject();
					
					// Redraws the last song at once and asks for its album art, which later
					// arrives through album_art_service_receiver.
					if(this.song!=null &&this.mNotification!=null){
						new ShowNotification().execute(null,this.song.title,this.song.artist,String.valueOf(this.song.playing_status));
						this.requestAlbumArt(song.album_art);
					}
				}
			}
			else {
				// In the background with notifications off, the service is not needed.
				if(sharedPreferences.getBoolean("app_is_stopped", false)){
					this.stopSelf();
				}

				else {
					// In the foreground with notifications off, a CANCEL_NOTIFICATION start is
					// sent 300 ms later through an alarm; onStart then removes the notification
					// and unregisters the receivers.
					Calendar cal = Calendar.getInstance();

					cal.add(Calendar.MILLISECOND,300);

					Intent intent = new Intent(this, PoolingService.class);
					intent.setAction(PoolingService.CANCEL_NOTIFICATION);


					PendingIntent sender = PendingIntent.getService(this, 321648413, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE); 

					am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
				}
			}
		}
	}
	
	/**
	 * The result comes back as a broadcast to album_art_service_receiver carrying the stored file
	 * path.
	 */
	private void requestAlbumArt(String album_art_url){
		Intent  albumArtintent = new Intent(getApplicationContext(),AlbumArtService.class);
		albumArtintent.putExtra("request", Foovar.ALBUM_ART);
		albumArtintent.putExtra("param1",album_art_url);
		this.startService(albumArtintent);
	}
	
	/**
	 * Hears this service's own broadcasts; only SONG_CHANGED is handled, and it triggers a second
	 * fetch to refresh the notification.
	 */
	private BroadcastReceiver pooling_service_receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.hasExtra(PoolingService.ACTION)){
				Bundle extras = intent.getExtras();

				if(extras!=null) {
					int reason = extras.getInt(PoolingService.ACTION);
					
					switch(reason){
					case SONG_CHANGED:
						
						final Handler uiThreadCallback = new Handler();
						final Runnable runInUIThread = new Runnable() {
							public void run() {
						
						if(PoolingService.this.song!=null){
						
						
						if(song.playing_status==PlayControl.STOPED){
							String title = PoolingService.this.getText(R.string.nothing_playing).toString();
							String subtitle = PoolingService.this.getText(R.string.stoped).toString();
							if(PoolingService.this.notificationsEnabled()){
								new ShowNotification().execute(null,title,subtitle,String.valueOf(PlayControl.STOPED));
							}
						}
						else {
							
								
							if(!PoolingService.this.isNotificationDisplayed){

								PoolingService.this.isNotificationDisplayed = true;
								String url = Environment.getDataDirectory()+"/data/"+PoolingService.this.getPackageName()+"/albumart.jpg";
								new ShowNotification().execute(url,song.title,song.artist,String.valueOf(song.playing_status));	

							}
							else {
								if(PoolingService.this.notificationsEnabled()){
									//update notification
									new ShowNotification().execute(null,song.title,song.artist,String.valueOf(song.playing_status));

								}
							}

						}
						
					}
					else {
						// On a failed fetch only the disconnected notification is shown; unlike
						// the poll path, nothing is broadcast and the service keeps running.
						if(PoolingService.this.notificationsEnabled()){
							if(PoolingService.this.mNotification == null){
								PoolingService.this.initializeNotificationObject();
							}
						}

						if(PoolingService.this.mNotification!=null){
							PoolingService.this.mNotification.showDisconnectedNotification(getApplicationContext(),PoolingService.this.server.getName(),PoolingService.this.server.getIP());

						}
					}
							}
							};
							new Thread() {
								public void run() {
									PoolingService.this.song = (getSongInfo(PoolingService.this.foo));
									uiThreadCallback.post(runInUIThread);  // this is the trick to do in Thread what you need in the UIThread.

								}
							}.start();
					}
				}
			}
		}

	};
	
	
	/**
	 * When AlbumArtService reports ready art, the notification is redrawn with that image, keeping
	 * its current title, subtitle and playing status.
	 */
	private BroadcastReceiver album_art_service_receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.hasExtra("reason")){
				Bundle extras = intent.getExtras();

				if(extras!=null) {
					// getInt yields 0 when "reason" has another type, and any code other than
					// ALBUM_ART_READY is ignored.
					int reason = extras.getInt("reason");
					String album_art_url  = extras.getString("album_art_path");
					
					switch(reason){
					case AlbumArtService.ALBUM_ART_READY : 
						if(PoolingService.this.notificationsEnabled()){
							
							if(PoolingService.this.mNotification == null){
								PoolingService.this.initializeNotificationObject();
							}

							if(PoolingService.this.mNotification!=null){
								new ShowNotification().execute(album_art_url,PoolingService.this.mNotification.getTitle(),PoolingService.this.mNotification.getSubtitle(),String.valueOf(PoolingService.this.mNotification.getPlayingStatus()));
								
							}
							
						}
						break;
					}

				}
			}
		}

		 
	};
	

}
