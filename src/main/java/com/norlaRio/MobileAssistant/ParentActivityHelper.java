/*
 * Provides screen helpers that work mostly through static state on ParentActivity: the fragment
 * manager, the tablet flag, the current connection id, the map of logged-in connections and the
 * right fragment tag. Stored connections read through DBController become radio buttons. Tapping
 * one sets ParentActivity.currentConnect, saves it under the "current_connection" preference and
 * calls refreshCurrentFragment, which uses getLeftFragmentsTags to choose a details pager page or
 * a list fragment to reload. The login dialog compares an md5 of the typed password with the
 * stored hash and records success in loggedConnections. The remaining methods set the app locale,
 * build the navigation adapter, parse and store a bridge version per connection, send the bridge
 * by email in the background and turn period codes into date ranges.
 */
package com.norlaRio.MobileAssistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.norlaRio.MobileAssistant.app_widget.SpinnerData;
import com.norlaRio.MobileAssistant.customers.CustomerDetailsActivity;
import com.norlaRio.MobileAssistant.customers.CustomerDetailsFragment;
import com.norlaRio.MobileAssistant.customers.CustomerDetailsPage;
import com.norlaRio.MobileAssistant.customers.CustomersListFragment;
import com.norlaRio.MobileAssistant.helpers.ActivityStacker;
import com.norlaRio.MobileAssistant.helpers.ConnectionErrors;
import com.norlaRio.MobileAssistant.orders.OrderDetailsActivity;
import com.norlaRio.MobileAssistant.orders.OrderDetailsFragment;
import com.norlaRio.MobileAssistant.orders.OrderDetailsPage;
import com.norlaRio.MobileAssistant.orders.OrdersListFragment;
import com.norlaRio.MobileAssistant.products.ProductDetailsActivity;
import com.norlaRio.MobileAssistant.products.ProductDetailsFragment;
import com.norlaRio.MobileAssistant.products.ProductDetailsPage;
import com.norlaRio.MobileAssistant.products.ProductsListFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each instance holds only a context, so it is cheap to create wherever one is needed; nearly all
 * shared state it reads and writes lives in static fields of ParentActivity.
 */
public class ParentActivityHelper {
    /**
     * Passed as textUpdate to showSendBridgeToEmail to hide the update message view instead of
     * loading a string resource for it.
     */
    public final static int WITHOUT_TEXT = -1;
    /**
     * Period codes for getDatePeriod; a code with no branch there, DATE_FULL_PERIOD among them,
     * gives empty date_from and date_to.
     */
    public final static String  DATE_TODAY = "today",                       DATE_YESTERDAY = "yesterday",
                                DATE_3_DAYS = "3_days",                     DATE_7_DAYS = "7_days",
                                DATE_THIS_WEEK = "this_week",               DATE_PREV_WEEK = "prev_week",
                                DATE_THIS_MONTH = "this_month",             DATE_PREV_MONTH = "prev_month",
                                DATE_THIS_QUARTER = "this_quarter",         DATE_THIS_YEAR = "this_year",
                                DATE_FULL_PERIOD = "full_period";

    /**
     * Source of resources, preferences and the DB and preference controllers for every instance
     * method.
     */
    private Context context;

