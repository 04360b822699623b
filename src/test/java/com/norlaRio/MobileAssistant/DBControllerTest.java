/*
 * Tests DBController.checkOldDB, which moves stores from an older SQLite file into the current
 * database and removes that file. writeOldDatabase creates the file with a Stores table that has
 * no order_statuses column and puts one row in it. Each test then runs checkOldDB and checks which
 * stores remain and that the old file is gone.
 */
package com.norlaRio.MobileAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DBController dbController = new DBController(context);

    private File writeOldDatabase(String title) {
        // The old file lives at database/file__0/0000000000000001.db under getDir. The tests pass
        // only if checkOldDB looks for exactly this path.
        File file = new File(context.getDir("database", 0), "file__0" + File.separator + "0000000000000001.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE Stores (id INTEGER PRIMARY KEY, store_title TEXT, store_url TEXT, username TEXT,"
                + " userpass TEXT, ask_pass INTEGER, get_title INTEGER)");
        // The title is bound as a parameter, so any backslash in it is stored literally rather
        // than parsed as SQL.
        old.execSQL("INSERT INTO Stores (store_title, store_url, username, userpass, ask_pass, get_title)"
                + " VALUES (?, 'http://127.0.0.1/bridge.php', 'admin', 'hash', 0, 1)", new Object[]{title});
        old.close();
        return file;
    }

    @Test
    public void importsTheOldDatabaseOnceAndUnescapesTitles() {
        // The Java literal stores a backslash before the apostrophe. The import must strip it, so
        // the title reads back with a plain apostrophe.
        File old = writeOldDatabase("Bob\\'s shop");

        dbController.checkOldDB();

        List<List<String>> connections = dbController.getConnections();
        assertEquals(1, connections.size());
        assertEquals("Bob's shop", connections.get(0).get(1));
        // Imported rows get an empty order_statuses because the old table has no such column.
        assertEquals("", dbController.getConnection(Integer.valueOf(connections.get(0).get(0))).get("order_statuses"));
        assertFalse(old.exists());
    }

    @Test
    public void onlyDeletesTheOldDatabaseWhenStoresHoldRows() {
        // With a store already present, the old row must not be imported (one connection, titled
        // "Current"), yet the old file must still be deleted.
        ContentValues cv = new ContentValues();
        cv.put("store_title", "Current");
        cv.put("store_url", "http://127.0.0.1/bridge.php");
        cv.put("username", "admin");
        cv.put("userpass", "hash");
        cv.put("ask_pass", 0);
        cv.put("get_title", 0);
        cv.put("order_statuses", "");
        dbController.addConnection(cv);
        File old = writeOldDatabase("Old");

        dbController.checkOldDB();

        List<List<String>> connections = dbController.getConnections();
        assertEquals(1, connections.size());
        assertEquals("Current", connections.get(0).get(1));
        assertFalse(old.exists());
    }
}
