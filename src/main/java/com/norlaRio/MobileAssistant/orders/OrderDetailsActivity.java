/*
 * Shows one order's details in a full-screen activity, as a swipeable pager over the orders, and
 * keeps the list that opened it in step. onCreate logs a screen view and applies the locale. It
 * then builds the pager at the intent's "index" and pushes a tag on
 * ParentActivity.activityStacker, which onDestroy pops again. Each swipe reaches PageListener,
 * which checks the same row in either the orders list fragment or the current customer page's
 * list, chosen from the left fragment tags. refreshData rebuilds the pager at the kept position,
 * and the options menu offers back, refresh and settings.
 */
package com.norlaRio.MobileAssistant.orders;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.analytics.tracking.android.MapBuilder;
import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.ParentActivityHelper;
import com.norlaRio.MobileAssistant.R;
import com.norlaRio.MobileAssistant.customers.CustomerDetailsActivity;
import com.norlaRio.MobileAssistant.customers.CustomerDetailsPage;
import com.norlaRio.MobileAssistant.preferences.PreferencesActivity;

import java.util.HashMap;

public class OrderDetailsActivity extends FragmentActivity {
	
	/**
	 * Screen name sent as the "&cd" value of the app-view hit in onCreate.
	 */
	private static final String GA_MY_NAME = "Order Details Activity";
	
	public Context context;
	public Activity activity;
	/**
	 * Pager index to open. It stays -1 until it is read from the intent's "index" extra, which
	 * reads as 0 when the extras lack that key.
	 */
	public int mCurrentPosition = -1;
	
	/**
	 * Static, so each new instance and each refreshData call replaces the adapter and pager
	 * reached through the class.
	 */
	public static OrdersPagerAdapter ordersPagerAdapter;
	public static ViewPager mViewPager;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		activity = this;
		// Tracker exceptions are swallowed so a failing analytics call does not stop onCreate.
		try {
			ParentActivity.getGaTracker().send(MapBuilder.createAppView()
		            .set("&cd", GA_MY_NAME)
		            .build());
		} catch (Exception e) {
		}
		ParentActivityHelper pah = new ParentActivityHelper(context);		
		// Applied before setContentView and the title lookup, so both are loaded after whatever
		// locale the helper sets.
		pah.setLocale();
		setContentView(R.layout.order_details_view);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(getResources().getString(R.string.title_order_details));	    
	    
	    Bundle args = null;
	    // On a recreate the index is not read again, so mCurrentPosition stays -1; the stack tag is
	    // pushed again, as the destroyed instance popped it.
	    if (savedInstanceState == null) {
	    	args = getIntent().getExtras();
	    	if (args != null) {
	    		mCurrentPosition = args.getInt("index", 0);
	    	}	    	
	    }
		
	    if (getIntent().getExtras() != null) {
	    	// The fragmentId marks entry from the orders list or from a customer's order
	    	// list; onDestroy pops the last stack entry only when one was pushed here.
	    	if (getIntent().getIntExtra("fragmentId", 0) == ParentActivity.ORDERS_LIST_FRAGMENT) {
		    	ParentActivity.activityStacker.addLast("ordersFragment");
		    } else if (getIntent().getIntExtra("fragmentId", 0) == ParentActivity.CUSTOMERS_DETAILS_FRAGMENT) {
		    	ParentActivity.activityStacker.addLast("CustomerOrderDetails");
		    }
	    }
		// A fresh adapter on the support fragment manager. setCurrentItem runs with smoothScroll
		// false, so the pager jumps straight to the order instead of animating from the first
		// page.
		ordersPagerAdapter = new OrdersPagerAdapter(getSupportFragmentManager());
	    mViewPager = (ViewPager) findViewById(R.id.orders_pager);
	    mViewPager.setAdapter(ordersPagerAdapter);
	    mViewPager.setCurrentItem(mCurrentPosition, false);
	    mViewPager.setOnPageChangeListener(new PageListener());
	    
