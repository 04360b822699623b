/*
 * Sends form-encoded POSTs to a store's bridge, or to the bridge-mailing service, and turns the
 * reply into a JSON object or array. getJsonObj and getJsonArr first pick the store: a given map,
 * the instance's connection, the shared widget id in mode 2, or ParentActivity.currentConnect.
 * request then checks the URL and adds a hash of the username and stored password hash, and post
 * checks the network, sends and parses. Every failure path returns null after showError, which
 * stays silent in mode 3. widgetConnection is static, so setCurrentConnection on one instance
 * steers later mode 2 instances.
 */
package com.norlaRio.MobileAssistant;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norlaRio.MobileAssistant.helpers.ConnectionErrors;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Client of the store's bridge: posts the request pairs, with the hash of the store's login, to
 * the store's URL and returns the parsed answer, or null after reporting the failure.
 * Mode 1 is the app's own screens, mode 2 the widget settings and the e-mail request (it keeps the
 * store set by setCurrentConnection for later instances), mode 3 background work, which shows no
 * message.
 */
public class ConnectionController {
    // Preference key of the service that mails the bridge file; the maker's service by default
    public static final String SEND_BRIDGE_URL_KEY = "send_bridge_url";
    public static final String SEND_BRIDGE_URL = "http://mobile-assistant.example/send_bridge.php";

    /**
     * Shared by all instances. It is -1 until setCurrentConnection sets it, and getStore reads it
     * only in mode 2.
     */
    private static int widgetConnection = -1;

    private int mode;
    private Context context;
    /**
     * This instance's store id; -1 or 0 lets getStore fall back to another source.
     */
    private int connection = -1;

    public ConnectionController(int mode, Context context) {
        this.mode = mode;
        this.context = context;
    }

    public void setCurrentConnection(int storeId) {
        connection = storeId;
        // Also kept in the shared field for later mode 2 instances.
        widgetConnection = storeId;
    }

    public boolean hasConnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service counts as no network.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public JSONObject getJsonObj(List<NameValuePair> nameValuePairs) {
        return getJsonObj(nameValuePairs, getStore());
    }

    // Sends the request to the given store row; the connection form tests a store it has not saved
    public JSONObject getJsonObj(List<NameValuePair> nameValuePairs, HashMap<String, String> store) {
        Object result = request(nameValuePairs, store);
        // A JSON array answer, or any failure, gives null.
        return result instanceof JSONObject ? (JSONObject) result : null;
    }

    public JSONArray getJsonArr(List<NameValuePair> nameValuePairs) {
        Object result = request(nameValuePairs, getStore());
        return result instanceof JSONArray ? (JSONArray) result : null;
    }

    public JSONArray sendEmail(List<NameValuePair> nameValuePairs) {
        PreferenceController prefController = new PreferenceController(context);
        String url = prefController.getValue(SEND_BRIDGE_URL_KEY);
        // An empty preference falls back to the default service. Unlike request, no store hash is
        // added here.
        Object result = post(url.equals("") ? SEND_BRIDGE_URL : url, nameValuePairs);
        return result instanceof JSONArray ? (JSONArray) result : null;
    }

    private HashMap<String, String> getStore() {
        int storeId = connection;
        if (storeId <= 0) {
            // Fallback order: this instance's id, then in mode 2 the shared widget id if set, then
            // the app's current store.
            storeId = mode == 2 && widgetConnection > 0 ? widgetConnection : ParentActivity.currentConnect;
        }
        DBController dbController = new DBController(context);
        // An id of 0 or less gives an empty map, which request reports as no connections found.
        return storeId > 0 ? dbController.getConnection(storeId) : new HashMap<String, String>();
    }

    private Object request(List<NameValuePair> nameValuePairs, HashMap<String, String> store) {
        if (store.isEmpty()) {
            showError(ConnectionErrors.NO_CONNECTIONS_FOUND);
            return null;
        }
        String url = store.get("store_url");
        // A URL left as just the scheme prefix counts as empty too.
        if (url == null || url.trim().equals("") || url.trim().equals("http://")) {
            showError(ConnectionErrors.EMPTY_URL);
            return null;
        }
        // Works on a copy, so the caller's list does not gain the hash pair.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>(nameValuePairs);
        // userpass is already an md5, so the hash is md5 of the username followed by that hash;
        // for user admin and stored hash h it is md5("admin" + h).
        pairs.add(new BasicNameValuePair("hash", md5(store.get("username") + store.get("userpass"))));
        return post(url.trim(), pairs);
    }

    private Object post(String url, List<NameValuePair> pairs) {
        if (!hasConnection()) {
            showError(ConnectionErrors.NO_INTERNET);
            return null;
        }
        String body;
        try {
            // One resource value, in milliseconds, bounds both connecting and each socket read.
            int timeout = context.getResources().getInteger(R.integer.connection_timeout);
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
            HttpConnectionParams.setSoTimeout(httpParameters, timeout);
            DefaultHttpClient client = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
            HttpResponse response = client.execute(httpPost);
            int status = response.getStatusLine().getStatusCode();
            // Any status other than 200 is passed to showError as the code itself, for example
            // 404.
            if (status != 200) {
                showError(status);
                return null;
            }
            HttpEntity entity = response.getEntity();
            body = entity == null ? "" : ParentActivity.convertStreamToString(entity.getContent());
        } catch (Exception e) {
            showError(ConnectionErrors.NO_RESPONSE);
            return null;
        }
        // Strips a byte order mark, which would otherwise stop the JSON parse.
        body = body.replace("\uFEFF", "").trim();
        if (body.equals("")) {
            showError(ConnectionErrors.EMPTY_RESPONSE);
            return null;
        }
        try {
            Object result = new JSONTokener(body).nextValue();
            // An object with an error key is a bridge error; getErrorCode maps its text to a
            // message code.
            if (result instanceof JSONObject && ((JSONObject) result).has("error")) {
                showError(getErrorCode(((JSONObject) result).getString("error")));
                return null;
            }
            if (result instanceof JSONObject || result instanceof JSONArray) {
                return result;
            }
        } catch (JSONException e) {
        }
        // Reached when the body does not parse, or parses to neither an object nor an array; the
        // raw body is shown as the message.
        if (mode != 3) {
            new ConnectionErrors(context).showError(body);
        }
        return null;
    }

    private int getErrorCode(String error) {
        if (error.equals("auth_error")) {
            return ConnectionErrors.AUTH_ERROR;
        } else if (error.equals("old_bridge")) {
            return ConnectionErrors.OLD_BRIDGE;
        } else if (error.equals("db_connection_error")) {
            return ConnectionErrors.DB_CONNECTION_ERROR;
        } else if (error.equals("unknown_cart")) {
            return ConnectionErrors.UNKNOWN_CART_ERROR;
        }
        // Any other error text gives 0.
        return 0;
    }

    private void showError(int errorCode) {
        if (mode != 3) {
            new ConnectionErrors(context).showError(errorCode);
        }
    }

    /**
     * Returns the lower-case hex MD5 of the text's UTF-8 bytes, always 32 characters. It returns
     * an empty string only if the platform has no MD5.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking to 0..255 keeps negative bytes to two hex digits; for example -1 prints
                // as ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
