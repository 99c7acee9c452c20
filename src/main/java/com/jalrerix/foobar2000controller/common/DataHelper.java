/*
 * Stores server connection settings in one SQLite table and returns them as name lists, id lists,
 * string maps or ServerHolder objects. The constructor opens a writable database through the
 * nested OpenHelper, which creates the table on first use, and precompiles the insert statement
 * that every insert call reuses. Each query method closes its cursor before returning, while the
 * database stays open until close() is called. The chosen server is kept separately in preferences
 * under selectedServerId.
 */
package com.jalrerix.foobar2000controller.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.jalrerix.foobar2000controller.common.activity.Preferences;
import com.jalrerix.foobar2000controller.common.holder.ServerHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/* DataHelper class represents db in the app.
 * It provides methods for the operations with the servers table.
 */
public class DataHelper {
    // database variables
    private static final String DATABASE_NAME = "foobar2000controller.db";
    private static final int DATABASE_VERSION = 1;
    final static String TABLE_NAME = "servers";

    private Context               context;
    private SQLiteDatabase        db;
    /**
     * Compiled once and rebound on every insert; bindings carry over from the previous call, so
     * all ten values are set each time.
     */
    private SQLiteStatement       insertStmt;
    private static final String   INSERT = "insert into " + TABLE_NAME +
            "(ip, port, folder, timeout, MAC, name, user, pass, mIp, mPort) values (?,?,?,?,?,?,?,?,?,?)";

    // constructor | constructor for the data operations
    public DataHelper(Context context) {
        this.context = context;
        OpenHelper openHelper = new OpenHelper(this.context);
        this.db = openHelper.getWritableDatabase();
        this.insertStmt = this.db.compileStatement(INSERT);
    }

    // insert method | inserts a table row into TABLE_NAME table
    /*
    * -1 - error
    * anything else - row id
    * */
    public long insert(HashMap<String, String> server_hash) {
        // Every key must map to a non-null string, because SQLiteStatement.bindString rejects
        // null. The bind order matches the column list in INSERT.
        insertStmt.bindString(1, server_hash.get("ip"));
        insertStmt.bindString(2, server_hash.get("port"));
        insertStmt.bindString(3, server_hash.get("folder"));
        insertStmt.bindString(4, server_hash.get("timeout"));
        insertStmt.bindString(5, server_hash.get("MAC"));
        insertStmt.bindString(6, server_hash.get("name"));
        insertStmt.bindString(7, server_hash.get("user"));
        insertStmt.bindString(8, server_hash.get("pass"));
        insertStmt.bindString(9, server_hash.get("mIp"));
        insertStmt.bindString(10, server_hash.get("mPort"));

        // Returns the new row id, or -1 when the insert fails.
        long row_id = insertStmt.executeInsert();
        return row_id;
    }

    // query method | query method allows to execute raw SQL statements
    public void query(String query) {
        // Runs the SQL exactly as given, with no bound arguments.
        db.execSQL(query);
    }

    // updates the server
    public void updateServer(ContentValues values, String where, String[] args) {
        db.update(TABLE_NAME, values, where, args);
    }

    // deletes all entries from the table
    public void deleteAll() {
        db.delete(TABLE_NAME, null, null);
    }

