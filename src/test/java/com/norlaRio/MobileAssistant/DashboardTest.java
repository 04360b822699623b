/*
 * Robolectric tests of the dashboard: the statistics rows and chart at launch on phone and tablet,
 * the four period tabs, the custom-period spinner, the outdated-bridge prompt, the refresh action,
 * and opening the orders list from a row. Expected rows come from SampleStore.dashboard for a date
 * range computed here with java.time. Requests are checked through the last parameters the bridge
 * recorded for each call.
 */
package com.norlaRio.MobileAssistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestSupport {

    /**
     * Reads textValue from each child view of listViewStatistics, so only rows that have been laid
     * out are counted, not every adapter item.
     */
    private static String[] rows(Activity activity) {
        ListView stats = (ListView) activity.findViewById(R.id.listViewStatistics);
        String[] rows = new String[stats.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((TextView) stats.getChildAt(i).findViewById(R.id.textValue)).getText().toString();
        }
        return rows;
    }

    /**
     * If waitFor gives up with an AssertionError, assertArrayEquals repeats the comparison so the
     * failure names the expected and actual rows. After a match it returns a fresh read.
     */
    private static String[] waitForRows(Activity activity, String[] expected) {
        try {
            waitFor(() -> java.util.Arrays.equals(rows(activity), expected));
        } catch (AssertionError e) {
            assertArrayEquals(expected, rows(activity));
        }
        return rows(activity);
    }

    /**
     * Tab indexes as used below: 0 today, 1 week, 2 month, 3 custom.
     */
    private static void selectTab(Activity activity, int tab) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
    }

    @Test
    public void launchesOnAPhoneWithTodaysNumbers() throws Exception {
        addStore("Shop", bridge.url(), PASSWORD, 0);
        Activity activity = launch();
        // Default qualifiers give a phone layout, so launch returns OnePaneActivity. The tablet
        // test gets TwoPaneActivity with the menu fragment added.
        assertTrue(activity instanceof OnePaneActivity);
        LocalDate today = LocalDate.now();
        waitForRows(activity, new SampleStore().dashboard(today, today));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void launchesOnATabletBesideTheMenu() throws Exception {
        addStore("Shop", bridge.url(), PASSWORD, 0);
        Activity activity = launch();
        assertTrue(activity instanceof TwoPaneActivity);
        assertNotNull(ParentActivity.fm.findFragmentByTag(ParentActivity.MENU_TAG));
        LocalDate today = LocalDate.now();
        waitForRows(activity, new SampleStore().dashboard(today, today));
    }

    @Test
    public void eachTabShowsItsPeriod() throws Exception {
        addStore("Shop", bridge.url(), PASSWORD, 0);
        Activity activity = launch();
        SampleStore store = new SampleStore();
        LocalDate today = LocalDate.now();
        // The week starts on the default locale's first day. For example, with Sunday first and
        // today a Wednesday, the range runs from that Sunday to the Saturday six days later.
        LocalDate weekStart = today.with(TemporalAdjusters.previousOrSame(WeekFields.of(Locale.getDefault()).getFirstDayOfWeek()));

        selectTab(activity, 1);
        waitForRows(activity, store.dashboard(weekStart, weekStart.plusDays(6)));
        selectTab(activity, 2);
        // The month range runs from day 1 to lengthOfMonth, for example 1 to 28 in a non-leap
        // February.
        waitForRows(activity, store.dashboard(today.withDayOfMonth(1), today.withDayOfMonth(today.lengthOfMonth())));
        selectTab(activity, 0);
        waitForRows(activity, store.dashboard(today, today));
    }

    @Test
    public void customTabAsksForTheChosenPeriodAndItsListsKeepIt() throws Exception {
        addStore("Shop", bridge.url(), PASSWORD, 0);
        Activity activity = launch();
        waitFor(() -> bridge.lastRequest("test_config") != null);
        selectTab(activity, 3);
        ((Spinner) activity.findViewById(R.id.custom_dates_spinner)).setSelection(1);
        LocalDate today = LocalDate.now();
        waitForRows(activity, new SampleStore().dashboard(today.minusDays(6), today));
        assertEquals("1", bridge.lastRequest("get_store_stats").get("custom_period"));
        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayoutUpdateBridge).getVisibility());

        ListView stats = (ListView) activity.findViewById(R.id.listViewStatistics);
        // Tapping the first row requests orders for the same seven days, with both ends formatted
        // as MM/dd/yyyy.
        stats.performItemClick(stats.getChildAt(0), 0, 0);
        waitFor(() -> bridge.lastRequest("get_orders") != null);
        DateTimeFormatter format = DateTimeFormatter.ofPattern("MM/dd/yyyy");
        assertEquals(today.minusDays(6).format(format), bridge.lastRequest("get_orders").get("orders_from"));
        assertEquals(today.format(format), bridge.lastRequest("get_orders").get("orders_to"));
    }

    @Test
    public void anOldBridgeAsksOnceForTheNewOneAndBlocksCustomPeriods() {
        // Revision 60 makes the bridge report an old version. Launch shows the update dialog, and
        // the custom tab shows the update banner with the placeholder rows.
        bridge.setRevision(60);
        addStore("Shop", bridge.url(), PASSWORD, 0);
        Activity activity = launch();
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvTextUpdate).getVisibility());

        selectTab(activity, 3);
        waitFor(() -> activity.findViewById(R.id.relativeLayoutUpdateBridge).getVisibility() == View.VISIBLE);
        assertArrayEquals(new String[] { "- (-.--)", "-", "-" }, rows(activity));

        // The time is taken before relaunching, and the wait lasts until the version-check
        // preference holds a newer time. The latest dialog must still be the first one, so the
        // prompt was not shown again.
        long relaunched = System.currentTimeMillis();
        launch();
        waitFor(() -> new PreferenceController(activity).getValueLong("last_bridge_version_check_" + ParentActivity.currentConnect) >= relaunched);
        assertEquals(dialog, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void theActionBarsRefreshLoadsAgain() {
        addStore("Shop", bridge.url(), PASSWORD, 0);
        ParentActivity activity = (ParentActivity) launch();
        android.view.ViewGroup graph = (android.view.ViewGroup) activity.findViewById(R.id.graph1);
        waitFor(() -> graph.getChildAt(0) instanceof org.achartengine.GraphicalView);
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.refresh_list));
        // The refresh clears the chart at once, before its new answer draws it again
        assertTrue(graph.getChildAt(0) instanceof TextView);
        // The chart view comes back once the new answer arrives.
        waitFor(() -> graph.getChildAt(0) instanceof org.achartengine.GraphicalView);
    }

    @Test
    public void tappingARowOpensItsListForTheSamePeriod() {
        int id = addStore("Shop", bridge.url(), PASSWORD, 0);
        Activity activity = launch();
        selectTab(activity, 1);
        // Week rows start with "-" until data arrives, so the wait ends when the first value no
        // longer does.
        waitFor(() -> !rows(activity)[0].startsWith("-"));
        ListView stats = (ListView) activity.findViewById(R.id.listViewStatistics);
        stats.performItemClick(stats.getChildAt(0), 0, 0);
        waitFor(() -> bridge.lastRequest("get_orders") != null);
        // Tapping the first row puts the orders list in the right pane and saves date filter 2
        // under "<id>_ordersFragment_date_filter".
        assertEquals(ParentActivity.ORDERS_LIST_TAG, ParentActivity.rightFragmentTag);
        assertEquals(2, new PreferenceController(activity).getValueInt(id + "_ordersFragment_date_filter"));
        // Here the request's start date is always the Monday of this week, whatever the locale,
        // unlike the locale-based weekStart used in eachTabShowsItsPeriod.
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY));
        assertEquals(monday.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")), bridge.lastRequest("get_orders").get("orders_from"));
    }
}
