/*
 * Browses a remote foobar2000 media library one level at a time, sending AdvancedQuery commands
 * through foo. Each navigation method starts an AsyncTask: doInBackground sends the command,
 * parses the JSON reply's "query" array into a new LibraryBrowserAdapter and rebuilds mQuery_info
 * from "queryInfo". The UI-thread callbacks then set lastDirection and showingSongs and report the
 * adapter to the listener. All tasks share aQAdapter, mQuery_info, root, showingSongs and
 * notify_update. notify_update is a one-shot switch: Back(int) and requestLastMediaLibraryStep
 * clear it, and the next QueryStep or StepBack skips onLibraryUpdated and sets it back to true.
 */
package com.jalrerix.foobar2000controller.common;

import android.content.Context;
import android.os.AsyncTask;

import com.jalrerix.foobar2000controller.common.adapter.LibraryBrowserAdapter;
import com.jalrerix.foobar2000controller.common.api.Fb2kAPI;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaLibraryBrowser{
	private Context context;
	private Foovar foo;
	/**
	 * Replaced by whichever task last built a list, and read later by getAdapter and the
	 * post-execute callbacks, so a failed task may report the previous task's adapter.
	 */
	private LibraryBrowserAdapter aQAdapter;
	/**
	 * Path from "root" down to the current level, rebuilt from the server's queryInfo after each
	 * step that reads a reply.
	 */
	private ArrayList<String> mQuery_info = new ArrayList<String>();
	/**
	 * Used as a stack of list positions: setPreviousPosition pushes and getPreviousPosition pops.
	 */
	private Vector<Integer> previousPosition = new Vector<Integer>();
	private MediaLibraryBrowserListener mListener;
	/**
	 * Holds one of FORWARD, UPDATE or BACK, set by the last task that finished.
	 */
	private int lastDirection;
	public boolean bug_fix;
	/**
	 * notify_update starts true; when false, the next QueryStep or StepBack result is not passed
	 * to onLibraryUpdated, and the flag then turns true again.
	 */
	private boolean root, showingSongs, notify_update;
	
	static final int FORWARD = 0;
	static final int UPDATE = 1;
	static final int BACK = 2;
	
	/**
	 * caller must implement MediaLibraryBrowserListener. If it does not, the cast fails and is
	 * rethrown as a ClassCastException whose message uses context's text.
	 */
	public MediaLibraryBrowser(Context context,Foovar foo,Object caller){
		lastDirection = UPDATE;
		root = false;
		showingSongs = false;
		notify_update = true;
		this.context = context;
		this.foo = foo;
		try{
			mListener = (MediaLibraryBrowserListener) caller;
		}
		catch (ClassCastException e){
			throw new ClassCastException(context.toString()+" must implement MediaLibraryBrowserListener");
		}
	}
	
	public interface MediaLibraryBrowserListener {
		public void onStepBack(LibraryBrowserAdapter adapter);
		public void onLibraryUpdated(LibraryBrowserAdapter adapter);
		public void onStartLoadingLibrary();
		public void onRequestLibrary();

	}
	
	public LibraryBrowserAdapter getAdapter(){
		return aQAdapter;
	}
	
	public void UpdateMediaLibraryBrowser(JSONArray playlistArr){
		new UpdateAdvancedQuery().execute(playlistArr);
	}
	
	public void Step(String step){
		new QueryStep().execute(step);
	}
	
	/**
	 * Runs the same QueryStep as Step, so the two behave the same way.
	 */
	public void StepAndQueue(String query_info){
		new QueryStep().execute(query_info);
	}
	
	public void Back(){
		new StepBack().execute();
	}
	
	/**
	 * Suppresses the onLibraryUpdated call for this one task, so only onStepBack reports the level
	 * reached after all the retraces.
	 */
	public void Back(int steps){
		notify_update = false;
		new StepBack().execute(steps);
	}
	
	public void InitializeLibrary(){
		new InitializeLibrary().execute();
	}
	
	public void QueryMultipleSteps(ArrayList<String> queryMultipleSteps){
		new QueryMultipleStep().execute(queryMultipleSteps);
	}
	
	public void GoToRoot(){
		new GoToRoot().execute();
	}
	
	public void UpdateLibrary(){
		new GetSongs().execute();
	}
	
	public ArrayList<String> getQueryInfo(){
		return mQuery_info;
	}
	
	/**
	 * Needs mQuery_info to be non-empty, as it is after any reply has been parsed; on an empty
	 * list, get(-1) throws.
	 */
	public String getCurrentQueryInfo(){
		return mQuery_info.get(mQuery_info.size()-1);
	}
	
	/**
	 * Sends the current level's name again as a QueryAdvance, with the update notification
	 * suppressed once.
	 */
	public void requestLastMediaLibraryStep(){
		notify_update = false;
		Step(getCurrentQueryInfo());
	}
	
	// Splits the quoted query-info list into mQuery_info, always starting with "root"; "" is the root too
	private void fillQueryInfo(String cQS){
		// A cQS shorter than two characters counts as root. Otherwise the outer brackets are cut
		// off. Example: ["Artist","Album"] becomes "Artist","Album" and is split on
		// quote-comma-quote into "Artist and Album".
		String s = cQS.length() < 2 ? "" : Foovar.removeXMLentities(cQS.substring(1,cQS.length()-1).replace("\\/", "/"));
		root = s.equals("");
		String [] cQsA = s.split("\",\"");
		mQuery_info.clear();
		if(!root){
			mQuery_info.add("root");
			String tmp_s = cQsA[0];			
			for(int i = 0; i < cQsA.length;i++){
				tmp_s = cQsA[i];
				// Only the first piece keeps its opening quote and only the last keeps its closing
				// quote. In the example, "Artist loses its first character and Album" loses its
				// last, giving [root, Artist, Album]. A one-piece list such as ["X"] loses both
				// quotes.
				if (i == 0 && cQsA.length == 1){
					mQuery_info.add(tmp_s.substring(1,tmp_s.length()-1));
					continue;
				}
				else if (i == 0){
					mQuery_info.add(tmp_s.substring(1,tmp_s.length()));
					continue;
				}
				else if(i == cQsA.length-1){
					mQuery_info.add(tmp_s.substring(0,tmp_s.length()-1));
				}
				else{
					mQuery_info.add( tmp_s.substring(0,tmp_s.length()));
				}
			}
		}
		else{
			mQuery_info.add("root");
		}
	}
	
	public void setPreviousPosition(int prePos){
		previousPosition.add(prePos);
	}
	
	/**
	 * Returns -1 when the stack is empty, because the failing remove is caught.
	 */
	public int getPreviousPosition(){
		int tmp = -1;
		try{
			tmp = previousPosition.remove(previousPosition.size()-1);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return tmp;
	}
	
	public int getLastDirection(){
		return lastDirection;
	}
	
	public boolean isRoot(){
		return root;
	}
	
	public boolean isShowingSongs(){
		return showingSongs;
	} 
	
	public void setNotifyUpdate(boolean notify){
		notify_update = notify;
	}
	
	private class GetSongs extends AsyncTask<Void, Void, ArrayList<String>> {
		JSONArray playlistArr;
		   @Override
		   protected ArrayList<String> doInBackground(Void... params) {
			   ArrayList<String> songs = new ArrayList<String>();
			   try{
				   // The reply holds a "playlist" value that is itself JSON text, so it is parsed
				   // a second time to reach the "js" array.
				   String playlist_string = Fb2kAPI.GetPlaylist(foo);
				   JSONObject obj = new JSONObject(playlist_string);
				   JSONObject playlist_Obj = new JSONObject(obj.getString("playlist"));
				   playlistArr = playlist_Obj.getJSONArray("js");
				   for(int i = 0; i < playlistArr.length(); i++){
					   // Each row is the entry's "queued" text followed directly by its track
					   // name.
					   songs.add(i, ((JSONObject) playlistArr.get(i)).getString("queued") + Foovar.removeXMLentities(((JSONObject) playlistArr.get(i)).getString("track")));
				   }
				   aQAdapter = new LibraryBrowserAdapter(context,0,"");
				   aQAdapter.setIsSong(true);
				   aQAdapter.addItems(songs);
				   return songs;
			   }
			   catch(Exception e){
				   e.printStackTrace();
				   return songs;
			   }
		   }
		   protected void onPreExecute(){
		    	mListener.onStartLoadingLibrary();
		    }
		   
		   /**
		    * Runs even if parsing failed; in that case the listener gets whatever aQAdapter held
		    * before.
		    */
		   @Override
		   protected void onPostExecute(ArrayList<String> songs){
			   lastDirection = UPDATE;
			   showingSongs = true;
			   mListener.onLibraryUpdated(aQAdapter);
		   }
		   protected void onCancelled(){

		   }
	}
	
	private class GoToRoot extends AsyncTask<Void, Void, Void> {
		protected void onPreExecute(){
			mListener.onStartLoadingLibrary();
		}
		/**
		 * Sends one QueryRetrace per level below root, e.g. two for [root, A, B]. The replies are
		 * discarded, so mQuery_info and the adapter are not refreshed and no listener update is
		 * made here.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			for(int i = 0; i < mQuery_info.size()-1;i++){
				foo.AdvancedQuery("QueryRetrace", null, null, "NoResponse");
			}
			return null;
		}
		   protected void onPostExecute(Void v){
			   lastDirection = BACK;
		   }
	}	
	
	private class InitializeLibrary extends AsyncTask<Void, Void, ArrayList<String>>{
		@Override
		protected ArrayList<String> doInBackground(Void... query) {
		   ArrayList<String> songs = new ArrayList<String>();
		   String jSonString;
		   JSONObject jObj;
		   JSONArray queryArray;
		   try{
			   bug_fix = false;
			   // With no command, the query reads the server's current browse state instead of
			   // moving.
			   jSonString = foo.AdvancedQuery(null, null, null, "library.json");
			   if(jSonString != null){
				   jObj = new JSONObject(jSonString);
				   queryArray = jObj.getJSONArray("query");
				   String cQS = jObj.getString("queryInfo");
				   // An empty queryInfo with entries means the root list. An empty one with no
				   // entries cancels the task, so onCancelled runs instead of onPostExecute and
				   // starts a StepBack. fillQueryInfo then recomputes root from cQS, and that
				   // value is the one that holds.
				   if(cQS.equals("") && queryArray.length() > 0){
					   root = true;
				   }
				   else if(cQS.equals("") && queryArray.length() == 0){
					   bug_fix = true;
					   cancel(true);
					   return null;
				   }
				   else{
					   root = false;
				   }
				   fillQueryInfo(cQS);
				   for(int i = 0; i < queryArray.length(); i++){
					   songs.add(i, Foovar.removeXMLentities((String) queryArray.get(i)));
				   }
				   aQAdapter = new LibraryBrowserAdapter(context,0,"");
				   aQAdapter.setIsSong(false);
				   aQAdapter.addItems(songs);
				   return songs;
			   }
			   else{
				   return null;
			   }
		   }
		   catch(JSONException e){
			   e.printStackTrace();
			   return songs;
		   }
		   catch(Exception e){
			   e.printStackTrace();
			   return songs;
		   }
		}
		   protected void onPreExecute(){
		    	mListener.onStartLoadingLibrary();
		    }
		   protected void onPostExecute(ArrayList<String> songs){
			   lastDirection = UPDATE;
			   if(songs != null){
				   try{
					   if(!songs.isEmpty()){
						   mListener.onLibraryUpdated(aQAdapter);
						   showingSongs = false;
					   }
					   else{
						   new StepBack().execute();
					   }
				   }
				   catch(Exception e){
					   e.printStackTrace();
					   mListener.onLibraryUpdated(aQAdapter);
				   }
			   }
			   else if(bug_fix){
				   new StepBack().execute();
			   }
		   }
		   protected void onCancelled(){
			   if(bug_fix){
				   new StepBack().execute();
			   }
		   }
	}

	private class QueryMultipleStep extends AsyncTask<ArrayList<String>, Void, Void> {
		protected void onPreExecute(){
			mListener.onStartLoadingLibrary();
		}
		@Override
		protected Void doInBackground(ArrayList<String>... queryMultipleSteps) {
			// Advances through every name in order and ignores the replies; only lastDirection
			// changes afterwards.
			for(int i = 0; i < queryMultipleSteps[0].size();i++){
				foo.AdvancedQuery("QueryAdvance", queryMultipleSteps[0].get(i), null, "NoResponse");
			}
			return null;
		}
		   protected void onPostExecute(Void v){
			   lastDirection = FORWARD;
		   }
	}
	
	private class QueryStep extends AsyncTask<String, Void, ArrayList<String>>{

		
		@Override
		protected ArrayList<String> doInBackground(String... query) {
		   ArrayList<String> songs = new ArrayList<String>();
		   String jSonString;
		   JSONObject jObj;
		   JSONArray queryArray;
		   try{
			   // Advances one level into the named entry and reads the new level's list from the
			   // reply.
			   jSonString = foo.AdvancedQuery("QueryAdvance", query[0], null, "library.json");
			   if(jSonString != null){
				   jObj = new JSONObject(jSonString);
				   queryArray = jObj.getJSONArray("query");
				   String cQS = jObj.getString("queryInfo");
				   fillQueryInfo(cQS);
				   for(int i = 0; i < queryArray.length(); i++){
					   songs.add(i, Foovar.removeXMLentities((String) queryArray.get(i)));
				   }
				   aQAdapter = new LibraryBrowserAdapter(context,0,"");
				   aQAdapter.setIsSong(false);
				   aQAdapter.addItems(songs);
				   return songs;
			   }
			   else{
				   return null;
			   }
		   }
		   catch(JSONException e){
			   e.printStackTrace();
			   return songs;
		   }
		}
		   protected void onPreExecute(){
		    	mListener.onStartLoadingLibrary();
		    }
		   @Override
		   protected void onCancelled(){

		   }
		   protected void onPostExecute(ArrayList<String> songs){
			   lastDirection = FORWARD;
			   try{
				   if(!songs.isEmpty()){
					   if(notify_update){
						   mListener.onLibraryUpdated(aQAdapter);
					   }
					   else{
						   notify_update = true;
					   }
					   showingSongs = false;
				   }
				   else{
					   showingSongs = true;
					   if(notify_update){
						   mListener.onRequestLibrary();
					   }
					   else{
						   notify_update = true;
					   }
					   
				   }
			   }
			   catch(Exception e){
				   e.printStackTrace();
				   if(notify_update){
					   mListener.onLibraryUpdated(aQAdapter);
				   }
				   else{
					   notify_update = true;
				   }
			   }
		   }
	}
	
	private class StepBack extends AsyncTask<Integer, Void, LibraryBrowserAdapter>{
		String jSonString;
		JSONObject jObj;
		JSONArray queryArray;
		@Override
		protected LibraryBrowserAdapter doInBackground(Integer... steps) {
			// Back() passes no argument, so one retrace is the default; Back(n) repeats the
			// retrace n times.
			int loop_array_ins_back = 1;
		   if(steps.length >= 1 && steps[0] != null){
			   loop_array_ins_back = steps[0];
		   }
		   for(int i = 0; i < loop_array_ins_back; i++){
			   ArrayList<String> songs = new ArrayList<String>();
			   try{
				   		jSonString = foo.AdvancedQuery("QueryRetrace", null, null, "library.json");
						// A null reply stops the loop at once, and onLibraryUpdated then receives
						// null. onStepBack still gets the aQAdapter field.
						if(jSonString == null){
							return null;
						}
						jObj = new JSONObject(jSonString);
						queryArray = jObj.getJSONArray("query");
						String cQS = jObj.getString("queryInfo");
						fillQueryInfo(cQS);
						for(int j = 0; j < queryArray.length(); j++){
							songs.add(j, Foovar.removeXMLentities((String) queryArray.get(j)));
						}
						aQAdapter = new LibraryBrowserAdapter(context,0,"");
						aQAdapter.setIsSong(false);
						aQAdapter.addItems(songs);
			   }
			   catch(Exception e){
				   e.printStackTrace();
			   }
		   }
		   return aQAdapter;
		}
		   protected void onPreExecute(){
			    mListener.onStartLoadingLibrary();
		    }
		   protected void onPostExecute(LibraryBrowserAdapter adapter){
			   lastDirection = BACK;
			   if(notify_update){
				   mListener.onLibraryUpdated(adapter);
			   }
			   else{
				   notify_update = true;
			   }
			   // Called whether or not the update was suppressed, and with the field rather than
			   // the returned adapter.
			   mListener.onStepBack(aQAdapter);
			   showingSongs = false;
		   }
		   @Override
		   protected void onCancelled(){
				
		   }
	}
	
	private class UpdateAdvancedQuery extends AsyncTask<JSONArray, Void, ArrayList<String>>{
		private JSONArray playlistArray;
		@Override
		protected ArrayList<String> doInBackground(JSONArray... playlistArr) {
		   ArrayList<String> songs = new ArrayList<String>();
		   String jSonString;
		   JSONObject jObj;
		   JSONArray queryArray;
		   // Kept for onPostExecute, which hands it to UpdateSongs when the current level has no
		   // entries.
		   playlistArray = playlistArr[0];
		   try{
			   bug_fix = false;
			   jSonString = foo.AdvancedQuery(null, null, null, "library.json");
			   if(jSonString != null){
				   jObj = new JSONObject(jSonString);
				   queryArray = jObj.getJSONArray("query");
				   String cQS = jObj.getString("queryInfo");
				   if(cQS.equals("") && queryArray.length() > 0){
					   root = true;
				   }
				   else if(cQS.equals("") && queryArray.length() == 0){
					   bug_fix = true;
					   cancel(true);
					   return null;
				   }
				   else{
					   root = false;
				   }
				   fillQueryInfo(cQS);
				   for(int i = 0; i < queryArray.length(); i++){
					   songs.add(i, Foovar.removeXMLentities((String) queryArray.get(i)));
				   }
				   aQAdapter = new LibraryBrowserAdapter(context,0,"");
				   aQAdapter.setIsSong(false);
				   aQAdapter.addItems(songs);
				   return songs;
			   }
			   else{
				   return null;
			   }
		   }
		   catch(JSONException e){
			   e.printStackTrace();
		   }
		   catch(Exception e){
			   e.printStackTrace();
		   }
		   // Reached only after a caught exception, returning whatever entries were added before
		   // it.
		   return songs;
		}
		   protected void onPreExecute(){
		    	mListener.onStartLoadingLibrary();
		    }
		   protected void onPostExecute(ArrayList<String> songs){
			   lastDirection = UPDATE;
			   if(songs != null){
				   try{
					   if(!songs.isEmpty()){
						   mListener.onLibraryUpdated(aQAdapter);
						   showingSongs = false;
					   }
					   else{
						   showingSongs = true;
						   new UpdateSongs().execute(playlistArray);
					   }
				   }
				   catch(Exception e){
					   e.printStackTrace();
					   mListener.onLibraryUpdated(aQAdapter);
				   }
			   }
			   else if(bug_fix){
				   new StepBack().execute();
			   }
		   }
		   protected void onCancelled(){
			   if(bug_fix){
				   new StepBack().execute();
			   }
		   }
	}
	private class UpdateSongs extends AsyncTask<JSONArray, Void, ArrayList<String>> {
		@Override
		protected ArrayList<String> doInBackground(JSONArray... playlist) {
			   ArrayList<String> songs = new ArrayList<String>();
			   try{
				   JSONArray playlistArr = playlist[0];
				   // Builds the rows in the same "queued"-plus-track form as GetSongs, but from
				   // the array handed in, without a server call.
				   for(int i = 0; i < playlistArr.length(); i++){
					   songs.add(i, ((JSONObject) playlistArr.get(i)).getString("queued") + Foovar.removeXMLentities(((JSONObject) playlistArr.get(i)).getString("track")));
				   }
				   aQAdapter = new LibraryBrowserAdapter(context,0,"");
				   aQAdapter.setIsSong(true);
				   aQAdapter.addItems(songs);
				   return songs;
			   }
			   catch(Exception e){
				   e.printStackTrace();
				   return songs;
			   }
		   }
		   protected void onPreExecute(){
		    	mListener.onStartLoadingLibrary();
		    }
		   protected void onPostExecute(ArrayList<String> songs){
			   lastDirection = UPDATE;
			   showingSongs = true;
			   mListener.onLibraryUpdated(aQAdapter);
		   }
		   @Override
		   protected void onCancelled(){

		   }
	}
}
