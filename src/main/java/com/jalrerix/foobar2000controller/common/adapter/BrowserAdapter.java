/*
 * Feeds a ListView from a list of JSON entries, drawing each as a folder row, a checkable song row
 * or, after setMainActivity, a song row that can be highlighted as now playing. Entries come in
 * through the constructor, add or addAll and leave only all at once through removeAll, and those
 * same methods keep count equal to the list size. setPlayingSong records which entry matches the
 * playing track and getView colours that row. setCheckedItem keeps a set of toggled positions, and
 * the path lists, parent folder and flags are stored for callers.
 */
package com.jalrerix.foobar2000controller.common.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrerix.foobar2000controller.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<JSONObject> mData = new ArrayList<JSONObject>();
	/**
	 * Key and value are both the position as a string, e.g. "3"; it is public and also returned by
	 * getCheckedItems, so callers share this same map.
	 */
	public HashMap<String,String> mChecked = new HashMap<String,String>();
	/**
	 * Mirrors mData.size(): add increments it, removeAll resets it, and getCount returns it rather
	 * than asking the list.
	 */
	private int count = 0;
	private static final int FOLDER = 0;
	private static final int SONG = 1;
	private ArrayList<String> mPath;
	private ArrayList<String> mPath_formatted;
	private boolean root = false;
	private String current_path;
	private String mParent_folder;
	private Context mContext;
	private boolean already_added = false;
	private boolean mainActivity = false;
	private String currentSongPlaying = "";
	/**
	 * Cleared when the layout inflater cannot be obtained; getView depends on the inflater, so
	 * callers can test this before attaching the adapter.
	 */
	public boolean isOk = true;
	private int mCurrent_song = -1;

    public BrowserAdapter(Context context) {
    	try{
    		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}catch(Exception e){
    		e.printStackTrace();
    		isOk = false;
    	}
    	mContext=context;
    }
    
    public BrowserAdapter(Context context, JSONArray aS, String path_to_add,String parent_folder) {
    	mContext=context;
    	addAll(aS);
    	current_path = path_to_add;
    	mParent_folder = parent_folder;
    	try{
    		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}catch(Exception e){
    		e.printStackTrace();
    		isOk = false;
    	}
    	mContext=context;
    }
    
	public void setRoot(boolean isRoot) {
		root = isRoot;
	}

    public void setCurrentPath(String path) {
    	current_path = path;
    }

    public String getCurrentPath() {
    	return current_path;
    }
    
    public String getParentFolder() {
    	return mParent_folder;
    }
    
    public void add(JSONObject jO) {
    	mData.add(jO);
    	count ++;
        notifyDataSetChanged();
    }
    
    /**
     * Each element is cast to JSONObject and added in order; a JSONException on one element is
     * printed and only that element is skipped. Every add triggers its own notifyDataSetChanged.
     */
    public void addAll(JSONArray jA){
    	for(int i=0;i<jA.length();i++){
    		try {
				add((JSONObject) jA.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    }

    /**
     * An entry counts as a song only when both "fs" and "cm" are non-empty strings; a missing key
     * throws JSONException, which is printed and yields false.
     */
    public boolean isSong(int position) {
    	boolean is_song = false;
    	try {
			if(!mData.get(position).getString("fs").equals("") && !mData.get(position).getString("cm").equals("")){
				is_song = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return is_song;
    }
    
    public int getSongCount() {
    	int song_count = 0;

    	for(int i=0;i<mData.size();i++){
    		if(isSong(i)){
    			song_count++;
    		}
    	}
    	
    	return song_count;
    }
    
    /**
     * Turns a list position into an index among songs only, starting at -1 and counting songs from
     * 0 up to and including overall_position. For entries [folder, song, song], position 2 gives
     * -1+1+1 = 1 and position 0 gives -1. overall_position must be below the list size.
     */
    public int getSongPosition(int overall_position) {
    	int song_position = -1;
    	
    	for(int i=0;i<=overall_position;i++){
    		if(isSong(i)){
    			song_position++;
    		}
    	}
    	return song_position;
    }
    
    public void removeAll()
    {
    	mData.clear();
    	count = 0;
        notifyDataSetChanged();
    }
    
    public void setMainActivity(){
    	mainActivity = true;
    }
    
    /**
     * Scans for the first entry whose URL-decoded "pu" equals the track. If none matches,
     * mCurrent_song keeps its earlier value, but getView compares "pu" again, so a stale index
     * alone never colours a row. The notify redraws rows so the highlight moves.
     */
    public void setPlayingSong(String song) {
    	currentSongPlaying = song;
    	JSONObject obj;
    	boolean found = false;
    	for(int i=0;!found && i<mData.size();i++){
    		obj = mData.get(i);
    		try {
				if(URLDecoder.decode(obj.getString("pu")).equals(currentSongPlaying)){
					mCurrent_song = i;
					found = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	notifyDataSetChanged();
    }
    
    
    public boolean isAdded(){
    	return already_added;
    }
    
    public void setIsAdded(boolean value){
    	already_added = value;
    }
    
    public int getPlayingSongPosition(){
    	return mCurrent_song;
    }
    
    public int getCount() {
        return count;
    }

    public JSONObject getItem(int position) {
        return mData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    
    /**
     * An empty "fs" gives a folder row showing "p"; otherwise root mode gives a folder-style row
     * showing "p - ft"; an empty "cm" gives an unlabelled multiple-choice row; the rest are songs.
     * A JSONException is printed and the view built so far is returned.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject jO = mData.get(position);
        FolderHolder folder_holder = null;
        SongHolder song_holder = null;
		PlaySongHolder play_song_holder = null;

        try{
        	if(jO.getString("fs").equals("")){
        		// The tag type decides whether the recycled view is kept; a new holder is still
        		// built from that view each time, so only the view is reused.
        		if (convertView != null && convertView.getTag() instanceof FolderHolder) {
	        		folder_holder = (FolderHolder) convertView.getTag();
	        	} else {
	        		convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
	        	}
        		folder_holder = new FolderHolder();
        		folder_holder.file = (TextView) convertView.findViewById(android.R.id.text1);
        		folder_holder.file.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        		folder_holder.file.setText(jO.getString("p"));
        		convertView.setTag(folder_holder);
        	}else if(root){
    		if (convertView != null && convertView.getTag() instanceof FolderHolder) {
        		folder_holder = (FolderHolder) convertView.getTag();
        	} else {
        		convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
        	}
    		folder_holder = new FolderHolder();
    		folder_holder.file = (TextView) convertView.findViewById(android.R.id.text1);
    		folder_holder.file.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    		folder_holder.file.setText(jO.getString("p")+" - "+jO.getString("ft"));
    		convertView.setTag(folder_holder);
    		
    		}else{
	    		if(jO.getString("cm").equals("")){
	    			convertView = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, null);
	    		} else {
		       		if(mainActivity){
		       			if (convertView != null && convertView.getTag() instanceof PlaySongHolder) {
		             		play_song_holder = (PlaySongHolder) convertView.getTag();
		             	} else {
		             		play_song_holder = new PlaySongHolder();
		                	convertView = mInflater.inflate(R.layout.advancedqueryrow, null);
		                	play_song_holder.file = (TextView) convertView.findViewById(R.id.aQtextRow);
		                	play_song_holder.img = (ImageView)convertView.findViewById(R.id.aQimgRow);
		             	}
		       			
		       			// Both the stored index and the decoded "pu" must match before colouring;
		       			// every other case sets transparent, which also clears the colour left on
		       			// a recycled row.
		       			if(position == mCurrent_song){
		       				if(URLDecoder.decode(jO.getString("pu")).equals(currentSongPlaying)){
			    				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.list_now_playing));
			    			} else {
			    				convertView.setBackgroundColor(Color.TRANSPARENT);
			    			}
		    			} else {
		    				convertView.setBackgroundColor(Color.TRANSPARENT);
		    			}
		                	
		                play_song_holder.file.setText(jO.getString("p"));
		                convertView.setTag(play_song_holder);
		       		} else {
			       		if (convertView != null && convertView.getTag() instanceof SongHolder) {
			           		song_holder = (SongHolder) convertView.getTag();
			           	} else {
			           		convertView = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, null);
			           	}
	
			       		String song = jO.getString("p");
			               
			           	song_holder = new SongHolder();
			           	song_holder.ctv = (CheckedTextView) convertView.findViewById(android.R.id.text1);
			           	song_holder.ctv.setText(song);
			           	convertView.setTag(song_holder);
		       		}
	    		}
        	}
        }catch(JSONException e){
        	e.printStackTrace();
        }
        
        
        return convertView;
    }
    
    /**
     * Toggles the position: the first call with 3 adds "3", and a second call removes it.
     */
    public void setCheckedItem(int item){
    	if(mChecked.containsKey(String.valueOf(item))){
    		mChecked.remove(String.valueOf(item));
    	}else{
    		mChecked.put(String.valueOf(item),String.valueOf(item));
    	}
    }
    
    public HashMap<String,String> getCheckedItems(){
    	return mChecked;
    }
    
    public void unchekAll(){
    	mChecked.clear();
    }
    
    public ArrayList<String> getPath(){
    	return mPath;
    }
    
    public void setPath(ArrayList<String> path){
    	mPath = path;
    }
    
    public ArrayList<String> getFormattedPath() {
        return mPath_formatted;
    }

    public void setFormattedPath(ArrayList<String> path) {
    	mPath_formatted = path;
    }
    
    
    private class SongHolder {
    	CheckedTextView ctv;
    }
    
    private class FolderHolder {
    	TextView file;
    }
    
    private class PlaySongHolder {
    	TextView file;
    	ImageView img;
    }
}
