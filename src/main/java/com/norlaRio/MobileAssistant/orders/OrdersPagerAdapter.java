/*
 * Supplies the pages of an orders pager in which every page is an OrderDetailsPage keyed only by
 * its position, while the page count and the page titles come from whichever list is currently in
 * view. getCount and getPageTitle both work out that list from static state on ParentActivity. On
 * tablets they read the fragment back stack or the left-pane tags; on phones they read the
 * ActivityStacker or those tags. The list is the main orders list or the orders of the customer
 * being viewed, and one tablet title case reads the product rows of the open order instead. Page
 * index N is read as the N-th row of that list.
 */
package com.norlaRio.MobileAssistant.orders;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.ParentActivityHelper;
import com.norlaRio.MobileAssistant.R;
import com.norlaRio.MobileAssistant.customers.CustomerDetailsActivity;
import com.norlaRio.MobileAssistant.customers.CustomerDetailsFragment;
import com.norlaRio.MobileAssistant.customers.CustomerDetailsPage;
import com.norlaRio.MobileAssistant.customers.CustomerOrderModel;
import com.norlaRio.MobileAssistant.helpers.ActivityStacker;

import java.util.HashMap;

import org.acra.ACRA;

public class OrdersPagerAdapter extends FragmentStatePagerAdapter {

    public FragmentManager _fm;

    public OrdersPagerAdapter(FragmentManager fm) {
        super(fm);
        _fm = fm;
    }

