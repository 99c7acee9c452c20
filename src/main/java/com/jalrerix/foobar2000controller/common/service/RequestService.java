/*
 * Runs one player request per service start. onCreate builds a Foovar once for the server selected
 * at that moment, and every later start reuses it. onStart reads the request code and three string
 * parameters from the start intent and sends them on a worker thread. It then posts back to the
 * thread that called onStart, which starts PoolingService and, two seconds later, stops this start
 * id.
 */
package com.jalrerix.foobar2000controller.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.jalrerix.foobar2000controller.common.Foovar;
import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.holder.Server;

public class RequestService extends Service {
	
	public static String BROADCAST_ACTION = "com.jalrerix.foobar2000controller.REQUEST_SERVICE";
	public static String SEND_REQUEST = "send_request";
	
	public static final String REQUEST = "request";
	public static final String PARAM1 = "param1";
	public static final String PARAM2 = "param2";
	public static final String PARAM3 = "param3";
	public static final String PLAYING_STATUS = "playing_status";
	public static final String ALBUM_ART_PATH = "album_art_path";
	public static final String REASON = "reason";	
	public static final String UPDATE_NOTIFICATION = "update_notification";
	public static final String SERVER_CHANGED = "server_changed";

	public static final int ALBUM_ART_READY = 0;
	
	private Foovar foo;
	private Server server;
	private String param1;
	private String param2;
	private String param3;
	private int playing_status;
	private int update_notification;
	private int request;
	
    @Override
    public void onCreate() {
        super.onCreate();
        // The server is resolved only here, so starts that arrive while the service is alive keep
        // using this Foovar and server.
        server = PlayControl.getSelectedServer(getApplicationContext());
		foo = PlayControl.createFoovar(getApplicationContext(), server); 
        
    }
    
    @Override
    public void onStart(Intent intent, final int startId) {
    	if (intent != null)
    	{
	    	Bundle extras = intent.getExtras();
	    	// Without extras the fields keep the previous start's values, and that request is sent
	    	// again; getInt yields 0 for a missing key.
	    	if (extras != null)
	    	{
	            request = extras.getInt("request");
	            param1 = extras.getString("param1");
	            param2 = extras.getString("param2");
	            param3 = extras.getString("param3");	                
	            update_notification = extras.getInt("update_notification");
	    	}
	    	// this request's own values: the fields change with the next start while its thread runs
	    	final int request = this.request;
	    	final String param1 = this.param1, param2 = this.param2, param3 = this.param3;
	    	// A Handler created here binds to the looper of the thread running onStart (the main
	    	// thread), so runInUIThread runs there after the request returns.
	    	final Handler uiThreadCallback = new Handler();
	        final Runnable runInUIThread = new Runnable() {
	            @Override
	            public void run() {
	            	Intent newIntent = new Intent(getApplicationContext(),
	         	            PoolingService.class);

	            	// For next or previous, PoolingService gets artist "-1", and the 200ms sleep
	            	// runs on the handler's thread before polling starts.
	            	if (request == Foovar.NEXT_SONG_CMD || request == Foovar.PREVIOUS_SONG_CMD)
		         	{
		         		// Pass parameter to the poolingservice
		         		newIntent.putExtra("artist", "-1");
		         		try {
		         			// Wait 200ms before starting the polling
		         			Thread.sleep(200);
		         		} catch (InterruptedException e) {
		         			e.printStackTrace();
		         		}
		         	}           
	            	startService(newIntent);
	            	
	                // Stop this service after 2 seconds
	                new Thread() {
	                    @Override
	                    public void run() {
	                    	try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							finally{
								// stopSelf(startId) stops the service only if no newer start has
								// arrived, so an overlapping request keeps it alive until its own
								// timer ends.
								stopSelf(startId);
							}
	            			
	                    }
	                }.start();        	                
	            }
	        };
	                       
	        // Perform long running request in background thread.
	        // Update UI when complete.
			new Thread() {
		         @Override
		         public void run() {
					foo.sendRequest(request, param1, param2, param3);
					uiThreadCallback.post(runInUIThread);
				}
			}.start();   
    	}
		super.onStart(intent, startId);
    } 
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started, not bound.
		return null;
	}
    
}
