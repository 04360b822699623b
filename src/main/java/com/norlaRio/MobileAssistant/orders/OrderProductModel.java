package com.norlaRio.MobileAssistant.orders;

/**
 * A product row of an order's details; the fields are named after the answer's keys.
 */
public class OrderProductModel {
	String id_order = null;
	/**
	 * ProductDetailsPage sends this id with get_products_info when the pager's source is an order.
	 */
	String product_id = null;
	String product_name = null;
	String sku = null;
	String product_price = null;
	String wholesale_price = null;
	String product_quantity = null;

	public String getId_order() {
		return id_order;
	}
	public String getProduct_id() {
		return product_id;
	}
	public String getProduct_name() {
		return product_name;
	}
	public String getSku() {
		return sku;
	}
	public String getProduct_price() {
		return product_price;
	}
	public String getWholesale_price() {
		return wholesale_price;
	}
	public String getProduct_quantity() {
		return product_quantity;
	}
}