    public ParentActivityHelper(Context context){
        // A null argument falls back to ParentActivity.sContext, so callers without a context of
        // their own can pass null.
        this.context = context == null ? ParentActivity.sContext : context;
    }
/**
 * Refresh current fragment
 *
 * @param sorting when true, the left-side details are skipped and the right-side fragment is refreshed
 */
    public void refreshCurrentFragment(boolean sorting){
        // left_1 is the name of the newest back stack or activity stack entry and left_2 the one
        // below it; the map is empty when nothing is stacked.
        HashMap<String, String> tags = getLeftFragmentsTags();

        // When something is stacked and sorting is false, only the details pager tied to the top
        // entry is refreshed; otherwise, and also when the map is empty or left_1 is null, the
        // list or dashboard fragment named by ParentActivity.rightFragmentTag is reloaded.
        if (!tags.isEmpty() && tags.get("left_1") != null && !sorting) {
            // A top entry of customersFragment means customer details are showing next to the
            // customer list, so the customer details pager is the one refreshed.
            if(tags.get("left_1").equals("customersFragment")) {
                // Only left side fragment refreshes
                ViewPager mViewPager;
                // On tablets the pager belongs to a fragment found by tag; on phones it is a
                // static field of the details activity.
                if(ParentActivity.isTablet) {
                    CustomerDetailsFragment mCustomerDetailsFragment = (CustomerDetailsFragment) ParentActivity.fm.findFragmentByTag("CustomerDetails");
                    mViewPager = mCustomerDetailsFragment.mViewPager;
                } else {
                    mViewPager = CustomerDetailsActivity.mViewPager;
                }

                // The pager is null until a details screen has been built, in which case nothing
                // is refreshed.
                if (mViewPager != null) {
                    FragmentStatePagerAdapter mAdapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
                    // For an index it already holds, FragmentStatePagerAdapter.instantiateItem
                    // returns the existing page fragment, so refreshData runs on the page the user
                    // is looking at.
                    CustomerDetailsPage customerDetailsPage = (CustomerDetailsPage) mAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                    customerDetailsPage.refreshData();
                }
            } else if(tags.get("left_1").equals("CustomerDetails")
                        || tags.get("left_1").equals("ordersFragment")
                        || tags.get("left_1").equals("CustomerOrderDetails")) {
                // These tags mean an order details pager is showing. The tablet lookup tries
                // OrderDetails first and then CustomerOrderDetails, because the same fragment
                // class is found under either tag depending on how it was opened.
                ViewPager mViewPager;
                if(ParentActivity.isTablet) {
                    OrderDetailsFragment mOrderDetailsFragment = (OrderDetailsFragment) ParentActivity.fm.findFragmentByTag("OrderDetails");
                    if(mOrderDetailsFragment == null) {
                        mOrderDetailsFragment = (OrderDetailsFragment) ParentActivity.fm.findFragmentByTag("CustomerOrderDetails");
                    }
                    mViewPager = mOrderDetailsFragment.mViewPager;
                } else {
                    mViewPager = OrderDetailsActivity.mViewPager;
                }

                if (mViewPager != null) {
                    FragmentStatePagerAdapter mAdapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
                    OrderDetailsPage orderDetailsPage = (OrderDetailsPage) mAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());

                    orderDetailsPage.refreshData();
                }
            } else if(tags.get("left_1").equals("OrderDetails")
                        || tags.get("left_1").equals("productsFragment")
                        || tags.get("left_1").equals("OrderProductDetails")
                        || tags.get("left_1").equals("ProductDetails")) {
                // Product details use the same pattern: the ProductDetails tag is tried first and
                // OrderProductDetails second.
                ViewPager mViewPager;
                if(ParentActivity.isTablet) {
                    ProductDetailsFragment mProductDetailsFragment = (ProductDetailsFragment) ParentActivity.fm.findFragmentByTag("ProductDetails");
                    if(mProductDetailsFragment == null) {
                        mProductDetailsFragment = (ProductDetailsFragment) ParentActivity.fm.findFragmentByTag("OrderProductDetails");
                    }
                    mViewPager = mProductDetailsFragment.mViewPager;
                } else {
                    mViewPager = ProductDetailsActivity.mViewPager;
                }

                if (mViewPager != null) {
                    FragmentStatePagerAdapter mAdapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
                    ProductDetailsPage productDetailsPage = (ProductDetailsPage) mAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                    productDetailsPage.refreshData();
                }
            }

        } else {
            // Only the four tags below are handled; any other rightFragmentTag value refreshes
            // nothing.
            if (ParentActivity.rightFragmentTag.equals("dashboardFragment")) {
                DashboardFragment mDashboardFragment = (DashboardFragment) ParentActivity.fm
                        .findFragmentByTag("dashboardFragment");
                if (mDashboardFragment != null) {
                    mDashboardFragment.refreshData();
                }
            } else if (ParentActivity.rightFragmentTag.equals("ordersFragment")) {
                OrdersListFragment mOrdersListFragment = (OrdersListFragment) ParentActivity.fm
                        .findFragmentByTag("ordersFragment");
                if (mOrdersListFragment != null) {
                    // List fragments are refreshed with an argument of true, while the dashboard
                    // refresh takes none.
                    mOrdersListFragment.refreshData(true);
                }
            } else if(ParentActivity.rightFragmentTag.equals("customersFragment")) {
                CustomersListFragment mCustomersListFragment = (CustomersListFragment) ParentActivity.fm
                        .findFragmentByTag("customersFragment");
                if (mCustomersListFragment != null) {
                    mCustomersListFragment.refreshData(true);
                }
            } else if(ParentActivity.rightFragmentTag.equals("productsFragment")) {
                ProductsListFragment mProductsListFragment = (ProductsListFragment) ParentActivity.fm
                        .findFragmentByTag("productsFragment");
                if (mProductsListFragment != null) {
                    mProductsListFragment.refreshData(true);
                }
            }
        }
    }

    /**
     * One SpinnerData is built per stored connection, in the order DBController returns them, with
     * the title (index 1) as first argument and the store id (index 0) as second. radioButtonClick
     * looks entries up by radio button index, so this order has to match the button order built in
     * resetConnectionsList.
     */
    public ArrayList<SpinnerData> getConfigsList(){
        DBController dbController = new DBController(context);

        List<List<String>> liItems = dbController.getConnections();

        ArrayList<SpinnerData> configsList = new ArrayList<SpinnerData>();
        for (List<String> temp : liItems) {
            configsList.add(new SpinnerData(temp.get(1), temp.get(0)));
        }

        return configsList;
    }

    /**
     * Rebuilds the connection radio buttons and picks the checked one, then makes that connection
     * current. Nothing happens when ParentActivity has no radio group.
     */
    public void resetConnectionsList(boolean refresh) {
        RadioGroup configsRadioGroup = ParentActivity.getConfigsRadioGroup();

        if (configsRadioGroup != null) {
            DBController dbController = new DBController(context);
            PreferenceController prefController = new PreferenceController(context);

            RadioGroup.LayoutParams radioButtonParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            radioButtonParams.setMargins(0, 0, 0, 1);

            RadioButton radioButton;

            // i counts rows as buttons are added; spinnerIndex keeps the position of the row that
            // becomes current.
            int i = 0, spinnerIndex = 0;

            List<List<String>> liItems = dbController.getConnections();

            // Clearing first keeps child index n equal to position n of getConfigsList, which
            // radioButtonClick depends on.
            configsRadioGroup.removeAllViews();

            String selectedConn = prefController.getValue("current_connection");

            for (List<String> temp : liItems) {
                // The first row is chosen provisionally and a row whose id equals the saved one
                // replaces it. With ids 4, 7 and 9 and "7" saved: row 0 sets 4 and index 0, then
                // row 1 sets 7 and index 1. With "12" saved, no row matches and 4 stays current.
                if (i == 0 || selectedConn.equals(temp.get(0))) {
                    ParentActivity.currentConnect = Integer.valueOf(temp.get(0));
                    spinnerIndex = i;
                }

                // density turns 12dp into pixels for extra top and bottom padding, and +0.5f
                // rounds to the nearest pixel: density 2.0 gives (int) 24.5 = 24 px.
                final float scale = context.getResources().getDisplayMetrics().density;

                radioButton = new RadioButton(context);
                radioButton.setText(temp.get(1)); // 1 - title, 0 - db store_id
                radioButton.setTextColor(context.getResources().getColor(R.color.solid_black));
                radioButton.setBackgroundColor(context.getResources().getColor(R.color.radio_button_bg));

                radioButton.setSingleLine();
                radioButton.setEllipsize(TextUtils.TruncateAt.END);

                radioButton.setPadding(radioButton.getPaddingLeft(), radioButton.getPaddingTop() + (int) (12.0f * scale + 0.5f), radioButton.getPaddingRight(),
                        radioButton.getPaddingBottom() + (int) (12.0f * scale + 0.5f));

                // The same two listener instances are shared by every button; they locate the
                // tapped button by its index in the group.
                radioButton.setOnClickListener(mThisButtonListener);
                radioButton.setOnLongClickListener(mThisButtonLongListener);
                configsRadioGroup.addView(radioButton, radioButtonParams);
                i++;
            }

            // The group is empty when there are no connections; otherwise spinnerIndex holds an
            // index from the loop, so the cast and lookup stay in range.
            if (configsRadioGroup.getChildCount() > 0) {
                ((RadioButton)configsRadioGroup.getChildAt(spinnerIndex)).setChecked(true);
            }

            // Next row sets default connection config !!!
            prefController.setValue("current_connection", String.valueOf(ParentActivity.currentConnect));

            // Callers that only rebuild the list pass false so that no fragment reload starts.
            if(refresh) refreshCurrentFragment(false);
        }
    }

    /**
     * The tapped button is checked by hand before handling, so the check matches the connection
     * that radioButtonClick is about to select.
     */
    View.OnClickListener mThisButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((RadioButton) v).setChecked(true);
            radioButtonClick((RadioButton) v, false);
        }
    };

    View.OnLongClickListener mThisButtonLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ((RadioButton) v).setChecked(true);
            // The long tap goes through the same selection logic, but with fromLong true it
            // switches connection without reloading a fragment.
            radioButtonClick((RadioButton) v, true);
            // Returning false leaves the long press unconsumed.
            return false;
        }
    };

