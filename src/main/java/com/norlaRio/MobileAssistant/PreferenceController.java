/*
 * Thin wrapper over the app's default SharedPreferences, plus key constants for the current
 * connection, date filters, sort order, search options and bridge version checks. Each setter
 * commits right away. The getters return fixed defaults for missing keys: "" for strings and -1
 * for int and long.
 */
package com.norlaRio.MobileAssistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

/**
 * No Preference methods are overridden; the class exists for the SharedPreferences access below.
 */
public class PreferenceController extends Preference {
    public static final String CURRENT_CONN = "current_connection";
    public static final String DATE_FILTER = "date_filter";
    public static final String DATE_FILTER_FROM = "date_filter_from";
    public static final String DATE_FILTER_TO = "date_filter_to";
    public static final String SORT_BY = "sort_by";
    public static final String SEARCH_WITH_ORDERS = "search_with_orders";
    public static final String SEARCH_IN_ORDRED_PRODUCTS = "search_in_ordred_products";
    public static final String SEARCH_IN_PRODUCTS_NAME = "search_in_products_name";
    public static final String SEARCH_IN_PRODUCTS_ID = "search_in_products_id";
    public static final String SEARCH_IN_PRODUCTS_SKU = "search_in_products_sku";
    public static final String SEARCH_ORDER_ID = "search_order_id";
    public static final String CUSTOM_DATE = "custom_date";
    public static final String BRIDGE_VERSION = "bridge_version";
    public static final String SEARCH_CUSTOMER_VALUE = "search_customer_value";
    public static final String SEARCH_PRODUCT_VALUE = "search_product_value";
    public static final String LAST_BRIDGE_VERSION_CHECK = "last_bridge_version_check";

    SharedPreferences mSettings;

    public PreferenceController(Context context) {
        super(context);
        // This is the default shared preferences file, the same one PreferenceManager-based
        // settings screens use.
        mSettings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setValue(String name, String val) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(name, val);
        // commit writes synchronously and blocks the caller until the write finishes, unlike
        // apply.
        editor.commit();
    }

    /**
     * A key stored as an int must be read with getValueInt; reading it with getValue throws
     * ClassCastException.
     */
    public void setValue(String name, int val) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(name, val);
        editor.commit();
    }

    public void setValue(String name, long val) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putLong(name, val);
        editor.commit();
    }

    public String getValue(String name) {
        return mSettings.getString(name, "");
    }

    public int getValueInt(String name) {
        // -1 marks a missing key, so a stored -1 cannot be told apart from no value.
        return mSettings.getInt(name, -1);
    }

    public Long getValueLong(String name) {
        // The primitive long is boxed into a Long, which is never null here.
        return mSettings.getLong(name, -1L);
    }
}
