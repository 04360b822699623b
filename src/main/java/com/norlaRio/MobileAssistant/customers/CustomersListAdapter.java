/*
 * Feeds rows of customer data to an Android list view. The adapter keeps its own copy of the
 * customers in customerList, and its count, item lookup and row binding all read that copy rather
 * than the base ArrayAdapter's storage. Each row view is inflated once and then reused through a
 * ViewHolder kept in the view's tag. Rows alternate between two background drawables by position.
 */
package com.norlaRio.MobileAssistant.customers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norlaRio.MobileAssistant.R;

import java.util.ArrayList;

public class CustomersListAdapter extends ArrayAdapter<CustomerModel>{
	
	/**
	 * Backing list for every override below; add and clear change only this list, not the base
	 * class's storage.
	 */
	private ArrayList<CustomerModel> customerList = new ArrayList<CustomerModel>();
	private Context context;
	
    /**
     * Caches the five row TextViews so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        TextView id_customer, customer_name, email, date_add, total_orders;
    }
    
	public CustomersListAdapter(Context context, int textViewResourceId, ArrayList<CustomerModel> objects) {
		super(context, textViewResourceId, objects);
		// Copies the given items so that later calls to add and clear work on this adapter's own
		// list.
		customerList.addAll(objects);
		this.context = context;
	}
	
	@Override
	public void add(CustomerModel user) {
	    customerList.add(user);
	}
	
	@Override
	public void clear(){
		customerList.clear();
	}

	@Override
	public int getCount() { 
	   return customerList.size(); 
	}

	@Override
	public CustomerModel getItem(int index) {
		
		CustomerModel item = null;	
		// An index past the end returns null instead of throwing, e.g. with 3 customers, index 3
		// gives null.
		if(index <= customerList.size()-1)
			item = customerList.get(index);
		return item;
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		ViewHolder holder = null;
	  
		// A null convertView means there is no row to recycle, so one is inflated and its holder
		// is stored with setTag.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.customer_list_row, null);
		    
			holder = new ViewHolder();
			holder.id_customer = (TextView)convertView.findViewById(R.id.id_customer);
			holder.customer_name = (TextView)convertView.findViewById(R.id.customer_name);
			holder.email = (TextView)convertView.findViewById(R.id.email);
			holder.date_add = (TextView)convertView.findViewById(R.id.date_add);
			holder.total_orders = (TextView)convertView.findViewById(R.id.total_orders);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// Even positions (0, 2, 4) get list_item_selector and odd positions get
		// list_item_selector_odd, giving striped rows.
		if(position % 2 == 0)
			convertView.setBackgroundResource(R.drawable.list_item_selector);
		else
			convertView.setBackgroundResource(R.drawable.list_item_selector_odd);
		
		CustomerModel user = customerList.get(position);
	   
		holder.id_customer.setText(user.getId_customer());
		// First and last name are joined with one space.
		holder.customer_name.setText(user.getFirstname() + " " + user.getLastname());
		holder.email.setText(user.getEmail());
		holder.date_add.setText(user.getDate_add());
		holder.total_orders.setText(user.getTotal_orders());

	   return convertView;  
	}
	
}
