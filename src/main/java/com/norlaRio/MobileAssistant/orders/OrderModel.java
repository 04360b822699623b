/*
 * Holds one order's fields as strings for the orders list. getTotal_paid returns the HTML-decoded
 * total and getCount_prods turns a missing count into "0"; the other accessors pass values through
 * unchanged.
 */
package com.norlaRio.MobileAssistant.orders;

import android.text.Html;

public class OrderModel {
	String id_order;
	String date_add;
	String customer;
	String total_paid;
	String ord_status;
	String count_prods;
	
	public OrderModel() {
		id_order = null;
		customer = null;
		total_paid = null;
		ord_status = null;
		date_add = null;
		count_prods = null;
	}
	
	public String getId_order() {
		return id_order;
	}
	public void setId_order(String id_order) {
		this.id_order = id_order;
	}
	public String getCustomer() {
		return customer;
	}
	public void setCustomer(String customer) {
		this.customer = customer;
	}
	public String getOrd_status() {
		return ord_status;
	}
	public void setOrd_status(String ord_status) {
		this.ord_status = ord_status;
	}
	public String getTotal_paid() {
		// total_paid is kept as sent and HTML-decoded once, here; a missing total reads as "".
		return total_paid == null ? "" : String.valueOf(Html.fromHtml(total_paid));
	}
	public void setTotal_paid(String total_paid) {
		this.total_paid = total_paid;
	}
	public String getDate_add() {
		return date_add;
	}
	public void setDate_add(String date_add) {
		this.date_add = date_add;
	}
	public String getCount_prods() {
		// A null or empty count is replaced by "0" and stored, so this and later reads, and the
		// list row, show 0 instead of a blank.
		if (count_prods == null || (count_prods.equals("")))
			count_prods = "0";
		return count_prods;
	}
	public void setCount_prods(String count_prods) {
		this.count_prods = count_prods;
	}	
	
}