/**
 * Makes needed reaction while user select any another configuration
 *
 * @param radioButton - RadioButton clicked
 * @param fromLong Boolean variable indicates is click occurs from long tap or not :)
 */
    private void radioButtonClick(RadioButton radioButton, boolean fromLong) {
        // Uses the button's position in the group to find its connection, then decides between
        // switching connection and re-prompting for the current one.
        RadioGroup configsRadioGroup = ParentActivity.getConfigsRadioGroup();

        int idx = configsRadioGroup.indexOfChild(radioButton);

        if (idx >= 0) {
            // Reads the connection list again from the database; index idx lines up because
            // resetConnectionsList built the buttons in the same order.
            SpinnerData spinnerData = getConfigsList().get(idx);

            String id = spinnerData.getValue();

            DBController dbController = new DBController(context);
            HashMap<String, String> currentConnectDetails = dbController.getConnection(Integer.valueOf(id));

            // A missing value or the text "null" becomes "0", so the Integer.valueOf call below
            // gets a number instead of throwing NumberFormatException.
            String ask_pass = currentConnectDetails.get("ask_pass");
            if (ask_pass == null || ask_pass.equals("null")) {
                ask_pass = "0";
            }

            // Tapping a different connection makes it current and saves it, so
            // resetConnectionsList selects it again next time; a plain tap also reloads the
            // visible data.
            if(Integer.valueOf(id) != ParentActivity.currentConnect) {
                ParentActivity.currentConnect = Integer.valueOf(id);

                PreferenceController prefController = new PreferenceController(context);
                prefController.setValue("current_connection", id);

                if(!fromLong) refreshCurrentFragment(false);
            } else {
                // Tapping the connection that is already current only reloads when it needs a
                // password and is not logged in, either absent from loggedConnections or stored as
                // 0, and only for a plain tap.
                if (Integer.valueOf(ask_pass) == 1) {
                    if(!fromLong) {
                        if(!ParentActivity.loggedConnections.containsKey(id) || ParentActivity.loggedConnections.get(id) == 0) {
                            refreshCurrentFragment(false);
                        }
                    }
                }
            }
        }
    }

