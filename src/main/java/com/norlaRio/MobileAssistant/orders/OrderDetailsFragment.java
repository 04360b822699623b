/*
 * Shows order details as a pager inside the activity whose fragment manager is ParentActivity.fm,
 * as a retained instance with an options menu. The page to show comes from saved state or the kept
 * mCurrentPosition, else from the arguments, and reaches the pager through updateDetailsView in
 * onStart. When the user swipes, onPageChange checks the matching row in the orders list or in the
 * open customer's order list, and hides any open order product details. The menu offers sort
 * choices only when no customer or order details pane is on the left. A choice is saved per
 * connection, and then the current fragment is refreshed.
 */
package com.norlaRio.MobileAssistant.orders;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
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
import com.norlaRio.MobileAssistant.customers.CustomerDetailsFragment;
import com.norlaRio.MobileAssistant.customers.CustomerDetailsPage;
import com.norlaRio.MobileAssistant.products.ProductDetailsFragment;

import java.util.HashMap;

public class OrderDetailsFragment extends Fragment {
	
	/**
	 * Screen name for the app-view hit sent each time the fragment is shown again.
	 */
	private static final String GA_MY_NAME = "Order Details Fragment";
		
	/**
	 * -1 means no page is chosen yet. onStart then falls back to the arguments, and onDestroyView
	 * sets it back to -1.
	 */
	public int mCurrentPosition = -1;	
	
	/**
	 * Taken again in onActivityCreated, so it is the manager of the activity the fragment is in.
	 */
	public FragmentManager _fm = ParentActivity.fm;
	
	public OrdersPagerAdapter ordersPagerAdapter;
	public ViewPager mViewPager;
	public View rootView;
	Context context;
	
