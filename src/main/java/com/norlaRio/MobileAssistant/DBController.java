/*
 * Wraps every read and write of the "Stores" table, which holds saved store connections, in
 * synchronized methods on one controller object. Each method builds its own DBHelper, opens a
 * database handle, runs one query or change and closes the handle, so no database state is kept
 * between calls. The only field is the Context each new DBHelper needs. Because the methods are
 * synchronized instance methods, calls are serialized only when they go through the same
 * controller.
 */
package com.norlaRio.MobileAssistant;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norlaRio.MobileAssistant.helpers.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DBController {

    /**
     * Passed to every new DBHelper; the class uses it for nothing else.
     */
    Context context;

    public DBController(Context context) {
        this.context = context;
    }

    /**
     * Delegates to DBHelper.checkOldDB through a fresh helper; what is checked is decided inside
     * the helper.
     */
    public synchronized void checkOldDB(){
        DBHelper dbHelper = new DBHelper(context);
        dbHelper.checkOldDB();
    }

    /**
     * Returns one two-item list per row: the id as a string, then the title with backslash-escaped
     * apostrophes turned back into plain ones. For example, a row (3, "Bob\'s") becomes ["3",
     * "Bob's"]. If the query throws, the database is closed and the empty list is returned.
     */
    public synchronized List<List<String>>  getConnections() {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List <List<String>> list = new ArrayList<List<String>>();
        List<String> temp;
        Cursor cursor = null;
        if (db != null) {
            try {
                // Passing null for every argument selects all columns of all rows, in whatever
                // order SQLite returns them.
                cursor = db.query("Stores", null, null, null, null, null, null);
            } catch (Exception e) {
                if(db != null)
                    db.close();
                return list;
            }
        }
        // The cursor is still null when no database was opened, so nothing is read and the empty
        // list is returned.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    temp = new ArrayList<String>();
                    temp.add(cursor.getString(cursor.getColumnIndex("id")));
                    String store_title = cursor.getString(cursor.getColumnIndex("store_title"));
                    if (store_title != null) {
                        store_title = store_title.replace("\\'", "'");
                    } else {
                        // A null title becomes "" so callers never receive null in the title slot.
                        store_title = "";
                    }
                    temp.add(store_title);
                    list.add(temp);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }
        return list;
    }

    /**
     * Builds a map of one connection's fields under fixed keys, with the table's "id" column
     * stored as "store_id". An empty result leaves the map empty, so every get() on it returns
     * null.
     */
    public synchronized HashMap<String, String> getConnection(int id) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        HashMap<String, String> hashMap = new HashMap<String, String>();
        String selection = null;
        String[] selectionArgs = null;
        // An id of zero or below leaves the selection null, so all rows match. The loop then
        // overwrites the same keys for each row, and the map ends up holding the last row the
        // cursor returned.
        if (id > 0) {
            selection = "id = ?";
            selectionArgs = new String[]{String.valueOf(id)};
        }
        if (db != null) {
            Cursor cursor = db.query("Stores", null, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String store_title = cursor.getString(cursor.getColumnIndex("store_title"));
                        if (store_title != null) {
                            store_title = store_title.replace("\\'", "'");
                        } else {
                            store_title = "";
                        }
                        hashMap.put("store_id", cursor.getString(cursor.getColumnIndex("id")));
                        hashMap.put("store_title", store_title);
                        hashMap.put("store_url", cursor.getString(cursor.getColumnIndex("store_url")));
                        hashMap.put("username", cursor.getString(cursor.getColumnIndex("username")));
                        hashMap.put("userpass", cursor.getString(cursor.getColumnIndex("userpass")));
                        hashMap.put("ask_pass", cursor.getString(cursor.getColumnIndex("ask_pass")));
                        hashMap.put("get_title", cursor.getString(cursor.getColumnIndex("get_title")));
                        hashMap.put("order_statuses", cursor.getString(cursor.getColumnIndex("order_statuses")));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            db.close();
        }
        return hashMap;
    }

    /**
     * Reads one named column from the row whose id is connection_id. It returns "" when no row
     * matches or when the query throws, for example because of an unknown column name.
     */
    public synchronized String getValue(String name, int connection_id) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = "id = ?";
        String[] selectionArgs = new String[]{String.valueOf(connection_id)};
        String[] columns = {name};
        String value = "";
        if (db != null) {
            try {
                Cursor c = db.query("Stores", columns, selection, selectionArgs, null, null, null);
                // Only the first matching row is read; an id lookup is expected to match at most
                // one row.
                if (c.moveToFirst()) {
                    value = c.getString(c.getColumnIndex(name));
                }
                c.close();
            } catch (Exception e) {
                if(db != null)
                    db.close();
            }
        }
        if(db != null)
            db.close();
        return value;
    }

    public synchronized void addConnection(ContentValues cv) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            // The row id that insert returns, which is -1 on failure, is dropped, so callers
            // cannot learn the new id.
            db.insert("Stores", null, cv);
            db.close();
        }
    }

    public synchronized void updateConnection(ContentValues cv, int id) {
        // An id of 0 skips the update altogether, so no row is touched.
        if (id != 0) {
            DBHelper dbHelper = new DBHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db != null) {
                db.update("Stores", cv, "id = ?", new String[]{String.valueOf(id)});
                db.close();
            }
        }
    }

    /**
     * Returns how many rows were deleted. The result is 0 when no row has that id or when no
     * database could be opened.
     */
    public synchronized int deleteConnection(int id) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int clearCount = 0;
        if (db != null) {
            clearCount = db.delete("Stores", "id = ?", new String[]{String.valueOf(id)});
            db.close();
        }
        return clearCount;
    }

}