/**
 * Show login dialog
 */
    public void showLogin() {
        // Analytics errors are swallowed so that a tracker failure cannot stop the dialog from
        // opening.
        try {
            ParentActivity.getGaTracker().send(MapBuilder
                    .createEvent(ParentActivity.rightFragmentTag, "Show Login Dialog", null, null)
                    .build()
            );
        } catch(Exception e) {}

        DBController dbController = new DBController(context);
        // The current connection supplies the prefilled username, the dialog title (store_title),
        // and the userpass hash that checkLogin compares against.
        final HashMap<String, String> currentConnectDetails = dbController.getConnection(ParentActivity.currentConnect);

        View login; TextView etLogin; EditText etPassword;

        // If the layout fails to inflate, one plain EditText serves as the whole dialog view and
        // as both fields, so the username set below lands in the same box that is read as the
        // password.
        try {
            LayoutInflater factory = ParentActivity.activity.getLayoutInflater();
            login = factory.inflate(R.layout.login_dialog, (ViewGroup) ParentActivity.activity.findViewById(R.id.loginLayout));
            etLogin = (TextView) login.findViewById(R.id.etLogin);
            etPassword = (EditText) login.findViewById(R.id.etPassword);
        } catch (InflateException e) {
            etLogin = etPassword = new EditText(ParentActivity.activity);
            login = etPassword;
        }

        etLogin.setText(currentConnectDetails.get("username"));

        // The password field is copied to a final local so the anonymous button listener can read
        // it.
        final EditText finalEtPassword = etPassword;

        AlertDialog loginAlertDialog = new AlertDialog.Builder(ParentActivity.activity)
                .setTitle(currentConnectDetails.get("store_title"))
                .setCancelable(true)
                .setPositiveButton(ParentActivity.activity.getResources().getString(R.string.positive_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The screen is reloaded only after a correct password; on a wrong one
                        // checkLogin shows the error and the button still closes the dialog.
                        if(checkLogin(finalEtPassword.getText().toString(), currentConnectDetails)) refreshCurrentFragment(false);
                    }
                })
                .setView(login)
                .create();
        loginAlertDialog.setCanceledOnTouchOutside(true);
        loginAlertDialog.show();

    }
/**
 * Validate login password and show appropriate messages
 *
 * @param pass - password insert from dialog
 * @param currentConnectDetails - connection details holding the stored password hash
 * @return boolean value indicates that password is valid or not
 */
    private boolean checkLogin(String pass, HashMap<String, String> currentConnectDetails) {
        // Starts as a success and is set to false only on a hash mismatch.
        boolean result = true;
        String hashPass = ConnectionController.md5(pass);

        // The earlier login entry is removed before the check, so a wrong password also logs out a
        // connection that was logged in before.
        ParentActivity.loggedConnections.remove(currentConnectDetails.get("store_id"));
        ConnectionErrors connectionErrors = new ConnectionErrors(context);

        // The typed password is hashed with md5 and compared with the stored userpass; on a match
        // the store id is recorded with 1, the value radioButtonClick treats as logged in.
        if(hashPass.equals(currentConnectDetails.get("userpass")) ) {
            ParentActivity.loggedConnections.put(currentConnectDetails.get("store_id"), 1);
            connectionErrors.showError(ConnectionErrors.LOGIN_SUCCESS);
        } else {
            connectionErrors.showError(ConnectionErrors.INCORRECT_LOGIN);
            result = false;
        }

        return result;
    }
