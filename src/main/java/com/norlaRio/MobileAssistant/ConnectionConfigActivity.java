/*
 * Collects a store connection's fields from the form into a map shaped like a saved row. That map
 * goes either to the database through DBController or, unsaved, to ConnectionController for a
 * test_config request. In edit mode onCreate fills the form from the stored row and keeps its
 * password hash aside. An empty password field then keeps that hash. connectionId above zero marks
 * edit mode for both getStore and save. Saving refreshes the connections list and closes the form.
 */
package com.norlaRio.MobileAssistant;

import android.app.Activity;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norlaRio.MobileAssistant.helpers.ConnectionErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Form that adds a store connection (ACTION_ADD) or edits the one given by the "currentConnect"
 * extra (ACTION_EDIT). The password is kept as its md5; on edit an empty password keeps the stored
 * one.
 */
public class ConnectionConfigActivity extends Activity {
    private EditText etStoreTitle, etStoreUrl, etUsername, etPassword;
    private CheckBox chbAskPassword, chbGetTitle;
    /**
     * 0 means a new store. It is set only from the edit intent, and getStore and save use it to
     * choose between keeping the stored hash and updating, or hashing the text and adding.
     */
    private int connectionId = 0;
    private String storedUserpass = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_conf);

        etStoreTitle = (EditText) findViewById(R.id.store_title);
        etStoreUrl = (EditText) findViewById(R.id.store_url);
        etUsername = (EditText) findViewById(R.id.username);
        etPassword = (EditText) findViewById(R.id.password);
        chbAskPassword = (CheckBox) findViewById(R.id.ask_password);
        chbGetTitle = (CheckBox) findViewById(R.id.get_title);

        if (ParentActivity.ACTION_EDIT.equals(getIntent().getAction())) {
            // With no extra the id stays 0, so save later adds a new row instead of updating.
            connectionId = getIntent().getIntExtra("currentConnect", 0);
            HashMap<String, String> connection = new DBController(this).getConnection(connectionId);
            etStoreTitle.setText(connection.get("store_title"));
            etStoreUrl.setText(connection.get("store_url"));
            etUsername.setText(connection.get("username"));
            chbAskPassword.setChecked("1".equals(connection.get("ask_pass")));
            chbGetTitle.setChecked("1".equals(connection.get("get_title")));
            // The stored hash is kept aside rather than shown; the password field starts empty
            // when editing.
            storedUserpass = connection.get("userpass");
            setTitle(getString(R.string.action_edit_conn));
        } else {
            setTitle(getString(R.string.add_new_connection));
        }

        findViewById(R.id.connect_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.connect_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tests the typed values without saving them. Only success is shown here, because
                // ConnectionController in mode 1 reports failures itself.
                new TestConnection().execute(getStore());
            }
        });
        findViewById(R.id.btn_send_bridge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ParentActivityHelper(ConnectionConfigActivity.this).showSendBridgeToEmail(
                        ConnectionConfigActivity.this, ParentActivityHelper.WITHOUT_TEXT);
            }
        });
    }

    // The typed store, as DBController.getConnection gives a saved one
    private HashMap<String, String> getStore() {
        HashMap<String, String> store = new HashMap<String, String>();
        String password = etPassword.getText().toString();
        store.put("store_title", etStoreTitle.getText().toString().trim());
        store.put("store_url", etStoreUrl.getText().toString().trim());
        store.put("username", etUsername.getText().toString().trim());
        // An empty password on an existing store keeps its stored hash. Otherwise the typed text
        // is hashed, so a new store with an empty field gets the hash of empty text.
        store.put("userpass", password.equals("") && connectionId > 0 ? storedUserpass : ConnectionController.md5(password));
        store.put("ask_pass", chbAskPassword.isChecked() ? "1" : "0");
        store.put("get_title", chbGetTitle.isChecked() ? "1" : "0");
        return store;
    }

    private void save() {
        HashMap<String, String> store = getStore();
        ContentValues cv = new ContentValues();
        for (String key : store.keySet()) {
            cv.put(key, store.get(key));
        }
        // Overwrites the title the loop copied with one whose single quotes are escaped by a
        // backslash, so O'Shop is stored as O\'Shop.
        cv.put("store_title", store.get("store_title").replace("'", "\\'"));

        DBController dbController = new DBController(this);
        if (connectionId > 0) {
            dbController.updateConnection(cv, connectionId);
        } else {
            // New rows start with no order status filter.
            cv.put("order_statuses", "");
            dbController.addConnection(cv);
        }
        // Refreshes the stores list before the form closes.
        new ParentActivityHelper(this).resetConnectionsList(true);
        finish();
    }

    /**
     * Runs test_config against the unsaved form values off the main thread.
     */
    private class TestConnection extends AsyncTask<HashMap<String, String>, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(HashMap<String, String>... params) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("call_function", "test_config"));
            // params[0] is the map from getStore, so a store that is not saved yet can be tested.
            // Mode 1 makes failures show their messages.
            return new ConnectionController(1, ConnectionConfigActivity.this).getJsonObj(nameValuePairs, params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A null result means the failure was already reported.
            if (result != null) {
                new ConnectionErrors(ConnectionConfigActivity.this).showError(ConnectionErrors.BRIDGE_TEST_SUCCESSFUL);
            }
        }
    }
}
