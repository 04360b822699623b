package com.norlaRio.MobileAssistant.products;

/**
 * A row of the bridge's products list; the fields are named after the answer's keys. order_id
 * comes only with the ordered products.
 */
public class ProductModel {
	/**
	 * ProductDetailsPage sends this id with get_products_info when the pager's source is the
	 * products list.
	 */
	String product_id = null;
	String name = null;
	String sku = null;
	String price = null;
	String wholesale_price = null;
	String quantity = null;
	String order_id = null;

	public String getProduct_id() {
		return product_id;
	}
	public String getName() {
		return name;
	}
	public String getSku() {
		return sku;
	}
	public String getPrice() {
		return price;
	}
	public String getWholesale_price() {
		return wholesale_price;
	}
	public String getQuantity() {
		return quantity;
	}
	public String getOrder_id() {
		return order_id;
	}
}
