package com.norlaRio.MobileAssistant.customers;

/**
 * A row of the bridge's customers list; the fields are named after the answer's keys.
 */
public class CustomerModel {
	/**
	 * Every value is kept as the answer's text, including ids, dates and counts. Each is null
	 * until set.
	 */
	String id_customer = null;
	String firstname = null;
	String lastname = null;
	String email = null;
	String date_add = null;
	String total_orders = null;

	public String getId_customer() {
		return id_customer;
	}
	public String getFirstname() {
		return firstname;
	}
	public String getLastname() {
		return lastname;
	}
	public String getEmail() {
		return email;
	}
	public String getDate_add() {
		return date_add;
	}
	public String getTotal_orders() {
		return total_orders;
	}
}