    @Override
    public Fragment getItem(int position) {
        // The page gets only its index under "object" and no order id, so the index means
        // something only against the same list that getCount counted and getPageTitle reads.
        Fragment fragment = new OrderDetailsPage();
        Bundle args = new Bundle();
        // Our object is just an integer :-P
        args.putInt("object", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        int ordersCount = 0;
        // Any exception thrown while resolving the source list, such as a failed cast or a missing
        // fragment, is swallowed here and leaves the pager with zero pages instead of propagating.
        try{
            ordersCount = getOrdersCount();
        }catch(Exception e){}
        return ordersCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Every non-empty title is this localized prefix plus a space, followed by an order id;
        // when no branch finds a row at position, control falls through to the empty string at the
        // end.
        String title = ParentActivity.sContext.getResources().getString(R.string.str_order_id)+" ";

        // Tablets follow navigation through the back stack of ParentActivity.fm, whose entry names
        // are used as fragment tags; phones use the ActivityStacker in the else branch.
        if(ParentActivity.isTablet){

            if(ParentActivity.fm.getBackStackEntryCount()>0){
                FragmentManager.BackStackEntry lastEntry = ParentActivity.fm.
                    getBackStackEntryAt(ParentActivity.fm.getBackStackEntryCount() - 1);
                String lastFragmentTag = lastEntry.getName();
                // Stays empty when the stack holds a single entry, so the equals checks on it
                // simply fail instead of needing a null test.
                String penultimateFragmentTag = "";

                if(ParentActivity.fm.getBackStackEntryCount()>1){
                    FragmentManager.BackStackEntry penultimateEntry = ParentActivity.fm.
                            getBackStackEntryAt(ParentActivity.fm.getBackStackEntryCount() - 2);
                    penultimateFragmentTag = penultimateEntry.getName();
                }

                // Main orders list case: the orders list or an order opened from it is on top, and
                // no customer screen lies directly beneath.
                if((lastFragmentTag.equals("ordersFragment") || lastFragmentTag.equals("OrderDetails"))
                    && !penultimateFragmentTag.equals("CustomerDetails")){
                        OrdersListFragment orf = (OrdersListFragment) ParentActivity.fm.
                                findFragmentByTag("ordersFragment");
                        // Guards the adapter lookup; for example, with 5 orders, positions 0 to 4
                        // get a title and position 5 falls through to the later branches.
                        if(orf.sOrdersListAdapter.getCount()>position && orf.sOrdersListAdapter.getCount()>0){
                            return title+orf.sOrdersListAdapter.getItem(position).getId_order();
                        }
                }

                // A customers list on top, or any screen opened over a customer's details, is
                // resolved through the CustomerDetails fragment by rewriting the tag used for the
                // lookup below.
                if(lastFragmentTag.equals("customersFragment") || penultimateFragmentTag.equals("CustomerDetails")){
                    lastFragmentTag = "CustomerDetails";
                }

                Fragment selectedFragment = ParentActivity.fm.findFragmentByTag(lastFragmentTag);

                if(selectedFragment!=null)
                {
                    if(lastFragmentTag.equals("CustomerDetails")){
                        CustomerDetailsFragment customerDetailsFragment = (CustomerDetailsFragment)
                            ParentActivity.fm.findFragmentByTag("CustomerDetails");
                        ViewPager mViewPager = customerDetailsFragment.mViewPager;
                        FragmentStatePagerAdapter customerDetailsPagerAdapter = (FragmentStatePagerAdapter)
                                        mViewPager.getAdapter();
                        // instantiateItem on the customer pager yields the page fragment for its
                        // current item, and that page's adapter lists the orders of the customer
                        // being shown.
                        CustomerDetailsPage customerDetailsPage = (CustomerDetailsPage)
                                customerDetailsPagerAdapter.instantiateItem(mViewPager,
                                        mViewPager.getCurrentItem());
                        CustomerOrderModel cm;
                        if(customerDetailsPage.customerOrdersListAdapter!=null
                                && customerDetailsPage.customerOrdersListAdapter.getCount()>position
                                    && customerDetailsPage.customerOrdersListAdapter.getCount()>0){
                            cm = customerDetailsPage.customerOrdersListAdapter.getItem(position);
                            return title+cm.getId_order();
                        }
                    }

                    // Reached for any other found tag, or when the customer branch found no row:
                    // the title comes from the product rows of the order page currently shown,
                    // using the order id each product row carries.
                    OrderDetailsFragment orderDetailsFragment = (OrderDetailsFragment)
                                        ParentActivity.fm.findFragmentByTag("OrderDetails");

                    ViewPager mViewPager = orderDetailsFragment.mViewPager;
                    FragmentStatePagerAdapter orderDetailsPagerAdapter = (FragmentStatePagerAdapter)
                                    mViewPager.getAdapter();
                    OrderDetailsPage orderDetailsPage = (OrderDetailsPage) orderDetailsPagerAdapter.
                            instantiateItem(mViewPager, mViewPager.getCurrentItem());
                    OrderProductModel pm;
                    if(orderDetailsPage.orderProductsListAdapter!=null
                            && orderDetailsPage.orderProductsListAdapter.getCount()>position
                                    && orderDetailsPage.orderProductsListAdapter.getCount()>0){
                        pm = orderDetailsPage.orderProductsListAdapter.getItem(position);
                        return title+pm.getId_order();
                    }
                }
            }else{
                // An empty back stack means the base screen is showing, so the main orders list is
                // used.
                OrdersListFragment orf = (OrdersListFragment) ParentActivity.
                    fm.findFragmentByTag("ordersFragment");
                if(orf.sOrdersListAdapter.getCount()>position && orf.sOrdersListAdapter.getCount()>0){
                    return title+orf.sOrdersListAdapter.getItem(position).getId_order();
                }
            }
        }else{

            // On phones the ActivityStacker holds the sequence of tags instead; when it is empty,
            // the main orders list is tried first.
            ActivityStacker as = ParentActivity.activityStacker;
            if(as.getCount()<=0){
                OrdersListFragment orf = (OrdersListFragment) ParentActivity.
                    fm.findFragmentByTag("ordersFragment");
                if(orf.sOrdersListAdapter.getCount()>position && orf.sOrdersListAdapter.getCount()>0){
                    return title+orf.sOrdersListAdapter.getItem(position).getId_order();
                }
            }

            String lastFragmentTag = as.getRow(as.getCount()-1);
            String penultimateFragmentTag = "";

            if(as.getCount()>1){
                penultimateFragmentTag = as.getRow(as.getCount()-2);
            }

            // The orders list on top, or a product opened from an order of that list, both take
            // the title from the main orders list.
            if((lastFragmentTag.equals("ordersFragment")) || (penultimateFragmentTag.equals("ordersFragment")
                    && lastFragmentTag.equals("OrderProductDetails"))){
                        OrdersListFragment orf = (OrdersListFragment) ParentActivity.
                                fm.findFragmentByTag("ordersFragment");
                        if(orf.sOrdersListAdapter.getCount()>position && orf.sOrdersListAdapter.getCount()>0){
                            return title+orf.sOrdersListAdapter.getItem(position).getId_order();
                        }
            }

            // Order or product screens reached from a customer read that customer's orders through
            // the static pager of CustomerDetailsActivity and its current page.
            if(lastFragmentTag.equals("CustomerOrderDetails") || lastFragmentTag.equals("OrderProductDetails"))
            {
                ViewPager mViewPager = CustomerDetailsActivity.mViewPager;
                FragmentStatePagerAdapter customerDetailsPagerAdapter = (FragmentStatePagerAdapter)
                                mViewPager.getAdapter();
                CustomerDetailsPage customerDetailsPage = (CustomerDetailsPage)
                        customerDetailsPagerAdapter.instantiateItem(mViewPager,
                                mViewPager.getCurrentItem());
                CustomerOrderModel cm;
                if(customerDetailsPage.customerOrdersListAdapter.getCount()>position
                        && customerDetailsPage.customerOrdersListAdapter.getCount()>0){
                    cm = customerDetailsPage.customerOrdersListAdapter.getItem(position);
                    return title+cm.getId_order();
                }
            }
        }
        return "";
    }

    /**
     * Counts the rows of the list that getPageTitle reads, chosen by the tags under keys left_1
     * and left_2 that ParentActivityHelper reports. It returns 0 when the chosen fragment or page
     * is null, and -2 on tablets or -3 on phones when the tags match neither group.
     */
    private int getOrdersCount(){
        int ordersCount = 0;
        ParentActivityHelper pah = new ParentActivityHelper(ParentActivity.sContext);
        if(ParentActivity.isTablet)
        {
            HashMap<String, String> tags = pah.getLeftFragmentsTags();

            try{
                // Attaches the current tags to ACRA crash reports as custom data, so a later crash
                // carries this navigation state; any failure of the reporter is ignored.
                ACRA.getErrorReporter().putCustomData("OrdersPagerAdapterDebug", "isTablet tags: "+tags);
            }catch(Exception e){}

            // No tags, or no left_1, falls back to the main orders list, as does that list on top
            // or an order opened from it.
            if(tags.isEmpty() || tags.get("left_1")==null
                || tags.get("left_1").equals("ordersFragment")
                || (tags.get("left_1").equals("OrderDetails") && tags.get("left_2").equals("ordersFragment"))
                    ){

                OrdersListFragment orf = (OrdersListFragment) ParentActivity.fm.
                    findFragmentByTag("ordersFragment");
                if(orf!=null)
                    ordersCount = orf.getOrdersCount();

            }else if(tags.get("left_1").equals("customersFragment")
                   || tags.get("left_1").equals("CustomerDetails")
                   || (tags.get("left_1").equals("OrderDetails") && tags.get("left_2").equals("CustomerDetails"))
                   ){

                // Customer screens count the orders on the customer page currently shown in the
                // CustomerDetails fragment's pager.
                CustomerDetailsFragment customerDetailsFragment = (CustomerDetailsFragment)
                            ParentActivity.fm.findFragmentByTag("CustomerDetails");
                ViewPager mViewPager = customerDetailsFragment.mViewPager;
                FragmentStatePagerAdapter customerDetailsPagerAdapter = (FragmentStatePagerAdapter)
                                mViewPager.getAdapter();
                CustomerDetailsPage customerDetailsPage = (CustomerDetailsPage)
                        customerDetailsPagerAdapter.instantiateItem(mViewPager,
                                mViewPager.getCurrentItem());
                if(customerDetailsPage!=null){
                    ordersCount = customerDetailsPage.getCustomerOrdersCount();
                }
            }else{
                // A tablet tag combination covered by neither group; this negative value is what
                // getCount returns.
                ordersCount = -2;
            }
        }else{
            HashMap<String, String> tags = pah.getLeftFragmentsTags();

            try{
                ACRA.getErrorReporter().putCustomData("OrdersPagerAdapterDebug", "tags: "+tags);
            }catch(Exception e){}

            // Phones add ProductDetails, and a product opened from an order of the main list, to
            // the orders-list group.
            if(tags.size()<=0 || tags.get("left_1")==null
                    || tags.get("left_1").equals("ordersFragment")
                    || tags.get("left_1").equals("ProductDetails")
                    || (tags.get("left_1").equals("OrderProductDetails") && tags.get("left_2").equals("ordersFragment"))
                    || (tags.get("left_1").equals("OrderDetails") && tags.get("left_2").equals("ordersFragment"))
                    )
            {

                OrdersListFragment orf = (OrdersListFragment) ParentActivity.fm.
                        findFragmentByTag("ordersFragment");
                if(orf!=null)
                    ordersCount = orf.getOrdersCount();

            }else if(tags.get("left_1").equals("customersFragment")
                   || tags.get("left_1").equals("CustomerDetails")
                   || (tags.get("left_1").equals("OrderDetails") && tags.get("left_2").equals("CustomerDetails"))
                   || (tags.get("left_1").equals("CustomerOrderDetails") && tags.get("left_2").equals("customersFragment"))
                   || (tags.get("left_1").equals("OrderProductDetails") && tags.get("left_2").equals("CustomerOrderDetails"))
                   )
            {

                // Unlike the tablet branch, the customer pager here is the static one on
                // CustomerDetailsActivity.
                ViewPager mViewPager = CustomerDetailsActivity.mViewPager;
                FragmentStatePagerAdapter customerDetailsPagerAdapter = (FragmentStatePagerAdapter)
                                mViewPager.getAdapter();
                CustomerDetailsPage customerDetailsPage = (CustomerDetailsPage)
                        customerDetailsPagerAdapter.instantiateItem(mViewPager,
                                mViewPager.getCurrentItem());
                if(customerDetailsPage!=null){
                    ordersCount = customerDetailsPage.getCustomerOrdersCount();
                }
            }else{
                // Phone combinations outside both groups give -3, which differs from the tablet
                // value of -2.
                ordersCount = -3;
            }
        }
        return ordersCount;
    }
}
