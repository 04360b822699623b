/*
 * Shows a paged, searchable list of products fetched from the current connection, with a
 * pull-down-to-refresh gesture, a filter panel in the sliding menu and sort options in the action
 * bar. onActivityCreated wires up the list and calls refreshData. refreshData resets paging and
 * checks the connection and login, then loadData builds the request from the filter widgets and
 * stored preferences and runs GetProductsList. When that task finishes, createList appends the
 * parsed ProductModel rows and notifies any product detail pagers. Filter and sort state is kept
 * in PreferenceController under keys prefixed with the current connection id and this fragment's
 * tag, and resetFilterElements restores it into the sliding menu. onCreateView must run before
 * onActivityCreated, because createDateDialogs there uses the date fields that resetFilterElements
 * looks up.
 */
package com.norlaRio.MobileAssistant.products;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.norlaRio.MobileAssistant.ConnectionConfigActivity;
import com.norlaRio.MobileAssistant.ConnectionController;
import com.norlaRio.MobileAssistant.DBController;
import com.norlaRio.MobileAssistant.MenuFragment;
import com.norlaRio.MobileAssistant.OnePaneActivity;
import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.ParentActivityHelper;
import com.norlaRio.MobileAssistant.PreferenceController;
import com.norlaRio.MobileAssistant.R;
import com.norlaRio.MobileAssistant.helpers.ConnectionErrors;
import com.norlaRio.MobileAssistant.orders.OrderDetailsFragment;
import com.norlaRio.MobileAssistant.orders.OrdersStatusesDialog;
import com.norlaRio.MobileAssistant.widgets.ResizeWidthAnimation;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for touches on both the root view and the list so a downward drag from the top of the
 * list can start a reload.
 */
public class ProductsListFragment extends Fragment implements View.OnTouchListener {
    private View rootView;
    /**
     * Set in onAttach and used for preferences, database access, dialogs and the adapter
     * throughout the fragment.
     */
    public Context context;
    public ListView listView;

    private final String CURRENT_TAG = "productsFragment";
    private static final String GA_MY_NAME = "Products List Fragment";

    /**
     * createList always fills productsList and this adapter together, and clearData always empties
     * them together.
     */
    public ProductsListAdapter productsListAdapter;
    public ArrayList<ProductModel> productsList;
    /**
     * Set by refreshData and used once by createList, which then selects the first row and asks
     * the details fragment to refresh from it.
     */
    private boolean refreshRightFragment;
    /**
     * Last page requested. refreshData sets it to 0 and loadData adds one before each request, so
     * the first request after a refresh sends page 1. The task shows its progress bar only for
     * page 1 and clears the old rows only when page is at most 1.
     */
    public int page = 0;
    public View loadMoreView;
    /**
     * Set true in doInBackground and cleared by createList only when a response contains at least
     * one product. While it is true, reaching the end of the list does not start another load, so
     * an empty page stops further end-of-list loads.
     */
    public boolean loadingMore = false;
    public int productsCount = 0;
    /**
     * Chooses between the plain product search and the ordered-products search, which also sends
     * date and status filters.
     */
    public boolean searchOrderedProducts = false;

    private WindowManager mWindowManager;
    private ParentActivity.HintText mHintText;
    SlidingMenu slidingMenu;
    Button btnCheckStatuses;
    OrdersStatusesDialog ordersStatusesDialog;
    CheckBox chbSearchId, chbSearchSku, chbSearchName, chbSearchOrderedProducts;
    Switch swSearchOrderedProducts;
    EditText etProductSearch;
    RelativeLayout filtersByDate;
    public EditText etDateFrom, etDateTo;
    Spinner datesSpinner;
    TextView tvFilterDate;
    LinearLayout filterDateLayout;
    /**
     * Overwritten from the date text fields each time a date picker opens, and by the picker
     * callbacks. Months use the zero-based numbering of Calendar and DatePickerDialog.
     */
    int yearFrom = 2025;
    int monthFrom = 1;
    int dayFrom = 1;
    int yearTo = 2025;
    int monthTo = 1;
    int dayTo = 1;
    /**
     * An AsyncTask can execute only once, so loadData replaces this instance after it finishes.
     */
    GetProductsList getProductsList;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Taken on every attach: a retained instance outlives the activity it was created in
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so the loaded list, page and filter
        // state survive, and onCreate runs once for each instance.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        mHintText = ParentActivity.mHintText;
        // Records which connection the list belongs to; onHiddenChanged compares it with the
        // current connection to decide whether to reload.
        myConnectId = ParentActivity.currentConnect;

        productsList = new ArrayList<ProductModel>();
        // context is already set here because onAttach runs before onCreate.
        productsListAdapter = new ProductsListAdapter(context, R.layout.product_list_row, productsList);

        // Any broadcast with this action and a non-negative receiverIndex loads the next page.
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("ProductsListFragment.loadData"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.product_list_fragment, container, false);
        rootView.setOnTouchListener(this);
        // onTouchRefresh needs the refresh bar, so it must be found before any touch arrives.
        mRefreshBar = rootView.findViewById(R.id.refresh_bar);

