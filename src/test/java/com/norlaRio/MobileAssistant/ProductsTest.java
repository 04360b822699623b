/*
 * Exercises the products list and product details against the bridge. openProducts adds a store,
 * launches into the activity field, opens section 3 and waits for the first page. Filter changes
 * go through applyFilter, and the search parameters sent are read back with bridge.lastRequest.
 * Details open by clicking a row with a null view, taking the started intent and opening
 * ProductDetailsActivity, then getting the pager page at that position.
 */
package com.norlaRio.MobileAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norlaRio.MobileAssistant.orders.OrderDetailsActivity;
import com.norlaRio.MobileAssistant.orders.OrderDetailsPage;
import com.norlaRio.MobileAssistant.orders.OrdersListFragment;
import com.norlaRio.MobileAssistant.products.ProductDetailsActivity;
import com.norlaRio.MobileAssistant.products.ProductDetailsPage;
import com.norlaRio.MobileAssistant.products.ProductModel;
import com.norlaRio.MobileAssistant.products.ProductsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest extends AppTestSupport {
    /**
     * Set by openProducts or by a test's own launch. The filter and openDetails helpers read from
     * it, so one of those must run first.
     */
    private OnePaneActivity activity;

    private ProductsListFragment openProducts() {
        addStore("Shop", bridge.url(), PASSWORD, 0);
        activity = (OnePaneActivity) launch();
        openSection(activity, 3);
        ProductsListFragment products = (ProductsListFragment) ParentActivity.fm.findFragmentByTag(ParentActivity.PRODUCTS_LIST_TAG);
        waitFor(() -> products.productsListAdapter.getCount() > 0);
        return products;
    }

    private static String count(ProductsListFragment products) {
        return ((TextView) products.getView().findViewById(R.id.tvProductsCount)).getText().toString();
    }

    /**
     * Filter views live in the activity's sliding menu, not in the list fragment.
     */
    private View filter(int id) {
        return activity.getSlidingMenu().findViewById(id);
    }

    @Test
    public void searchesByNameAndBySku() {
        ProductsListFragment products = openProducts();
        // Searching "pot" by name matches Pot and Teapot. The checked field goes out as pr_name|.
        applyFilter(activity, () -> {
            ((EditText) filter(R.id.etProductSearch)).setText("pot");
            ((CheckBox) filter(R.id.chbSearchName)).setChecked(true);
        });
        waitFor(() -> "2".equals(count(products)));
        assertEquals("pr_name|", bridge.lastRequest("search_products").get("params"));
        assertEquals("Pot", products.productsListAdapter.getItem(0).getName());
        assertEquals("Teapot", products.productsListAdapter.getItem(1).getName());

        // Unticking name and ticking SKU sends pr_sku|, and tea-2 matches Teapot alone.
        applyFilter(activity, () -> {
            ((EditText) filter(R.id.etProductSearch)).setText("tea-2");
            ((CheckBox) filter(R.id.chbSearchName)).setChecked(false);
            ((CheckBox) filter(R.id.chbSearchSku)).setChecked(true);
        });
        waitFor(() -> "1".equals(count(products)));
        assertEquals("pr_sku|", bridge.lastRequest("search_products").get("params"));
        assertEquals("Teapot", products.productsListAdapter.getItem(0).getName());
    }

    @Test
    public void listsTheProductsOrderedInAPeriodWithTheirOrders() {
        ProductsListFragment products = openProducts();
        // The ordered-products switch changes the request action to search_products_ordered, with
        // today as the from date in MM/dd/yyyy.
        applyFilter(activity, () -> ((Switch) filter(R.id.search_ordered_products)).setChecked(true));
        waitFor(() -> bridge.lastRequest("search_products_ordered") != null && "7".equals(count(products)));
        String today = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        assertEquals(today, bridge.lastRequest("search_products_ordered").get("products_from"));
        ProductModel first = products.productsListAdapter.getItem(0);
        // Ordered rows carry an order id, here 1040 or later, and show it in the row view.
        assertTrue(Integer.parseInt(first.getOrder_id()) >= 1040);
        assertEquals(View.VISIBLE, products.listView.getChildAt(0).findViewById(R.id.product_order_id).getVisibility());
    }

    @Test
    public void sortsByNameAndLoadsTheSecondPage() {
        ProductsListFragment products = openProducts();
        // The header counts 25 while the first page holds 20.
        assertEquals("25", count(products));
        products.onOptionsItemSelected(new RoboMenuItem(R.id.sort_by_name));
        // The wait needs the sort parameter, a full first page and Apron first, so a list shown
        // before the sort cannot pass.
        waitFor(() -> "name".equals(bridge.lastRequest("search_products").get("sort_by"))
                && products.productsListAdapter.getCount() == 20 && "Apron".equals(products.productsListAdapter.getItem(0).getName()));
        // Scrolling to the end loads the last 5 rows, ending with Vase at index 24.
        products.listView.setSelection(products.listView.getCount() - 1);
        waitFor(() -> products.productsListAdapter.getCount() == 25);
        assertEquals("Vase", products.productsListAdapter.getItem(24).getName());
    }

    private ProductDetailsPage openDetails(ListView list, int position) {
        // Position doubles as id, and a null view is enough for the click to start the details.
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        open(ProductDetailsActivity.class, intent);
        return (ProductDetailsPage) ProductDetailsActivity.productsPagerAdapter.instantiateItem(ProductDetailsActivity.mViewPager, position);
    }

    private static String shown(ProductDetailsPage page, int id) {
        return ((TextView) page.rootView.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAProductFromTheListAndRefreshesIt() {
        ProductsListFragment products = openProducts();
        ProductDetailsPage page = openDetails(products.listView, 1);
        waitFor(() -> "Pot".equals(shown(page, R.id.product_name)));
        assertEquals("POT-24", shown(page, R.id.product_sku));
        assertEquals("$38.50", shown(page, R.id.product_price));
        // This product has no wholesale price, is enabled and has an empty description placeholder
        // shown.
        assertEquals(View.GONE, page.rootView.findViewById(R.id.relativeLayoutWholesalePrice).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_enabled), shown(page, R.id.product_status));
        assertEquals(View.VISIBLE, page.rootView.findViewById(R.id.textViewProductsDescriptionEmpty).getVisibility());

        ProductDetailsActivity details = (ProductDetailsActivity) ProductDetailsActivity.mViewPager.getContext();
        // The previous request's map is kept. A refresh is proven when lastRequest returns a
        // different object.
        java.util.Map<String, String> before = bridge.lastRequest("get_products_info");
        details.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_list));
        waitFor(() -> bridge.lastRequest("get_products_info") != before);
    }

    @Test
    public void aConfigurationChangeKeepsTheListAndDetailsWorking() {
        ProductsListFragment products = openProducts();
        // recreate returns the new activity; reassigning it keeps filter and openDetails on the
        // live one.
        activity = recreate(activity);
        assertEquals(activity, datePickerContext(activity, R.id.etDateFrom));

        ProductDetailsPage page = openDetails(products.listView, 1);
        waitFor(() -> "Pot".equals(shown(page, R.id.product_name)));
        // Recreating the details activity must leave the stack's size and top row unchanged.
        int stacked = ParentActivity.activityStacker.getCount();
        String top = ParentActivity.activityStacker.getRow(stacked - 1);
        recreate((ProductDetailsActivity) ProductDetailsActivity.mViewPager.getContext());
        assertEquals(stacked, ParentActivity.activityStacker.getCount());
        assertEquals(top, ParentActivity.activityStacker.getRow(stacked - 1));
    }

    @Test
    public void swipingPastTheLoadedRowsLoadsTheNextPage() {
        ProductsListFragment products = openProducts();
        assertEquals(20, products.productsListAdapter.getCount());
        // Row 19 is the last loaded. Paging to 20 goes past the loaded rows, so page 2 is
        // requested, the list reaches 25, and page 20 shows Bowl.
        openDetails(products.listView, 19);
        ProductDetailsActivity.mViewPager.setCurrentItem(20);
        ProductDetailsPage page = (ProductDetailsPage) ProductDetailsActivity.productsPagerAdapter.instantiateItem(ProductDetailsActivity.mViewPager, 20);
        waitFor(() -> products.productsListAdapter.getCount() == 25 && "Bowl".equals(shown(page, R.id.product_name)));
        assertEquals("2", bridge.lastRequest("search_products").get("page"));
    }

    @Test
    public void showsAProductOfAnOrder() {
        // Without the date filter preference that OrdersTest sets, this list holds 4 orders.
        addStore("Shop", bridge.url(), PASSWORD, 0);
        activity = (OnePaneActivity) launch();
        openSection(activity, 1);
        OrdersListFragment orders = (OrdersListFragment) ParentActivity.fm.findFragmentByTag(ParentActivity.ORDERS_LIST_TAG);
        waitFor(() -> orders.sOrdersListAdapter.getCount() == 4);
        orders.sListView.performItemClick(null, 1, 1);
        open(OrderDetailsActivity.class, shadowOf(activity).getNextStartedActivity());
        OrderDetailsPage order = (OrderDetailsPage) OrderDetailsActivity.ordersPagerAdapter.instantiateItem(OrderDetailsActivity.mViewPager, 1);
        waitFor(() -> order.orderProductsListAdapter != null && order.orderProductsListAdapter.getCount() == 2);
        String productName = order.orderProductsListAdapter.getItem(1).getProduct_name();

        // The order page's product list is android.R.id.list; the same openDetails path leads to
        // that product's details.
        ProductDetailsPage page = openDetails((ListView) order.rootView.findViewById(android.R.id.list), 1);
        waitFor(() -> productName.equals(shown(page, R.id.product_name)));
    }

    @Test
    public void saysWhenTheProductIsUnknown() {
        ProductsListFragment products = openProducts();
        // A model with id 999 is appended after the 20 loaded rows, at position 20. The bridge
        // does not know it, so the page shows its not-found view.
        products.productsListAdapter.add(new Gson().fromJson("{\"product_id\":\"999\",\"name\":\"Gone\"}", ProductModel.class));
        ProductDetailsPage page = openDetails(products.listView, 20);
        waitFor(() -> page.rootView.findViewById(R.id.product_not_found).getVisibility() == View.VISIBLE);
    }
}
