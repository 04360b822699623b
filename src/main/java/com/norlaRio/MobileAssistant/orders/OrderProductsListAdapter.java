/*
 * Adapts order product models to product_list_row rows for a ListView. The constructor copies the
 * given list into productList. Counting, item lookup and getView all read that copy, and add and
 * clear change it. Each row shows id, quantity, name, price and SKU, shows the wholesale price
 * only when the model has one, and hides the order id fields.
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

public class OrderProductsListAdapter extends ArrayAdapter<OrderProductModel> {
	
	/**
	 * The adapter's own copy, so later changes to the list passed to the constructor are not seen.
	 */
	private ArrayList<OrderProductModel> productList;
	private Context context;
	
	public OrderProductsListAdapter (Context context, int textViewResourceId, ArrayList<OrderProductModel> productList) {
		super(context, textViewResourceId, productList);
		this.productList = new ArrayList<OrderProductModel>();
		this.productList.addAll(productList);
		this.context = context;
	}

	  /**
	   * Changes only the copy and does not call notifyDataSetChanged itself; clear behaves the
	   * same way.
	   */
	  @Override public void add(OrderProductModel product) {
		  productList.add(product);
	  }
	  
	  @Override public void clear() {
		  productList.clear();
	  }	  
	
	private class ViewHolder {
		TextView product_id;
		TextView product_qty;
		TextView product_name;
		TextView product_wholesale_price;
		TextView product_price;
		TextView product_sku;
	}	
	
	@Override
	public int getCount() {
		return productList.size();
	}

	@Override
	public OrderProductModel getItem(int position) {
		// Positions past the end give null: with 3 products, position 3 is greater than 2 and
		// returns null. With an empty list, every non-negative position returns null.
		return position > (productList.size() - 1) ?  null : (OrderProductModel) productList.get(position);
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;

		// A recycled row already carries its ViewHolder as its tag, so the id lookups happen only
		// when a row is first inflated.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.product_list_row, null);
			holder = new ViewHolder();
			holder.product_id = (TextView) convertView.findViewById(R.id.product_id);
			holder.product_qty = (TextView) convertView.findViewById(R.id.product_qty);
			holder.product_name = (TextView) convertView.findViewById(R.id.product_name);
			holder.product_wholesale_price = (TextView) convertView.findViewById(R.id.product_wholesale_price);
			holder.product_price = (TextView) convertView.findViewById(R.id.product_price);
			holder.product_sku = (TextView) convertView.findViewById(R.id.product_sku);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();			
		}
		
		// Even positions use list_item_selector and odd ones list_item_selector_odd; row 4 gets
		// the plain one and row 5 the odd one, giving alternating stripes.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.list_item_selector);
		} else {
			convertView.setBackgroundResource(R.drawable.list_item_selector_odd);
		}
				
		OrderProductModel _productList = productList.get(position);
		// Visibility is set in both branches because a recycled row keeps the state of the product
		// it showed last.
		if (_productList.getWholesale_price() != null) {
			holder.product_wholesale_price.setText(_productList.getWholesale_price());
			convertView.findViewById(R.id.textViewWholesalePrice).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.product_wholesale_price).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.textViewWholesalePrice).setVisibility(View.GONE);
			convertView.findViewById(R.id.product_wholesale_price).setVisibility(View.GONE);
		}
		// The order id label and value are hidden on every row this adapter builds.
		convertView.findViewById(R.id.textViewOrderId).setVisibility(View.GONE);
		convertView.findViewById(R.id.product_order_id).setVisibility(View.GONE);
		
		holder.product_id.setText(String.valueOf(_productList.getProduct_id()));
		holder.product_qty.setText((_productList.getProduct_quantity()));
		holder.product_name.setText(_productList.getProduct_name());
		holder.product_price.setText(_productList.getProduct_price());
		holder.product_sku.setText(_productList.getSku());

		return convertView;
	}	
	

}
