package com.norlaRio.MobileAssistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInBridge;

/**
 * Starts the stand-in bridge for each test and drives the app the way a user does: async work
 * runs on real threads and posts back to the main looper, which waitFor idles.
 */
public abstract class AppTestSupport {
    /**
     * The login the bridge is started with; addStore hashes PASSWORD as the form does.
     */
    protected static final String USER = "admin";
    protected static final String PASSWORD = "secret";
    protected StandInBridge bridge;
    /**
     * Controllers of the activities that open started, destroyed after each test.
     */
    private final java.util.List<ActivityController<?>> started = new java.util.ArrayList<>();

    @Before
    public void startBridge() throws Exception {
        bridge = StandInBridge.start(0, USER, PASSWORD);
        // The app keeps its state in static fields, which outlive a test in Robolectric's sandbox
        ParentActivity.loggedConnections = new java.util.HashMap<String, Integer>();
        ParentActivity.activityStacker = new com.norlaRio.MobileAssistant.helpers.ActivityStacker();
        // -1 means no store is selected.
        ParentActivity.currentConnect = -1;
        ParentActivity.bannerChecker = new java.util.HashMap<String, Boolean>();
        // and so do the receivers that earlier tests' activities registered with LocalBroadcastManager
        java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // Clearing the singleton makes the next getInstance build a fresh manager with no
        // receivers.
        broadcasts.set(null, null);
        com.norlaRio.MobileAssistant.orders.OrderDetailsActivity.ordersPagerAdapter = null;
        com.norlaRio.MobileAssistant.customers.CustomerDetailsActivity.customersPagerAdapter = null;
        com.norlaRio.MobileAssistant.products.ProductDetailsActivity.productsPagerAdapter = null;
    }

    @After
    public void stopBridge() {
        // Destroying the activities ends their pages' polling timers, which would tick into later tests
        for (ActivityController<?> controller : started) {
            try {
                // Failures are ignored so one bad teardown does not skip the rest or bridge.stop.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
            }
        }
        bridge.stop();
    }

    /** Starts an activity as Android does with this intent, to be destroyed after the test. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Recreates an activity that open or launch started, as a configuration change does. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                controller.recreate();
                // Lets messages posted during the recreation run before the new instance is
                // returned.
                waitFor(() -> true);
                // After recreate the controller holds the new instance.
                return (T) controller.get();
            }
        }
        throw new AssertionError("not started by the test");
    }

    /** How many receivers LocalBroadcastManager holds for an action. */
    protected static int receivers(String action) throws Exception {
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> records = ((Map<String, List<?>>) actions.get(
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).get(action);
        // No list means no receiver was ever registered for the action.
        return records == null ? 0 : records.size();
    }

    /** Opens the filter panel and taps a date field, returning the context its picker was built on. */
    protected static Context datePickerContext(ParentActivity activity, int field) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.show_filter));
        activity.getSlidingMenu().findViewById(field).performClick();
        // The dialog's context is a wrapper; its base context is the one the picker was given.
        return ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext();
    }

    /** Saves a store the way the connection form does and returns its id. */
    protected int addStore(String title, String url, String password, int askPass) {
        ContentValues cv = new ContentValues();
        cv.put("store_title", title);
        cv.put("store_url", url);
        cv.put("username", USER);
        cv.put("userpass", ConnectionController.md5(password));
        cv.put("ask_pass", askPass);
        cv.put("get_title", 0);
        cv.put("order_statuses", "");
        DBController dbController = new DBController(RuntimeEnvironment.getApplication());
        dbController.addConnection(cv);
        java.util.List<java.util.List<String>> rows = dbController.getConnections();
        // Relies on the new row coming last in getConnections, with its id in the first column.
        return Integer.valueOf(rows.get(rows.size() - 1).get(0));
    }

    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is measured in real time, because background threads run on the real clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Advances the main looper 20 ms so posted and delayed messages run, then sleeps so
            // background threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static String waitForToast() {
        // Any toast satisfies this, including one shown earlier in the same test.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens a section from the phone's drawer, as the user taps it. */
    protected static void openSection(OnePaneActivity activity, int section) {
        // The position doubles as the item id.
        activity.mDrawerList.performItemClick(activity.mDrawerList.getChildAt(section), section, section);
        waitFor(() -> true);
    }

    /** Opens the filter panel, makes the change and closes the panel, which applies the filter. */
    protected static void applyFilter(ParentActivity activity, Runnable change) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.show_filter));
        change.run();
        // The second tap closes the panel, and closing is what applies the filter.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.show_filter));
    }

    /** Launches the app as a launcher does: MainActivity, then the activity it starts. */
    protected Activity launch() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Any pane other than TwoPaneActivity is started as OnePaneActivity.
        Class<? extends Activity> pane = next.getComponent().getClassName().equals(TwoPaneActivity.class.getName())
                ? TwoPaneActivity.class : OnePaneActivity.class;
        return open(pane, next);
    }
}
