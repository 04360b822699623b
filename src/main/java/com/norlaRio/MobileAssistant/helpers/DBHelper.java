/*
 * Manages the local SQLite database of saved store connections in a single Stores table. It also
 * moves rows out of an older settings database file. SQLiteOpenHelper calls onCreate on first open
 * and onUpgrade when DATABASE_VERSION rises, and an upgrade drops and rebuilds the table, so saved
 * stores are lost then. checkOldDB has to be called directly. It copies the old rows only when the
 * new table is empty, and in both cases it then deletes the old file.
 */
package com.norlaRio.MobileAssistant.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class DBHelper extends SQLiteOpenHelper {
	// If you change the database schema, you must increment the database version.
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "StoreAssistant.db";
    private Context _context;
    private final String OLD_DATABASE = "0000000000000001.db";
    public static final String TABLE_NAME = "Stores";
    /**
     * Each row is one store connection: title, URL, login name and password, two integer flags,
     * and an order_statuses text. The id is assigned automatically.
     */
    private static final String SQL_CREATE_ENTRIES =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
        		"id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
        		"store_title TEXT NOT NULL," +
        		"store_url TEXT NOT NULL," +
        		"username TEXT NOT NULL," +
        		"userpass TEXT NOT NULL," +
        		"ask_pass INTEGER NOT NULL," +
        		"get_title INTEGER NOT NULL," +
        		"order_statuses TEXT NOT NULL" +
        		")";

    private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + TABLE_NAME;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        _context = context;
    }
    
    /**
     * Also runs from onUpgrade and from checkOldDB. IF NOT EXISTS makes a repeated run harmless.
     */
    public synchronized void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }
    
    //Import settings of previous app version from old database to new one
    public synchronized void checkOldDB(){
    	// Path of the settings database written by the previous app version
    	String dbPath = _context.getDir("database", Context.MODE_PRIVATE).getPath() + File.separator + "file__0" + File.separator + OLD_DATABASE;

    	SQLiteDatabase dbCheck;
    	boolean db_exists = _context.getDatabasePath(dbPath).exists();
    	
    	if(db_exists){
    		// Opening the writable database triggers onCreate or onUpgrade if needed. The CREATE
    		// on the next lines makes sure the table exists before counting.
    		SQLiteDatabase newDB = this.getWritableDatabase();
    		Cursor c = null;
    		if(newDB != null){
    			newDB.execSQL(SQL_CREATE_ENTRIES);
    			// COUNT(*) returns the number of rows in Stores, read below under the alias
    			// column_count.
    			c = newDB.rawQuery("SELECT COUNT(*) AS column_count FROM " + TABLE_NAME, null);
    		}
    		
    		// Starts at "0" so that Integer.valueOf still works if the cursor returns no row.
    		String columnCount =  "0";
    		if (c != null && c.moveToFirst()) {
	    		do {
	    			columnCount = c.getString(c.getColumnIndex("column_count"));
	    		} while (c.moveToNext());
    		}
    		if (c != null)
    			c.close();
    		
    		//If new DB already contains a data, just delete old db, we don't need it
    		if(Integer.valueOf(columnCount) > 0){
        		if(newDB != null)
        			newDB.close();
        		
        		//Delete old db file
    			_context.getDatabasePath(dbPath).delete();	
    		}else{
    			// The old file is only read, never changed, before it is deleted.
    			dbCheck = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
	    		Cursor d = dbCheck.query(TABLE_NAME, null, null, null, null, null, null);
	    		
	    		if (d.moveToFirst()) {
	        		do {
	        			String order_statuses = "";
	        			// Older files may lack the order_statuses column, so its index is checked
	        			// first. A missing column leaves the value empty.
	        			if(d.getColumnIndex("order_statuses") > -1)
	        				order_statuses = d.getString(d.getColumnIndex("order_statuses"));
	        			
	        			// Both a real null and the literal text "null" become an empty string,
	        			// because the new column is NOT NULL.
	        			if(order_statuses == null || order_statuses.equals("null"))
	        				order_statuses = "";
	        			
	        			// The old id is not copied, so each inserted row receives a new
	        			// autoincrement id.
	        			ContentValues cv = new ContentValues();
	
	        			cv.put("store_title", d.getString(d.getColumnIndex("store_title")));
	        			cv.put("store_url", d.getString(d.getColumnIndex("store_url")));
	        			cv.put("username", d.getString(d.getColumnIndex("username")));
	        			cv.put("userpass", d.getString(d.getColumnIndex("userpass")));
	        			cv.put("get_title", d.getString(d.getColumnIndex("get_title")));
	        			cv.put("ask_pass", d.getString(d.getColumnIndex("ask_pass")));
	        			cv.put("order_statuses", order_statuses);
	        			
	        			if(newDB != null)
	        				newDB.insert(TABLE_NAME, null, cv);
	        		} while (d.moveToNext());
	    		}
	    		// Both cursors and databases are closed before the old file is deleted.
	    		d.close();
	    		dbCheck.close();
	    		if(newDB != null)
        			newDB.close();
	    		
	    		//Delete old db file
    			_context.getDatabasePath(dbPath).delete();    			
    		}
    	}
    }
}
