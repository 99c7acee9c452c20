/*
 * Stores server connection profiles in one SQLite table, with one row per server: an auto-assigned
 * integer id and ten text columns. The constructor opens the database for writing and compiles one
 * insert statement that both insert methods reuse. Queries return names or ids in id order, or
 * maps keyed by column name in the same shape insert(HashMap) reads. The database stays open until
 * close is called. setDefaultServer separately records a chosen server id in the default shared
 * preferences.
 */
package com.jalrerix.foobar2000controller.common.wizard;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalrerix.foobar2000controller.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatabaseHelper {
	
	 private SQLiteDatabase db;
	 private SQLiteStatement insertStmt;
	 private Context context;
	 /**
	  * The column order here fixes bind positions 1 to 10 for both insert methods.
	  */
	 private static final String INSERT =
	      "insert into "+DatabaseHelper.TABLE_NAME+"(ip, port, folder, timeout, MAC, name, user, pass, mIp, mPort) values (?,?,?,?,?,?,?,?,?,?)";
	 public static final String IP = "ip";
	 public static final String PORT = "port";
	 public static final String FOLDER = "folder";
	 public static final String TIMEOUT = "timeout";
	 public static final String MAC = "MAC";
	 public static final String NAME = "name";
	 public static final String USER = "user";
	 public static final String PASS = "pass";
	 public static final String MOBILE_IP = "mIp";
	 public static final String MOBILE_PORT = "mPort";
	 
	 private static final String DATABASE_NAME = "foobar2000controller.db";
	 /**
	  * Raising this triggers onUpgrade, which drops the table and every saved server.
	  */
	 private static final int DATABASE_VERSION = 1;
	 static final String TABLE_NAME = "servers";
	 private final String SQL_STATEMENT = "SELECT COUNT(*) FROM servers";

	 public DatabaseHelper(Context context){
		 
	      this.context = context;
	      OpenHelper openHelper = new OpenHelper(this.context);
	      this.db = openHelper.getWritableDatabase();
	      // Compiled once and rebound on every insert.
	      this.insertStmt = this.db.compileStatement(INSERT);
	 }
	 public long insert(HashMap<String, String> setings) { 
		      
			  // Keys must match the column names. bindString rejects null, so a missing key throws
			  // IllegalArgumentException. Returns the new row id, or -1 if the insert fails.
			  this.insertStmt.bindString(1, setings.get("ip"));
		      this.insertStmt.bindString(2, setings.get("port"));
		      this.insertStmt.bindString(3, setings.get("folder"));
		      this.insertStmt.bindString(4, setings.get("timeout"));
		      this.insertStmt.bindString(5, setings.get("MAC"));
		      this.insertStmt.bindString(6, setings.get("name"));
		      this.insertStmt.bindString(7, setings.get("user"));
		      this.insertStmt.bindString(8, setings.get("pass"));
		      this.insertStmt.bindString(9, setings.get("mIp"));
		      this.insertStmt.bindString(10, setings.get("mPort"));
		      return this.insertStmt.executeInsert();
	 }
	 public long insert(String ip, String port, String folder, String name, String MAC, String timeout, String user, String pass) { 
		      
		// Null arguments get fixed defaults so bindString never sees null; the default name comes
		// from the default_ string resource.
		if(ip == null)					ip =  "192.168.1.2";
		if(port == null)				port = "8888";
		if(folder == null)				folder = "foobar2000controller";
		if(name == null)				name = context.getResources().getString(R.string.default_);
		if(MAC == null)					MAC = "";
		if(timeout == null)				timeout = "1000";
		if(user == null)				user = "";
		if(pass == null)				pass = "";
		// Bound in column order, not parameter order: timeout goes to position 4 before MAC and
		// name. The mobile address and port are always stored empty.
		this.insertStmt.bindString(1, ip);
	    this.insertStmt.bindString(2, port);
	    this.insertStmt.bindString(3, folder);
	    this.insertStmt.bindString(4, timeout);
	    this.insertStmt.bindString(5, MAC);
	    this.insertStmt.bindString(6, name);
	    this.insertStmt.bindString(7, user);
	    this.insertStmt.bindString(8, pass);
	    this.insertStmt.bindString(9, "");
	    this.insertStmt.bindString(10, "");
	    return this.insertStmt.executeInsert();
	}
	 
	 public void query(String query){
	 	// Runs a raw statement that returns no data.
	 	db.execSQL(query);
	 }
	 
	 public void updateServer(ContentValues values, String whereClause, String[] whereArgs){
	 	// Passes straight through to SQLiteDatabase.update; the count of updated rows is ignored.
	 	db.update(TABLE_NAME, values, whereClause, whereArgs);
	 }

	 public void deleteAll() {
	      this.db.delete(TABLE_NAME, null, null);
	 }
	 
	 public List<String> selectAll() {
	      List<String> list = new ArrayList<String>();
	      Cursor cursor = this.db.query(TABLE_NAME, new String[] { "name" }, 
	    		  			null, null, 
	                        null, null, "id asc");
	      // An empty table gives an empty list, since moveToFirst returns false.
	      if (cursor.moveToFirst()) {
	         do {
	        	 list.add(cursor.getString(0));
	         } while (cursor.moveToNext());
	      }
	      if (cursor != null && !cursor.isClosed())
	      	cursor.close();
	      return list;
	 }
	 
	 public List<String> selectAllExceptIdGiven(int id) {
	      List<String> list = new ArrayList<String>();
	      // Same as selectAll but skips the row with the given id; an unknown id returns every
	      // name.
	      Cursor cursor = this.db.query(TABLE_NAME, new String[] { "name" }, 
	    		  			"id != ?", new String[] {String.valueOf(id)}, 
	                        null, null, "id asc");
	      if (cursor.moveToFirst()) {
	         do {
	        	 list.add(cursor.getString(0));
	         } while (cursor.moveToNext());
	      }
	      if (cursor != null && !cursor.isClosed())
	      	cursor.close();
	      return list;
	 }
	 
	 public List<Integer> getAllServersIds(){
		 List<Integer> list = new ArrayList<Integer>();
		 Cursor cursor = this.db.query(TABLE_NAME, new String[] { "id" }, 
				 			null, null, 
				 			null, null, "id asc");
		 if (cursor.moveToFirst()) {
	         do {
	        	 list.add(cursor.getInt(0));
	         } while (cursor.moveToNext());
	      }
		 if (cursor != null && !cursor.isClosed())
	      	cursor.close();
		 return list;
	 }
	 
	 public void deleteServerById(int id){
		 // id is an int, so joining it into the where clause gives a plain number comparison; an
		 // unknown id deletes nothing.
		 this.db.delete(TABLE_NAME, "id"+"="+id, null);
	 }
	 
	 public List<HashMap<String, String>> getAllServers(){
		 List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		 // No ORDER BY, so row order is whatever SQLite returns.
		 Cursor cursor = this.db.query(TABLE_NAME, new String[] { "ip","port","folder","timeout","MAC","name","user","pass","mIp","mPort" }, 
				 			null, null, 
				 			null, null, null);
		 if (cursor.moveToFirst()) {
	         do {
	        	 HashMap<String, String> setings = new HashMap<String, String>();
	        	 // Covers the ten requested columns and keys each value by the cursor's column
	        	 // name, so each map has the keys insert(HashMap) reads.
	        	 for(int i = 0; i < 10; i ++)
	        		 setings.put(cursor.getColumnName(i), cursor.getString(i));
					list.add(setings);
	         } while (cursor.moveToNext());
	      }
		 if (cursor != null && !cursor.isClosed())
	      	cursor.close();
		 return list;
	 } 
	 
	 public HashMap<String, String> getServerById(int id){
		 Cursor cursor = this.db.query(TABLE_NAME, new String[] { "ip","port","folder","timeout","MAC","name","user","pass","mIp","mPort" }, 
				 			"id = ?", new String[] {String.valueOf(id)}, 
				 			null, null, null);
		 // id is the primary key, so at most one row matches; an unknown id returns an empty map
		 // rather than null.
		 HashMap<String, String> setings = new HashMap<String, String>();
		 if (cursor.moveToFirst()) {
	         do {
	        	 for(int i = 0; i < 10; i ++)
	        		 setings.put(cursor.getColumnName(i), cursor.getString(i));
	         } while (cursor.moveToNext());
	      }
		 if (cursor != null && !cursor.isClosed())
			 cursor.close();
		 return setings;
	 }
	 
	 public int getServerIdByName(String name){
		 Cursor cursor = this.db.query(TABLE_NAME, new String[] { "id" }, 
				 			"name = ?", new String[] {name}, 
				 			null, null, null);
		 // Names have no unique constraint; if several rows share one, the first row returned
		 // wins. -1 means no match.
		 int id = -1;
		 if(cursor.moveToFirst()){
			 id = cursor.getInt(cursor.getColumnIndex("id"));
		 }
		 if (cursor != null && !cursor.isClosed())
			 cursor.close();
		 return id;
	 }
	 
	 public String getServerNameById(int id){
		 Cursor cursor = this.db.query(TABLE_NAME, new String[] { "name" }, 
				 			"id = ?", new String[] {String.valueOf(id)}, 
				 			null, null, null);
		 // Empty string when no row has this id.
		 String name = "";
		 if(cursor.moveToFirst())
			 name = cursor.getString(cursor.getColumnIndex("name"));
		 if (cursor != null && !cursor.isClosed())
			 cursor.close();
		 return name;
	 }
	 
	 public long getNumOfServers(){
		 // Compiled per call and closed right after; COUNT(*) always yields exactly one row.
		 SQLiteStatement s = db.compileStatement(SQL_STATEMENT);
		 long count = s.simpleQueryForLong();
		 s.close();
		 return count;
	 }
	 
	 public void close(){
		 db.close();
	 }
	 
	 private static class OpenHelper extends SQLiteOpenHelper {
		 
		 OpenHelper(Context context) {
			 super(context, DATABASE_NAME, null, DATABASE_VERSION);
		 }
		 
		 @Override
		 public void onCreate(SQLiteDatabase db) {
		      // id INTEGER PRIMARY KEY aliases the rowid, so SQLite assigns it when the insert
		      // leaves it out, and executeInsert returns that value.
		      db.execSQL("CREATE TABLE " + TABLE_NAME + "(" +
		         "id INTEGER PRIMARY KEY, ip TEXT, port TEXT, folder TEXT,"
		         + " timeout TEXT, MAC TEXT, name TEXT, user TEXT, pass TEXT, mIp TEXT, mPort TEXT)");
		 }
		 
		 @Override
		 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		      Log.w("Example","Upgrading database, this will drop tables and recreate.");
		      // Every saved server is lost on any version increase; no data is carried over.
		      db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		      onCreate(db);
		 }
	 }
	 
	 public static void setDefaultServer(Long v, Context context){
		    SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		    SharedPreferences.Editor editor = myPrefs.edit();
		    // putLong unboxes v, so a null argument throws NullPointerException; commit writes
		    // synchronously.
		    editor.putLong("selectedServerId", v);
		    editor.commit();
	 }

}
