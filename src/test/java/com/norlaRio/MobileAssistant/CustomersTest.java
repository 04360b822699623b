/*
 * Robolectric tests of the customers section: the list fragment, its filters in the sliding menu,
 * sorting and paging, the customer details pager, and opening one of a customer's orders, on both
 * phone and tablet layouts. openCustomers registers a store, saves the date-filter period under a
 * preference key built from the store id before launch, opens section 2 and waits for rows. Tests
 * then check the adapter, the total shown in tvCustomersCount and the parameters of the last
 * get_customers request the bridge recorded. For period 6 the bridge's data gives 20 rows on the
 * first page and 25 rows in all.
 */
package com.norlaRio.MobileAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norlaRio.MobileAssistant.customers.CustomerDetailsActivity;
import com.norlaRio.MobileAssistant.customers.CustomerDetailsFragment;
import com.norlaRio.MobileAssistant.customers.CustomerDetailsPage;
import com.norlaRio.MobileAssistant.customers.CustomersListFragment;
import com.norlaRio.MobileAssistant.orders.OrderDetailsActivity;
import com.norlaRio.MobileAssistant.orders.OrderDetailsPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class CustomersTest extends AppTestSupport {
    /**
     * Id returned by addStore; it prefixes the preference keys.
     */
    private int store;
    /**
     * The launched phone activity; tests reuse it to open sections and reach the sliding menu.
     */
    private OnePaneActivity activity;

    /** Opens the customers section for the given period of the dates filter. */
    private CustomersListFragment openCustomers(int period) {
        store = addStore("Shop", bridge.url(), PASSWORD, 0);
        // The key is "<store id>_customersFragment_date_filter". It is written before launch so
        // that the first load already uses this period.
        new PreferenceController(RuntimeEnvironment.getApplication()).setValue(store + "_customersFragment_date_filter", period);
        activity = (OnePaneActivity) launch();
        openSection(activity, 2);
        CustomersListFragment customers = (CustomersListFragment) ParentActivity.fm.findFragmentByTag(ParentActivity.CUSTOMERS_LIST_TAG);
        // The wait ends as soon as the adapter holds any row, not once a full page has arrived, so
        // callers wait again for the exact count they need.
        waitFor(() -> customers.customersListAdapter.getCount() > 0);
        return customers;
    }

    /**
     * Returns the total the fragment displays, which can exceed the rows loaded so far: 24
     * customers with orders are reported while the adapter holds 20.
     */
    private static String count(CustomersListFragment customers) {
        return ((TextView) customers.getView().findViewById(R.id.tvCustomersCount)).getText().toString();
    }

    @Test
    public void listsTheCustomersRegisteredInAPeriod() {
        // Period 0 yields two customers, and the first row has customer id 2, which pins down the
        // list order.
        CustomersListFragment customers = openCustomers(0);
        waitFor(() -> customers.customersListAdapter.getCount() == 2);
        assertEquals("2", count(customers));
        assertEquals("2", customers.customersListAdapter.getItem(0).getId_customer());
    }

    @Test
    public void searchesByName() {
        CustomersListFragment customers = openCustomers(6);
        // applyFilter performs the change in the sliding menu. The search text reaches the bridge
        // as search_val, and a single match remains.
        applyFilter(activity, () -> ((EditText) activity.getSlidingMenu().findViewById(R.id.etCustomerSearch)).setText("carla"));
        waitFor(() -> "1".equals(count(customers)));
        assertEquals("carla", bridge.lastRequest("get_customers").get("search_val"));
        assertEquals("Diaz", customers.customersListAdapter.getItem(0).getLastname());
    }

    @Test
    public void keepsWithOrdersAfterLeavingAndComingBack() {
        CustomersListFragment customers = openCustomers(6);
        // Checking with-orders lowers the total to 24. Going to section 1 and back must leave the
        // box checked, and a forced refresh must still send cust_with_orders=1, load 20 rows and
        // show 24.
        applyFilter(activity, () -> ((CheckBox) activity.getSlidingMenu().findViewById(R.id.chbWithOrders)).setChecked(true));
        waitFor(() -> "24".equals(count(customers)));

        openSection(activity, 1);
        openSection(activity, 2);
        assertTrue(((CheckBox) activity.getSlidingMenu().findViewById(R.id.chbWithOrders)).isChecked());
        customers.refreshData(true);
        waitFor(() -> customers.customersListAdapter.getCount() == 20);
        assertEquals("1", bridge.lastRequest("get_customers").get("cust_with_orders"));
        assertEquals("24", count(customers));
    }

    @Test
    public void sortsByNameAndLoadsTheSecondPage() {
        CustomersListFragment customers = openCustomers(6);
        // Sorting by name sends sort_by=name and reloads 20 rows that begin with the
        // alphabetically first first name.
        customers.onOptionsItemSelected(new RoboMenuItem(R.id.sort_by_name));
        waitFor(() -> customers.customersListAdapter.getCount() == 20 && "Ann".equals(customers.customersListAdapter.getItem(0).getFirstname()));
        assertEquals("name", bridge.lastRequest("get_customers").get("sort_by"));

        // Selecting the last row makes the list fetch the next page: page=2 is requested, and the
        // adapter grows from 20 to 25 rows with the last one at index 24.
        customers.listView.setSelection(customers.listView.getCount() - 1);
        waitFor(() -> customers.customersListAdapter.getCount() == 25);
        assertEquals("2", bridge.lastRequest("get_customers").get("page"));
        assertEquals("Yara", customers.customersListAdapter.getItem(24).getFirstname());
    }

    @Test
    public void aConfigurationChangeKeepsTheListAndDetailsWorking() throws Exception {
        CustomersListFragment customers = openCustomers(6);
        // recreate simulates a configuration change. The date picker must be bound to the new
        // activity, and the receiver count for "CustomersListFragment.loadData" must be exactly 1.
        activity = recreate(activity);
        assertEquals(activity, datePickerContext(activity, R.id.etDateFrom));
        assertEquals(1, receivers("CustomersListFragment.loadData"));

        waitFor(() -> customers.customersListAdapter.getCount() == 20);
        // Clicking position 7 starts CustomerDetailsActivity. The pager item at the same position
        // loads that customer's two orders.
        customers.listView.performItemClick(null, 7, 7);
        CustomerDetailsActivity details = open(CustomerDetailsActivity.class, shadowOf(activity).getNextStartedActivity());
        CustomerDetailsPage page = (CustomerDetailsPage) CustomerDetailsActivity.customersPagerAdapter
                .instantiateItem(CustomerDetailsActivity.mViewPager, 7);
        waitFor(() -> page.customerOrdersListAdapter.getCount() == 2);
        // Recreating the details activity must leave the receiver count for
        // "CustomerDetailsPage.loadData" unchanged.
        int pages = receivers("CustomerDetailsPage.loadData");
        recreate(details);
        assertEquals(pages, receivers("CustomerDetailsPage.loadData"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void onATabletAnotherCustomerHidesTheOrderOpenedAfterAConfigurationChange() {
        store = addStore("Shop", bridge.url(), PASSWORD, 0);
        new PreferenceController(RuntimeEnvironment.getApplication()).setValue(store + "_customersFragment_date_filter", 6);
        // The tablet qualifiers make launch return a ParentActivity that shows panes side by side.
        // onArticleSelected(2) opens the customers list, and details and order details appear as
        // fragments tagged "CustomerDetails" and "OrderDetails" in ParentActivity.fm.
        ParentActivity tablet = (ParentActivity) launch();
        tablet.onArticleSelected(2);
        waitFor(() -> ParentActivity.fm.findFragmentByTag(ParentActivity.CUSTOMERS_LIST_TAG) != null);
        CustomersListFragment customers = (CustomersListFragment) ParentActivity.fm.findFragmentByTag(ParentActivity.CUSTOMERS_LIST_TAG);
        waitFor(() -> customers.customersListAdapter.getCount() == 20);
        customers.listView.performItemClick(null, 7, 7);
        waitFor(() -> ParentActivity.fm.findFragmentByTag("CustomerDetails") != null);
        CustomerDetailsFragment details = (CustomerDetailsFragment) ParentActivity.fm.findFragmentByTag("CustomerDetails");
        waitFor(() -> details.mViewPager != null && details.mViewPager.getCurrentItem() == 7);
        CustomerDetailsPage page = (CustomerDetailsPage) ((FragmentStatePagerAdapter) details.mViewPager.getAdapter())
                .instantiateItem(details.mViewPager, 7);
        waitFor(() -> page.customerOrdersListAdapter != null && page.customerOrdersListAdapter.getCount() == 2);
        ((ListView) page.rootView.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        waitFor(() -> ParentActivity.fm.findFragmentByTag("OrderDetails") != null && ParentActivity.fm.findFragmentByTag("OrderDetails").isVisible());

        // After recreation, moving the details pager from item 7 to item 8 selects another
        // customer, so the order opened for customer 7 must become hidden.
        recreate(tablet);
        details.mViewPager.setCurrentItem(8);
        waitFor(() -> ParentActivity.fm.findFragmentByTag("OrderDetails").isHidden());
    }

    @Test
    public void showsACustomersDetailsAndOpensOneOfTheirOrders() {
        CustomersListFragment customers = openCustomers(6);
        waitFor(() -> customers.customersListAdapter.getCount() == 20);
        int position = 7;
        // Position 7 of the first page holds customer id 18.
        assertEquals("18", customers.customersListAdapter.getItem(position).getId_customer());
        customers.listView.performItemClick(null, position, position);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        open(CustomerDetailsActivity.class, intent);
        CustomerDetailsPage page = (CustomerDetailsPage) CustomerDetailsActivity.customersPagerAdapter
                .instantiateItem(CustomerDetailsActivity.mViewPager, position);
        waitFor(() -> page.customerOrdersListAdapter.getCount() == 2);
        // The page shows the customer's name and, as the first info row, the email. The page
        // reports two orders, the first with id 1020.
        assertEquals("Rosa Ames", ((TextView) page.rootView.findViewById(R.id.customer_name)).getText().toString());
        ListView info = (ListView) page.rootView.findViewById(R.id.lv_info);
        assertEquals("rosa.ames@example.com", ((String[]) info.getAdapter().getItem(0))[1]);
        assertEquals(2, page.getCustomerOrdersCount());
        assertEquals("1020", page.customerOrdersListAdapter.getItem(0).getId_order());

        ListView orders = (ListView) page.rootView.findViewById(android.R.id.list);
        // Clicking order index 1 must start OrderDetailsActivity. Pager item 1 then loads products
        // whose first row belongs to order 1001.
        orders.performItemClick(null, 1, 1);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), intent.getComponent().getClassName());
        open(OrderDetailsActivity.class, intent);
        OrderDetailsPage order = (OrderDetailsPage) OrderDetailsActivity.ordersPagerAdapter.instantiateItem(OrderDetailsActivity.mViewPager, 1);
        waitFor(() -> order.orderProductsListAdapter != null && order.orderProductsListAdapter.getCount() > 0);
        assertEquals("1001", order.orderProductsListAdapter.getItem(0).getId_order());
    }
}
