/*
 * Shows customer detail pages inside the main activity as a retained fragment, paging with a
 * ViewPager backed by CustomersPagerAdapter on ParentActivity.fm. mCurrentPosition holds the
 * selected page. It is restored from the saved "index" key and set by updateDetailsView,
 * refreshForSort and swipes. It is reset to -1 when the view is destroyed, and onStart uses it or
 * falls back to the "index" argument. Each real page change refreshes and hides any order details
 * fragment, then checks the matching row in the customers list. The menu is either the main menu
 * or a sort menu whose choice is stored per connection and triggers a refresh.
 */
package com.norlaRio.MobileAssistant.customers;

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

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.ParentActivityHelper;
import com.norlaRio.MobileAssistant.PreferenceController;
import com.norlaRio.MobileAssistant.R;
import com.norlaRio.MobileAssistant.orders.OrderDetailsFragment;

import java.util.HashMap;

public class CustomerDetailsFragment extends Fragment {

	private static final String GA_MY_NAME = "Customer Details Fragment";
	
	public View rootView;
	
	public CustomersPagerAdapter customersPagerAdapter;
    public ViewPager mViewPager;
    
    /**
     * -1 means no page has been chosen yet; onStart then falls back to the "index" argument.
     */
    public int mCurrentPosition = -1;
    
    Context context;
    /**
     * Taken again in onActivityCreated, so it is the manager of the activity the fragment is in.
     */
    FragmentManager _fm = ParentActivity.fm;
    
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
    	// Retained, so fields survive activity recreation; context is reset in onAttach and _fm in
    	// onActivityCreated.
    	setRetainInstance(true);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	getActivity().setTitle(getResources().getString(R.string.title_customer_details));
    	
    	// attachToRoot is false because the fragment's container adds the returned view itself.
    	rootView = inflater.inflate(R.layout.customer_details_view, container, false);

