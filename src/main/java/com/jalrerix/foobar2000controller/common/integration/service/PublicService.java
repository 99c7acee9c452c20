/*
 * Receives broadcasts whose action names a player or server command and runs each one as a
 * background AsyncTask. onReceive stores the context and intent in fields, ActionGetter maps the
 * action string to a task, and that task reads those fields while it runs. Most tasks send one
 * command through FoobarBackground. The wake-on-LAN task reports its outcome in a toast, and the
 * song-info task answers with a broadcast of its own.
 */
package com.jalrerix.foobar2000controller.common.integration.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.wizard.NetworkHelper;
import com.jalrerix.foobar2000controller.common.activity.Preferences;
import com.jalrerix.foobar2000controller.common.control.FoobarBackground;
import com.jalrerix.foobar2000controller.common.control.IPlayControl;
import com.jalrerix.foobar2000controller.common.holder.Server;
import com.jalrerix.foobar2000controller.common.holder.Song;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicService extends BroadcastReceiver {
	/**
	 * Set in onReceive before the task starts; GetSongInfo reads its extras from here.
	 */
	public Intent intent;
	/**
	 * Set in onReceive and used by every task, so it must be assigned before execute is called.
	 */
	private Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent == null){
			return;
		}
		this.context = context;
		this.intent = intent;
		
		ActionGetter action = new ActionGetter();
		// A null task means the action matched nothing, and the broadcast is ignored.
		AsyncTask<Void, Void, Void> task = action.getCommand(intent);
		if(task != null){
			task.execute();
		}
	}

	private class ActionGetter{
		/**
		 * Each known action yields a new task instance; an unknown or null action yields null. The
		 * plain "if" starting the second group acts like the "else if"s, because every earlier
		 * branch returns.
		 */
		AsyncTask<Void, Void, Void> getCommand(Intent intent){
			String action = intent.getAction();
			if("com.jalrerix.foobar2000controller.PLAY".equals(action)){
				return new Play();
			}
			else if("com.jalrerix.foobar2000controller.PAUSE".equals(action)){
				return new Pause();
			}
			else if("com.jalrerix.foobar2000controller.PLAY_PAUSE".equals(action)){
				return new PlayPause();
			}
			else if("com.jalrerix.foobar2000controller.STOP".equals(action)){
				return new Stop();
			}
			if("com.jalrerix.foobar2000controller.PREVIOUS".equals(action)){
				return new PreviousSong();
			}
			else if("com.jalrerix.foobar2000controller.NEXT".equals(action)){
				return new NextSong();
			}
			else if("com.jalrerix.foobar2000controller.TOGGLE_MUTE".equals(action)){
				return new ToggleMute();
			}
			
			else if("com.jalrerix.foobar2000controller.WAKE_SERVER".equals(action)){
				return new WOL();
			}
			else if("com.jalrerix.foobar2000controller.SERVER_SHUTDOWN".equals(action)){
				return new Shutdown();
			}
			else if("com.jalrerix.foobar2000controller.SERVER_SLEEP".equals(action)){
				return new Sleep();
			}
			else if("com.jalrerix.foobar2000controller.SERVER_REBOOT".equals(action)){
				return new Reboot();
			}
			
			else if("com.jalrerix.foobar2000controller.GET_PLAYING_SONG".equals(action)){
				return new GetSongInfo();
			}
			else{
				return null;
			}
		}
	}
	
	/**
	 * Acts only when the player is stopped or paused, because PlayPause toggles and would pause a
	 * playing track.
	 */
	private class Play extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			FoobarBackground foobar = new FoobarBackground(context);
			int currentStatus = foobar.getPlayingStatus();
			if(currentStatus == PlayControl.STOPED || currentStatus == PlayControl.PAUSED){
				foobar.PlayPause();
			}
			return null;
		}
	}
	
	/**
	 * Toggles only while playing, so a paused or stopped player is left alone.
	 */
	private class Pause extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			FoobarBackground foobar = new FoobarBackground(context);
			if(foobar.getPlayingStatus() == PlayControl.PLAYING){
				foobar.PlayPause();
			}
			return null;
		}
	}
	
	private class PlayPause extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			FoobarBackground foobar = new FoobarBackground(context);
			foobar.PlayPause();
			return null;
		}
	}
	
	private class Stop extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			FoobarBackground foobar = new FoobarBackground(context);
			foobar.Stop();
			return null;
		}
	}
	
	private class PreviousSong extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			FoobarBackground foobar = new FoobarBackground(context);
			foobar.Previous();
			return null;
		}
	}
	
	private class NextSong extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			FoobarBackground foobar = new FoobarBackground(context);
			foobar.Next();
			return null;
		}
	}
	
	private class ToggleMute extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			FoobarBackground foobar = new FoobarBackground(context);
			foobar.ToggleMute();
			return null;
		}
	}
	
	/**
	 * The fields carry the result from doInBackground to onPostExecute, which runs on the UI
	 * thread: executed means both packets were sent, and exc with ex means an exception stopped
	 * the send.
	 */
	private class WOL extends AsyncTask<Void, Void, Void>{
		private Exception ex;
		private boolean exc = false;
		private boolean executed = false;

		@Override
		protected Void doInBackground(Void... params) {
			// The server id is stored as a long preference and narrowed to int here.
			int server_id = (int)Preferences.getLongPreference("selectedServerId", context);
			Server selected = new Server(server_id, context);
			String IP = NetworkHelper.getSubnet(selected.getIP());
			if(!IP.equals("0.0.0.0")){
				IP = IP + ".255";
				try {
					// Sends the wake packet twice, 100 ms apart; an interrupted sleep is only
					// logged and the second send still runs.
					NetworkHelper.wakeServer(IP, selected.getMAC());
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					NetworkHelper.wakeServer(IP, selected.getMAC());
					executed = true;
				} catch (Exception e) {
					ex = e;
					e.printStackTrace();
					exc = true;
					executed = false;
				}
			}
			else{
				executed = false;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Picks one message: sent on success, otherwise the exception's message (or its
			// toString when the message is null), otherwise the no-subnet string.
			int res = -1;
			String text = "";
			if(executed){
				res = R.string.WOLsignalSent;
			}
			else if(exc){
				text = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			}
			else if(!executed){
				res = R.string.nosubnetWOL;
			}
			if(res != -1){
				text = context.getString(res);
			}
			// No toast is shown when the text ends up empty.
			if(!text.equals("")){
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private class Shutdown extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			FoobarBackground foobar = new FoobarBackground(context);
			foobar.Shutdown();
			return null;
		}
	}
	
	private class Sleep extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			FoobarBackground foobar = new FoobarBackground(context);
			foobar.Sleep();
			return null;
		}
	}
	
	private class Reboot extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			FoobarBackground foobar = new FoobarBackground(context);
			foobar.Reboot();
			return null;
		}
	}
	
	/**
	 * Replies only when the extras hold a non-empty "callbackAction": it broadcasts that action
	 * with the playing song as a JSON string under "song". Missing extras, an empty action, a null
	 * song or a JSON error all end with no reply.
	 */
	private class GetSongInfo extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			Bundle extras = intent.getExtras();
			
			if(extras != null){
	    		String returningIntentAction = extras.getString("callbackAction");	
	    		
	    		if(returningIntentAction != null && !returningIntentAction.equals("")){
	    			IPlayControl playControl = new FoobarBackground(context);
	    			Song song = playControl.getPlayingSong();
	    			if (song == null) return null; // the PC gave no song: no reply
	    			
	    			try {
	    				JSONObject jsonObject = getJsonObject(song);
	    				Intent callbackIntent = new Intent();
						callbackIntent.setAction(returningIntentAction);
						Bundle bundle = new Bundle();
						bundle.putString("song", jsonObject.toString());
						callbackIntent.putExtras(bundle);
						context.sendBroadcast(callbackIntent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    		}
	    	}
			return null;
		}

		/**
		 * Builds the reply with the keys title, artist, album, length and rating; the title comes
		 * from getTrack.
		 */
		private JSONObject getJsonObject(Song model) throws JSONException {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("title", model.getTrack());
			jsonObject.put("artist", model.getArtist());
			jsonObject.put("album", model.getAlbum());
			jsonObject.put("length", model.getLength());
			jsonObject.put("rating", model.getRating());
			return jsonObject;
		}
	}
}