        final WebView mWebBannerView = (WebView) findViewById(R.id.banner_view);
        // The banner is added through the activity held in ParentActivity.sContext, and a failure
        // only prints a stack trace. The "OrderDetails" key is the one onDestroy clears from
        // bannerChecker.
        try {
			((ParentActivity)ParentActivity.sContext).addBanner(mWebBannerView, "OrderDetails");
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-applies the helper's locale on each configuration change that this activity handles
		// itself.
		super.onConfigurationChanged(newConfig);
	    ParentActivityHelper pah = new ParentActivityHelper(context);
    	pah.setLocale();
	}
	
	public void refreshData () {
		// A new adapter, rather than only notifying the old one, makes the pager drop its cached
		// pages and reload them. The position is set again because a new adapter starts the pager
		// at its first page.
		ordersPagerAdapter = new OrdersPagerAdapter(getSupportFragmentManager());
		ordersPagerAdapter.notifyDataSetChanged();
		mViewPager.setAdapter(ordersPagerAdapter);
		mViewPager.setCurrentItem(mCurrentPosition, false);		
	}
	
	private class PageListener extends ViewPager.SimpleOnPageChangeListener {
		/**
		 * Page positions match list rows one to one, so the swiped-to index is checked directly.
		 * The orders list is used when there are no left tags, when it is the left fragment, or
		 * when OrderDetails sits above it. The customer's order list is used when
		 * CustomerOrderDetails is the left fragment; instantiateItem returns the page the customer
		 * pager already holds, and its ListView row is checked and scrolled to.
		 */
		public void onPageSelected(int position) {
			ParentActivityHelper pah = new ParentActivityHelper(context);
			HashMap<String, String> leftFragmentsTags = pah.getLeftFragmentsTags();
			if (leftFragmentsTags.isEmpty() || leftFragmentsTags.get("left_1").equals("ordersFragment")
					|| (leftFragmentsTags.get("left_1").equals("OrderDetails") && leftFragmentsTags.get("left_2").equals("ordersFragment"))){
				OrdersListFragment ordersListFragment = (OrdersListFragment) ParentActivity.fm.findFragmentByTag("ordersFragment");
				ordersListFragment.changeItemChecked(position);		
			} else if (leftFragmentsTags.get("left_1").equals("CustomerOrderDetails")) {				
				ViewPager customerPagerView = CustomerDetailsActivity.mViewPager;
				FragmentStatePagerAdapter customerPagerAdapter = (FragmentStatePagerAdapter)customerPagerView.getAdapter();
				CustomerDetailsPage customerDetailsPage = (CustomerDetailsPage)customerPagerAdapter.instantiateItem(customerPagerView, customerPagerView.getCurrentItem());
				ListView list = (ListView)customerDetailsPage.rootView.findViewById(android.R.id.list);
				list.setItemChecked(position, true);
				list.smoothScrollToPosition(position);
			}			
		}
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
            case android.R.id.home:
            	// Up behaves as Back, returning to whichever screen launched this activity.
            	onBackPressed();
            	break;
            case R.id.refresh_list:
            	ParentActivityHelper pah = new ParentActivityHelper(context);
            	// Called with false here, while the sort handlers in OrderDetailsFragment pass
            	// true.
            	pah.refreshCurrentFragment(false);
            	break;
            case R.id.app_settings:
            	Intent settings = new Intent();
				settings.setClass(context, PreferencesActivity.class);	
				startActivity(settings);
				break;
            default:
            	// Unhandled items go to the superclass, whose result becomes the return value.
            	res = super.onOptionsItemSelected(item);
            	break;
        }
		return res;
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Cleared first so a repeated call does not add the main menu items twice.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}
	
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Uses the same fragmentId test as onCreate, so the stack loses an entry only when
			// this activity added one.
			int fragmentId = getIntent().getIntExtra("fragmentId", 0);
			if (fragmentId == ParentActivity.ORDERS_LIST_FRAGMENT || fragmentId == ParentActivity.CUSTOMERS_DETAILS_FRAGMENT) {
				ParentActivity.activityStacker.removeLast();
			}
			// Exceptions from the stack or the banner map are ignored so they do not escape
			// onDestroy.
			if (ParentActivity.bannerChecker.get("OrderDetails")) {
				ParentActivity.bannerChecker.remove("OrderDetails");
			} 
		} catch (Exception e) {
		}
	}	
	
}
