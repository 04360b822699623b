/*
 * Shows product details as swipeable pages in a ViewPager backed by ProductsPagerAdapter, and
 * keeps the list on the left side in step with the page on screen. The position to show comes from
 * saved state restored in onActivityCreated, or else from the arguments read in onStart;
 * updateDetailsView then moves the pager there. Each page change goes through PageListener to
 * setItemChecked, which reads the top of the shared back stack to decide whether to check a row in
 * the products list or in the current order page's product list. The options menu offers sorting
 * by id or by name, stored per connection in preferences. Choosing a sort asks the parent activity
 * helper to refresh the current fragment.
 */
package com.norlaRio.MobileAssistant.products;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.analytics.tracking.android.MapBuilder;
import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.ParentActivityHelper;
import com.norlaRio.MobileAssistant.PreferenceController;
import com.norlaRio.MobileAssistant.R;
import com.norlaRio.MobileAssistant.orders.OrderDetailsPage;

import java.util.HashMap;

public class ProductDetailsFragment extends Fragment {
	/**
	 * -1 means no position has been chosen yet; onStart uses any other value in preference to the
	 * arguments, and onDestroyView puts it back to -1.
	 */
	public int mCurrentPosition = -1;
	public int mBackIndex = -1;
	public ViewPager mViewPager;
	/**
	 * Read back from saved state and passed to updateDetailsView, where true makes it rebuild the
	 * pager adapter before moving to the position.
	 */
	boolean mRefresh;
    public ProductsPagerAdapter productsPagerAdapter;
    public View rootView;
    public FragmentManager _fm;
    Context context;

    private static final String GA_MY_NAME = "Product Details Fragment";

