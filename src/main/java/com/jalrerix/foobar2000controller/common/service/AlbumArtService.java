/*
 * Runs remote-control requests and album art loads off the main thread, with one worker thread per
 * start. onStart copies the start's extras into locals. A worker then either loads the art for the
 * source path in PARAM1 or passes the request and its three parameters to the Foovar built in
 * onCreate for the selected server. The worker posts back to the main thread: for art, that
 * runnable broadcasts the resulting path and no-cover flag, and for any request it calls stopSelf
 * with that start's id after a two-second pause. The path and nocover fields are written by the
 * worker and read by the posted runnable.
 */
package com.jalrerix.foobar2000controller.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.jalrerix.foobar2000controller.common.AlbumArt;
import com.jalrerix.foobar2000controller.common.Foovar;
import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.activity.Preferences;
import com.jalrerix.foobar2000controller.common.holder.Server;

public class AlbumArtService extends Service {

	public static String BROADCAST_ACTION = "com.jalrerix.foobar2000controller.ALBUM_ART_SERVICE";
	public static final String ALBUM_ART_PATH = "album_art_path";
	public static final String REQUEST = "request";
	public static final String PARAM1 = "param1";
	public static final String PARAM2 = "param2";
	public static final String PARAM3 = "param3";
	
	public static String SEND_REQUEST = "send_request";
	public static final String REASON = "reason";
	
	private Foovar foo;
	private AlbumArt albumArt;
	/**
	 * Set when the art source path ends with "nocover.png", and sent with each ALBUM_ART_READY
	 * broadcast.
	 */
	private boolean nocover;
	private int request;
	private String param1;
	private String param2;
	private String param3;
	public static final int ALBUM_ART_READY = 0;
	private Server server;
	private String path;
	public static final String SERVER_CHANGED = "server_changed";
	public static final String NOCOVER = "nocover";
	
	@Override
	public void onCreate() {
		super.onCreate();
		server = PlayControl.getSelectedServer(this);
		foo = PlayControl.createFoovar(this, server);
	}
	
	/**
	 * Handles Intent,
	 */
	@Override
	public void onStart(Intent intent, final int startId) {
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Without extras the fields keep the previous start's values, and a missing
				// REQUEST reads as 0.
				request = bundle.getInt(REQUEST);
				param1 = bundle.getString(PARAM1);
				param2 = bundle.getString(PARAM2);
				param3 = bundle.getString(PARAM3);
			}
			// this request's own values: the fields change with the next start while its thread runs
			final int request = this.request;
			final String param1 = this.param1, param2 = this.param2, param3 = this.param3;
			
			//prepare thread to come back to UI thread
			final Handler uiThreadCallback = new Handler();
			final Runnable runInUIThread = new Runnable() {

				@Override
				public void run() {
					switch(request) {
					case Foovar.ALBUM_ART:
						sendBroadcast(ALBUM_ART_READY, path);
						//stop Service
						new Thread() {
							@Override
							public void run() {
								try {
									sleep(2000); //allow broadcast to finish
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								//done, all Threads finishes and image is preloaded
								stopSelf(startId);
							}
						}.start();
						break;
					default:
						//stop Service
						new Thread() {
							@Override
							public void run() {
								try {
									sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								//done, request has been sent
								stopSelf(startId);
							}
						}.start();
					}
				}
				
			};
			
			//handle request
			new Thread() {
				public void run() {
					switch (request) {
					case Foovar.ALBUM_ART :
						albumArt = new AlbumArt(param1, getApplicationContext());
						String old = Preferences.getStringPreference(ALBUM_ART_PATH, getApplicationContext());
						// The download is skipped when the stored ALBUM_ART_PATH preference
						// already equals this source path, but getPath is still read either way.
						if(old==null || !old.equals(param1)) {
							albumArt.download();
						}
						path = albumArt.getPath();
						if (param1.endsWith("nocover.png")) {
							nocover = true;
						} else {
							nocover = false;
						}
						break;
					default :
						foo.sendRequest(request, param1, param2, param3);
					}
					uiThreadCallback.post(runInUIThread);
				}
			}.start();
		}
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy() {
		if(albumArt!=null) {
			albumArt.cancel();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	public void sendBroadcast(int reason, String albumArtPath) {
		Intent intent = new Intent();
		intent.setAction(AlbumArtService.BROADCAST_ACTION);
		intent.putExtra(REASON, reason);
		// Only ALBUM_ART_READY adds the path and the current nocover value, so any other reason
		// sends just REASON.
		switch(reason) {
		case ALBUM_ART_READY: 
			intent.putExtra(ALBUM_ART_PATH, albumArtPath);
			intent.putExtra(NOCOVER, nocover);
			break;
		}
		sendBroadcast(intent);
	}

}
