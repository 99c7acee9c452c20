/*
 * Drives the remote file browser through a Foovar client. goToFolder moves the remote side to a
 * location and then loads the listing. getCurrentFolderFiles fetches browser.json, records the
 * parent, current path and breadcrumbs, and keeps folders plus files with a non-empty "cm". The
 * getters return the values from the last fetch, so they hold data only after a load. getFiles
 * caches the listing behind mModified.
 */
package com.jalrerix.foobar2000controller.common;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManager {
	
	private String pathCurrent, parentFolder;
	
	private ArrayList<String> mPath = new ArrayList<String>();
	private ArrayList<String> mPath_formatted = new ArrayList<String>();
	
	private JSONArray mFiles = new JSONArray();
	
	/**
	 * Starts true so the first getFiles call fetches the listing.
	 */
	private boolean mModified = true;
	
	public FileManager(Context ctx){
		foo = PlayControl.createFoovar(ctx, null);
	}
	
	public final static int FORWARD = 0;
	public final static int UPDATE = 1;
	public final static int BACK = 2;
	
	private Foovar foo;
	
	public JSONArray getCurrentFolderFiles(){
		JSONArray files = new JSONArray();
		try {
			// With no location or command this only reads the listing of the remote side's current
			// folder.
			String response = foo.Browse(null, null, "browser.json");
			JSONObject obj = new JSONObject(response);
			JSONArray fs =  obj.getJSONArray("browser");
			
			parentFolder = obj.getString("parent");
			pathCurrent = obj.getString("pathcurrent");
			updatePath(obj.getString("path"));
			
			for (int i = 0; i < fs.length(); i++){
				JSONObject temp = (JSONObject)fs.get(i);
				if (temp.getString("fs").equals("")){
					files.put(temp);
				} else {
					if (!temp.getString("cm").equals("")){
						files.put(temp);
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure gives null, and fields set before the failure keep their new values.
			return null;
		}
		return files;
	}
	
	public String getCurrentFolder(){
		return pathCurrent;
	}
	
	public String getParentFolder(){
		return parentFolder;
	}
	
	public String getPathCurrent(){
		return pathCurrent;
	}
	
	public ArrayList<String> getPath(){
		return mPath;
	}
	
	public ArrayList<String> getFormattedPath(){
		return mPath_formatted;
	}
	
	public boolean goToFolder(String location){
		try {
			foo.Browse(location, null, "NoResponse");
			mFiles = getCurrentFolderFiles();
			mModified = false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// True only when the move succeeded and a listing was parsed.
		return mFiles != null;
	}
	
	public boolean addFileToPlaylist(String location){
		try {
			foo.Browse(location, null, "NoResponse");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public boolean enqueueFolder(String location, boolean subdirs){
		try {
			if (subdirs)
				foo.Browse(location, "EnqueueDirSubdirs", "NoResponse");
			else
				foo.Browse(location, "EnqueueDir", "NoResponse");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public JSONArray getFiles(){
		// Nothing in this class sets mModified back to true, so after the first load this returns
		// the cached listing.
		if (mModified){
			mFiles = getCurrentFolderFiles();
			mModified = false;
		}
		
		return mFiles;
	}
	
	/**
	 * path is a JSON array of strings, each a JSON object; e.g. one element {"cmd":"a","path":"A"}
	 * gives mPath [a] and mPath_formatted [A]. A parse error leaves any entries added before it.
	 */
	public void updatePath(String path){
		mPath.clear();
		mPath_formatted.clear();
		try {
			JSONArray json = new JSONArray(path);
			for (int i = 0; i < json.length(); i++){
				mPath.add(new JSONObject(json.getString(i)).getString("cmd"));
				mPath_formatted.add(new JSONObject(json.getString(i)).getString("path"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
