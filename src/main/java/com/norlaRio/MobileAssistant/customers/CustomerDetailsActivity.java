/*
 * Shows customer detail pages as a standalone screen. On create it records a screen view, applies
 * the locale, pushes "customersFragment" onto the shared activity stack and builds a ViewPager
 * over CustomersPagerAdapter, starting at the page in the "index" extra. While that stack entry is
 * on top, each swipe checks the matching row in the customers list fragment. onDestroy removes the
 * last stack entry and clears the banner flag, which pairs with the push done in onCreate.
 */
package com.norlaRio.MobileAssistant.customers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.ParentActivityHelper;
import com.norlaRio.MobileAssistant.R;
import com.norlaRio.MobileAssistant.helpers.ActivityStacker;
import com.norlaRio.MobileAssistant.preferences.PreferencesActivity;

public class CustomerDetailsActivity extends FragmentActivity {

	private static final String GA_MY_NAME = "Customer Details Activity";
	
	/**
	 * Static, so each onCreate or refreshData replaces the shared adapter and pager, and only the
	 * latest ones are held.
	 */
	public static CustomersPagerAdapter customersPagerAdapter;
    public static ViewPager mViewPager;

    public Context context;
    public Activity activity;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	context = this;
    	activity = this;
    	
    	// Analytics errors are swallowed, so a missing tracker cannot stop the screen from
    	// opening.
    	try{
    		Tracker myTracker = ParentActivity.getGaTracker();
    		myTracker.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, GA_MY_NAME).build());
    	}catch(Exception e){}
    	
		ParentActivityHelper pah = new ParentActivityHelper(context);
		pah.setLocale();
		
    	setContentView(R.layout.customer_details_view);
    	
    	setTitle(getResources().getString(R.string.title_customer_details));
    	
    	// Pushed here and removed in onDestroy; PageListener checks that this is still the top
    	// entry before it touches the list fragment.
    	ParentActivity.activityStacker.addLast("customersFragment");
    	
    	int index = 0;
		// The "index" extra is read only on first creation; when savedInstanceState is present,
		// index stays 0.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				index = extras.getInt("index", 0);
			}
		}
		
		customersPagerAdapter = new CustomersPagerAdapter(getSupportFragmentManager());
    			
        mViewPager = (ViewPager) findViewById(R.id.customer_pager);
        mViewPager.setAdapter(customersPagerAdapter);
        // Passing false jumps straight to the page without a scroll animation.
        mViewPager.setCurrentItem(index, false);
        mViewPager.setOnPageChangeListener(new PageListener());
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        WebView wv = (WebView)findViewById(R.id.banner_view);
		try{
			// The banner is added through the shared ParentActivity context; a failed cast or any
			// other error is only logged.
			ParentActivity p_activity = (ParentActivity)ParentActivity.sContext;
			p_activity.addBanner(wv, "CustomerDetails");
		}catch(Exception e){
			e.printStackTrace();
		}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	super.onConfigurationChanged(newConfig);
    	
    	// Reapplies the app's locale after a configuration change.
    	ParentActivityHelper pah = new ParentActivityHelper(context);
		pah.setLocale();
    }
    
    private class PageListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
        	ActivityStacker as = ParentActivity.activityStacker;
    		if(as.getCount() > 0) {
    			// Syncs only when the customers list is the top of the stack; for example, with
    			// the stack ending in "customersFragment", swiping to page 3 checks row 3 in the
    			// list.
    			if(as.getRow(as.getCount()-1).equals("customersFragment")){
    				CustomersListFragment clf = (CustomersListFragment)ParentActivity.fm.findFragmentByTag("customersFragment");
    				clf.changeItemChecked(position);
    			}
    		}
        }
    }
	
	/**
	 * Builds a fresh adapter and reattaches it, so the pager rebuilds its pages from current data.
	 */
	public void refreshData(){
		customersPagerAdapter = new CustomersPagerAdapter(getSupportFragmentManager());
		customersPagerAdapter.notifyDataSetChanged();
		mViewPager.setAdapter(customersPagerAdapter);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean res = true;
		
		// Home acts as back, refresh reloads the current fragment through the helper, and settings
		// opens the preferences screen; other items go to the superclass.
		switch(item.getItemId()){
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.refresh_list:
			ParentActivityHelper pah = new ParentActivityHelper(context);
			pah.refreshCurrentFragment(false);
			break;
		case R.id.app_settings:
			intent = new Intent();
			intent.setClass(context, PreferencesActivity.class);
			startActivity(intent);
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);

		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
    	
    	// Cleanup errors are ignored; the "CustomerDetails" banner flag is removed only when it is
    	// true.
    	try{
    		ParentActivity.activityStacker.removeLast();
        	if(ParentActivity.bannerChecker.get("CustomerDetails")){
    			ParentActivity.bannerChecker.remove("CustomerDetails");
    		}
    	}catch(Exception e){}
	}
	
}
