/*
 * Turns a server order response into label/value rows for display, one list per section: main
 * details, totals, billing and shipping. Each public method pulls the "order_info" object out of
 * the response, checks a fixed sequence of optional keys, and appends a String[] for every key
 * present. The first entry is a localized label and the second is the raw value run through
 * Html.fromHtml and back to plain text. Some rows carry a third entry, EMAIL_ITEM or PHONE_ITEM,
 * so a consumer can tell which values are addresses or numbers. The methods share no instance
 * state and read string resources through the static ParentActivity.sContext, which must be set
 * before any call.
 */
package com.norlaRio.MobileAssistant.orders;

import android.content.res.Resources;
import android.text.Html;

import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields besides the two constants, so any instance gives the same output for the same
 * JSON and the four methods can be called in any order.
 */
public class OrderInformations {

	/**
	 * Marker placed as the third element of a row whose value is an email address; unmarked rows
	 * have length 2, so a reader must check the array length before touching index 2.
	 */
	public static final String EMAIL_ITEM = "email_item";
	/**
	 * Marker placed as the third element of rows holding phone or fax numbers; it is used only in
	 * the billing and shipping lists.
	 */
	public static final String PHONE_ITEM = "phone_item";

	/**
	 * Builds the summary rows: payment method, shipping method, email, creation date, status and
	 * one total. Keys are tested in that fixed order, so the list order follows the code, not the
	 * order of keys in the JSON. The result must be non-null, since only JSONException is caught.
	 */
	public ArrayList<String[]> getMainInfo(JSONObject result) {
		
		// Stays null when the response has no "order_info" object or it is not an object;
		// getJSONObject throws in both cases, and the null check below then returns an empty list
		// instead of failing.
		JSONObject orderInfo = null;
		try {
			orderInfo = result.getJSONObject("order_info");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Created before the parse outcome is known, so every path out of the method returns a
		// non-null list.
		ArrayList<String[]> mainInfo = new ArrayList<String[]>();
		
		if (orderInfo != null) {
			try {
				// Labels come from the app's string resources, so row text follows the device
				// language while values stay as the server sent them.
				Resources res = ParentActivity.sContext.getResources();
				// Html.fromHtml strips tags and decodes entities, and String.valueOf flattens the
				// styled result to plain text; for example "Cash &amp; carry" becomes "Cash &
				// carry".
				if (orderInfo.has("payment_method"))
					mainInfo.add( new String[] {
							res.getString(R.string.order_info_p_method), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("payment_method")))});
				   
				if (orderInfo.has("shipping"))
					mainInfo.add( new String[] {
						res.getString(R.string.order_info_s_method), 
						String.valueOf(
								Html.fromHtml(orderInfo.getString("shipping")))});				
				
				// The only row in this list tagged EMAIL_ITEM, which gives it a third element.
				if (orderInfo.has("email")) 
					mainInfo.add( new String[] {
							res.getString(R.string.str_email), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("email"))),									
									EMAIL_ITEM});
			
