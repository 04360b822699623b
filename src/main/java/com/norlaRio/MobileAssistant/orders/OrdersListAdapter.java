/*
 * Adapts order models to order_list_row rows for the orders list, using its own copy of the list
 * passed in. add and clear change that copy, and getCount, getItem and getView read it. Each row
 * shows customer, decoded total, status, date, product count and order id, with alternating row
 * backgrounds.
 */
package com.norlaRio.MobileAssistant.orders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norlaRio.MobileAssistant.R;

import java.util.ArrayList;

public class OrdersListAdapter extends ArrayAdapter<OrderModel> {

	/**
	 * The copy that every other method uses; the constructor's list itself is not kept.
	 */
	private ArrayList<OrderModel> ordersList;
	private Context context;
	
	public OrdersListAdapter(Context context, int textViewResourceId, ArrayList<OrderModel> ordersList) {
		super(context, textViewResourceId, ordersList);
		this.ordersList = new ArrayList<OrderModel>();
		this.ordersList.addAll(ordersList);
		this.context = context;
	}

	  /**
	   * Changes only the copy, without notifying observers; clear behaves the same way.
	   */
	  @Override public void add(OrderModel order) {
		  ordersList.add(order);
	  }
	  
	  @Override public void clear() {
		  ordersList.clear();
	  }	  
	  
	  private class ViewHolder {
		TextView customer;
		TextView total_paid;
		TextView ord_status;
		TextView date_add;
		TextView count_prods;
		TextView id_order;
	}	
	
	@Override
	public int getCount() {
		return ordersList.size();
	}

	@Override
	public OrderModel getItem(int position) {
		// Returns null past the end: with 10 orders, position 10 gives null.
		return position > (ordersList.size() - 1) ?  null : (OrderModel) ordersList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;

		// Views are looked up only when a row is first inflated; recycled rows reuse the
		// ViewHolder stored as their tag.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.order_list_row, null);
			
			holder = new ViewHolder();
			holder.customer = (TextView) convertView.findViewById(R.id.customer);
			holder.total_paid = (TextView) convertView.findViewById(R.id.total_paid);
			holder.ord_status = (TextView) convertView.findViewById(R.id.ord_status);
			holder.date_add = (TextView) convertView.findViewById(R.id.date_add);
			holder.count_prods = (TextView) convertView.findViewById(R.id.count_prods);
			holder.id_order = (TextView) convertView.findViewById(R.id.id_order);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();			
		}
				
		// Stripes are chosen by parity: rows 0, 2 and 4 get list_item_selector, and rows 1, 3 and
		// 5 get the odd variant.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.list_item_selector);
		} else {
			convertView.setBackgroundResource(R.drawable.list_item_selector_odd);
		}
		
		OrderModel _order = ordersList.get(position);
		holder.customer.setText(_order.getCustomer());
		// The model's getters supply the decoded total and a product count that reads "0" when
		// missing.
		holder.total_paid.setText(_order.getTotal_paid());
		holder.ord_status.setText(_order.getOrd_status());
		holder.date_add.setText(_order.getDate_add());
		holder.count_prods.setText(_order.getCount_prods());
		holder.id_order.setText(_order.getId_order());
		
		return convertView;
	}	
	
	
}
