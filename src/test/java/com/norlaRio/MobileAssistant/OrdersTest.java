/*
 * Exercises the orders list and order details against the bridge. Most tests start from
 * openOrders, which adds a store, stores date filter 6 for it, opens section 1 and waits for the
 * first page. Results are read from the list adapter and header views. The requests the app sent
 * are read back with bridge.lastRequest to check the page, sort and status parameters. Details
 * open by clicking a row, taking the intent the click started and opening OrderDetailsActivity
 * with it. The pager page for that position is then instantiated, so the test holds the fragment
 * the pager shows.
 */
package com.norlaRio.MobileAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.norlaRio.MobileAssistant.orders.OrderDetailsActivity;
import com.norlaRio.MobileAssistant.orders.OrderDetailsFragment;
import com.norlaRio.MobileAssistant.orders.OrderDetailsPage;
import com.norlaRio.MobileAssistant.orders.OrderModel;
import com.norlaRio.MobileAssistant.orders.OrdersListFragment;
import com.norlaRio.MobileAssistant.products.ProductDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends AppTestSupport {
    /**
     * Id of the store added by the current test. Per-store preference and database keys are built
     * from it, so store 3 gives 3_ordersFragment_date_filter.
     */
    private int store;

    /** Opens the orders section for the whole period, as the drawer does. */
    private OrdersListFragment openOrders() {
        store = addStore("Shop", bridge.url(), PASSWORD, 0);
        // The key includes the store id, so it can only be written after addStore returns that id,
        // and before launch reads it.
        new PreferenceController(RuntimeEnvironment.getApplication()).setValue(store + "_ordersFragment_date_filter", 6);
        OnePaneActivity activity = (OnePaneActivity) launch();
        openSection(activity, 1);
        OrdersListFragment orders = (OrdersListFragment) ParentActivity.fm.findFragmentByTag(ParentActivity.ORDERS_LIST_TAG);
        // The first page arrives asynchronously; until then the adapter is empty.
        waitFor(() -> orders.sOrdersListAdapter.getCount() > 0);
        return orders;
    }

    /**
     * Reads a header text view inside the fragment's own view, by resource id.
     */
    private static String header(OrdersListFragment orders, int id) {
        return ((TextView) orders.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void listsAPeriodsOrdersWithCountTotalAndPages() {
        OrdersListFragment orders = openOrders();
        // The first page holds 20 rows while the header counts 43 orders, so more pages remain.
        assertEquals(20, orders.sOrdersListAdapter.getCount());
        assertEquals("43", header(orders, R.id.tvOrdersCount));
        assertEquals("$4,912.50", header(orders, R.id.tvTotalsSum));
        assertEquals("1043", orders.sOrdersListAdapter.getItem(0).getId_order());

        // Scrolling to the last row triggers the next page request. The list grows to 40, the
        // request carries page 2, and row 20 is 1043 - 20 = 1023 because ids fall by one per row.
        orders.sListView.setSelection(orders.sListView.getCount() - 1);
        waitFor(() -> orders.sOrdersListAdapter.getCount() == 40);
        assertEquals("2", bridge.lastRequest("get_orders").get("page"));
        assertEquals("1023", orders.sOrdersListAdapter.getItem(20).getId_order());

        // A pull to refresh while the next page loads starts again from the first page
        orders.loadData();
        orders.refreshData(true);
        // Back to 20 rows starting at 1043 shows the second page's rows were dropped rather than
        // appended.
        waitFor(() -> orders.sOrdersListAdapter.getCount() == 20);
        assertEquals("1043", orders.sOrdersListAdapter.getItem(0).getId_order());
    }

    @Test
    public void filtersByOrderIdWhenThePanelCloses() {
        OrdersListFragment orders = openOrders();
        // ParentActivity.activity is the static reference to the activity now on screen.
        ParentActivity activity = (ParentActivity) ParentActivity.activity;
        // The lambda runs with the filter panel open, as its assertion checks. The list reloads
        // afterwards with only order 1030, and the header count follows.
        applyFilter(activity, () -> {
            assertTrue(activity.getSlidingMenu().isMenuShowing());
            ((EditText) activity.getSlidingMenu().findViewById(R.id.etOrderId)).setText("1030");
        });
        waitFor(() -> orders.sOrdersListAdapter.getCount() == 1);
        assertEquals("1030", orders.sOrdersListAdapter.getItem(0).getId_order());
        assertEquals("1", header(orders, R.id.tvOrdersCount));
    }

    @Test
    public void sortsByCustomerName() {
        OrdersListFragment orders = openOrders();
        // Choosing the sort item sends sort_by=name and also stores it under the per-store sort
        // preference.
        orders.onOptionsItemSelected(new RoboMenuItem(R.id.sort_by_name));
        // The wait ends only once the re-sorted list is shown, with Ann Lee in the second row.
        waitFor(() -> orders.sOrdersListAdapter.getCount() > 1 && "Ann Lee".equals(orders.sOrdersListAdapter.getItem(1).getCustomer()));
        assertEquals("name", bridge.lastRequest("get_orders").get("sort_by"));
        assertEquals("name", new PreferenceController(orders.getActivity()).getValue(store + "_ordersFragment_sort_by"));
    }

    /**
     * The list position doubles as the item id. Robolectric records started activities instead of
     * running them, so the intent is taken from the shadow and opened with open().
     */
    private OrderDetailsPage openDetails(OrdersListFragment orders, int position) {
        orders.sListView.performItemClick(orders.sListView.getChildAt(position), position, position);
        Intent intent = shadowOf(ParentActivity.activity).getNextStartedActivity();
        open(OrderDetailsActivity.class, intent);
        FragmentStatePagerAdapter adapter = OrderDetailsActivity.ordersPagerAdapter;
        // Pager pages follow list positions, so page 0 is the order in row 0. instantiateItem
        // returns the fragment for that position.
        return (OrderDetailsPage) adapter.instantiateItem(OrderDetailsActivity.mViewPager, position);
    }

    @Test
    public void showsAnOrdersDetailsTabsAndProducts() {
        OrdersListFragment orders = openOrders();
        OrderDetailsPage page = openDetails(orders, 0);
        // The products adapter stays null until the page's load finishes, so the wait checks both
        // conditions.
        waitFor(() -> page.orderProductsListAdapter != null && page.orderProductsListAdapter.getCount() > 0);
        assertEquals("Ann Lee", ((TextView) page.rootView.findViewById(R.id.customer_name)).getText().toString());
        TabHost tabs = (TabHost) page.rootView.findViewById(android.R.id.tabhost);
        // Tabs 1 to 4 must all be visible for this order; tab 0 is not checked here.
        for (int tab = 1; tab <= 4; tab++) {
            assertEquals("tab " + tab, View.VISIBLE, tabs.getTabWidget().getChildAt(tab).getVisibility());
        }
        ListView mainInfo = (ListView) page.rootView.findViewById(R.id.tab_lv_main_info);
        // Each main info row is a String array of label then value; row 0's value is the payment,
        // Card.
        assertEquals("Card", ((String[]) mainInfo.getAdapter().getItem(0))[1]);
        assertEquals("Mug", page.orderProductsListAdapter.getItem(0).getProduct_name());

        // Moving the pager to page 1 loads the next order, whose customer is Bob Stone.
        OrderDetailsActivity.mViewPager.setCurrentItem(1);
        OrderDetailsPage next = (OrderDetailsPage) OrderDetailsActivity.ordersPagerAdapter.instantiateItem(OrderDetailsActivity.mViewPager, 1);
        waitFor(() -> "Bob Stone".equals(((TextView) next.rootView.findViewById(R.id.customer_name)).getText().toString()));
    }

    @Test
    public void pagesAnOrdersProducts() {
        OrdersListFragment orders = openOrders();
        // Row 9 is order 1043 - 9 = 1034, an order with 22 products, more than one page of 20.
        int position = 9;
        assertEquals("1034", orders.sOrdersListAdapter.getItem(position).getId_order());
        OrderDetailsPage page = openDetails(orders, position);
        waitFor(() -> page.orderProductsListAdapter != null && page.orderProductsListAdapter.getCount() == 20);
        // getOrderProductsCount reports all 22 while the adapter holds 20. Scrolling to the end
        // then loads the last 2.
        assertEquals(22, page.getOrderProductsCount());
        ListView products = (ListView) page.rootView.findViewById(android.R.id.list);
        products.setSelection(products.getCount() - 1);
        waitFor(() -> page.orderProductsListAdapter.getCount() == 22);
    }

    /**
     * The sw800dp qualifiers give a tablet configuration, where order and product details are
     * fragments in ParentActivity's fragment manager rather than new activities.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void onATabletAnotherOrdersFirstProductOpensForThatOrder() {
        store = addStore("Shop", bridge.url(), PASSWORD, 0);
        new PreferenceController(RuntimeEnvironment.getApplication()).setValue(store + "_ordersFragment_date_filter", 6);
        ParentActivity activity = (ParentActivity) launch();
        // Selects section 1, the orders list, directly on the activity instead of through
        // openSection.
        activity.onArticleSelected(1);
        waitFor(() -> ParentActivity.fm.findFragmentByTag(ParentActivity.ORDERS_LIST_TAG) != null);
        OrdersListFragment orders = (OrdersListFragment) ParentActivity.fm.findFragmentByTag(ParentActivity.ORDERS_LIST_TAG);
        waitFor(() -> orders.sOrdersListAdapter.getCount() > 0);
        // A null view with position and id 0 is enough for the click to open the first order.
        orders.sListView.performItemClick(null, 0, 0);
        waitFor(() -> ParentActivity.fm.findFragmentByTag("OrderDetails") != null);
        OrderDetailsFragment details = (OrderDetailsFragment) ParentActivity.fm.findFragmentByTag("OrderDetails");
        OrderDetailsPage first = (OrderDetailsPage) details.ordersPagerAdapter.instantiateItem(details.mViewPager, 0);
        waitFor(() -> first.orderProductsListAdapter != null && first.orderProductsListAdapter.getCount() > 0);
        ListView products = (ListView) first.rootView.findViewById(android.R.id.list);
        products.performItemClick(null, 0, 0);
        waitFor(() -> ParentActivity.fm.findFragmentByTag("OrderProductDetails") != null);

        // The pager moves to page 5 while a product's details are shown. The product fragment must
        // then hold 5 in mBackIndex.
        details.mViewPager.setCurrentItem(5);
        ProductDetailsFragment product = (ProductDetailsFragment) ParentActivity.fm.findFragmentByTag("OrderProductDetails");
        waitFor(() -> product.isVisible());
        assertEquals(5, product.mBackIndex);
    }

    @Test
    public void saysWhenTheOrderIsNotFound() {
        OrdersListFragment orders = openOrders();
        OrderModel model = orders.sOrdersListAdapter.getItem(0);
        // Editing the loaded model makes the details ask for order 99999, which the bridge has no
        // record of. The page must then show its not-found view.
        model.setId_order("99999");
        OrderDetailsPage page = openDetails(orders, 0);
        waitFor(() -> page.rootView.findViewById(R.id.order_not_found).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aConfigurationChangeKeepsTheListsAndDetailsWorking() throws Exception {
        OrdersListFragment orders = openOrders();
        // After the configuration change, the date picker must use the new activity as its
        // context. Exactly one receiver must remain for the orders load action.
        ParentActivity recreated = recreate((ParentActivity) ParentActivity.activity);
        assertEquals(recreated, datePickerContext(recreated, R.id.etDateFrom));
        assertEquals(1, receivers("OrdersListFragment.loadData"));

        OrderDetailsPage page = openDetails(orders, 0);
        waitFor(() -> page.orderProductsListAdapter != null && page.orderProductsListAdapter.getCount() > 0);
        // Stack size, top row and receiver count are taken before the details activity is
        // recreated. Recreation must add no stack entry and no second page-load receiver.
        int stacked = ParentActivity.activityStacker.getCount();
        String top = ParentActivity.activityStacker.getRow(stacked - 1);
        int pages = receivers("OrderDetailsPage.loadData");
        recreate((Activity) OrderDetailsActivity.mViewPager.getContext());
        assertEquals(stacked, ParentActivity.activityStacker.getCount());
        assertEquals(top, ParentActivity.activityStacker.getRow(stacked - 1));
        assertEquals(pages, receivers("OrderDetailsPage.loadData"));
    }

    @Test
    public void savesTheTickedStatusesAndSendsThem() {
        OrdersListFragment orders = openOrders();
        ParentActivity activity = (ParentActivity) ParentActivity.activity;
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.show_filter));
        // The statuses button in the filter panel opens a multi-choice dialog.
        activity.getSlidingMenu().findViewById(R.id.btnCheckStatuses).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        // Ticking items 1 and 3 and dismissing stores them joined by "|" as 1|3 for this store.
        // The button then names them, Pending and Shipped.
        items.performItemClick(items.getChildAt(1), 1, 1);
        items.performItemClick(items.getChildAt(3), 3, 3);
        dialog.dismiss();
        waitFor(() -> true);
        assertEquals("1|3", new DBController(activity).getValue("order_statuses", store));
        assertEquals("Pending, Shipped", ((TextView) activity.getSlidingMenu().findViewById(R.id.btnCheckStatuses)).getText().toString());

        // Toggling the filter item again closes the panel and applies the filter. The request
        // carries statuses 1|3, the count becomes 22, and every row is Pending or Shipped.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.show_filter));
        waitFor(() -> "22".equals(header(orders, R.id.tvOrdersCount)));
        assertEquals("1|3", bridge.lastRequest("get_orders").get("statuses"));
        for (int i = 0; i < orders.sOrdersListAdapter.getCount(); i++) {
            String status = orders.sOrdersListAdapter.getItem(i).getOrd_status();
            assertTrue(status, status.equals("Pending") || status.equals("Shipped"));
        }
    }
}
