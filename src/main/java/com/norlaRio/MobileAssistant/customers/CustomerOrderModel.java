/*
 * Holds one customer order as strings filled by Gson from JSON keys matching its field names, and
 * is read by the orders list adapter to fill a row.
 */
package com.norlaRio.MobileAssistant.customers;

import android.text.Html;

public class CustomerOrderModel {
	String id_order = null;
	String customer = null;
	String total_paid = null;
	String ord_status = null;
	String date_add = null;
	String pr_qty = null;
	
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
	/**
	 * A missing or empty quantity reads as "0" and is stored back, so later reads return it
	 * directly.
	 */
	public String getPr_qty() {
		if(pr_qty == null || pr_qty.isEmpty()){
			pr_qty = "0";
		}
		return pr_qty;
	}
	public void setPr_qty(String pr_qty) {
		this.pr_qty = pr_qty;
	}
}