    public ProductDetailsFragment() {
        // Taken again in onActivityCreated, so the view setup uses whatever ParentActivity.fm
        // holds at that point.
        this._fm = ParentActivity.fm;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Taken on every attach: a retained instance outlives the activity it was created in
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       // Because the instance is retained, fields such as mCurrentPosition survive activity
       // recreation; onAttach and onDestroyView keep context and position consistent with that.
       setRetainInstance(true);
       setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity title is set each time the view is built, so returning to this fragment
        // restores its title.
        getActivity().setTitle(getResources().getString(R.string.title_product_details));
        rootView = inflater.inflate(R.layout.product_details_view, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        _fm = ParentActivity.fm;

        // Only non-null when the fragment is being recreated; the saved values then override the
        // retained fields.
        if (savedInstanceState != null){
            mCurrentPosition = savedInstanceState.getInt("index");
            mBackIndex = savedInstanceState.getInt("back_index");
            mRefresh = savedInstanceState.getBoolean("refresh");
        }

        // A new adapter is needed for each newly inflated pager; it uses the activity's fragment
        // manager, so the detail pages live there.
        productsPagerAdapter = new ProductsPagerAdapter(ParentActivity.fm);
        mViewPager = (ViewPager) rootView.findViewById(R.id.product_pager);
        mViewPager.setAdapter(productsPagerAdapter);
        mViewPager.setOnPageChangeListener(new PageListener());
    }

    /**
     * Builds a fresh adapter so the page count is read again from the current list, then jumps to
     * the stored position without animation; rootView must already be inflated.
     */
    public void refreshData(){

        productsPagerAdapter = new ProductsPagerAdapter(ParentActivity.fm);
        mViewPager = (ViewPager) rootView.findViewById(R.id.product_pager);
        mViewPager.setAdapter(productsPagerAdapter);
        mViewPager.setCurrentItem(mCurrentPosition, false);
    }

    /**
     * Stores the position and mirrors it into the left-hand list, based on the top back stack
     * entry. For example, a top entry of "productsFragment" checks that row in
     * ProductsListFragment, while "ordersFragment" or "CustomerDetails" is looked up as
     * "OrderDetails". With an empty back stack, only the position is stored.
     */
    public void setItemChecked(int position){
        mCurrentPosition = position;
        if ( _fm.getBackStackEntryCount() > 0 ) {
            FragmentManager.BackStackEntry backEntry = _fm.getBackStackEntryAt( _fm.getBackStackEntryCount() - 1);
            String backFragmentTag = backEntry.getName();

            if(backFragmentTag.equals("productsFragment")){
                ProductsListFragment productsListFragment = (ProductsListFragment) ParentActivity.fm.findFragmentByTag("productsFragment");
                productsListFragment.changeItemChecked(position);
            }else{

                // Order and customer entries both lead to the "OrderDetails" fragment, whose pager
                // shows an order's product list.
                if(backFragmentTag.equals("ordersFragment") || backFragmentTag.equals("CustomerDetails") ){
                    backFragmentTag = "OrderDetails";
                }
                // When details were pushed on top of details, the list owner is one entry deeper;
                // with no deeper entry there is no list to follow.
                if(backFragmentTag.equals("ProductDetails")){
                    backFragmentTag = "";
                    if (_fm.getBackStackEntryCount() > 1) {
                        FragmentManager.BackStackEntry backEntry2 = _fm.getBackStackEntryAt( _fm.getBackStackEntryCount() - 2);
                        backFragmentTag = backEntry2.getName();
                    }
                }
                // If no fragment has the resolved tag, nothing is checked.
                Fragment leftFragment = _fm.findFragmentByTag(backFragmentTag);
                if(leftFragment != null){
                    ViewPager pager = (ViewPager)leftFragment.getView().findViewById(R.id.orders_pager);
                    FragmentStatePagerAdapter pagerAdapter =(FragmentStatePagerAdapter) pager.getAdapter();
                    // instantiateItem returns the page fragment the adapter already holds for the
                    // current item, so this reaches the order page that is on screen. That page's
                    // list then gets the row checked and scrolled into view; for example, position
                    // 3 checks and scrolls to row 3.
                    OrderDetailsPage orderDetailsPage = (OrderDetailsPage)pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
                    ListView listView = (ListView)orderDetailsPage.getView().findViewById(android.R.id.list);
                    listView.setItemChecked(position, true);
                    listView.smoothScrollToPosition(position);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // During startup, check if arguments are passed to the fragment.
        // onStart is a good place to do this because the layout has already been
        // applied to the fragment.
        Bundle args = getArguments();


        // After a restore, onActivityCreated has already set the position, so saved state wins
        // over the original arguments.
        if (mCurrentPosition != -1){
            // Set ProductDetailsPage based on saved instance state restored during onActivityCreated()
            updateDetailsView(mCurrentPosition, mBackIndex, mRefresh);
        }else if (args != null) {
            // Set ProductDetailsPage based on argument passed in
            updateDetailsView(args.getInt("index"), args.getInt("back_index"), args.getBoolean("refresh"));
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Reset so that, after the view is rebuilt and no state is restored, onStart falls back to
        // the arguments.
        mCurrentPosition = -1;
    }

    /**
     * Needs mViewPager, so it can only run after onActivityCreated. With refresh true, a new
     * adapter makes the pager rebuild its pages and re-read the count. setCurrentItem without
     * smooth scrolling jumps straight to the page and fires PageListener when the page changes.
     */
    public void updateDetailsView(int position, int back_index, boolean refresh) {
        mCurrentPosition = position;
        mBackIndex = back_index;
        if (refresh){
            productsPagerAdapter = new ProductsPagerAdapter(ParentActivity.fm);
            mViewPager.setAdapter(productsPagerAdapter);
        }
        mViewPager.setCurrentItem(mCurrentPosition, false);
    }

    public class PageListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {

            setItemChecked(position);
        }
    }

    /**
     * Used after the list order changes. If pages exist, the shown page reloads its data when it
     * is attached; if none exist, the pager's child views are removed. Notifying and re-setting
     * the adapter then rebuilds the pages at the given position.
     */
    public void refreshForSort(int position){
        mCurrentPosition = position;
        FragmentStatePagerAdapter pagerAdapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();

        if(pagerAdapter.getCount()>0){
            ProductDetailsPage productDetailsPage = (ProductDetailsPage) pagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
            if (productDetailsPage.isAdded()) {
                productDetailsPage.refreshData();
            }
        }else{
            mViewPager.removeAllViews();
        }
        productsPagerAdapter.notifyDataSetChanged();
        mViewPager.setAdapter(productsPagerAdapter);
        mViewPager.setCurrentItem(mCurrentPosition, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            // Tracking /Product Details Fragment
            try {
                // Any exception from tracking is caught and dropped, so tracking cannot interrupt
                // showing the fragment.
                ParentActivity.getGaTracker().send(MapBuilder.createAppView().set("&cd", GA_MY_NAME).build());
            } catch (Exception err) {
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the current product selection in case we need to recreate the fragments
        outState.putInt("index", mCurrentPosition);
        outState.putInt("back_index", mBackIndex);
    }

    //options menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by other fragments, so only this fragment's menu is shown.
        menu.clear();

        ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
        HashMap<String, String> tags = parentActivityHelper.getLeftFragmentsTags();

        // When the left side shows orders, order details or customer details, the plain menu
        // without sorting is used; otherwise the product sort menu is used.
        if(!tags.isEmpty() && ( tags.get("left_1").equals("ordersFragment") || tags.get("left_1").equals("OrderDetails") || tags.get("left_1").equals("CustomerDetails")) ){
            // Inflate the menu; this adds items to the action bar if it is present.
            inflater.inflate(R.menu.main, menu);
        }else {
            setSortBy(menu, inflater);
        }

        // add_new_connect is hidden in both menus whenever it is present.
        if(menu.findItem(R.id.add_new_connect) != null){
            menu.findItem(R.id.add_new_connect).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Products sort only by name or id, so the date option is hidden. The preference key is per
     * connection; for connection "shop1" it is "shop1_productsFragment_sort_by". Any stored value
     * other than "name" checks id and writes "id" back, so the preference ends up holding one of
     * the two values.
     */
    private void setSortBy(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.main_w_filter, menu);
        menu.findItem(R.id.sort_by_date).setVisible(false);

        PreferenceController prefController = new PreferenceController(context);
        String sortName = ParentActivity.currentConnect + "_productsFragment_sort_by";
        if(prefController.getValue(sortName).equals("name")){
            menu.findItem(R.id.sort_by_name).setChecked(true);
            prefController.setValue(sortName, "name");
        }else{
            menu.findItem(R.id.sort_by_id).setChecked(true);
            prefController.setValue(sortName, "id");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String sortName = ParentActivity.currentConnect + "_productsFragment_sort_by";
        PreferenceController prefController = new PreferenceController(context);
        ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
        boolean result;
        // Both sort items store the choice before refreshing, so the refresh sees the new order;
        // other items go to the superclass.
        switch (item.getItemId()) {
            case R.id.sort_by_id:
                item.setChecked(true);
                // update sort
                prefController.setValue(sortName, "id");
                parentActivityHelper.refreshCurrentFragment(true);
                result = true;
                break;
            case R.id.sort_by_name:
                item.setChecked(true);
                // update sort
                prefController.setValue(sortName, "name");
                parentActivityHelper.refreshCurrentFragment(true);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
