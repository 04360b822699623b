package com.norlaRio.MobileAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.norlaRio.MobileAssistant.app_widget.MobileAssistantWidget;
import com.norlaRio.MobileAssistant.app_widget.OrdersStatuses;
import com.norlaRio.MobileAssistant.app_widget.UpdateWidgetService;
import com.norlaRio.MobileAssistant.app_widget.WidgetAddPreferences;
import com.norlaRio.MobileAssistant.app_widget.WidgetEditPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the widget manager creates widgets without a launcher and keeps the views
     * their latest RemoteViews produced, which shown() reads.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private int store;

    private static Intent forWidget(Context context, Class<?> cls, int widgetId) {
        return new Intent(context, cls).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    /** Runs the update service the widget provider started last, as the system does. */
    private void runStartedUpdate() {
        // Each call removes one recorded start from the shadow, so a start left unread would be
        // picked up by a later call instead.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateWidgetService.class.getName(), service.getComponent().getClassName());
        // Started services do not run by themselves under Robolectric, so handleIntent runs the
        // update on the test thread before the widget's views are read.
        Robolectric.buildIntentService(UpdateWidgetService.class, service).create().handleIntent();
        waitFor(() -> true);
    }

    private String shown(int widgetId, int id) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    /** Adds a widget for the sample store through its configure screen and returns its id. */
    private int addWidget() {
        store = addStore("Shop", bridge.url(), PASSWORD, 0);
        int widgetId = widgets.createWidget(MobileAssistantWidget.class, R.layout.widget_layout);
        Activity configure = Robolectric.buildActivity(WidgetAddPreferences.class,
                forWidget(app, WidgetAddPreferences.class, widgetId)).setup().get();
        configure.findViewById(R.id.add_widget).performClick();
        // Android removes a widget whose configure screen ends without RESULT_OK, so both the
        // result and the finishing are checked.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertTrue(configure.isFinishing());
        return widgetId;
    }

    @Test
    public void addingAWidgetShowsTheStoresNumbersForItsPeriod() {
        int widgetId = addWidget();
        // The widget's chosen store is saved per widget as a string id; the empty default makes a
        // missing entry fail the check instead of comparing against null.
        assertEquals(String.valueOf(store), app.getSharedPreferences("Widget_Prefs_" + widgetId, 0).getString("widget_conn_config", ""));
        runStartedUpdate();
        assertEquals("Shop", shown(widgetId, R.id.config_name));
        // store.json gives dates as days before today, so these counts stay the same whatever day
        // the test runs.
        assertEquals("4", shown(widgetId, R.id.count_orders));
        assertEquals("2", shown(widgetId, R.id.count_customers));
        assertEquals("$263.00", shown(widgetId, R.id.total_sales));
        assertEquals(app.getString(R.string.wg_new_orders) + ": 43", shown(widgetId, R.id.new_orders));
        assertTrue(shown(widgetId, R.id.last_update).length() > 0);
    }

    @Test
    public void theRefreshButtonUpdatesAgainFromTheLastOrder() {
        int widgetId = addWidget();
        runStartedUpdate();
        widgets.getViewFor(widgetId).findViewById(R.id.updateWidgetImageButton).performClick();
        runStartedUpdate();
        // The first update's answer carried the highest order id, 1043; the refresh sends it back,
        // so no order is newer and the next line expects 0.
        assertEquals("1043", bridge.lastRequest("get_store_stats").get("last_order_id"));
        assertEquals(app.getString(R.string.wg_new_orders) + ": 0", shown(widgetId, R.id.new_orders));
    }

    @Test
    public void theEditScreenPreviewsAndOpensTheAppOnTheStore() {
        int widgetId = addWidget();
        runStartedUpdate();
        widgets.getViewFor(widgetId).findViewById(R.id.total_sales).performClick();
        waitFor(() -> true);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetEditPreference.class.getName(), edit.getComponent().getClassName());
        // Cleared here so that the start runStartedUpdate reads after destroying the editor comes
        // from the editor's own steps, not from one left over.
        shadowOf(app).clearStartedServices();

        org.robolectric.android.controller.ActivityController<WidgetEditPreference> controller =
                Robolectric.buildActivity(WidgetEditPreference.class, edit).setup();
        WidgetEditPreference editor = controller.get();
        // The preview fills its numbers after loading, so the test waits for them instead of
        // reading them at once.
        waitFor(() -> "4".equals(((TextView) editor.findViewById(R.id.count_orders)).getText().toString()));
        assertEquals("$263.00", ((TextView) editor.findViewById(R.id.total_sales)).getText().toString());

        editor.findViewById(R.id.total_sales).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        // Opening the app from the editor also makes the widget's store the app's current
        // connection.
        assertEquals(String.valueOf(store), new PreferenceController(app).getValue("current_connection"));
        controller.destroy();
        runStartedUpdate();
        assertEquals("4", shown(widgetId, R.id.count_orders));
    }

    @Test
    public void theStatusFilterReachesTheNextUpdate() {
        int widgetId = addWidget();
        Intent intent = new Intent(app, OrdersStatuses.class).putExtra("connection_config", store)
                .putExtra("widgetId", widgetId);
        Activity statuses = Robolectric.buildActivity(OrdersStatuses.class, intent).setup().get();
        ListView list = (ListView) statuses.findViewById(R.id.statuses_list);
        // Rows exist only after the statuses load and the list lays out; the sample store has four
        // statuses.
        waitFor(() -> list.getChildCount() == 4);
        ((CheckBox) list.getChildAt(1).findViewById(R.id.checkBox1)).performClick();
        ((CheckBox) list.getChildAt(3).findViewById(R.id.checkBox1)).performClick();
        statuses.findViewById(R.id.btnSaveStatuses).performClick();
        // Ticking the second and fourth rows saves their ids joined by a bar, giving 1|3, under a
        // key that includes the store id.
        assertEquals("1|3", app.getSharedPreferences("Widget_Prefs_" + widgetId, 0).getString("orders_statuses_" + store, ""));

        runStartedUpdate();
        // The saved filter travels to the bridge as statuses and cuts the orders counted to two.
        assertEquals("1|3", bridge.lastRequest("get_store_stats").get("statuses"));
        assertEquals("2", shown(widgetId, R.id.count_orders));

        // Saving when the statuses could not be loaded keeps the choice
        bridge.stop();
        // Built again with the same intent after the bridge stops, so loading the statuses fails
        // and the not-found text shows.
        Activity failed = Robolectric.buildActivity(OrdersStatuses.class, intent).setup().get();
        waitFor(() -> failed.findViewById(R.id.textNotFound).getVisibility() == android.view.View.VISIBLE);
        failed.findViewById(R.id.btnSaveStatuses).performClick();
        assertEquals("1|3", app.getSharedPreferences("Widget_Prefs_" + widgetId, 0).getString("orders_statuses_" + store, ""));
    }

    @Test
    public void addingWithNoStoreSaysSoAndCloses() {
        // No store is added in this test, and Robolectric starts each test with fresh app data, so
        // the configure screen finds no connection.
        int widgetId = widgets.createWidget(MobileAssistantWidget.class, R.layout.widget_layout);
        // An activity that finishes in onCreate goes on to onDestroy, so only create runs
        Activity configure = Robolectric.buildActivity(WidgetAddPreferences.class,
                forWidget(app, WidgetAddPreferences.class, widgetId)).create().get();
        assertTrue(configure.isFinishing());
        assertEquals(app.getString(R.string.wg_err_no_connection), ShadowToast.getTextOfLatestToast());
    }
}