/**
 * Set language for Application
 */
    public void setLocale() {
        // Reads the "Lang" preference. An empty value is saved as "auto_select", and "auto_select"
        // resolves to the system language. Any other value is used as a language code directly.
        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(context);

        // Used when the system locale is missing or cannot be read.
        String def_lang = "en";

        try {
            // Resources.getSystem() reports the device configuration, not this app's, so
            // auto_select keeps following the device language even after updateConfiguration below
            // has changed the app's locale.
            if (Resources.getSystem().getConfiguration().locale != null) {
                def_lang = Resources.getSystem().getConfiguration().locale.getLanguage();
            }
        } catch (Exception e){}

        String languageToLoad = mSettings.getString("Lang", "");
        // An empty preference is the first-run case. Storing "auto_select" here means later reads
        // find a value; for example, a device in German ends up with "de".
        if (languageToLoad.equals("")) {
            languageToLoad = "auto_select";

            SharedPreferences.Editor mSettingsEdit = mSettings.edit();
            mSettingsEdit.putString("Lang", languageToLoad);
            mSettingsEdit.commit();
        }

        if (languageToLoad.equals("auto_select")) {
            languageToLoad = def_lang;
        }

        // updateConfiguration changes the locale of this context's resources; text already loaded
        // or inflated keeps the language it had.
        Locale myLocale = new Locale(languageToLoad);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Builds the navigation menu with four rows in order: dashboard, orders, customers, products.
     * Each row carries a title string and a drawable id.
     */
    public SimpleAdapter getNavAdapter() {
        // Fill list cells
        List<String> keywords = new ArrayList<String>();
        keywords.add("title");
        keywords.add("icon");

        List<int[]> iconId = new ArrayList<int[]>();
        // SimpleAdapter binds by position in the two arrays: "title" goes to R.id.textTitle and
        // "icon" to R.id.textImage.
        iconId.add(new int[]{R.id.textTitle, R.id.textImage});

        // Generate navigation items
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(3);
        Map<String, Object> item;

        item = new HashMap<String, Object>();
        item.put(keywords.get(0), context.getResources().getString(R.string.title_dashboard)); // "Title of item" text
        // The icon is stored as a drawable resource id, not as a Drawable object.
        item.put(keywords.get(1), R.drawable.ic_menu_dashboard);
        data.add(item);

        item = new HashMap<String, Object>();
        item.put(keywords.get(0), context.getResources().getString(R.string.title_orders)); // "Title of item" text
        item.put(keywords.get(1), R.drawable.ic_menu_orders);
        data.add(item);

        item = new HashMap<String, Object>();
        item.put(keywords.get(0), context.getResources().getString(R.string.title_customers)); // "Title of item" text
        item.put(keywords.get(1), R.drawable.ic_menu_customers);
        data.add(item);

        item = new HashMap<String, Object>();
        item.put(keywords.get(0), context.getResources().getString(R.string.title_products)); // "Title of item" text
        item.put(keywords.get(1), R.drawable.ic_menu_products);
        data.add(item);

        // Create the Adapter
        return new SimpleAdapter(context, data, R.layout.menu_list_item,
                keywords.toArray(new String[keywords.size()]),
                iconId.get(0)
        );
    }
/**
 * Format date
 *
 * @param context
 * @param date - String value of datetime
 * @return received in valid format
 */
    public static String convertDate(Context context, String date){
        // Parses date with the device's short date format from android.text.format.DateFormat,
        // then reformats it with ParentActivity.DATE_FORMAT_FOR_URL. When parsing throws
        // ParseException the trace is printed and the input string is returned unchanged.
        DateFormat systemDateFormat;
        DateFormat df;

        try {
            systemDateFormat = android.text.format.DateFormat.getDateFormat(context);
            Date oldDate = systemDateFormat.parse(date);
            df = new SimpleDateFormat(ParentActivity.DATE_FORMAT_FOR_URL);
            date = df.format(oldDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }
/**
 * Return last elements from fragments backStack
 *
 * @return HashMap which contains two last fragments (tags) which are in the back stack on the moment
 */
    public HashMap<String, String> getLeftFragmentsTags() {
        // Tablets read back stack entry names from the fragment manager, while phones read rows of
        // ParentActivity.activityStacker. With a stack of [ordersFragment, OrderDetails], left_1
        // is OrderDetails and left_2 is ordersFragment. With one entry left_2 is "", and with none
        // the map is empty.
        HashMap<String, String> result = new HashMap<String, String>();

        if(ParentActivity.isTablet) {
            if(ParentActivity.fm.getBackStackEntryCount() > 0) {
                // Entry names are the names given when each transaction was added to the back
                // stack; refreshCurrentFragment compares them with fragment tags.
                FragmentManager.BackStackEntry backEntry = ParentActivity.fm.getBackStackEntryAt(ParentActivity.fm.getBackStackEntryCount() - 1);
                String fragmentTag1 = backEntry.getName();
                result.put("left_1", fragmentTag1);

                String fragmentTag2 = "";
                if(ParentActivity.fm.getBackStackEntryCount() > 1) {
                    backEntry = ParentActivity.fm.getBackStackEntryAt(ParentActivity.fm.getBackStackEntryCount() - 2);
                    fragmentTag2 = backEntry.getName();
                }
                result.put("left_2", fragmentTag2);
            }
        } else {
            ActivityStacker mActivityStacker = ParentActivity.activityStacker;
            if(mActivityStacker.getCount() > 0) {
                String fragmentTag1 = mActivityStacker.getRow(mActivityStacker.getCount() - 1);
                result.put("left_1", fragmentTag1);

                String fragmentTag2 = "";
                if(mActivityStacker.getCount() > 1) {
                    fragmentTag2 = mActivityStacker.getRow(mActivityStacker.getCount() - 2);
                }
                result.put("left_2", fragmentTag2);
            }
        }

        return  result;
    }
/**
 * Show sendBridge to email dialog
 *
 * @param activity
 */
    public void showSendBridgeToEmail(Activity activity, int textUpdate) {
        // A null activity falls back to ParentActivity.activity. textUpdate is either a string
        // resource id or WITHOUT_TEXT.
        activity = activity == null ? ParentActivity.activity : activity;

        try {
            ParentActivity.getGaTracker().send(MapBuilder
                    .createEvent(ParentActivity.rightFragmentTag, "Show Send Bridge to Email", null, null)
                    .build()
            );
        } catch (Exception e) {}

        EditText etEmail; TextView tvLinkHelp;

        TextView tvTextUpdate = null;

        View sendBridge;
        // If the layout fails to inflate, one EditText stands in for both the help link and the
        // email field, and tvTextUpdate stays null, so the update message branches below skip it.
        try {
            LayoutInflater factory = activity.getLayoutInflater();
            sendBridge = factory.inflate(R.layout.send_bridge_dialog, (ViewGroup) activity.findViewById(R.id.sendBridgeLayout));
            tvLinkHelp = (TextView) sendBridge.findViewById(R.id.tvLinkHelp);
            tvTextUpdate = (TextView) sendBridge.findViewById(R.id.tvTextUpdate);
            etEmail = (EditText) sendBridge.findViewById(R.id.etEmail);
        } catch (InflateException e) {
            tvLinkHelp = etEmail = new EditText(activity);
            sendBridge = etEmail;
        }

        tvLinkHelp.setClickable(true);
        tvLinkHelp.setMovementMethod(LinkMovementMethod.getInstance());
        // The link label comes from a string resource and is wrapped in an anchor;
        // LinkMovementMethod together with Html.fromHtml makes it a tappable link.
        String text = "<a href='http://docs.example/installation-instructions'>" + context.getResources().getString(R.string.update_bridge_instruction_link) + "</a>";
        tvLinkHelp.setText(Html.fromHtml(text));

        if(textUpdate != WITHOUT_TEXT) {
            if(tvTextUpdate != null) {
                // The message resource contains the placeholder
                // ParentActivity.BRIDGE_REVISION_REPLACE, which is replaced here by
                // ParentActivity.MY_BRIDGE_VERSION_REVISION.
                String updateBridgeMessage = context.getResources().getString(textUpdate);
                updateBridgeMessage = updateBridgeMessage.replace(ParentActivity.BRIDGE_REVISION_REPLACE, ParentActivity.MY_BRIDGE_VERSION_REVISION);

                tvTextUpdate.setText(updateBridgeMessage);
                tvTextUpdate.setVisibility(View.VISIBLE);
            }
        } else {
            if(tvTextUpdate != null) {
                tvTextUpdate.setVisibility(View.GONE);
            }
        }

        AlertDialog loginAlertDialog = new AlertDialog.Builder(activity)
                .setTitle(context.getResources().getString(R.string.str_send_bridge_title))
                .setCancelable(true)
                .setPositiveButton(context.getResources().getString(R.string.btn_send), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setNegativeButton(context.getResources().getString(R.string.negative_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setView(sendBridge)
                .create();
        // getButton is called after show() because the dialog's buttons are not available before
        // then.
        loginAlertDialog.show();

        Button theButton = loginAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // A listener set directly on the Button bypasses the AlertDialog behavior of closing on
        // any press, so an invalid email keeps the dialog open and CustomListener closes it only
        // after sending.
        theButton.setOnClickListener(new CustomListener(loginAlertDialog, etEmail));

        loginAlertDialog.setCanceledOnTouchOutside(true);

    }

    /**
     * Handles the send button, holding the dialog to close and the field to read the address from.
     */
    class CustomListener implements View.OnClickListener {
        private final AlertDialog dialog;
        private final EditText etEmail;

        public CustomListener(AlertDialog dialog, EditText etEmail) {
            this.dialog = dialog;
            this.etEmail = etEmail;
        }

        @Override
        public void onClick(View v) {
            String email = etEmail.getText().toString();

            // The address must be non-empty and match Patterns.EMAIL_ADDRESS. It is then sent as
            // the single user_email pair in the background and the dialog is dismissed; otherwise
            // WRONG_EMAIL is shown and the dialog stays open.
            if(email != null && !email.equals("") && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

                nameValuePairs.add(new BasicNameValuePair("user_email", email));

                new SendBridgeToEmail(context).execute(nameValuePairs);

                dialog.dismiss();
            } else {
                ConnectionErrors connectionErrors = new ConnectionErrors(context);
                connectionErrors.showError(ConnectionErrors.WRONG_EMAIL);
            }
        }
    }

    /**
     * A null or blank string parses to -1, which makes the int overload fall back to the stored
     * version. Other non-numeric text throws NumberFormatException from the parser.
     */
    public boolean compareBridgeVersion(String storeVersion){
        int storeVersionInt = getIntBridgeVersion(storeVersion);

        return compareBridgeVersion(storeVersionInt);
    }

    /**
     * Any value of -1 or below counts as unknown, and the version saved for the current connection
     * under "bridge_version_" plus its id is used instead. The result is true when that version is
     * at least ParentActivity.MY_BRIDGE_VERSION.
     */
    public boolean compareBridgeVersion(int storeVersionInt) {
        if(storeVersionInt <= -1) {
            PreferenceController prefController = new PreferenceController(context);
            storeVersionInt = prefController.getValueInt("bridge_version_" + ParentActivity.currentConnect);
        }

        return storeVersionInt >= ParentActivity.MY_BRIDGE_VERSION;
    }

    /**
     * Any exception is swallowed, so a version string that does not parse stores nothing; a null
     * or blank one stores -1.
     */
    public void saveBridgeVersion(String bridgeVersion){
        try {
            int storeVersionInt = getIntBridgeVersion(bridgeVersion);

            saveBridgeVersion(storeVersionInt);
        } catch (Exception e) {}
    }

    /**
     * The key is built from ParentActivity.currentConnect at call time, so the call has to happen
     * while that field still names the connection the version came from.
     */
    public void saveBridgeVersion(int storeVersionInt){
        PreferenceController prefController = new PreferenceController(context);
        prefController.setValue("bridge_version_" + ParentActivity.currentConnect, storeVersionInt);
    }

    /**
     * Strips "$" and "Revision:" and trims the rest: "$Revision: 42 $" becomes "Revision: 42 ",
     * then " 42 ", then "42", giving 42. Null or a string that ends up empty gives -1, and other
     * leftover text throws NumberFormatException.
     */
    private int getIntBridgeVersion(String bridgeVersion) {
        int storeVersionInt = -1;

        if(bridgeVersion != null) {
            bridgeVersion = bridgeVersion.replace("$", "").replace("Revision:", "").trim();
            if (bridgeVersion.length() > 0) storeVersionInt = Integer.valueOf(bridgeVersion);
        }

        return storeVersionInt;
    }

    /**
     * Sends the address off the UI thread. onPostExecute runs on the UI thread and reports success
     * only when the first element of the JSON result is true; a null or false result shows
     * nothing.
     */
    private class SendBridgeToEmail extends AsyncTask<List<NameValuePair>, Void, JSONArray> {
        public Context mContext;

        public SendBridgeToEmail(Context context) {
            this.mContext = context;
        }

        @Override
        protected JSONArray doInBackground(List<NameValuePair>... params) {
            ConnectionController connectionController = new ConnectionController(2, context);
            // Only the first list passed to execute() is sent.
            return connectionController.sendEmail(params[0]);
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            try{
                if(result != null) {
                    // getBoolean(0) throws JSONException when the array is empty or its first
                    // value is not a boolean; the exception is caught and its trace printed.
                    if (result.getBoolean(0)) {
                        ConnectionErrors connectionErrors = new ConnectionErrors(context);
                        connectionErrors.showError(ConnectionErrors.BRIDGE_SEND_SUCCESSFUL);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

/**
 * Return date period for start and end of it
 *
 * @param period string code for period to get
 * @param df DateFormat object for formatting dates (if DateFormat is null, date will be formatted by MM/dd/yyyy)
 * @return HashMap which contains strings which indicates date beginning (date_from) and end (date_to) of required date period
 */
    public HashMap<String, String> getDatePeriod(String period,
                                                 DateFormat df) {

        // Builds "date_from" and "date_to" for a period code, both formatted with df, or with
        // ParentActivity.DATE_FORMAT_FOR_URL when df is null.
        HashMap<String, String> result = new HashMap<String, String>();

        if(df == null) {
            df = new SimpleDateFormat(ParentActivity.DATE_FORMAT_FOR_URL);
        }

        // Today is the default end date, which open-ended periods such as 3 and 7 days keep.
        String date_from = "", date_to = df.format(new Date());

        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        // Because Monday is the first day of the week, setting DAY_OF_WEEK to MONDAY stays inside
        // the current Monday to Sunday week; on a Sunday it moves 6 days back rather than 1 day
        // forward.
        cal.setFirstDayOfWeek(Calendar.MONDAY);

        if(period.equals(DATE_TODAY)) {
            date_from = date_to;
        } else if(period.equals(DATE_YESTERDAY)) {
            // Yesterday is both the start and the end.
            cal.add(Calendar.DATE, -1);
            date_to = df.format(cal.getTime());
            date_from = date_to;
        } else if(period.equals(DATE_3_DAYS)) {
            // The range counts today: on the 10th, 3 days runs from the 8th to the 10th and 7 days
            // from the 4th to the 10th.
            cal.add(Calendar.DATE, -2);
            date_from = df.format(cal.getTime());
        } else if(period.equals(DATE_7_DAYS)) {
            cal.add(Calendar.DATE, -6);
            date_from = df.format(cal.getTime());
        } else if(period.equals(DATE_THIS_WEEK)) {
            // On Wednesday the 12th, the week runs from Monday the 10th to Sunday the 16th, which
            // can be in the future.
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            date_from = df.format(cal.getTime());

            cal.add(Calendar.DAY_OF_YEAR, 6);
            date_to = df.format(cal.getTime());
        } else if(period.equals(DATE_PREV_WEEK)) {
            // On any day of the week starting Monday the 10th: one day back gives Sunday the 9th
            // as the end, and six more give Monday the 3rd as the start.
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            cal.add(Calendar.DAY_OF_YEAR, -1);

            date_to = df.format(cal.getTime());

            cal.add(Calendar.DAY_OF_YEAR, -6);
            date_from = df.format(cal.getTime());
        } else if(period.equals(DATE_THIS_MONTH)) {
            // From the 1st, adding the month length minus one lands on the last day; in April that
            // is 1 + 29, the 30th.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            date_from = df.format(cal.getTime());
            cal.add(Calendar.DAY_OF_MONTH, (cal.getActualMaximum(Calendar.DAY_OF_MONTH) - 1));
            date_to = df.format(cal.getTime());
        } else if(period.equals(DATE_PREV_MONTH)) {
            // Going back one day from the 1st lands on the previous month's last day, and
            // getActualMaximum then measures that month. In March of a non-leap year the end is
            // February 28 and 27 days back gives February 1.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.DAY_OF_YEAR, -1);
            date_to = df.format(cal.getTime());

            cal.add(Calendar.DAY_OF_YEAR, -(cal.getActualMaximum(Calendar.DAY_OF_MONTH) - 1));
            date_from = df.format(cal.getTime());
        } else if(period.equals(DATE_THIS_QUARTER)) {
            // Calendar.MONTH is zero-based; May is 4, which selects months 3 to 5, so the quarter
            // runs from April 1 to June 30.
            int cur_quarter_month = cal.get(Calendar.MONTH);

            int sel_month_from = 0, sel_month_to = 2;

            switch (cur_quarter_month){
                case 0:
                case 1:
                case 2:
                    sel_month_from = 0;
                    sel_month_to = 2;
                    break;
                case 3:
                case 4:
                case 5:
                    sel_month_from = 3;
                    sel_month_to = 5;
                    break;
                case 6:
                case 7:
                case 8:
                    sel_month_from = 6;
                    sel_month_to = 8;
                    break;
                case 9:
                case 10:
                case 11:
                    sel_month_from = 9;
                    sel_month_to = 11;
                    break;
            }

            cal.set(Calendar.MONTH, sel_month_from);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            date_from = df.format(cal.getTime());

            // The day of month is already 1 at this point, so moving to the quarter's last month
            // cannot roll over into the month after it before its length is read.
            cal.set(Calendar.MONTH, sel_month_to);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            date_to = df.format(cal.getTime());
        } else if(period.equals(DATE_THIS_YEAR)) {
            // The end is found by going to January 1 of the next year and stepping back one day,
            // which gives December 31 with no leap-year special case.
            cal.set(Calendar.DAY_OF_YEAR, 1);
            date_from = df.format(cal.getTime());

            cal.add(Calendar.YEAR, 1);
            cal.set(Calendar.DAY_OF_YEAR, 1);
            cal.add(Calendar.DATE, -1);

            date_to = df.format(cal.getTime());
        }  else {
            // An unknown code, DATE_FULL_PERIOD among them, clears both dates, including the
            // default of today.
            date_to = date_from = "";
        }

        result.put("date_from", date_from);
        result.put("date_to", date_to);

        return result;
    }
/**
 * Return date period for start and end of it by code number
 *
 * @param id Integer code for period to get
 * @param df DateFormat object for formatting dates (if DateFormat is null, date will be formatted by MM/dd/yyyy)
 * @return HashMap which contains strings which indicates date beginning (date_from) and end (date_to) of required date period
 */
    public HashMap<String, String> getDatePeriodFilter(int id, DateFormat df){

        // Maps dashboard period ids from ParentActivity to period codes. An id with no case here
        // returns null, while DSHBRD_DATE_FULL_PERIOD returns a map holding two empty strings.
        HashMap<String, String> result = null;

        switch (id) {
            case ParentActivity.DSHBRD_DATE_TODAY:
                result = getDatePeriod(DATE_TODAY, df);
                break;
            case ParentActivity.DSHBRD_DATE_YESTERDAY:
                result = getDatePeriod(DATE_YESTERDAY, df);
                break;
            case ParentActivity.DSHBRD_DATE_THIS_WEEK:
                result = getDatePeriod(DATE_THIS_WEEK, df);
                break;
            case ParentActivity.DSHBRD_DATE_PREV_WEEK:
                result = getDatePeriod(DATE_PREV_WEEK, df);
                break;
            case ParentActivity.DSHBRD_DATE_THIS_MONTH:
                result = getDatePeriod(DATE_THIS_MONTH, df);
                break;
            case ParentActivity.DSHBRD_DATE_PREV_MONTH:
                result = getDatePeriod(DATE_PREV_MONTH, df);
                break;
            case ParentActivity.DSHBRD_DATE_FULL_PERIOD:
                result = getDatePeriod(DATE_FULL_PERIOD, df);
                break;
        }

        return result;
    }

}