    // selects the names of all servers
    public List<String> selectAll() {
        List<String> list = new ArrayList<String>();
        // Ordered by id, so positions line up with the list from getAllServersIds.
        Cursor cursor = this.db.query(TABLE_NAME, new String[]{"name"}, null, null, null, null, "id asc");

        // moveToFirst returns false on an empty table, leaving the list empty.
        if (cursor.moveToFirst()) {
            do{
                list.add(cursor.getString(0));
            }while(cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    // selects all servers except the one given
    public List<String> selectAllExceptIdGiven(int id) {
        List<String> list = new ArrayList<String>();
        // The id is passed as a bound argument, and ordering by id gives the same order as
        // selectAll with one entry left out.
        Cursor cursor = db.query(TABLE_NAME, new String[]{"name"}, "id != ?", new String[]{String.valueOf(id)}, null, null, "id asc");

        if (cursor.moveToFirst()) {
            do{
                list.add(cursor.getString(0));
            }while(cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    // selects ids of all servers
    public List<Integer> getAllServersIds() {
        List<Integer> list = new ArrayList<Integer>();
        Cursor cursor = this.db.query(TABLE_NAME, new String[]{"id"}, null, null, null, null, "id asc");

        if (cursor.moveToFirst()) {
            do{
                list.add(cursor.getInt(0));
            }while(cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    public void deleteServerById(int id) {
        this.db.delete(TABLE_NAME, "id=" + id, null);
    }

    public ArrayList<HashMap<String, String>> getAllServers() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        String[] column_arr = {"id", "ip", "port", "folder", "timeout", "MAC", "name", "user", "pass", "mIp", "mPort"};
        Cursor cursor = this.db.query(TABLE_NAME, column_arr, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            // Matches the length of column_arr. Each map key is the column name, so maps from
            // getAllServers include id while those from getServerById do not.
            final int COL_COUNT = 11;

            do{
                HashMap<String, String> row_hash = new HashMap<String, String>();
                for (int i = 0; i < COL_COUNT; i++) {
                    row_hash.put(cursor.getColumnName(i), cursor.getString(i));
                }
                list.add(row_hash);
            }while(cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    public HashMap<String, String> getServerById(int id) {
        String[] col_names = {"ip", "port", "folder", "timeout", "MAC", "name", "user", "pass", "mIp", "mPort"};
        Cursor cursor = this.db.query(TABLE_NAME, col_names, "id = ?", new String[]{String.valueOf(id)}, null, null, null);

        HashMap<String, String> list = new HashMap<String, String>();

        // id is the primary key, so at most one row matches, and no match returns an empty map.
        if (cursor.moveToFirst()) {
            do{
                final int COL_COUNT = 10;
                for (int i = 0; i < COL_COUNT; i++) {
                    list.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }while(cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    public ServerHolder getServerHolderById(int id) {
        // For an unknown id every string is null, and parseInt(null) throws NumberFormatException,
        // which is caught and leaves port and timeout unassigned here.
        HashMap<String, String> server_map = getServerById(id);
        ServerHolder sh = new ServerHolder();

        sh.id = id;
        sh.ip = server_map.get("ip");
        try {
            sh.port = Integer.parseInt(server_map.get("port"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        sh.folder = server_map.get("folder");
        try {
            sh.timeout = Integer.parseInt(server_map.get("timeout"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        sh.MAC = server_map.get("MAC");
        sh.name = server_map.get("name");
        sh.user = server_map.get("user");
        sh.pass = server_map.get("pass");

        return sh;
    }

    public int getServerIdByName(String name) {
        // Names are not unique in the schema, so the first matching row wins; -1 means no match.
        Cursor cursor = db.query(TABLE_NAME, new String[]{"id"}, "name = ?", new String[]{name}, null, null, null);
        int id = -1;

        if (cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex("id");
            id = cursor.getInt(idColumn);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return id;
    }

    public String getServerNameById(int id) {
        Cursor cursor = db.query(TABLE_NAME, new String[]{"name"}, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
        // Returns an empty string when the id is not found.
        String name = "";

        if (cursor.moveToFirst()) {
            int nameColumn = cursor.getColumnIndex("name");
            name = cursor.getString(nameColumn);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return name;
    }

    private final String SQL_STATEMENT = "SELECT COUNT(*) FROM " + TABLE_NAME;

    // returns number of servers in the db
    public long getNumOfServers() {
        // The statement is compiled on each call and closed right after.
        SQLiteStatement s = db.compileStatement(SQL_STATEMENT);
        long count = s.simpleQueryForLong();
        s.close();
        return count;
    }

    // closes db | make sure to close manually before termination
    public void close() {
        db.close();
    }

    // sets default server to the user's choice
    public static void setDefaultServer(Long id, Context context) {
        // Writes the same preference key that AlbumArt reads to pick its server.
        Preferences.putLongPreference("selectedServerId", id, context);
    }

    /* SUBCLASS
     * OpenHelper class instantiates db and its tables on the application creation.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        // invoked once when the db is first created
        @Override
        public void onCreate(SQLiteDatabase db) {
            // id INTEGER PRIMARY KEY lets SQLite assign ids on insert. Every other column is TEXT,
            // numbers included, which is why readers parse port and timeout.
            String create_statement = "CREATE TABLE " + TABLE_NAME + "(" + "id INTEGER PRIMARY KEY, " +
                    "ip TEXT, port TEXT, folder TEXT, timeout TEXT, MAC TEXT, name TEXT, user TEXT, pass TEXT, " +
                    "mIp TEXT, mPort TEXT" + ")";
            db.execSQL(create_statement);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("Example", "Upgrading database, this will drop tables and recreate.");
            // An upgrade drops the table and recreates it empty, so all saved servers are lost.
            // This runs only when DATABASE_VERSION is higher than the installed version.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

            onCreate(db);
        }

    }
}