				// Both "date_add" and "date_added" map to the same created label; a response
				// carrying both keys would show two created rows.
				if (orderInfo.has("date_add"))
					mainInfo.add( new String[] {
							res.getString(R.string.str_created), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("date_add")))});
				if (orderInfo.has("date_added"))
					mainInfo.add( new String[] {
							res.getString(R.string.str_created), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("date_added")))});
				// Status text is decoded like every other value, so markup the server sends around
				// it is dropped rather than shown.
				if (orderInfo.has("status"))
					mainInfo.add( new String[] {
						res.getString(R.string.str_status), 
						String.valueOf(
								Html.fromHtml(orderInfo.getString("status")))});
					
				// The total may come under different keys depending on the shop
				String orderTotal = "";
				// Picks the first key found in the order order_total, total_paid, total; for
				// example, a response with total_paid "10.00" and total "12.00" shows 10.00 and
				// ignores the other.
				if (orderInfo.has("order_total")) {
					orderTotal = orderInfo.getString("order_total");
				} else if (orderInfo.has("total_paid")) {
					orderTotal = orderInfo.getString("total_paid");
				} else if (orderInfo.has("total")) {
					orderTotal = orderInfo.getString("total");
				} 
							
				// Added unconditionally, so the main list ends with a total row whenever the
				// checks above finish; its value is empty when none of the three keys exists,
				// because Html.fromHtml of "" yields empty text.
				mainInfo.add( new String[] {
						res.getString(R.string.str_total), 
						String.valueOf(
								Html.fromHtml(orderTotal))});
				
			} catch (JSONException e) {
				// A failed read stops the remaining checks, while rows appended before it stay in
				// the returned list.
				e.printStackTrace();
			}	
		}
		// Empty when order_info is absent; otherwise it normally ends with the total row, unless
		// an exception cut the checks short.
		return mainInfo;
	}
	
	/**
	 * Builds the money breakdown rows. Most come from scalar keys of order_info, but one block
	 * reads an array that sits beside order_info at the top level of the response, so both levels
	 * are read from the same result object.
	 */
	public ArrayList<String[]> getTotals(JSONObject result) {
		
		JSONObject orderInfo = null;
		try {
			// Missing order_info throws here, is logged, and leaves the list empty, including the
			// top-level array rows that would otherwise be added.
			orderInfo = result.getJSONObject("order_info");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Despite its name, this list collects every amount row, not only discounts.
		ArrayList<String[]> discounts = new ArrayList<String[]>();
		
		if (orderInfo != null) {
			try {
				Resources res = ParentActivity.sContext.getResources();
				
				// Each amount key below is independent: a response may carry any subset, and each
				// key present adds one row in the order written here.
				if (orderInfo.has("total_products")) {
					discounts.add( new String[] {
							res.getString(R.string.order_info_total_products), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("total_products")))});
				}	
				
				if (orderInfo.has("total_products_wt")) {
					discounts.add( new String[] {
							res.getString(R.string.order_info_total_products_wt), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("total_products_wt")))});
				}
				
				// Each value is shown exactly as the server formatted it after HTML decoding; no
				// number parsing or currency formatting happens here.
				if (orderInfo.has("total_discounts")) {
					discounts.add( new String[] {
							res.getString(R.string.order_info_total_discounts), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("total_discounts")))});
				}
				
				if (orderInfo.has("total_shipping")) {
					discounts.add( new String[] {
							res.getString(R.string.order_info_total_shipping), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("total_shipping")))});
				}
				
				if (orderInfo.has("total_wrapping")) {
					discounts.add( new String[] {
							res.getString(R.string.order_info_total_wrapping), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("total_wrapping")))});
				}
				
				if (orderInfo.has("total_paid_real")) {
					discounts.add( new String[] {
							res.getString(R.string.order_info_total_paid_real), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("total_paid_real")))});
				}
				
				// Keys from subtotal onward use a different naming scheme than the total_* keys
				// above; both sets are checked, so a response mixing them gets rows from each.
				if (orderInfo.has("subtotal")) {
					discounts.add( new String[] {
							res.getString(R.string.order_info_subtotal), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("subtotal")))});
				}
				
				if (orderInfo.has("sh_amount")) {
					discounts.add( new String[] {
							res.getString(R.string.order_info_sh_amount), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("sh_amount")))});
				}
				
				if (orderInfo.has("tax_amount")) {
					discounts.add( new String[] {
							res.getString(R.string.order_info_tax_amount), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("tax_amount")))});
				}
				
				// "d_amount" and the later "discount" key share the order_info_d_amount label, so
				// both read the same if a response sends both.
				if (orderInfo.has("d_amount")) {
					discounts.add( new String[] {
							res.getString(R.string.order_info_d_amount), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("d_amount")))});
				}
				
				if (orderInfo.has("g_total")) {
					discounts.add( new String[] {
							res.getString(R.string.order_info_g_total), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("g_total")))});
				}
				
				// t_paid, t_refunded and t_due each add their own row with separate labels;
				// nothing here sums or compares them.
				if (orderInfo.has("t_paid")) {
					discounts.add( new String[] {
							res.getString(R.string.order_info_t_paid), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("t_paid")))});
				}
				
				if (orderInfo.has("t_refunded")) {
					discounts.add( new String[] {
							res.getString(R.string.order_info_t_refunded), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("t_refunded")))});
				}
				
				if (orderInfo.has("t_due")) {
					discounts.add( new String[] {
							res.getString(R.string.order_info_t_due), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("t_due")))});
				}
				
				if (orderInfo.has("discount")) {
					discounts.add( new String[] {
							res.getString(R.string.order_info_d_amount), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("discount")))});
				}
				
				// Coupon discount, shipping cost and payment surcharge follow in that order, each
				// added only when its key exists.
				if (orderInfo.has("coupon_discount")) {
					discounts.add( new String[] {
							res.getString(R.string.order_info_coupon_discount), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("coupon_discount")))});
				}
				
				if (orderInfo.has("shipping_cost")) {
					discounts.add( new String[] {
							res.getString(R.string.order_info_shipping_cost), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("shipping_cost")))});
				}
				
				if (orderInfo.has("payment_surcharge")) {
					discounts.add( new String[] {
							res.getString(R.string.order_info_payment_surcharge), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("payment_surcharge")))});
				}
				
				// Unlike the scalar keys, this "order_total" is taken from result, not from
				// order_info, and must be an array of objects; in getMainInfo the same name is
				// read as a string inside order_info.
				if (result.has("order_total")) {
					// If "order_total" exists at the top level but is not an array, getJSONArray
					// throws and every row after this point, including the order_subtotal and
					// total_paid rows, is skipped.
					JSONArray orderTotal = result.getJSONArray("order_total");
					if (orderTotal.length() > 0) {
						JSONObject totals;
						for (int i = 0; i < orderTotal.length(); i++) {
							// Each element must be an object with "title" and "value" keys; a
							// missing one throws, and the catch below drops every row that would
							// follow, including later array entries.
							totals = orderTotal.getJSONObject(i);
							// The title is used as the label directly, without resource lookup or
							// HTML decoding; only the value goes through Html.fromHtml.
							discounts.add( new String[] {
									totals.getString("title"), 
									String.valueOf(
											Html.fromHtml(totals.getString("value")))});	
						}	
					}
				}
				
			
				// These rows come after the array block, so they always appear below any
				// server-titled totals.
				if (orderInfo.has("order_subtotal")) {
					discounts.add( new String[] {
							res.getString(R.string.str_order_subtotal), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("order_subtotal")))});
				}
				
				if (orderInfo.has("order_shipment")) {
					discounts.add( new String[] {
							res.getString(R.string.str_order_shipment), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("order_shipment")))});
				}
				
				if (orderInfo.has("order_payment")) {
					discounts.add( new String[] {
							res.getString(R.string.str_order_payment), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("order_payment")))});
				}
				// Shown with the generic total label; getMainInfo may use this same key as its
				// single total when order_total is missing from order_info.
				if (orderInfo.has("total_paid")) {
					discounts.add( new String[] {
							res.getString(R.string.str_total), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("total_paid")))});
				}
				
			} catch (JSONException e) {
				// Rows already added before the failing read are kept; the rest of the checks are
				// skipped.
				e.printStackTrace();
			}
		}		
		return discounts;
	}	
	
	/**
	 * Builds billing address and contact rows from several key families (billing_*, i_*, p_*,
	 * b_*), checked one family after another. Families are not exclusive, so a response containing
	 * keys from two families yields rows from both, each family in its written order.
	 */
	public ArrayList<String[]> getBilling(JSONObject result) {
		JSONObject orderInfo = null;
		try {
			// A missing or non-object order_info throws here, is logged, and leads to an empty
			// list.
			orderInfo = result.getJSONObject("order_info");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Never returned as null, so callers can iterate it without a check.
		ArrayList<String[]> billing = new ArrayList<String[]>();
		
		if (orderInfo != null) {
			try {
				Resources res = ParentActivity.sContext.getResources();
				// Labels are shared across families: billing_name, i_name, p_name and b_name all
				// show the same name label, so the row text does not reveal which key supplied it.
				if (orderInfo.has("billing_name"))
					billing.add( new String[] {
							res.getString(R.string.order_info_name), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("billing_name")))});
				if (orderInfo.has("billing_company"))
					billing.add( new String[] {
						res.getString(R.string.order_info_company), 
						String.valueOf(
								Html.fromHtml(orderInfo.getString("billing_company")))});
				
				if (orderInfo.has("billing_street_address")) 
					billing.add( new String[] {
							res.getString(R.string.order_info_street), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("billing_street_address")))});
			
				if (orderInfo.has("billing_suburb"))
					billing.add( new String[] {
							res.getString(R.string.order_info_suburb), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("billing_suburb")))});
				if (orderInfo.has("billing_city"))
					billing.add( new String[] {
						res.getString(R.string.order_info_city), 
						String.valueOf(
								Html.fromHtml(orderInfo.getString("billing_city")))});
				
				if (orderInfo.has("billing_postcode")) 
					billing.add( new String[] {
							res.getString(R.string.order_info_postcode), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("billing_postcode")))});			
				
				if (orderInfo.has("billing_state")) 
					billing.add( new String[] {
							res.getString(R.string.order_info_state), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("billing_state")))});
				if (orderInfo.has("billing_country")) 
					billing.add( new String[] {
							res.getString(R.string.order_info_country), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("billing_country")))});
				
				// i_name and i_company repeat the name and company labels already used by the
				// billing_* keys above.
				if (orderInfo.has("i_name")) 
					billing.add( new String[] {
							res.getString(R.string.order_info_name), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("i_name")))});
				
				if (orderInfo.has("i_company")) 
					billing.add( new String[] {
							res.getString(R.string.order_info_company), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("i_company")))});
				
				// "p_method" is listed in billing rather than main info and uses the payment
				// method label.
				if (orderInfo.has("p_method")) 
					billing.add( new String[] {
							res.getString(R.string.order_info_p_method), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("p_method")))});

				if (orderInfo.has("p_name"))
					billing.add( new String[] {
							res.getString(R.string.order_info_name), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("p_name")))});
				if (orderInfo.has("p_company"))
					billing.add( new String[] {
							res.getString(R.string.order_info_company), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("p_company")))});
				
				// p_address_1 and p_address_2 use the numbered address labels, as the b_ family
				// does further down.
				if (orderInfo.has("p_address_1"))
					billing.add( new String[] {//p_address_1
							res.getString(R.string.order_info_address_1), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("p_address_1")))});
				
				if (orderInfo.has("p_address_2"))
					billing.add( new String[] {//p_address_2
							res.getString(R.string.order_info_address_2), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("p_address_2")))});					
				
				if (orderInfo.has("p_city"))
					billing.add( new String[] {//p_city
							res.getString(R.string.order_info_city), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("p_city")))});
				
				if (orderInfo.has("p_postcode"))
					billing.add( new String[] {//p_postcode
							res.getString(R.string.order_info_postcode), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("p_postcode")))});
				
				if (orderInfo.has("p_country"))
					billing.add( new String[] {//p_country
							res.getString(R.string.order_info_country), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("p_country")))});				
				
				if (orderInfo.has("p_zone"))
					billing.add( new String[] {//p_zone
							res.getString(R.string.order_info_zone), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("p_zone")))});				
			
				// i_address1 and i_address2 use order_info_address and order_info_address_line_2,
				// while the p_ and b_ families use order_info_address_1 and order_info_address_2.
				if (orderInfo.has("i_address1"))
					billing.add( new String[] {//i_address1
							res.getString(R.string.order_info_address), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("i_address1")))});
				
				if (orderInfo.has("i_address2"))
					billing.add( new String[] {//i_address2
							res.getString(R.string.order_info_address_line_2), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("i_address2")))});					
					
				if (orderInfo.has("i_city"))
					billing.add( new String[] {//i_city
							res.getString(R.string.order_info_city), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("i_city")))});
				
				if (orderInfo.has("i_state"))
					billing.add( new String[] {//i_state
							res.getString(R.string.order_info_state), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("i_state")))});
				
				if (orderInfo.has("i_postcode"))
					billing.add( new String[] {//i_postcode
							res.getString(R.string.order_info_postcode), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("i_postcode")))});
				
				if (orderInfo.has("i_country"))
					billing.add( new String[] {//i_country
							res.getString(R.string.order_info_country), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("i_country")))});
				
				// i_other uses the generic "other" label, the same one d_other uses in the
				// shipping list.
				if (orderInfo.has("i_other"))
					billing.add( new String[] {//i_other
							res.getString(R.string.order_info_other), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("i_other")))});
				
				// Phone rows get PHONE_ITEM as a third element; i_phone gets the home phone label
				// and i_phone_mobile the mobile one.
				if (orderInfo.has("i_phone"))
					billing.add( new String[] {//i_phone
							res.getString(R.string.order_info_phone_home), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("i_phone"))), 
							PHONE_ITEM});
				
				if (orderInfo.has("i_phone_mobile"))
					billing.add( new String[] {//i_phone_mobile
							res.getString(R.string.order_info_phone_mobile), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("i_phone_mobile"))), 
							PHONE_ITEM});					
				
				if (orderInfo.has("b_name"))
					billing.add( new String[] {//b_name
							res.getString(R.string.order_info_name), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_name")))});

				// b_email is the only billing row tagged EMAIL_ITEM.
				if (orderInfo.has("b_email"))
					billing.add( new String[] {//b_email
							res.getString(R.string.str_email), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_email"))),
									EMAIL_ITEM});				
				
				if (orderInfo.has("b_company"))
					billing.add( new String[] {//b_company
							res.getString(R.string.order_info_company), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_company")))});
				
				if (orderInfo.has("b_address"))
					billing.add( new String[] {//b_address
							res.getString(R.string.order_info_address), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_address")))});
				
				if (orderInfo.has("b_address_1"))
					billing.add( new String[] {//b_address_1
							res.getString(R.string.order_info_address_1), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_address_1")))});
				
				if (orderInfo.has("b_address_2"))
					billing.add( new String[] {//b_address_2
							res.getString(R.string.order_info_address_2), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_address_2")))});				

				// b_address, b_address_1, b_address_2 and b_street each add a separate row, so a
				// response sending several shows them all in this order.
				if (orderInfo.has("b_street"))
					billing.add( new String[] {//b_street
							res.getString(R.string.order_info_street), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_street")))});			
				
				if (orderInfo.has("b_city"))
					billing.add( new String[] {//b_city
							res.getString(R.string.order_info_city), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_city")))});					
				
				if (orderInfo.has("b_region"))
					billing.add( new String[] {//b_region
							res.getString(R.string.order_info_region), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_region")))});					
				
				if (orderInfo.has("b_postcode"))
					billing.add( new String[] {//b_postcode
							res.getString(R.string.order_info_postcode), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_postcode")))});				

				// b_postcode, b_zip and b_zipcode all use the postcode label; each key present
				// adds its own row.
				if (orderInfo.has("b_zip"))
					billing.add( new String[] {//b_zip
							res.getString(R.string.order_info_postcode), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_zip")))});
				
				if (orderInfo.has("b_zipcode"))
					billing.add( new String[] {//b_zipcode
							res.getString(R.string.order_info_postcode), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_zipcode")))});					
				
				// b_country_id shows whatever the server sent under that key with the country
				// label; no lookup from id to name happens here.
				if (orderInfo.has("b_country_id"))
					billing.add( new String[] {//b_country_id
							res.getString(R.string.order_info_country), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_country_id")))});	
				
				if (orderInfo.has("b_country"))
					billing.add( new String[] {//b_country
							res.getString(R.string.order_info_country), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_country")))});					
				
				if (orderInfo.has("b_state"))
					billing.add( new String[] {//b_state
							res.getString(R.string.order_info_state), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_state")))});
				
				if (orderInfo.has("b_phone"))
					billing.add( new String[] {//b_phone
							res.getString(R.string.order_info_phone), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_phone"))),
									PHONE_ITEM});					
				
				if (orderInfo.has("b_phone_1"))
					billing.add( new String[] {//b_phone_1
							res.getString(R.string.order_info_phone), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_phone_1"))),
									PHONE_ITEM});					
				
				// b_phone_2 gets the mobile label, while b_phone, b_phone_1 and b_telephone get
				// the plain phone label; all are tagged PHONE_ITEM.
				if (orderInfo.has("b_phone_2"))
					billing.add( new String[] {//b_phone_2 - mobile
							res.getString(R.string.order_info_phone_mobile), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_phone_2"))),
									PHONE_ITEM});						
				
				if (orderInfo.has("b_telephone"))
					billing.add( new String[] {//b_telephone
							res.getString(R.string.order_info_phone), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_telephone"))),
									PHONE_ITEM});							
				
				// The fax row is tagged PHONE_ITEM too, so anything acting on that marker treats
				// fax numbers like phone numbers.
				if (orderInfo.has("b_fax"))
					billing.add( new String[] {//b_fax
							res.getString(R.string.order_info_fax), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("b_fax"))),
									PHONE_ITEM});					
			} catch (JSONException e) {
				// Rows added before a failing read are kept, and later keys in this method are not
				// examined.
				e.printStackTrace();
			}
			
		}
		
		return billing;
	}

	/**
	 * Mirrors getBilling for the delivery address, checking the delivery_*, d_* and s_* families
	 * in that order with the same label and marker conventions.
	 */
	public ArrayList<String[]> getShipping(JSONObject result) {
		
		JSONObject orderInfo = null;
		try {
			// A missing or non-object order_info is logged here and the method returns an empty
			// list.
			orderInfo = result.getJSONObject("order_info");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Stays empty, not null, when order_info is missing.
		ArrayList<String[]> shipping = new ArrayList<String[]>();
		
		if (orderInfo != null) {
			try {
				Resources res = ParentActivity.sContext.getResources();
				// Each label comes from the shared order_info_* strings, so a shipping name and a
				// billing name render with identical text; the sections are told apart only by
				// which list holds them.
				if (orderInfo.has("delivery_name"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_name), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("delivery_name")))});
				if (orderInfo.has("delivery_company"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_company), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("delivery_company")))});
				
				if (orderInfo.has("delivery_street_address")) 
					shipping.add( new String[] {
							res.getString(R.string.order_info_street), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("delivery_street_address")))});
				if (orderInfo.has("delivery_suburb"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_suburb), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("delivery_suburb")))});
				
				if (orderInfo.has("delivery_city"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_city), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("delivery_city")))});	
				if (orderInfo.has("delivery_postcode")) 
					shipping.add( new String[] {
							res.getString(R.string.order_info_postcode), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("delivery_postcode")))});				
					
				if (orderInfo.has("delivery_state"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_state), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("delivery_state")))});
				if (orderInfo.has("delivery_country"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_country), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("delivery_country")))});
				
				if (orderInfo.has("d_name"))//d_name
					shipping.add( new String[] {
							res.getString(R.string.order_info_name), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("d_name")))});
				
				if (orderInfo.has("d_company"))//d_company
					shipping.add( new String[] {
							res.getString(R.string.order_info_company), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("d_company")))});				
				if (orderInfo.has("d_address1")) 
					shipping.add( new String[] {
							res.getString(R.string.order_info_address), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("d_address1")))});
				
				if (orderInfo.has("d_address2")) 
					shipping.add( new String[] {
							res.getString(R.string.order_info_address_line_2), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("d_address2")))});					
				
				if (orderInfo.has("d_city"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_city), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("d_city")))});
				
				if (orderInfo.has("d_state"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_state), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("d_state")))});				
				
				if (orderInfo.has("d_postcode"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_postcode), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("d_postcode")))});
				
				if (orderInfo.has("d_country"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_country), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("d_country")))});	
				
				// d_other uses the generic "other" label, matching i_other in getBilling.
				if (orderInfo.has("d_other"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_other), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("d_other")))});
				
				// d_phone is labeled as a home phone and d_phone_mobile as mobile; both are tagged
				// PHONE_ITEM.
				if (orderInfo.has("d_phone")) //d_phone
					shipping.add( new String[] {
							res.getString(R.string.order_info_phone_home), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("d_phone"))),
									PHONE_ITEM});
				
				if (orderInfo.has("d_phone_mobile")) //d_phone_mobile
					shipping.add( new String[] {
							res.getString(R.string.order_info_phone_mobile), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("d_phone_mobile"))),
									PHONE_ITEM});				
				
				// The shipping method appears here as well as in getMainInfo when the response
				// sends it under "s_method" instead of "shipping".
				if (orderInfo.has("s_method"))//s_method
					shipping.add( new String[] {
							res.getString(R.string.order_info_s_method), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_method")))});

				if (orderInfo.has("s_name")) //s_name
					shipping.add( new String[] {
							res.getString(R.string.order_info_name), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_name")))});				

				// s_email is the only shipping row tagged EMAIL_ITEM.
				if (orderInfo.has("s_email")) //s_email
					shipping.add( new String[] {
							res.getString(R.string.str_email), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_email"))),
									EMAIL_ITEM});			
				if (orderInfo.has("s_company"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_company), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_company")))});

				if (orderInfo.has("s_address"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_address), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_address")))});

				if (orderInfo.has("s_address_1"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_address_1), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_address_1")))});				
				
				if (orderInfo.has("s_address_2"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_address_2), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_address_2")))});

				if (orderInfo.has("s_street"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_street), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_street")))});				
				
				if (orderInfo.has("s_city"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_city), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_city")))});

				if (orderInfo.has("s_region"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_region), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_region")))});

				if (orderInfo.has("s_postcode"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_postcode), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_postcode")))});

				// s_postcode, s_zip and s_zipcode share the postcode label; each key present adds
				// a separate row.
				if (orderInfo.has("s_zip"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_postcode), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_zip")))});	
				
				if (orderInfo.has("s_zipcode"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_postcode), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_zipcode")))});				
				
				// s_country_id is shown as sent, under the country label, with no conversion from
				// id to name.
				if (orderInfo.has("s_country_id"))
					shipping.add( new String[] { 
							res.getString(R.string.order_info_country), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_country_id")))});
				
				if (orderInfo.has("s_country"))
					shipping.add( new String[] { 
							res.getString(R.string.order_info_country), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_country")))});					
				
				if (orderInfo.has("s_state"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_state), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_state")))});
				
				if (orderInfo.has("s_phone"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_phone), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_phone"))),
							PHONE_ITEM});	
				
				if (orderInfo.has("s_phone_1"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_phone), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_phone_1"))),
							PHONE_ITEM});	
				
				// s_phone_2 is shown with the mobile label, while the other s_ phone keys use the
				// plain phone label.
				if (orderInfo.has("s_phone_2")) //s_phone_2 - mobile
					shipping.add( new String[] {
							res.getString(R.string.order_info_phone_mobile), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_phone_2"))),
							PHONE_ITEM});	
				
				if (orderInfo.has("s_telephone"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_phone), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_telephone"))),
									PHONE_ITEM});					
				
				// The fax row carries PHONE_ITEM, like the phone rows above it.
				if (orderInfo.has("s_fax"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_fax), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_fax"))),
									PHONE_ITEM});	
				
				// s_zone is checked last, so when present its row is always the final one in the
				// shipping list.
				if (orderInfo.has("s_zone"))
					shipping.add( new String[] {
							res.getString(R.string.order_info_zone), 
							String.valueOf(
									Html.fromHtml(orderInfo.getString("s_zone")))});	
				
			} catch (JSONException e) {
				// A failed read ends the checks early, and the rows gathered so far are still
				// returned.
				e.printStackTrace();
			}
		}		
		// Empty when order_info is missing; otherwise holds one row per shipping key found before
		// any failure.
		return shipping;
	}
	
}