        slidingMenu = ((ParentActivity) ParentActivity.sContext).getSlidingMenu();
        // The filter widgets live in this secondary menu layout and are found through
        // slidingMenu.findViewById, so it must be set before resetFilterElements runs.
        slidingMenu.setSecondaryMenu(R.layout.products_filter);
        tvFilterDate = ((TextView) rootView.findViewById(R.id.tvFilterDate));
        filterDateLayout = ((LinearLayout) rootView.findViewById(R.id.filterDateLayout));

        // true clears the stored search text and field flags, so a newly created view starts with
        // no search filter.
        resetFilterElements(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onCreate because its constructor looks up the progress bar
        // inside rootView.
        getProductsList = new GetProductsList(context);

        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setEmptyView(rootView.findViewById(android.R.id.empty));
        listView.setOnTouchListener(this);
        // Single choice keeps the product that is open in the details view highlighted.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadMoreView = inflater.inflate(R.layout.loadmore, null, false);
        // The footer is added before setAdapter, which older platform versions require. loadData
        // adds it again when a finished load has removed it.
        listView.addFooterView(loadMoreView);

        listView.setAdapter(productsListAdapter);
        // Enables the list's built-in type-to-filter.
        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ParentActivity.getGaTracker().send(MapBuilder.createEvent(CURRENT_TAG, "ProductsList ItemClick", null, null).build());
                } catch (Exception ignored) {}
                listView.setItemChecked(position, true);
                // On tablets the details open beside the list. Otherwise OnePaneActivity switches
                // to the details page for the same position.
                if (ParentActivity.isTablet) {
                    resetViewsProducts(position);
                } else
                    OnePaneActivity.changeDetailsPage(position, ParentActivity.PRODUCTS_DETAILS_FRAGMENT, 0);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page when the last visible row is the last item, footer included.
                // For example, first 10, visible 8 and total 18 gives 18 == 18, so a load starts.
                // visibleItemCount > 0 skips calls made before any rows are laid out.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((visibleItemCount > 0) && (lastInScreen == totalItemCount)) {
                    if (!loadingMore) {
                        loadData();
                    }
                }
            }
        });

        // Sets the picker listeners on the date fields again; each call replaces the click
        // listener of the same views.
        createDateDialogs();
        // First load for this view; false leaves the details fragment as it is.
        refreshData(false);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
        // Removes the last entry from the shared activityStacker when this fragment is destroyed.
        ParentActivity.activityStacker.removeLast();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, so such broadcasts are ignored. loadData does not reset
            // page, so this appends the next page rather than reloading.
            int receiverIndex = intent.getIntExtra("receiverIndex", -1);
            if (receiverIndex > -1) {
                loadData();
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true, consuming the event, only when the pull distance has passed the threshold.
        // refreshData then reloads from page 1.
        boolean ret = false;
        if (onTouchRefresh(event)) {
            refreshData(false);
            ret = true;
        }
        return ret;
    }

    /**
     * Binds the filter widgets in the sliding menu to preferences under a prefix such as
     * "3_productsFragment_" for connection 3. With onCreate true, the stored search text and field
     * flags are reset before they are read back. The listeners are attached before the values are
     * restored, so restoring also writes the values back and updates the filter icon. It is called
     * from onCreateView and again from onHiddenChanged after the filter layout is set back in the
     * sliding menu.
     */
    public void resetFilterElements(boolean onCreate) {
        PreferenceController prefController = new PreferenceController(context);
        final String prefNamePrefix = ParentActivity.currentConnect + "_"+CURRENT_TAG+"_";
        etProductSearch = (EditText) slidingMenu.findViewById(R.id.etProductSearch);
        etProductSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Saves on every text change, so the search survives switching away and back
                // through onHiddenChanged.
                PreferenceController prefController = new PreferenceController(context);
                prefController.setValue(prefNamePrefix + "search_product_value", String.valueOf(s));
            }
        });
        if (onCreate) {
            prefController.setValue(prefNamePrefix + "search_product_value", "");
        }
        etProductSearch.setText(prefController.getValue(prefNamePrefix + "search_product_value"));

        btnCheckStatuses = (Button) slidingMenu.findViewById(R.id.btnCheckStatuses);
        btnCheckStatuses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Created on first use and reused afterwards.
                if (ordersStatusesDialog == null)
                    ordersStatusesDialog = new OrdersStatusesDialog(context, CURRENT_TAG);
                ordersStatusesDialog.showDialog(btnCheckStatuses);
            }
        });
        // This key uses only the connection id, without the fragment prefix. An empty stored value
        // falls back to the default button label.
        String btn_orders_statuses_name = prefController.getValue("btn_orders_statuses_" + String.valueOf(ParentActivity.currentConnect));
        btnCheckStatuses.setText(btn_orders_statuses_name.equals("") ? getResources().getString(R.string.str_orders_statuses) : btn_orders_statuses_name);

        chbSearchId = (CheckBox) slidingMenu.findViewById(R.id.chbSearchId);
        chbSearchId.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Flags are stored as the integers 1 and 0, and loadData and the restore below
                // read them back the same way.
                int checked = 0;
                if (isChecked) {
                    checked = 1;
                }
                PreferenceController prefController = new PreferenceController(context);
                prefController.setValue(prefNamePrefix + "search_in_products_id", checked);
                changeFilterIcon();
            }
        });
        chbSearchSku = (CheckBox) slidingMenu.findViewById(R.id.chbSearchSku);
        chbSearchSku.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int checked = 0;
                if (isChecked) {
                    checked = 1;
                }
                PreferenceController prefController = new PreferenceController(context);
                prefController.setValue(prefNamePrefix + "search_in_products_sku", checked);
                changeFilterIcon();
            }
        });
        chbSearchName = (CheckBox) slidingMenu.findViewById(R.id.chbSearchName);
        chbSearchName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int checked = 0;
                if (isChecked) {
                    checked = 1;
                }
                PreferenceController prefController = new PreferenceController(context);
                prefController.setValue(prefNamePrefix + "search_in_products_name", checked);
                changeFilterIcon();
            }
        });
        // Runs after the listeners are attached and before the flags are read, so the checks below
        // restore nothing on first creation.
        if (onCreate) {
            prefController.setValue(prefNamePrefix + "search_in_products_id", 0);
            prefController.setValue(prefNamePrefix + "search_in_products_sku", 0);
            prefController.setValue(prefNamePrefix + "search_in_products_name", 0);
        }
        // Boxes are only ever set to checked here; a stored 0 leaves the widget in whatever state
        // it already has.
        int isChecked = prefController.getValueInt(prefNamePrefix + "search_in_products_id");
        if (isChecked == 1) {
            chbSearchId.setChecked(true);
        }
        if (prefController.getValueInt(prefNamePrefix + "search_in_products_sku") == 1) {
            chbSearchSku.setChecked(true);
        }
        if (prefController.getValueInt(prefNamePrefix + "search_in_products_name") == 1) {
            chbSearchName.setChecked(true);
        }

        // The date fields are looked up before createDateDialogs, which attaches picker listeners
        // to exactly these views.
        etDateFrom = (EditText) slidingMenu.findViewById(R.id.etDateFrom);
        etDateTo = (EditText) slidingMenu.findViewById(R.id.etDateTo);
        createDateDialogs();
        filtersByDate = (RelativeLayout) slidingMenu.findViewById(R.id.filters_by_date);

        datesSpinner = (Spinner) slidingMenu.findViewById(R.id.dates_spinner);
        // Spinner positions index the entries of R.array.dates_filter. The same position is passed
        // to setDate and stored as date_filter, and DSHBRD_DATE_CUSTOM marks the entry for
        // hand-picked dates.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.dates_filter, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        datesSpinner.setAdapter(adapter);
        datesSpinner.setOnItemSelectedListener(onDatesSpinnerClickListener);

        // API 14 and later use a Switch and older versions a CheckBox under the same id. Both set
        // searchOrderedProducts, show or hide the date filters and update the filter icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            swSearchOrderedProducts = (Switch) slidingMenu.findViewById(R.id.search_ordered_products);
            swSearchOrderedProducts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    searchOrderedProducts = isChecked;
                    showFiltersByDate();
                    changeFilterIcon();
                }
            });
        }
        else {
            chbSearchOrderedProducts = (CheckBox) slidingMenu.findViewById(R.id.search_ordered_products);
            chbSearchOrderedProducts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    searchOrderedProducts = isChecked;
                    showFiltersByDate();
                    changeFilterIcon();
                }
            });
        }

        // Turns sliding of the menu off whenever the order details fragment is visible and back on
        // otherwise, and checks again on every layout change of the list view.
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                OrderDetailsFragment orderDetailsFragment = (OrderDetailsFragment) ParentActivity.fm.findFragmentByTag("OrderDetails");
                if (orderDetailsFragment != null && orderDetailsFragment.isVisible()) {
                    slidingMenu.setSlidingEnabled(false);
                }
                else {
                    slidingMenu.setSlidingEnabled(true);
                }
            }
        });
        // A negative stored position falls back to the first entry. For the custom entry the typed
        // dates are restored after setDate, because setDate leaves the text fields alone for that
        // position.
        int savedDateItem = prefController.getValueInt(prefNamePrefix + "date_filter");
        if (savedDateItem > -1) {
            datesSpinner.setSelection(savedDateItem);
            setDate(savedDateItem);
            if (savedDateItem == ParentActivity.DSHBRD_DATE_CUSTOM) {
                etDateFrom.setText(prefController.getValue(prefNamePrefix + "date_filter_from"));
                etDateTo.setText(prefController.getValue(prefNamePrefix + "date_filter_to"));
            }
        }
        else {
            datesSpinner.setSelection(0);
            setDate(0);
        }
        // This key must match the one written by showFiltersByDate.
        isChecked = prefController.getValueInt(prefNamePrefix + "search_in_ordred_products");
        if (isChecked == 1) {
            // setChecked calls the listener only when the state changes, so the flag and date
            // filters are also set directly here to cover a widget that is already checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && swSearchOrderedProducts != null) swSearchOrderedProducts.setChecked(true);
            if (chbSearchOrderedProducts != null) chbSearchOrderedProducts.setChecked(true);
            searchOrderedProducts = true;
            showFiltersByDate();
        }
    }

    /**
     * Shows the filtered icon when any of the id, SKU or name boxes or the ordered-products toggle
     * is checked, and stops at the first checked one. The widgets are looked up again in the
     * sliding menu, and the fields are reassigned. It does nothing until onCreateOptionsMenu has
     * stored the menu.
     */
    public void changeFilterIcon() {
        if (menu != null && menu.size() != 0) {
            if (menu.findItem(R.id.show_filter) != null) {
                boolean changeIcon = false;
                if (slidingMenu != null) {
                    chbSearchId = (CheckBox) slidingMenu.findViewById(R.id.chbSearchId);
                    if (chbSearchId != null) {
                        changeIcon = chbSearchId.isChecked();
                    }
                    if (!changeIcon) {
                        chbSearchSku = (CheckBox) slidingMenu.findViewById(R.id.chbSearchSku);
                        if (chbSearchSku != null) {
                            changeIcon = chbSearchSku.isChecked();
                        }
                    }
                    if (!changeIcon) {
                        chbSearchName = (CheckBox) slidingMenu.findViewById(R.id.chbSearchName);
                        if (chbSearchName != null) {
                            changeIcon = chbSearchName.isChecked();
                        }
                    }
                    if (!changeIcon) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            swSearchOrderedProducts = (Switch) slidingMenu.findViewById(R.id.search_ordered_products);
                            if (swSearchOrderedProducts != null) {
                                changeIcon = swSearchOrderedProducts.isChecked();
                            }
                        }
                        else {
                            chbSearchOrderedProducts = (CheckBox) slidingMenu.findViewById(R.id.search_ordered_products);
                            if (chbSearchOrderedProducts != null) {
                                changeIcon = chbSearchOrderedProducts.isChecked();
                            }
                        }
                    }
                }
                if (changeIcon) {
                    menu.findItem(R.id.show_filter).setIcon(getResources().getDrawable(R.drawable.ic_action_filtered));
                }
                else {
                    menu.findItem(R.id.show_filter).setIcon(getResources().getDrawable(R.drawable.ic_action_filter));
                }

            }
        }
    }

    //============================================================
    //	<editor-folder defaultstate="collapsed" desc="Refresh/loading block">
    //============================================================

    private float mScrollStartY = 0;
    private View mRefreshBar;
    private Interpolator mAccelerateInterpolator = new AccelerateInterpolator(1.5f);
    private float mDistanceToTriggerSyncDp = 150f;
    private boolean mRefreshing = false;

    /**
     * Tracks a downward drag from the top of the list. The threshold in dp is the screen height in
     * dp divided by 2.5 and clamped to 150 to 300. For example, 1920 px at density 3 gives 640 dp,
     * then 256 dp, while 480 px at density 1.5 gives 320 dp, then 128 dp, which is raised to 150.
     * It returns true once per gesture, when the threshold is first passed.
     */
    public boolean onTouchRefresh(MotionEvent event ) {
        float scrollCurrentY = event.getY();
        boolean ret = false;
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final float density = metrics.density;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Starts each gesture with an empty bar and records the start point. The threshold
                // is recomputed here, so it follows the current screen metrics.
                mRefreshBar.setScaleX(0);
                mScrollStartY = event.getY(0);
                mDistanceToTriggerSyncDp = Math.max(Math.min(metrics.heightPixels / density / 2.5f, 300), 150);
                break;
            case MotionEvent.ACTION_UP:
                onTouchCancel();
                break;
            case MotionEvent.ACTION_CANCEL:
                onTouchCancel();
                break;
            case MotionEvent.ACTION_MOVE:
                // Cancels when the finger is not below its start point, when no start is recorded,
                // after a refresh has already fired, or when the list is not scrolled to its top
                // (first row's top is not 0). After a trigger, the next move cancels and sets the
                // start to 0, so later moves keep cancelling until the next ACTION_DOWN.
                if (scrollCurrentY <= mScrollStartY || mScrollStartY <= 0 || mRefreshing
                        || (listView.getChildCount() > 0
                        && listView.getChildAt(0).getTop() != 0)) {
                    onTouchCancel();

                } else {
                    // Pixel distance is converted to dp so the threshold means the same physical
                    // length at any density.
                    final float distance = (scrollCurrentY - mScrollStartY) / density;
                    mRefreshBar.setVisibility(View.VISIBLE);
                    if (distance > mDistanceToTriggerSyncDp) {
                        mRefreshing = true;

                        if (mHintText != null) {
                            mHintText.displayRefreshingAndHideAfterDelay();
                        }
                        ret = true;
                        break;

                    } else {
                        // The swipe hint is shown only while no hint is visible, so the refreshing
                        // hint is not replaced.
                        if (mHintText != null && mHintText.getVisibility() == View.GONE) {
                            mHintText.displaySwipeToRefresh();
                        }
                        // The bar grows from 0 to full width as distance approaches the threshold,
                        // accelerated so it fills faster near the end. For example, half the
                        // distance gives 0.5^3 = 0.125 of full width.
                        mRefreshBar.setScaleX(mAccelerateInterpolator.getInterpolation(
                                distance / mDistanceToTriggerSyncDp));
                    }
                }
                break;
        }
        return ret;
    }

    /**
     * Resets every piece of gesture state. Setting the start to 0 is what blocks further move
     * handling until the next ACTION_DOWN.
     */
    private void onTouchCancel() {
        if (mHintText != null) {
            mHintText.hide();
        }
        mRefreshBar.setScaleX(0);
        mScrollStartY = 0;
        mRefreshing = false;
        mRefreshBar.setVisibility(View.GONE);
    }

    //============================================================
    //	</editor-folder>
    //============================================================

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the shared flag so the hint view can be added again later. The view is removed
        // only when both the window manager and the hint are set.
        if (ParentActivity.mHasHintTextViewBeenAdded) {
            if (mWindowManager!= null && mHintText!= null) {
                mWindowManager.removeView(mHintText);
            }
            ParentActivity.mHasHintTextViewBeenAdded = false;
        }
    }

    /**
     * A spinner choice recomputes the date fields and then persists the choice.
     */
    AdapterView.OnItemSelectedListener onDatesSpinnerClickListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            setDate(position);
            saveDateFilter();
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * For an ArrayAdapter the item id equals the position, so the stored value can be passed
     * straight back to setSelection on restore. For the custom entry the typed dates are stored as
     * well.
     */
    private void saveDateFilter() {
        PreferenceController prefController = new PreferenceController(context);
        final String prefNamePrefix = ParentActivity.currentConnect + "_"+CURRENT_TAG+"_";
        int currentItemId = (int)datesSpinner.getSelectedItemId();
        prefController.setValue(prefNamePrefix + "date_filter", currentItemId);
        if (currentItemId == ParentActivity.DSHBRD_DATE_CUSTOM) {
            prefController.setValue(prefNamePrefix + "date_filter_from", etDateFrom.getText().toString());
            prefController.setValue(prefNamePrefix + "date_filter_to", etDateTo.getText().toString());
        }
    }

    /**
     * Shows or hides both the date section of the filter panel and the date label above the list,
     * and stores 1 or 0 under the key that resetFilterElements reads back. Each view is looked up
     * when its field is still null.
     */
    public void showFiltersByDate() {
        PreferenceController prefController = new PreferenceController(context);
        final String prefNamePrefix = ParentActivity.currentConnect + "_"+CURRENT_TAG+"_";
        if (filtersByDate == null) {
            filtersByDate = (RelativeLayout) slidingMenu.findViewById(R.id.products_filters_by_date);
        }
        if (filterDateLayout == null) {
            filterDateLayout = ((LinearLayout) rootView.findViewById(R.id.filterDateLayout));
        }
        if (searchOrderedProducts) {
            filtersByDate.setVisibility(View.VISIBLE);
            filterDateLayout.setVisibility(View.VISIBLE);
            prefController.setValue((prefNamePrefix + "search_in_ordred_products"), 1);
        }
        else {
            filtersByDate.setVisibility(View.GONE);
            filterDateLayout.setVisibility(View.GONE);
            prefController.setValue((prefNamePrefix + "search_in_ordred_products"), 0);
        }
    }

    /**
     * Connection the list was last loaded for; -1 until onCreate copies the current one.
     */
    int myConnectId = -1;
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            try {
                ParentActivity.getGaTracker().send(MapBuilder.createAppView().set("&cd", GA_MY_NAME).build());
            } catch (Exception ignored) {}
            slidingMenu.setSecondaryMenu(R.layout.products_filter);
            resetFilterElements(false);
            if (ParentActivity.fromDashboard) {
                ParentActivity.fromDashboard = false;
                refreshData(false);
            }
            if (myConnectId != ParentActivity.currentConnect) {
                myConnectId = ParentActivity.currentConnect;
                refreshData(true);
            }
        }
    }

    /**
     * Asks ParentActivityHelper for the date range of the chosen entry, formatted with the device
     * date format. A null result leaves both dates empty. The custom entry keeps whatever dates
     * the fields already hold.
     */
    private void setDate(int position) {
        final java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        String date_from = "";
        String date_to = "";
        ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
        HashMap<String, String> datePeriod = parentActivityHelper.getDatePeriodFilter(position, dateFormat);
        if (datePeriod != null) {
            date_from = datePeriod.get("date_from");
            date_to = datePeriod.get("date_to");
        }
        if (position != ParentActivity.DSHBRD_DATE_CUSTOM) {
            etDateFrom.setText(date_from);
            etDateTo.setText(date_to);
        }
        // The label above the list shows the spinner's current text rather than the dates.
        tvFilterDate.setText(datesSpinner.getSelectedItem().toString());
    }

    /**
     * Each tap parses the field with the device date format. Empty or unparsable text raises
     * ParseException and leaves the date as now, so the picker opens on today. The year, month and
     * day are kept in the fields before the picker is shown.
     */
    private void createDateDialogs() {
        etDateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dateFrom = etDateFrom.getText().toString();
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
                Calendar calendar = new GregorianCalendar();
                Date date = new Date();
                try {
                    date = dateFormat.parse(dateFrom);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                calendar.setTime(date);
                yearFrom = calendar.get(Calendar.YEAR);
                monthFrom =  calendar.get(Calendar.MONTH);
                dayFrom = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog d = new DatePickerDialog(context, dateFromCallBack,
                        yearFrom, monthFrom, dayFrom);
                d.show();
            }
        });
        etDateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dateTo = etDateTo.getText().toString();
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
                Calendar calendar = new GregorianCalendar();
                Date date = new Date();
                try {
                    date = dateFormat.parse(dateTo);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                calendar.setTime(date);
                yearTo = calendar.get(Calendar.YEAR);
                monthTo = calendar.get(Calendar.MONTH);
                dayTo = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog d = new DatePickerDialog(context, dateToCallBack,
                        yearTo, monthTo, dayTo);
                d.show();
            }
        });
    }

    /**
     * The picked date is formatted the same way as the field. If it differs from the current text,
     * the spinner switches to the custom entry; picking the same date keeps the current preset.
     * The field, the label and the stored filter are then updated.
     */
    DatePickerDialog.OnDateSetListener dateFromCallBack = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yearFrom = year;
            monthFrom = monthOfYear;
            dayFrom = dayOfMonth;
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            Date date = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
            String dateString = dateFormat.format(date);
            if (!etDateFrom.getText().toString().equals(dateString)) {
                datesSpinner.setSelection(ParentActivity.DSHBRD_DATE_CUSTOM);
            }
            etDateFrom.setText(dateString);
            tvFilterDate.setText(datesSpinner.getSelectedItem().toString());
            saveDateFilter();
        }
    };
    /**
     * Same steps as dateFromCallBack, applied to the end date.
     */
    DatePickerDialog.OnDateSetListener dateToCallBack = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yearTo = year;
            monthTo = monthOfYear;
            dayTo = dayOfMonth;
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            Date date = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
            String dateString = dateFormat.format(date);
            if (!etDateTo.getText().toString().equals(dateString)) {
                datesSpinner.setSelection(ParentActivity.DSHBRD_DATE_CUSTOM);
            }
            etDateTo.setText(dateString);
            tvFilterDate.setText(datesSpinner.getSelectedItem().toString());
            saveDateFilter();
        }
    };

    /**
     * Highlights and scrolls to a row. It does nothing before onActivityCreated has set up the
     * list.
     */
    public void changeItemChecked (int position) {
        if (listView != null) {
            listView.setItemChecked(position, true);
            listView.smoothScrollToPosition(position);
        }
    }


    /**
     * Starts over from page 0. With no stored connection it clears the list and shows an error. If
     * the connection has ask_pass set to 1 and is missing from loggedConnections or marked 0
     * there, it clears the list and shows the login. Otherwise it loads page 1. ask_pass must hold
     * an integer string, or Integer.valueOf throws.
     */
    public void refreshData(boolean refreshRightFrag) {
        refreshRightFragment = refreshRightFrag;
        myConnectId = ParentActivity.currentConnect;
        page = 0;
        DBController dbController = new DBController(context);
        HashMap<String, String> currentConnectDetails = dbController.getConnection(ParentActivity.currentConnect);
        if (currentConnectDetails == null || currentConnectDetails.isEmpty()) {
            clearData();
            new ConnectionErrors(context).showError(ConnectionErrors.NO_CONNECTIONS_FOUND);
        } else {
            if (Integer.valueOf(currentConnectDetails.get("ask_pass")) == 1 &&
                    (!ParentActivity.loggedConnections.containsKey(String.valueOf(ParentActivity.currentConnect)) ||
                            ParentActivity.loggedConnections.get(String.valueOf(ParentActivity.currentConnect)) == 0)) {
                clearData();
                ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
                parentActivityHelper.showLogin();
            } else {
                loadData();
            }
        }
    }

    /**
     * Rebuilds the list or adapter when either is null, then empties both and shows a count of 0.
     */
    public void clearData() {
        if (productsList == null) {
            productsList = new ArrayList<ProductModel>();
        }
        if (productsListAdapter == null) {
            productsListAdapter = new ProductsListAdapter(context, R.layout.product_list_row, productsList);
        }
        productsList.clear();
        productsListAdapter.clear();
        productsListAdapter.notifyDataSetChanged();
        ((TextView)rootView.findViewById(R.id.tvProductsCount)).setText("0");
    }
    /**
     * Allows one request at a time: a running task makes this return without changing page, and a
     * finished task is replaced because an AsyncTask runs only once. The footer is added back when
     * the last finished load removed it.
     */
    public void loadData() {
        if (getProductsList == null) {
            getProductsList = new GetProductsList(context);
        }
        if (getProductsList.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        if (getProductsList.getStatus() == AsyncTask.Status.FINISHED) {
            getProductsList = new GetProductsList(context);
        }
        if (listView.getFooterViewsCount() <= 0) {
            listView.addFooterView(loadMoreView);
        }
        // After refreshData sets page to 0, this makes the first request send page=1 and each
        // further call send the next page.
        page = page + 1;

        String params = "";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
        nameValuePairs.add(new BasicNameValuePair("show", ParentActivity.SHOW_ITEMS));
        // The ordered-products search adds a date range converted by
        // ParentActivityHelper.convertDate and the order statuses stored for the connection. Empty
        // statuses or the text "null" are left out.
        if (searchOrderedProducts) {
            nameValuePairs.add(new BasicNameValuePair("call_function", "search_products_ordered"));
            if (etDateFrom.getText().length() > 0) {
                String dateString = ParentActivityHelper.convertDate(context, String.valueOf(etDateFrom.getText()));
                nameValuePairs.add(new BasicNameValuePair("products_from", dateString));
            }
            if (etDateTo.getText().length() > 0) {
                String dateString = ParentActivityHelper.convertDate(context, String.valueOf(etDateTo.getText()));
                nameValuePairs.add(new BasicNameValuePair("products_to", dateString));
            }
            DBController dbController = new DBController(context);
            String ordersStatuses = dbController.getValue("order_statuses", ParentActivity.currentConnect).trim();
            if (ordersStatuses.length() > 0 && ordersStatuses != null && !ordersStatuses.equals("null")) {
                nameValuePairs.add(new BasicNameValuePair("statuses", ordersStatuses));
            }
        }
        else {
            nameValuePairs.add(new BasicNameValuePair("call_function", "search_products"));
        }
        if (etProductSearch.getText().length() > 0) {
            nameValuePairs.add(new BasicNameValuePair("val", String.valueOf(etProductSearch.getText())));
        }
        // Field flags are joined with a trailing pipe. For example, id and name give
        // "pr_id|pr_name|", and with no box checked an empty params value is still sent.
        if (chbSearchId.isChecked()) {
            params += "pr_id|";
        }
        if (chbSearchSku.isChecked()) {
            params += "pr_sku|";
        }
        if (chbSearchName.isChecked()) {
            params += "pr_name|";
        }
        nameValuePairs.add(new BasicNameValuePair("params", params));

        final String prefNamePrefix = ParentActivity.currentConnect + "_"+CURRENT_TAG+"_";
        PreferenceController prefController = new PreferenceController(context);
        // The sort key is "id" or "name" as written by the options menu. onCreateOptionsMenu
        // writes "id" when nothing else is stored.
        nameValuePairs.add(new BasicNameValuePair("sort_by", prefController.getValue(prefNamePrefix + "sort_by")));

        getProductsList.execute(nameValuePairs);
    }

    /**
     * On tablets, adds the details fragment with the row index and a back stack entry when it does
     * not exist, or shows and updates the existing one. If the menu fragment is visible, it is
     * hidden and a zero-duration ResizeWidthAnimation runs on the list's parent with the menu
     * list's width. The transaction is committed only when that animation ends. A fragment tagged
     * menuFragment must exist.
     */
    public void resetViewsProducts(int position) {
        final FragmentTransaction ft = ParentActivity.fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,R.anim.slide_in_left , R.anim.slide_out_right);

        ProductDetailsFragment detailsFragment;
        final String detailsTag = "ProductDetails";
        detailsFragment = (ProductDetailsFragment)ParentActivity.fm.findFragmentByTag(detailsTag);
        if (detailsFragment == null) {
            detailsFragment = new ProductDetailsFragment();
            Bundle args = new Bundle();
            args.putInt("index", position);
            detailsFragment.setArguments(args);
            ft.add(R.id.container_view_layout, detailsFragment, detailsTag);
            ft.addToBackStack(CURRENT_TAG);
        }
        else {
            if (detailsFragment.isHidden()) {
                ft.show(detailsFragment);
            }
            detailsFragment.updateDetailsView(position, 0, false);
        }
        MenuFragment menuFragment = (MenuFragment) ParentActivity.fm.findFragmentByTag("menuFragment");
        if (menuFragment.isVisible()) {
            ft.hide(menuFragment);
            int fragmentWidth = getActivity().findViewById(R.id.menu_list_fragment).getWidth();
            FrameLayout viewParent = (FrameLayout)rootView.getParent();
            ResizeWidthAnimation resizeAnimation = new ResizeWidthAnimation(viewParent, fragmentWidth);
            resizeAnimation.setDuration(0);
            resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    ft.commit();
                }
            });
            viewParent.startAnimation(resizeAnimation);
        }
        else {
            ft.commit();
        }
    }

    /**
     * Fetches one page of products off the UI thread, with the request pairs built by loadData as
     * its single argument.
     */
    private class GetProductsList extends AsyncTask<List<NameValuePair>, Void, JSONObject> {
        public Context mContext;
        private View sProgressBar;

        public GetProductsList(Context context) {
            try {
                // If rootView is not yet set, the exception is swallowed and the progress bar
                // stays null, so it is never shown.
                sProgressBar = rootView.findViewById(R.id.progressBar);
            } catch (Exception ignored) {}
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Only the first page shows the full progress bar; later pages rely on the load-more
            // footer.
            if (page == 1 && sProgressBar != null) sProgressBar.setVisibility(View.VISIBLE);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected JSONObject doInBackground(List<NameValuePair>... params) {
            loadingMore = true;
            // Runs on a worker thread; the request itself is made by
            // ConnectionController.getJsonObj.
            ConnectionController connectionController = new ConnectionController(1, context);
            return connectionController.getJsonObj(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Old rows are cleared only when the first page's response arrives, so the previous
            // list stays visible during a reload. A null result on page 1 leaves the list empty.
            if (page <= 1) {
                clearData();
            }
            if (result != null) {
                createList(result);
            }
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(loadMoreView);
            }
            if (sProgressBar != null && sProgressBar.getVisibility() == View.VISIBLE) {
                sProgressBar.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A blank products_count gives 0, and an absent one keeps the previous count. A JSONException
     * while reading the count also skips reading the product array, since both are in one try.
     * Each entry is turned into a ProductModel by Gson, and an entry that throws JSONException is
     * skipped. Afterwards the adapter and any product detail pagers are notified.
     */
    private void createList(JSONObject result) {
        if (result != null) {
            JSONArray productList = null;
            try {
                if (result.has("products_count")) {
                    productsCount = 0;
                    if (!result.getString("products_count").trim().equals("")) {
                        productsCount = result.getInt("products_count");
                    }
                }
                if (result.has("products")) {
                    productList = result.getJSONArray("products");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            TextView tvProductsCount = ((TextView)rootView.findViewById(R.id.tvProductsCount));
            tvProductsCount.setText(String.valueOf(productsCount));
            if ((productList != null) && (productList.length() > 0)) {
                Gson gson = new Gson();
                for (int i = 0; i < productList.length(); i++) {
                    try {
                        String product = productList.getJSONObject(i).toString();
                        ProductModel productModel = gson.fromJson(product, ProductModel.class);
                        productsList.add(productModel);
                        productsListAdapter.add(productModel);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                loadingMore = false;
            }
            productsListAdapter.notifyDataSetChanged();
            ProductDetailsFragment productDetailsFragment = (ProductDetailsFragment) ParentActivity.fm.findFragmentByTag("ProductDetails");
            if (productDetailsFragment != null && productDetailsFragment.productsPagerAdapter != null) {
                productDetailsFragment.productsPagerAdapter.notifyDataSetChanged();
                // Consumed once: the first row is selected and scrolled to, and the details
                // fragment is told to refresh from index 0.
                if (refreshRightFragment) {
                    refreshRightFragment = false;
                    listView.setItemChecked(0, true);
                    listView.smoothScrollToPosition(0);
                    productDetailsFragment.refreshForSort(0);
                }
            }
            // Also notifies the static pager adapter used by ProductDetailsActivity when it is
            // set.
            if (ProductDetailsActivity.productsPagerAdapter != null) {
                ProductDetailsActivity.productsPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    public int getProductsCount() {
        return productsCount;
    }

    /**
     * Kept so changeFilterIcon can update the filter icon after the menu exists.
     */
    private Menu menu;

    /**
     * Clears the menu before inflating it, so repeated calls do not duplicate items. Date sorting
     * is hidden for products. Any stored sort other than "name", including none, checks id and
     * writes "id", so loadData always sends one of the two.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        final String prefNamePrefix = ParentActivity.currentConnect + "_"+CURRENT_TAG+"_";
        menu.clear();
        inflater.inflate(R.menu.main_w_filter, menu);
        menu.findItem(R.id.sort_by_date).setVisible(false);
        PreferenceController prefController = new PreferenceController(context);
        if (prefController.getValue(prefNamePrefix + "sort_by").equals("name")) {
            menu.findItem(R.id.sort_by_name).setChecked(true);
        }
        else {
            menu.findItem(R.id.sort_by_id).setChecked(true);
            prefController.setValue(prefNamePrefix + "sort_by", "id");
        }
        super.onCreateOptionsMenu(menu, inflater);
        changeFilterIcon();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PreferenceController prefController = new PreferenceController(context);
        final String prefNamePrefix = ParentActivity.currentConnect + "_"+CURRENT_TAG+"_";
        String sortName = prefNamePrefix + "sort_by";
        ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.add_new_connect:
                Intent intent = new Intent();
                intent.setClass(context, ConnectionConfigActivity.class);
                intent.setAction(ParentActivity.ACTION_ADD);
                startActivity(intent);
                break;
            case R.id.sort_by:
                try {
                    ParentActivity.getGaTracker().send(MapBuilder.createEvent(CURRENT_TAG, "Apply Sorting", null, null).build());
                } catch (Exception ignored) {}
                break;
            case R.id.sort_by_id:
                item.setChecked(true);
                prefController.setValue(sortName, "id");
                parentActivityHelper.refreshCurrentFragment(true);
                break;
            case R.id.sort_by_name:
                item.setChecked(true);
                prefController.setValue(sortName, "name");
                parentActivityHelper.refreshCurrentFragment(true);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

}
