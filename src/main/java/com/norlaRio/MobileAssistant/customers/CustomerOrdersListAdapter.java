/*
 * ArrayAdapter for a customer's orders that keeps its own list, copied from the constructor
 * argument, and whose add, clear, getCount and getItem use that list rather than the base
 * adapter's storage. Rows are inflated once and then reused through a ViewHolder that holds their
 * five text views.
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

public class CustomerOrdersListAdapter extends ArrayAdapter<CustomerOrderModel> {

	private ArrayList<CustomerOrderModel> ordersList = new ArrayList<CustomerOrderModel>();
	private Context context;

	public CustomerOrdersListAdapter(Context context, int textViewResourceId, ArrayList<CustomerOrderModel> objects) {
		super(context, textViewResourceId, objects);
		this.ordersList.addAll(objects);
		this.context = context;
	}

	/**
	 * add and clear change only the own list and do not notify; CustomerDetailsPage calls
	 * notifyDataSetChanged after using them.
	 */
	public void add(CustomerOrderModel object) {
		ordersList.add(object);
	}
	
	public void clear() {
		ordersList.clear();
	}

	@Override
	public int getCount() {
		return ordersList.size();
	}

	@Override
	public CustomerOrderModel getItem(int position) {
		// A position past the end gives null, e.g. position 5 with 5 rows; a negative one is
		// passed on to ArrayList.get.
		return (position > (ordersList.size()-1)) ? null : ordersList.get(position);
	}

	
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View row = v;
		ViewHolder holder;
		
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.customer_order_list_row, null);
			holder = new ViewHolder();
			holder.total_paid = ((TextView) row.findViewById(R.id.total_paid));
			holder.ord_status = ((TextView) row.findViewById(R.id.ord_status));
			holder.date_add = ((TextView) row.findViewById(R.id.date_add));
			holder.pr_qty = ((TextView) row.findViewById(R.id.count_prods));
			holder.id_order = ((TextView) row.findViewById(R.id.id_order));

			row.setTag(holder);
		} else {

			holder = (ViewHolder) row.getTag();
		}
		// The background is set on every bind because rows are recycled: even positions use
		// list_item_selector and odd ones list_item_selector_odd.
		if(position%2 == 0) {
			row.setBackgroundResource(R.drawable.list_item_selector);
		} else {
			row.setBackgroundResource(R.drawable.list_item_selector_odd);
		}
		
		CustomerOrderModel orderModel = ordersList.get(position);
		holder.total_paid.setText(orderModel.getTotal_paid());
		holder.ord_status.setText(orderModel.getOrd_status());
		holder.date_add.setText(orderModel.getDate_add());
		holder.pr_qty.setText(orderModel.getPr_qty());
		holder.id_order.setText(orderModel.getId_order());
		return row;
	}

	private class ViewHolder {
		TextView total_paid;
		TextView ord_status;
		TextView date_add;
		TextView pr_qty;
		TextView id_order;
	}
}
