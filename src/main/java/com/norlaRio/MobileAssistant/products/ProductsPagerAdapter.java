/*
 * Supplies one ProductDetailsPage per position, and takes its page count and page titles from
 * whichever list is on the left side: the products list, or the product list of the current order
 * page. On tablets the source is chosen from back stack tags and left fragment tags; on phones it
 * is chosen from left fragment tags and the activity stacker. getCount turns any failure into zero
 * pages.
 */
package com.norlaRio.MobileAssistant.products;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.ParentActivityHelper;
import com.norlaRio.MobileAssistant.R;
import com.norlaRio.MobileAssistant.helpers.ActivityStacker;
import com.norlaRio.MobileAssistant.orders.OrderDetailsActivity;
import com.norlaRio.MobileAssistant.orders.OrderDetailsFragment;
import com.norlaRio.MobileAssistant.orders.OrderDetailsPage;
import com.norlaRio.MobileAssistant.orders.OrderProductModel;

import java.util.HashMap;

import org.acra.ACRA;

public class ProductsPagerAdapter extends FragmentStatePagerAdapter{
    public FragmentManager _fm;

    public ProductsPagerAdapter(FragmentManager fm) {
        super(fm);
        this._fm = fm;
    }

    /**
     * Each page only receives its position under the "object" key; for example, position 2 gets
     * object 2.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new ProductDetailsPage();

        // Our object is just an integer
        Bundle args = new Bundle();
        args.putInt("object", position  );
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        int productsCount = 0;
        // Any exception while counting, such as a missing fragment or view, gives 0 pages.
        try {
            productsCount = getProductsCount();
        } catch (Exception e) {
        }

        return productsCount;
    }

    /**
     * Builds titles such as the str_product_id text, a space, then the id; an id of 42 gives that
     * label followed by " 42". Tablets pick the source list from the back stack, phones from the
     * activity stacker.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        String title = ParentActivity.sContext.getResources().getString(R.string.str_product_id) + " ";
        if(ParentActivity.isTablet){
            if ( _fm.getBackStackEntryCount() > 0 ){
                FragmentManager.BackStackEntry backEntry = _fm.getBackStackEntryAt( _fm.getBackStackEntryCount() - 1 );
                String backFragmentTag = backEntry.getName();
                String backFragmentTag2 = "";
                if(_fm.getBackStackEntryCount() > 1){
                    FragmentManager.BackStackEntry backEntry2 = _fm.getBackStackEntryAt( _fm.getBackStackEntryCount() - 2 );
                    backFragmentTag2 = backEntry2.getName();
                }
                // The products list is the source when it is on top, or when details sit directly
                // over it.
                if(backFragmentTag.equals("productsFragment") || (backFragmentTag.equals("ProductDetails") && backFragmentTag2.equals("productsFragment") )  ){
                    ProductsListFragment productsListFragment = (ProductsListFragment) ParentActivity.fm.findFragmentByTag("productsFragment");
                    // Positions outside the list give an empty title instead of an index error.
                    if(productsListFragment.productsListAdapter.getCount() > position && productsListFragment.productsListAdapter.getCount() > 0){
                        ProductModel productModel = productsListFragment.productsListAdapter.getItem(position);
                        return title + productModel.getProduct_id();
                    }
                    return "";
                }else{
                    // These tags all lead to the "OrderDetails" fragment; the looked-up fragment
                    // only has to exist, and the title is then read from the "OrderDetails" pager.
                    if(backFragmentTag.equals("ordersFragment") || backFragmentTag.equals("CustomerDetails") || backFragmentTag.equals("customersFragment")){
                        backFragmentTag = "OrderDetails";
                    }

                    Fragment leftFragment = _fm.findFragmentByTag(backFragmentTag);
                    if(leftFragment != null){
                        OrderDetailsFragment orderDetailsFragment =  (OrderDetailsFragment) ParentActivity.fm.findFragmentByTag("OrderDetails");
                        ViewPager pager = orderDetailsFragment.mViewPager;
                        FragmentStatePagerAdapter pagerAdapter =(FragmentStatePagerAdapter) pager.getAdapter();
                        OrderDetailsPage orderDetailsPage = (OrderDetailsPage)pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
                        if(orderDetailsPage.orderProductsListAdapter != null && orderDetailsPage.orderProductsListAdapter.getCount() > position && orderDetailsPage.orderProductsListAdapter.getCount() > 0){
                            OrderProductModel orderProductModel = orderDetailsPage.orderProductsListAdapter.getItem(position);
                            return title + orderProductModel.getProduct_id();
                        }
                    }
                }

            }else{
                // An empty back stack means the products list is the source.
                ProductsListFragment productsListFragment = (ProductsListFragment) ParentActivity.fm.findFragmentByTag("productsFragment");
                if(productsListFragment.productsListAdapter != null && productsListFragment.productsListAdapter.getCount() > position && productsListFragment.productsListAdapter.getCount() > 0){
                    ProductModel productModel = productsListFragment.productsListAdapter.getItem(position);
                    return title + productModel.getProduct_id();
                }
            }
        } else {
            //Order Details Activity
            ActivityStacker activityStacker = ParentActivity.activityStacker;
            if(activityStacker.getCount() <=0 ){
                ProductsListFragment productsListFragment = (ProductsListFragment) ParentActivity.fm.findFragmentByTag("productsFragment");
                if(productsListFragment.productsListAdapter.getCount() > position && productsListFragment.productsListAdapter.getCount() > 0){
                    ProductModel productModel = productsListFragment.productsListAdapter.getItem(position);
                    return title + productModel.getProduct_id();
                }
            }
            // The most recently stacked activity name decides whether titles come from the
            // products list or from the order details pager.
            String lastActivity = activityStacker.getRow(activityStacker.getCount()-1);
            if(lastActivity.equals("ProductDetails")){
                ProductsListFragment productsListFragment = (ProductsListFragment) ParentActivity.fm.findFragmentByTag("productsFragment");
                if(productsListFragment.productsListAdapter.getCount() > position && productsListFragment.productsListAdapter.getCount() > 0){
                    ProductModel productModel = productsListFragment.productsListAdapter.getItem(position);
                    return title + productModel.getProduct_id();
                }
            }
            if(lastActivity.equals("OrderProductDetails")){
                ViewPager mViewPager = OrderDetailsActivity.mViewPager;
                FragmentStatePagerAdapter pagerAdapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
                OrderDetailsPage orderDetailsPage = (OrderDetailsPage)pagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                if( orderDetailsPage.orderProductsListAdapter.getCount() > position && orderDetailsPage.orderProductsListAdapter.getCount() > 0){
                    OrderProductModel orderProductModel = orderDetailsPage.orderProductsListAdapter.getItem(position);
                    return title + orderProductModel.getProduct_id();
                }
            }
        }

        // Empty when no source matched or the position is outside the source list.
        return "";
    }

    /**
     * Chooses the count source from the "left_1" tag. On tablets, no tags or productsFragment uses
     * the products list; any other tag uses the current page of the OrderDetails fragment. On
     * phones, ProductDetails also uses the products list, and OrderProductDetails uses the pager
     * held by OrderDetailsActivity. Every other case returns 0.
     */
    private int getProductsCount(){
        ParentActivityHelper parentActivityHelper = new ParentActivityHelper(ParentActivity.sContext);
        HashMap<String, String> tags = parentActivityHelper.getLeftFragmentsTags();

        try {
            // Adds the tags to the crash report's custom data so later reports show them; any
            // failure here is ignored.
            ACRA.getErrorReporter().putCustomData("ProductsPagerAdapterDebug", "tags: " + tags);
        } catch (Exception e) {
        }

        if(ParentActivity.isTablet){
            if( tags.isEmpty() || tags.get("left_1").equals("productsFragment") ){
                ProductsListFragment productsListFragment = (ProductsListFragment) ParentActivity.fm.findFragmentByTag("productsFragment");
                // A missing products fragment counts as 0 pages.
                return (productsListFragment != null ? productsListFragment.getProductsCount(): 0);
            }else{
                OrderDetailsFragment orderDetailsFragment =  (OrderDetailsFragment) ParentActivity.fm.findFragmentByTag("OrderDetails");
                if(orderDetailsFragment != null){
                    ViewPager pager = orderDetailsFragment.mViewPager;
                    FragmentStatePagerAdapter pagerAdapter =(FragmentStatePagerAdapter) pager.getAdapter();
                    OrderDetailsPage orderDetailsPage = (OrderDetailsPage)pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
                    int productsCount;
                    if(orderDetailsPage != null){
                        productsCount = orderDetailsPage.getOrderProductsCount();
                    }else{
                        productsCount = 0;
                    }
                    return productsCount;
                }
            }
        }else{
            //Parent Activity
            if( tags.isEmpty() || tags.get("left_1").equals("productsFragment") || tags.get("left_1").equals("ProductDetails") ){
                ProductsListFragment productsListFragment = (ProductsListFragment) ParentActivity.fm.findFragmentByTag("productsFragment");
                return (productsListFragment != null ? productsListFragment.getProductsCount(): 0);
            }else{
                if(tags.get("left_1").equals("OrderProductDetails")){
                    ViewPager mViewPager = OrderDetailsActivity.mViewPager;
                    FragmentStatePagerAdapter pagerAdapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
                    OrderDetailsPage orderDetailsPage = (OrderDetailsPage) pagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                    int productsCount;
                    if(orderDetailsPage != null){
                        productsCount = orderDetailsPage.getOrderProductsCount();
                    }else{
                        productsCount = 0;
                    }
                    return productsCount;
                }
            }
        }

        return 0;
    }

}
