/*
 * Supplies one customer details page per customer to a view pager, sized and titled from the list
 * fragment tagged customersFragment through the shared ParentActivity.fm. Each page is a new
 * CustomerDetailsPage that learns its position from the "object" argument.
 */
package com.norlaRio.MobileAssistant.customers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.R;

public class CustomersPagerAdapter extends FragmentStatePagerAdapter {

	public FragmentManager _fm;
	public CustomersPagerAdapter(FragmentManager fm) {
		super(fm);
		_fm = fm;
	}

	@Override
	public Fragment getItem(int i) {
		
		Fragment fragment = new CustomerDetailsPage();
		 Bundle args = new Bundle();
		 args.putInt("object", i);
		 fragment.setArguments(args);
        return fragment;
	}

	@Override
	public int getCount() {

		// If the list fragment is not found the count is 0, so the pager shows no pages.
		CustomersListFragment c = (CustomersListFragment)ParentActivity.fm.findFragmentByTag("customersFragment");
		if(c != null)
			return c.getCustomersCount();
		else
			return 0;
    }

	@Override
	public CharSequence getPageTitle(int position) {
		String title = "";
		
		CustomersListFragment c = (CustomersListFragment)ParentActivity.fm.findFragmentByTag("customersFragment");	
		// A position outside the list keeps the empty title; otherwise the title is the
		// str_customer_id text, a space, and the customer's id.
		if(c.customersListAdapter.getCount() > position && c.customersListAdapter.getCount() > 0){
			CustomerModel user = c.customersListAdapter.getItem(position);
			title = ParentActivity.sContext.getResources().getString(R.string.str_customer_id) + " " + user.getId_customer();
		}
		return title;
	}
	
}
