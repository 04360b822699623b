/*
 * ArrayAdapter for product rows that keeps its own copy of the list; add, clear, getCount and
 * getItem all work on that copy instead of the superclass storage. getView inflates
 * product_list_row once per recycled row, caches its text views in a ViewHolder, alternates row
 * backgrounds and hides the wholesale price and order id fields when those values are null.
 */
package com.norlaRio.MobileAssistant.products;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norlaRio.MobileAssistant.R;

import java.util.ArrayList;

public class ProductsListAdapter extends ArrayAdapter<ProductModel> {

    /**
     * Filled with a copy of the constructor's elements, so later changes to the caller's list do
     * not show here; add and clear change only this list, and the rows update when
     * notifyDataSetChanged is called.
     */
    private ArrayList<ProductModel> productList = new ArrayList<ProductModel>( );
    private Context context;

    public ProductsListAdapter(Context context, int textViewResourceId, ArrayList<ProductModel> productList) {
        super(context, textViewResourceId, productList);
        this.productList.addAll(productList);
        this.context = context;
    }

    @Override
    public void add(ProductModel productModel){
        productList.add(productModel);
    }

    @Override
    public void clear(){
        productList.clear();
    }

    @Override
    public int getCount(){
        return productList.size();
    }

    @Override
    public ProductModel getItem(int position){
        // Positions past the end return null instead of throwing; with 5 products, position 5
        // gives null. Negative positions still reach get and throw.
        return (position > productList.size()-1) ? null : productList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its views are looked up once; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.product_list_row, null);

            holder = new ViewHolder();

            holder.product_order_id = (TextView) convertView.findViewById(R.id.product_order_id);
            holder.product_id = (TextView) convertView.findViewById(R.id.product_id);
            holder.product_qty = (TextView) convertView.findViewById(R.id.product_qty);
            holder.product_name = (TextView) convertView.findViewById(R.id.product_name);
            holder.product_wholesale_price = (TextView) convertView.findViewById(R.id.product_wholesale_price);
            holder.product_price = (TextView) convertView.findViewById(R.id.product_price);
            holder.product_sku = (TextView) convertView.findViewById(R.id.product_sku);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Even positions (0, 2, 4) get one selector and odd positions the other, giving striped
        // rows.
        if((position % 2) == 0){
            convertView.setBackgroundResource(R.drawable.list_item_selector);
        }else{
            convertView.setBackgroundResource(R.drawable.list_item_selector_odd);
        }

        ProductModel productModel = productList.get(position);
        // Both branches set visibility, because a recycled row may still have the fields hidden or
        // shown from the item it showed before.
        if(productModel.getWholesale_price() != null){
            holder.product_wholesale_price.setText(productModel.getWholesale_price());
            // The label views are not cached in the holder, so they are looked up on each bind.
            convertView.findViewById(R.id.textViewWholesalePrice).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.product_wholesale_price).setVisibility(View.VISIBLE);
        }else{
            convertView.findViewById(R.id.textViewWholesalePrice).setVisibility(View.GONE);
            convertView.findViewById(R.id.product_wholesale_price).setVisibility(View.GONE);
        }

        if(productModel.getOrder_id() != null){
            holder.product_order_id.setText((String.valueOf(productModel.getOrder_id())));
            convertView.findViewById(R.id.textViewOrderId).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.product_order_id).setVisibility(View.VISIBLE);
        }else{
            convertView.findViewById(R.id.textViewOrderId).setVisibility(View.GONE);
            convertView.findViewById(R.id.product_order_id).setVisibility(View.GONE);
        }

        // String.valueOf turns the id into text, so a numeric id is shown as digits rather than
        // read by setText as a resource id.
        holder.product_id.setText(String.valueOf(productModel.getProduct_id()));
        holder.product_qty.setText(productModel.getQuantity());
        holder.product_name.setText(productModel.getName());
        holder.product_price.setText(productModel.getPrice());
        holder.product_sku.setText(productModel.getSku());

        return convertView;
    }

    /**
     * Caches a row's text views in the row's tag, so findViewById runs only when the row is
     * inflated.
     */
    private class ViewHolder {
        TextView product_order_id;
        TextView product_id;
        TextView product_qty;
        TextView product_name;
        TextView product_wholesale_price;
        TextView product_price;
        TextView product_sku;
    }

}
