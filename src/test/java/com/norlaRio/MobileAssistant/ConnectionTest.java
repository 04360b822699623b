/*
 * Robolectric tests of the store connection workflow: adding and editing a store in
 * ConnectionConfigActivity, testing typed settings against the bridge server, logging in to a
 * password-protected store, mailing the bridge, and how ConnectionController reports each kind of
 * failure. Most tests register a store with addStore, start the app with launch, then click views
 * or dialog buttons and wait for asynchronous answers with waitFor or waitForToast. Results are
 * checked against the row DBController reads back, static ParentActivity state such as
 * currentConnect and loggedConnections, and toast texts resolved from string resources.
 */
package com.norlaRio.MobileAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norlaRio.MobileAssistant.helpers.ConnectionErrors;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.MailService;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppTestSupport {

    /**
     * Reads the intent the activity started last and asserts that it targets
     * ConnectionConfigActivity. It then builds the form through its full lifecycle from that same
     * intent, so the form gets the action and extras the app actually sent.
     */
    private ConnectionConfigActivity openForm(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionConfigActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ConnectionConfigActivity.class, intent).setup().get();
    }

    /**
     * The found view must be an EditText or the cast throws; setText replaces the whole field
     * content.
     */
    private static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Expected messages are resolved from the same resources the app uses, so the assertions do
     * not depend on the language of the texts.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void addsAStoreFromTheNoConnectionsDialog() {
        Activity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button of the dialog shown when no store exists should start the form. The
        // waitFor with an always-true condition returns at its first check and runs before
        // openForm reads the started intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        ConnectionConfigActivity form = openForm(activity);

        type(form, R.id.store_title, "Bob's shop");
        type(form, R.id.store_url, bridge.url());
        type(form, R.id.username, USER);
        type(form, R.id.password, PASSWORD);
        ((CheckBox) form.findViewById(R.id.ask_password)).setChecked(true);
        form.findViewById(R.id.connect_save).performClick();

        // The new row is looked up through ParentActivity.currentConnect, so saving must also make
        // the new store current.
        HashMap<String, String> row = new DBController(activity).getConnection(ParentActivity.currentConnect);
        assertEquals("Bob's shop", row.get("store_title"));
        // The password is kept only as its md5 hash, ask_pass is stored as the string "1", and a
        // new store starts with empty order_statuses.
        assertEquals(ConnectionController.md5(PASSWORD), row.get("userpass"));
        assertEquals("1", row.get("ask_pass"));
        assertEquals("", row.get("order_statuses"));
        // The first radio button of the configs group must show the new title, and the form must
        // finish after saving.
        assertEquals("Bob's shop", ((RadioButton) ParentActivity.getConfigsRadioGroup().getChildAt(0)).getText().toString());
        assertTrue(form.isFinishing());
    }

    @Test
    public void editsAStoreKeepingItsStatusesAndHashingTheTypedPassword() {
        int id = addStore("Shop", bridge.url(), "old", 0);
        // Seeds order_statuses "1|3" straight into the database so the end of the test can check
        // that saving through the form leaves that column unchanged.
        new DBController(RuntimeEnvironment.getApplication()).updateConnection(statuses("1|3"), id);
        Activity activity = launch();
        // ACTION_EDIT together with the currentConnect extra makes the form load row id. The title
        // is filled in, but the password field starts empty because only a hash is stored.
        Intent intent = new Intent(activity, ConnectionConfigActivity.class).setAction(ParentActivity.ACTION_EDIT)
                .putExtra("currentConnect", id);
        ConnectionConfigActivity form = Robolectric.buildActivity(ConnectionConfigActivity.class, intent).setup().get();
        assertEquals("Shop", ((EditText) form.findViewById(R.id.store_title)).getText().toString());
        assertEquals("", ((EditText) form.findViewById(R.id.password)).getText().toString());

        // The first save changes only the title while the password field is empty. The stored hash
        // must remain md5("old") and must not become the hash of an empty string.
        type(form, R.id.store_title, "Renamed");
        form.findViewById(R.id.connect_save).performClick();
        HashMap<String, String> row = new DBController(activity).getConnection(id);
        assertEquals(ConnectionController.md5("old"), row.get("userpass"));

        // A fresh form built from the same intent starts from the renamed row. Typing a password
        // this time replaces the hash, while order_statuses still reads "1|3".
        form = Robolectric.buildActivity(ConnectionConfigActivity.class, intent).setup().get();
        type(form, R.id.password, "new");
        form.findViewById(R.id.connect_save).performClick();
        row = new DBController(activity).getConnection(id);
        assertEquals("Renamed", row.get("store_title"));
        assertEquals(ConnectionController.md5("new"), row.get("userpass"));
        assertEquals("1|3", row.get("order_statuses"));
    }

    /**
     * Builds a one-column update for DBController.updateConnection.
     */
    private static android.content.ContentValues statuses(String statuses) {
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("order_statuses", statuses);
        return cv;
    }

    @Test
    public void testsTheTypedStore() {
        addStore("Shop", bridge.url(), PASSWORD, 0);
        Activity activity = launch();
        Intent intent = new Intent(activity, ConnectionConfigActivity.class).setAction(ParentActivity.ACTION_ADD);
        ConnectionConfigActivity form = Robolectric.buildActivity(ConnectionConfigActivity.class, intent).setup().get();
        type(form, R.id.store_url, bridge.url());
        type(form, R.id.username, USER);

        type(form, R.id.password, PASSWORD);
        // The test button checks the values typed in the form, not the saved store. Resetting
        // ShadowToast before each click lets waitForToast see only the toast caused by that click.
        ShadowToast.reset();
        form.findViewById(R.id.connect_test).performClick();
        assertEquals(text(R.string.conn_error_bridge_test_success), waitForToast());

        type(form, R.id.password, "wrong");
        ShadowToast.reset();
        form.findViewById(R.id.connect_test).performClick();
        assertEquals(text(R.string.conn_error_auth_error), waitForToast());

        type(form, R.id.store_url, "http://");
        ShadowToast.reset();
        form.findViewById(R.id.connect_test).performClick();
        assertEquals(text(R.string.conn_error_empty_url), waitForToast());
    }

    @Test
    public void logsInToAPasswordProtectedStore() {
        int id = addStore("Locked", bridge.url(), PASSWORD, 1);
        launch();
        // Launching with this store shows a login dialog whose login field already holds the
        // stored username.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(USER, ((TextView) login.findViewById(R.id.etLogin)).getText().toString());

        ((EditText) login.findViewById(R.id.etPassword)).setText("wrong");
        ShadowToast.reset();
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong password shows the incorrect-login toast and leaves the store's id, used as a
        // String key, out of loggedConnections.
        assertEquals(text(R.string.conn_error_incorrect_login), waitForToast());
        assertTrue(!ParentActivity.loggedConnections.containsKey(String.valueOf(id)));

        // showLogin reopens the dialog after the failed attempt. The right password then maps the
        // id's string key to 1.
        new ParentActivityHelper(ParentActivity.activity).showLogin();
        login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.etPassword)).setText(PASSWORD);
        ShadowToast.reset();
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(text(R.string.conn_error_login_success), waitForToast());
        assertEquals(Integer.valueOf(1), ParentActivity.loggedConnections.get(String.valueOf(id)));
    }

    @Test
    public void sendsTheBridgeToAValidAddressOnly() throws Exception {
        // Port 0 lets the mail service take a free port. The finally block stops it even when an
        // assertion fails.
        MailService mail = new MailService(0);
        try {
            addStore("Shop", bridge.url(), PASSWORD, 0);
            Activity activity = launch();
            // The send-bridge url preference is pointed at the local mail service, so the request
            // the dialog sends is recorded there.
            new PreferenceController(activity).setValue(ConnectionController.SEND_BRIDGE_URL_KEY, mail.url());

            new ParentActivityHelper(activity).showSendBridgeToEmail(activity, ParentActivityHelper.WITHOUT_TEXT);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.etEmail)).setText("not an address");
            ShadowToast.reset();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(text(R.string.conn_error_wrong_email), waitForToast());

            ((EditText) dialog.findViewById(R.id.etEmail)).setText("owner@example.com");
            ShadowToast.reset();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(text(R.string.conn_error_bridge_sent_success), waitForToast());
            assertEquals(List.of("owner@example.com"), mail.addresses());
        } finally {
            mail.stop();
        }
    }

    /** Requests test_config from a store at url and returns the answer and the message shown. */
    private Object[] request(String url) {
        // Each call adds a new store and makes it current, so the ConnectionController created
        // below sends test_config to this url.
        int id = addStore("Shop", url, PASSWORD, 0);
        ParentActivity.currentConnect = id;
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("call_function", "test_config"));
        ShadowToast.reset();
        // The toast is awaited after getJsonObj returns, and it is paired with the answer so each
        // failure case can check both the null answer and its message.
        Object answer = new ConnectionController(1, ParentActivity.activity).getJsonObj(pairs);
        return new Object[] { answer, waitForToast() };
    }

    @Test
    public void reportsEachFailureAndAnswersNull() throws Exception {
        addStore("Shop", bridge.url(), PASSWORD, 0);
        launch();
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that most likely has no
        // listener, so the first request should get no response at all.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // One loopback server on a free port serves two paths: /missing answers 404 and /empty
        // answers 200. In both cases the length -1 passed to sendResponseHeaders means no body is
        // sent.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/missing", exchange -> { exchange.sendResponseHeaders(404, -1); exchange.close(); });
        server.createContext("/empty", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Object[] result = request("http://127.0.0.1:" + closedPort + "/bridge.php");
            assertNull(result[0]);
            assertEquals(text(R.string.conn_error_no_response), result[1]);

            result = request(base + "/missing");
            assertNull(result[0]);
            assertEquals(text(R.string.conn_error_404), result[1]);

            result = request(base + "/empty");
            assertNull(result[0]);
            assertEquals(text(R.string.conn_error_empty_response), result[1]);

            // The bridge is restarted with the password "other", while the store still holds
            // PASSWORD. The credentials no longer match, so the answer is null with the auth-error
            // message.
            bridge.stop();
            bridge = standin.StandInBridge.start(0, USER, "other");
            result = request(bridge.url());
            assertNull(result[0]);
            assertEquals(text(R.string.conn_error_auth_error), result[1]);
        } finally {
            // Stops the server with no delay, even when an assertion above has failed.
            server.stop(0);
        }
    }
}