	/**
	 * Stored by updateDetailsView, written to saved state with the position, and restored in
	 * onActivityCreated.
	 */
	public int mBackIndex = -1;
	/**
	 * Saved and restored with the state. onStart passes it to updateDetailsView, where true
	 * rebuilds the adapter.
	 */
	public boolean mRefresh = false;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Taken on every attach: a retained instance outlives the activity it was created in
		context = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setHasOptionsMenu(true);
	    // Retained, so the fields outlive activity recreation; this is why context is taken again
	    // in onAttach and _fm in onActivityCreated.
	    this.setRetainInstance(true);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		getActivity().setTitle(getResources().getString(R.string.title_order_details));
		rootView = inflater.inflate(
				R.layout.order_details_view, container, false);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    _fm = ParentActivity.fm;
	    // Saved values override what the retained instance still holds. After a restore, onStart
	    // uses them and skips the arguments, unless the saved index was -1.
	    if (savedInstanceState != null) {
	    	mCurrentPosition = savedInstanceState.getInt("index");
	    	mBackIndex = savedInstanceState.getInt("back_index");
	    	mRefresh = savedInstanceState.getBoolean("refresh");
	    }
	    // Each new view gets a new adapter and listener; the page itself is chosen later, in
	    // onStart.
	    ordersPagerAdapter = new OrdersPagerAdapter(ParentActivity.fm);
	    mViewPager = (ViewPager) rootView.findViewById(R.id.orders_pager);
	    mViewPager.setAdapter(ordersPagerAdapter);
	    mViewPager.setOnPageChangeListener(new PageListener());
	}
	
	public void refreshData () {
	    // Like updateDetailsView with refresh set, but it leaves mCurrentPosition and mBackIndex
	    // as they are.
	    ordersPagerAdapter = new OrdersPagerAdapter(ParentActivity.fm);
	    mViewPager.setAdapter(ordersPagerAdapter);
	    mViewPager.setCurrentItem(mCurrentPosition, false);		
	}	
	
	@Override
	public void onStart() {
	    super.onStart();
	    Bundle args = getArguments();
	    // The kept or restored position wins. The arguments are read only while the position is
	    // -1, as on first start or after onDestroyView reset it.
	    if (mCurrentPosition != -1) {
	    	updateDetailsView(mCurrentPosition, mBackIndex, mRefresh);
	    } else if (args != null) {
	    	updateDetailsView(args.getInt("index"), args.getInt("back_index"), args.getBoolean("refresh"));
	    }	  
	}	
	
	public void onDestroyView() {
		super.onDestroyView();   
		// Reset so that the next view of this retained instance starts from the arguments unless
		// saved state supplies a position.
		mCurrentPosition = -1;
	}
	
	private void onPageChange(int pos) {
		// Stored first so PageListener treats later selections of this same page as no change.
		mCurrentPosition = pos;
		
		ParentActivityHelper pah = new ParentActivityHelper(context);
		HashMap<String, String> leftFragmentsTags = pah.getLeftFragmentsTags();
		// When no left fragments exist the empty map takes the first branch.
		if (leftFragmentsTags != null) {
			if (leftFragmentsTags.isEmpty() || leftFragmentsTags.get("left_1").equals("ordersFragment")
					|| (leftFragmentsTags.get("left_1").equals("OrderDetails") && leftFragmentsTags.get("left_2").equals("ordersFragment"))){
				OrdersListFragment ordersListFragment = (OrdersListFragment) ParentActivity.fm.findFragmentByTag("ordersFragment");
				ordersListFragment.changeItemChecked(pos);		
			}		
			// An open order product details pane shows the previous order, so its adapter is
			// notified and the pane is hidden in a transaction on _fm.
			ProductDetailsFragment orderProductDetailsFragment = (ProductDetailsFragment) ParentActivity.fm.findFragmentByTag("OrderProductDetails");
			if (orderProductDetailsFragment != null) {
				orderProductDetailsFragment.productsPagerAdapter.notifyDataSetChanged();
				FragmentTransaction ft = _fm.beginTransaction();
				ft.hide(orderProductDetailsFragment);
				ft.commit();
			}
			// Runs when the left pane is CustomerDetails, or OrderDetails above CustomerDetails.
			// The customer's current page is fetched through instantiateItem, which returns the
			// page the pager already holds, and its row at pos is checked and scrolled to.
			// Failures are ignored, so a missing customer pane only skips this sync.
			if (!leftFragmentsTags.isEmpty() && (leftFragmentsTags.get("left_1").equals("CustomerDetails") || (leftFragmentsTags.get("left_1").equals("OrderDetails") && leftFragmentsTags.get("left_2").equals("CustomerDetails")))) {
				try{
					CustomerDetailsFragment customerDetailsFragment = (CustomerDetailsFragment) ParentActivity.fm.findFragmentByTag("CustomerDetails");
					ViewPager customerPagerView = (ViewPager)customerDetailsFragment.rootView.findViewById(R.id.customer_pager);
					FragmentStatePagerAdapter customerPagerAdapter = (FragmentStatePagerAdapter)customerPagerView.getAdapter();
					CustomerDetailsPage customerDetailsPage = (CustomerDetailsPage)customerPagerAdapter.instantiateItem(customerPagerView, customerPagerView.getCurrentItem());
					ListView list = (ListView)customerDetailsPage.rootView.findViewById(android.R.id.list);
					list.setItemChecked(pos, true);
					list.smoothScrollToPosition(pos);
				} catch (Exception e){	
				}
			}
		}
	}
	
	private class PageListener extends ViewPager.SimpleOnPageChangeListener {
		public void onPageSelected(int position) {
			// Filters selections that only echo mCurrentPosition. For example,
			// updateDetailsView(5, ...) sets mCurrentPosition to 5 before setCurrentItem(5), so
			// the resulting onPageSelected(5) is skipped, while a swipe from 5 to 6 calls
			// onPageChange(6).
			if (mCurrentPosition != position) {
				onPageChange(position);
			}
		}
	}	
	
	public void updateDetailsView(int position, int back_index, boolean refresh) {
		mCurrentPosition = position;
		mBackIndex = back_index;
		// With refresh true, a new adapter replaces the pager's pages; otherwise the existing
		// pages stay and only the index moves.
		if (refresh) {
			ordersPagerAdapter = new OrdersPagerAdapter(ParentActivity.fm);
			mViewPager.setAdapter(ordersPagerAdapter);
		}	
		if (mViewPager != null) {
			mViewPager.setCurrentItem(mCurrentPosition, false);
		}
	}
	
	public void refreshForSort (int position) {	
		// Set before the pager is touched, so the echo from setCurrentItem below is skipped by
		// PageListener.
		mCurrentPosition = position;
		
		FragmentStatePagerAdapter pagerAdapter = (FragmentStatePagerAdapter)mViewPager.getAdapter();
		// If pages exist, the page the pager holds at its current index is refreshed in place when
		// attached; if none exist, all pager views are removed. The adapter is then notified and
		// set again, which reloads every page at the new position.
		if (pagerAdapter.getCount() > 0) {
			OrderDetailsPage currentPage = (OrderDetailsPage)pagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
			if (currentPage.isAdded()) 
				currentPage.refreshData();
			
		} else {
			mViewPager.removeAllViews();
		}
		ordersPagerAdapter.notifyDataSetChanged();
		mViewPager.setAdapter(ordersPagerAdapter);
		mViewPager.setCurrentItem(mCurrentPosition, false);		
	}
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Sends the screen view only when the fragment becomes visible, not when it is hidden.
		if (!hidden) {
			try {
				ParentActivity.getGaTracker().send(MapBuilder.createAppView()
			            .set("&cd", GA_MY_NAME)
			            .build());
			} catch (Exception e) {
			}	
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
		// These are the keys onActivityCreated reads back.
		outState.putInt("index", mCurrentPosition);
		outState.putInt("back_index", mBackIndex);
		outState.putBoolean("refresh", mRefresh);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cleared so only this fragment's items appear, whatever the activity added first.
		menu.clear();
		ParentActivityHelper pah = new ParentActivityHelper(context);
		HashMap<String, String> leftFragmentsTags = pah.getLeftFragmentsTags();
		
		// The plain main menu is used when left_1 is OrderDetails, customersFragment or
		// CustomerDetails. In any other case, including no left fragments, the sort menu is built.
		if (!leftFragmentsTags.isEmpty() && (leftFragmentsTags.get("left_1").equals("OrderDetails") 
				|| leftFragmentsTags.get("left_1").equals("customersFragment") 
				|| leftFragmentsTags.get("left_1").equals("CustomerDetails"))){
			inflater.inflate(R.menu.main, menu);
		} else {
			setSortBy(menu,inflater);
		}
		// The add_new_connect item is hidden whenever the inflated menu contains it.
		if (menu.findItem(R.id.add_new_connect) != null) {
			menu.findItem(R.id.add_new_connect).setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	
	}	
	
	private void setSortBy (Menu menu, MenuInflater menuinflater){
		menuinflater.inflate(R.menu.main_w_filter, menu);
		PreferenceController pref_control = new PreferenceController(context);
		// The sort choice is stored per connection, under ParentActivity.currentConnect followed
		// by "_ordersFragment_sort_by". onOptionsItemSelected writes the same key.
		String sortedBy = ParentActivity.currentConnect + "_ordersFragment_sort_by";
		String name = pref_control.getValue(sortedBy);
		if (name.equals("name")) {
			menu.findItem(R.id.sort_by_name).setChecked(true);
		} else if (name.equals("date")) {
			menu.findItem(R.id.sort_by_date).setChecked(true);
		} else {
			menu.findItem(R.id.sort_by_id).setChecked(true);
			pref_control.setValue(sortedBy, "id");
		}		
	}	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		String sortedBy = ParentActivity.currentConnect + "_ordersFragment_sort_by";
		PreferenceController pref_control = new PreferenceController(context);
		ParentActivityHelper pah = new ParentActivityHelper(context);
		switch (item.getItemId()) {
		case R.id.sort_by_id:
			// Each sort item checks itself, saves its value under the per-connection key and asks
			// the helper to refresh with true.
			item.setChecked(true);
			pref_control.setValue(sortedBy, "id");
			pah.refreshCurrentFragment(true);
			break;
		case R.id.sort_by_date:
			item.setChecked(true);
			pref_control.setValue(sortedBy, "date");
			pah.refreshCurrentFragment(true);			
			break;
		case R.id.sort_by_name:
			item.setChecked(true);
			pref_control.setValue(sortedBy, "name");
			pah.refreshCurrentFragment(true);			
			break;
		default: result = super.onOptionsItemSelected(item);
	}
		return result;
	}	
	
}