    	return rootView;
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	_fm = ParentActivity.fm;
        // Restores the saved page; getInt gives 0 if the key is absent.
        if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt("index");
        }
        
        customersPagerAdapter = new CustomersPagerAdapter(ParentActivity.fm);
                
        mViewPager = (ViewPager) rootView.findViewById(R.id.customer_pager);
        mViewPager.setAdapter(customersPagerAdapter);
        mViewPager.setOnPageChangeListener(new PageListener());
    }
    
    public void refreshData(){
    	customersPagerAdapter = new CustomersPagerAdapter(ParentActivity.fm);
        mViewPager.setAdapter(customersPagerAdapter);
        // If no page was chosen yet (-1), ViewPager clamps the item to the first page.
        mViewPager.setCurrentItem(mCurrentPosition, false);
    }
    
    private class PageListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
        	// Skips repeated sync work; for example, updateDetailsView(2) sets mCurrentPosition to
        	// 2 before moving the pager, so the resulting onPageSelected(2) does nothing.
        	if(mCurrentPosition != position){
        		onPageChange(position);
        	}
        }
    }
    
    private void onPageChange(int position) {
    	mCurrentPosition = position;
    	
    	// Looks up order details under "OrderDetails" first, then "CustomerOrderDetails"; at most
    	// one of them is hidden.
    	OrderDetailsFragment odf = (OrderDetailsFragment)ParentActivity.fm.findFragmentByTag("OrderDetails");
    	
    	if(odf == null){
    		odf = (OrderDetailsFragment)ParentActivity.fm.findFragmentByTag("CustomerOrderDetails");
    	}
    	
    	if(odf != null){
    		// Refreshes its pager, then hides it through _fm.
    		odf.ordersPagerAdapter.notifyDataSetChanged();
    		FragmentTransaction transaction = _fm.beginTransaction();
    		transaction.hide(odf);
    		transaction.commit();
    	}
    	
    	// Keeps the list's checked row in step with the pager page.
    	CustomersListFragment clf = (CustomersListFragment)ParentActivity.fm.findFragmentByTag("customersFragment");
		clf.changeItemChecked(position);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        Bundle args = getArguments();
        // A known position beats the argument; for example, with saved index 4 and argument index
        // 1, page 4 is shown.
        if(mCurrentPosition != -1){
            updateDetailsView(mCurrentPosition);
        }else if (args != null) {
            updateDetailsView(args.getInt("index"));
        }
    }
    
	/** Shows the customer at the given position */
    public void updateDetailsView(int index) {
        // Set before moving the pager, so PageListener sees no change.
        mCurrentPosition = index;
        
        customersPagerAdapter = new CustomersPagerAdapter(ParentActivity.fm);
        customersPagerAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(mCurrentPosition, false);
    }
    
    /**
     * Called after a sort: refreshes the visible page if it is added, then reattaches the adapter
     * and returns to index.
     */
    public void refreshForSort(int index) {
    	mCurrentPosition = index;
    	
    	FragmentStatePagerAdapter vpPagerAdapter = (FragmentStatePagerAdapter)mViewPager.getAdapter();
    	
    	if(vpPagerAdapter.getCount() > 0){
    		// On a FragmentStatePagerAdapter, instantiateItem returns the existing fragment for
    		// that position or creates one.
    		CustomerDetailsPage cdp = (CustomerDetailsPage)vpPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
    		
    		if(cdp.isAdded()){
    			cdp.refreshData();
    		}
    	}else{
    		// With no pages, leftover page views are cleared from the pager.
    		mViewPager.removeAllViews();
    	}
    	
    	customersPagerAdapter.notifyDataSetChanged();
        
        mViewPager.setAdapter(customersPagerAdapter);
        mViewPager.setCurrentItem(mCurrentPosition, false);
    }
    
    @Override
	public void onHiddenChanged(boolean hidden) {
		if(!hidden){
        	try{
        		Tracker myTracker = ParentActivity.getGaTracker();
        		myTracker.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, GA_MY_NAME).build());
        	}catch(Exception e){}
		}
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "index", the key that onActivityCreated reads back.
        outState.putInt("index", mCurrentPosition);
    }
    
    @Override
    public void onDestroyView(){
    	super.onDestroyView();
    	// Reset so that the next onStart uses the arguments unless saved state supplies a
    	// position.
    	mCurrentPosition = -1;
    }
    
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		menu.clear();
		
		ParentActivityHelper pah = new ParentActivityHelper(context);
		
		HashMap<String, String> leftFragmentsTags = pah.getLeftFragmentsTags();
		// When the first left-pane fragment is CustomerDetails, the plain main menu is used; an
		// empty tag map or any other tag gives the sort menu.
		if(!leftFragmentsTags.isEmpty() && leftFragmentsTags.get("left_1").equals("CustomerDetails")){
			inflater.inflate(R.menu.main, menu);
		}else{
			setSortBy(menu, inflater);
		}
		
		// The add-connection item is hidden in whichever menu contains it.
		if(menu.findItem(R.id.add_new_connect) != null){
			menu.findItem(R.id.add_new_connect).setVisible(false);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
    }
    
    private void setSortBy(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_w_filter, menu);
		
		PreferenceController pc = new PreferenceController(context);
		// The key is per connection; for example, connection "A" gives
		// "A_customersFragment_sort_by".
		String sort_name = ParentActivity.currentConnect+"_customersFragment_sort_by";
		String sort_value = pc.getValue(sort_name);
		
		if(sort_value.equals("name")){
			menu.findItem(R.id.sort_by_name).setChecked(true);
		}else if(sort_value.equals("date")){
			menu.findItem(R.id.sort_by_date).setChecked(true);
		}else{
			menu.findItem(R.id.sort_by_id).setChecked(true);
			pc.setValue(sort_name, "id");
		}
		
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();
		boolean res = true;
		
		String sort_name = ParentActivity.currentConnect+"_customersFragment_sort_by";
		
		ParentActivityHelper pah = new ParentActivityHelper(context);
		PreferenceController pc = new PreferenceController(context);
		
		// Each sort choice checks its item, stores its value under the connection key and
		// refreshes the current fragment.
		switch(item_id){
		case R.id.sort_by_id:
			item.setChecked(true);
			pc.setValue(sort_name, "id");
			pah.refreshCurrentFragment(true);
			break;
		case R.id.sort_by_date:
			item.setChecked(true);
			pc.setValue(sort_name, "date");
			pah.refreshCurrentFragment(true);
			break;
		case R.id.sort_by_name:
			item.setChecked(true);
			pc.setValue(sort_name, "name");
			pah.refreshCurrentFragment(true);
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		
		return res;
	}
    
}
