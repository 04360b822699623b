package com.norlaRio.MobileAssistant.products;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.analytics.tracking.android.MapBuilder;
import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.ParentActivityHelper;
import com.norlaRio.MobileAssistant.R;
import com.norlaRio.MobileAssistant.helpers.ActivityStacker;
import com.norlaRio.MobileAssistant.orders.OrderDetailsActivity;
import com.norlaRio.MobileAssistant.orders.OrderDetailsPage;
import com.norlaRio.MobileAssistant.preferences.PreferencesActivity;

// Note that this class MUST extend FragmentActivity

public class ProductDetailsActivity extends FragmentActivity {

	/**
	 * These fields are static, so PageListener and other screens can reach them. They hold the
	 * most recently created instance.
	 */
	public static ProductsPagerAdapter productsPagerAdapter;
	public static ViewPager mViewPager;
	public Context context;
	public Activity activity;
	
	private static final String GA_MY_NAME = "Product Details Activity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		activity = this;
		
		try {
			ParentActivity.getGaTracker().send(MapBuilder.createAppView().set("&cd", GA_MY_NAME).build());
		} catch (Exception e) {
		}
		ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
		parentActivityHelper.setLocale();
		setContentView(R.layout.product_details_view);
		setTitle(getResources().getString(R.string.title_product_details));
		
		// When the activity is recreated, the pager starts at item 0 here.
		int currentPosition = 0;
		Bundle bundle = null;
		
		if (savedInstanceState == null) {
			bundle = getIntent().getExtras();
			if (bundle != null) {
				// get the list index of the item that was clicked  
				currentPosition = bundle.getInt("index", 0);
			}
		}
			
		// The stack entry is pushed on every create, a recreation included, as the destroyed
		// instance popped it; onDestroy pops it again.
		if (getIntent().getExtras() != null) {
			int fragmentId = getIntent().getIntExtra("fragmentId", 0);
			// An order's details are paired with "OrderProductDetails" and the products list with "productsFragment".
			// Any other value records "ProductDetails". PageListener branches on these strings.
			if (fragmentId == ParentActivity.ORDERS_DETAILS_FRAGMENT) {
				ParentActivity.activityStacker.addLast("OrderProductDetails");
			}
			else if (fragmentId == ParentActivity.PRODUCTS_LIST_FRAGMENT) {
				ParentActivity.activityStacker.addLast("productsFragment");
			}
			else {
				ParentActivity.activityStacker.addLast("ProductDetails");
			}
		}
		
		productsPagerAdapter = new ProductsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager, attaching the adapter and setting up a listener for when the user swipes between pages.
		mViewPager = (ViewPager) findViewById(R.id.product_pager);
		mViewPager.setAdapter(productsPagerAdapter);
		// false makes the pager jump straight to the clicked item without a scroll animation.
		mViewPager.setCurrentItem(currentPosition, false);
		mViewPager.setOnPageChangeListener(new PageListener());
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		WebView webBannerView = (WebView) findViewById(R.id.banner_view);
		try {
			((ParentActivity) ParentActivity.sContext).addBanner(webBannerView, "ProductDetails");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
		parentActivityHelper.setLocale();
	}
	
	/**
	 * A new adapter is created so the pager rebuilds every page from fresh data.
	 */
	public void refreshData() {
		productsPagerAdapter = new ProductsPagerAdapter(getSupportFragmentManager());
		productsPagerAdapter.notifyDataSetChanged();
		mViewPager.setAdapter(productsPagerAdapter);
	}

	/*
	 * Handle menu selection when the action bar is used.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. 
			onBackPressed();
			break;
		case R.id.refresh_list:
			ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
			parentActivityHelper.refreshCurrentFragment(false);
			break;
		case R.id.app_settings:
			// Start the settings activity
			Intent intentSettings = new Intent();
			intentSettings.setClass(this, PreferencesActivity.class);
			startActivity(intentSettings);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
     * A simple pager listener
     * Located in the inner class
     */
    private class PageListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
        	
        	ActivityStacker ah = ParentActivity.activityStacker;
    		String lastActivity = "";
    		// The last stack entry decides which list follows the swipe. With an empty stack,
    		// nothing is synced.
    		if (ah.getCount() > 0) {
    			lastActivity = ah.getRow(ah.getCount() - 1);
	    		if (lastActivity.equals("ProductDetails")) {
	    	        ProductsListFragment productsListFragment = (ProductsListFragment) ParentActivity.fm.findFragmentByTag("productsFragment");
	    	        productsListFragment.changeItemChecked(position);
	    		} else if (lastActivity.equals("OrderProductDetails")) {
	    			ViewPager mViewPager = (ViewPager) OrderDetailsActivity.mViewPager.findViewById(R.id.orders_pager);
	    			
            		FragmentStatePagerAdapter ordersPagerAdapter = (FragmentStatePagerAdapter) mViewPager
        					.getAdapter();

            		// instantiateItem returns the page that already exists at the current
            		// position, so the order's product list can be reached.
            		OrderDetailsPage orderDetailsPage = (OrderDetailsPage) ordersPagerAdapter.instantiateItem(
            				mViewPager, mViewPager.getCurrentItem());
            		
            		// Check and scroll to the matching product row of the order
            		ListView listView = (ListView)orderDetailsPage.rootView.findViewById(android.R.id.list);
            		listView.setItemChecked(position, true);
    				listView.smoothScrollToPosition(position);
	    		}
    		}
        }
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
	
		try {
    		// Pops the entry pushed in onCreate, then clears this screen's banner flag. Failures
    		// here are ignored.
    		if (getIntent().getExtras() != null) {
    			ParentActivity.activityStacker.removeLast();
    		}
    		if (ParentActivity.bannerChecker.get("ProductDetails")) {
    			ParentActivity.bannerChecker.remove("ProductDetails");
    		}
    	} catch (Exception e) {
    	}
	}
}
