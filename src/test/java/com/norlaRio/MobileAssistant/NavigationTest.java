/*
 * Drives the single-pane main screen: each test registers stores with addStore, launches the
 * activity and then reads the static state that ParentActivity shares. That state includes the
 * current fragment tag, the fragment manager, the current connection and the store radio group.
 * Asynchronous results are awaited with waitFor. The banner is the exception: its delay is passed
 * by advancing the main looper clock. Tests that start their own server stop it in finally, so it
 * is stopped even when an assertion fails.
 */
package com.norlaRio.MobileAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AdServer;
import standin.StandInBridge;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestSupport {

    @Test
    public void movesBetweenSectionsAndBack() {
        // The final 0 adds a store that opens without a prompt. The store switching test below
        // passes 1 to get the password dialog instead.
        addStore("Shop", bridge.url(), PASSWORD, 0);
        OnePaneActivity activity = (OnePaneActivity) launch();
        String[] tags = { ParentActivity.ORDERS_LIST_TAG, ParentActivity.CUSTOMERS_LIST_TAG, ParentActivity.PRODUCTS_LIST_TAG };
        int[] titles = { R.string.title_orders, R.string.title_customers, R.string.title_products };
        // Sections are numbered from 1, so index i - 1 picks the matching tag and title. For
        // example, i = 2 expects CUSTOMERS_LIST_TAG and title_customers.
        for (int i = 1; i <= 3; i++) {
            openSection(activity, i);
            assertEquals(tags[i - 1], ParentActivity.rightFragmentTag);
            assertEquals(activity.getString(titles[i - 1]), activity.getTitle().toString());
            assertTrue(ParentActivity.fm.findFragmentByTag(tags[i - 1]).isVisible());
        }

        // Back from a section leads to the dashboard fragment, not out of the app.
        activity.onBackPressed();
        waitFor(() -> true);
        assertEquals(ParentActivity.DASHBOARD_TAG, ParentActivity.rightFragmentTag);
        assertTrue(ParentActivity.fm.findFragmentByTag(ParentActivity.DASHBOARD_TAG).isVisible());

        // Clearing earlier toasts means the text read next can only come from this second back
        // press on the dashboard.
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_to_exit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRefreshHintIsOnALightStripAndAClosedActivityTakesNoMoreMessages() {
        addStore("Shop", bridge.url(), PASSWORD, 0);
        // Built through a controller rather than launch, so the test can drive pause, stop and
        // destroy itself.
        ActivityController<OnePaneActivity> controller = Robolectric.buildActivity(OnePaneActivity.class).setup();
        OnePaneActivity activity = controller.get();
        assertEquals(activity.getResources().getColor(android.R.color.background_light), ((ColorDrawable) ParentActivity.mHintText.getBackground()).getColor());

        controller.pause().stop().destroy();
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches the action.
        // This proves the destroyed activity no longer listens for changeFragmentFromDashboard.
        assertFalse(LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("changeFragmentFromDashboard")));
    }

    @Test
    public void switchingTheStoreReloadsFromItOrAsksItsPassword() throws Exception {
        // A second bridge lets the test tell which store a reload was sent to.
        StandInBridge second = StandInBridge.start(0, USER, PASSWORD);
        try {
            addStore("First", bridge.url(), PASSWORD, 0);
            int secondId = addStore("Second", second.url(), PASSWORD, 0);
            int lockedId = addStore("Locked", second.url(), PASSWORD, 1);
            Activity activity = launch();
            RadioGroup stores = ParentActivity.getConfigsRadioGroup();
            // One radio button per store, in the order they were added, so child 1 is Second and
            // child 2 is Locked.
            assertEquals(3, stores.getChildCount());

            stores.getChildAt(1).performClick();
            // The stats request arriving at the second bridge is what shows the switch reloaded
            // from the chosen store.
            waitFor(() -> second.lastRequest("get_store_stats") != null);
            assertEquals(secondId, ParentActivity.currentConnect);
            // The choice is also persisted as a string id under current_connection.
            assertEquals(String.valueOf(secondId), new PreferenceController(activity).getValue("current_connection"));

            stores.getChildAt(2).performClick();
            // A store added with 1 still becomes current, but a dialog titled with the store's
            // name is shown instead of a reload.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(lockedId, ParentActivity.currentConnect);
            assertEquals("Locked", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        } finally {
            second.stop();
        }
    }

    @Test
    public void deletingTheStoreMovesToTheNextOne() {
        int first = addStore("First", bridge.url(), PASSWORD, 0);
        int second = addStore("Second", bridge.url(), PASSWORD, 0);
        ParentActivity activity = (ParentActivity) launch();
        assertEquals(first, ParentActivity.currentConnect);

        // Deletion first asks for confirmation; only the positive button goes ahead.
        activity.deleteConnection();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete the current connection moves to the remaining store. The first is gone
        // from the database, and the radio group keeps one button.
        waitFor(() -> ParentActivity.currentConnect == second);
        assertTrue(new DBController(RuntimeEnvironment.getApplication()).getConnection(first).isEmpty());
        assertEquals(1, ParentActivity.getConfigsRadioGroup().getChildCount());
    }

    @Test
    public void theBannerLoadsFromTheAdServiceAfterItsDelay() throws Exception {
        AdServer ads = new AdServer(0);
        try {
            // The banner address is stored before launch so the activity starts with the ad
            // server's URL.
            new PreferenceController(RuntimeEnvironment.getApplication()).setValue(ParentActivity.BANNER_URL_KEY, ads.url());
            addStore("Shop", bridge.url(), PASSWORD, 0);
            Activity activity = launch();
            WebView banner = (WebView) activity.findViewById(R.id.banner_view);
            // Advancing the main looper clock by four seconds passes the banner's delay without
            // waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
            waitFor(() -> banner.getVisibility() == View.VISIBLE);
            String zone = String.valueOf(activity.getResources().getInteger(R.integer.banner_zone_id));
            // The trailing "<" makes the zone id match whole. With zone 12, markup for zone 123
            // would not pass.
            assertTrue(shadowOf(banner).getLastLoadDataWithBaseURL().data.contains("Ad zone " + zone + "<"));
        } finally {
            ads.stop();
        }
    }
}
