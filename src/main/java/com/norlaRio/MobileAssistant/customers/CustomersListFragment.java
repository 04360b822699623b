/*
 * A retained Android fragment that shows a paged list of customers fetched from the current
 * connection, with a filter panel in the sliding menu and sort choices in the options menu. The
 * date period, search text, with-orders flag and sort key are stored through PreferenceController
 * under keys prefixed with the connection id and the fragment tag. refreshData resets paging and
 * checks the connection and login, then loadData turns the filter views and stored sort key into
 * request pairs for the background task GetCustomersList, whose JSON result createList appends to
 * the list and adapter. More pages load when the list is scrolled to its footer or a local
 * broadcast arrives, and a pull-down drag tracked by onTouchRefresh reloads from the first page.
 * On tablets a row click shows the details fragment beside the list; on phones it goes through
 * OnePaneActivity.
 */
package com.norlaRio.MobileAssistant.customers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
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
 * Serves as the touch listener for both the root view and the list, so a downward drag on either
 * one feeds the pull-to-refresh tracking in onTouchRefresh.
 */
public class CustomersListFragment extends Fragment implements View.OnTouchListener{
	
	public Context context;
	public EditText etDateFrom, etDateTo;
	EditText etCustomerSearch;
	Spinner datesSpinner;
	CheckBox chbWithOrders;
	public ListView listView;
	public View loadMoreView;
	GetCustomersList getCustomersList;
	SlidingMenu slidingMenu;
	TextView tvFilterDate;
	
	private View rootView, mRefreshBar;
	private WindowManager mWindowManager;
	private ParentActivity.HintText mHintText;
	private Menu menu;
	
	/**
	 * Each parsed customer is added to this list and to the adapter separately in createList, and
	 * clearData empties both, so the two are kept in step by hand.
	 */
	public ArrayList<CustomerModel> customersList;
	public CustomersListAdapter customersListAdapter;

	/**
	 * Part of every preference key prefix, in the form "<connectId>_customersFragment_", and also
	 * the back stack name and the analytics category for sorting.
	 */
	private final String CURRENT_TAG = "customersFragment";
	/**
	 * Number of the last page requested. refreshData sets it to 0 and loadData increments it
	 * before sending, so the first request after a refresh asks for page 1; the task reads it to
	 * decide on the spinner and on clearing old rows.
	 */
	public int sPage = 0;
	/**
	 * Set true as soon as a fetch starts and back to false only when a page with at least one
	 * customer arrives. While it is true the scroll listener does not call loadData, so after an
	 * empty page, reaching the bottom requests nothing more.
	 */
	public boolean loadingMore = false;
	/**
	 * Total reported by the server in "customers_count", shown in the count label and returned by
	 * getCustomersCount.
	 */
	private int customersCount = 0;
	private static final String GA_MY_NAME = "Customers List Fragment";
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Taken on every attach: a retained instance outlives the activity it was created in
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its list, adapter and paging state across configuration
        // changes; onCreate runs once, while onCreateView inflates a new view each time.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Snapshot of the connection this list was loaded for, compared in onHiddenChanged to spot
        // a connection switch.
        myConnectId = ParentActivity.currentConnect;
        mHintText = ParentActivity.mHintText;
        customersList = new ArrayList<CustomerModel>();
        // context is already set here because onAttach runs before onCreate.
        customersListAdapter = new CustomersListAdapter(context, R.layout.customer_list_row, customersList);
        // Registered once for the retained instance, as onDestroy unregisters it
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
                new IntentFilter("CustomersListFragment.loadData"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) { 
    	rootView = inflater.inflate(R.layout.customer_list_fragment, container, false);
    	rootView.setOnTouchListener(this);
    	mRefreshBar = rootView.findViewById(R.id.refresh_bar);
    	// The sliding menu comes from the activity held statically in ParentActivity; its
    	// secondary menu is replaced with the filter layout, which resetFilterElements then
    	// searches for its views.
    	slidingMenu = ((ParentActivity) ParentActivity.sContext).getSlidingMenu();
    	slidingMenu.setSecondaryMenu(R.layout.customers_filter);
    	tvFilterDate = (TextView) rootView.findViewById(R.id.tvFilterDate);
    	
		// Re-checked on every layout pass: sliding is turned off while the customer details
		// fragment is visible and turned back on otherwise.
		rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
	        @Override
	        public void onLayoutChange(View view, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
	        	CustomerDetailsFragment customerDetailsFragment = (CustomerDetailsFragment) ParentActivity.fm.findFragmentByTag("CustomerDetails");
				if (customerDetailsFragment != null && customerDetailsFragment.isVisible()){
					//disable sliding
		        	slidingMenu.setSlidingEnabled(false);
				}else{
					//enable sliding
		        	slidingMenu.setSlidingEnabled(true);
				}
	        }
	      });
    	// Passing true clears the stored search text and with-orders flag, so a fresh view starts
    	// with those two filters empty while the stored date period is restored.
    	resetFilterElements(true);
        return rootView;
    }

	
	/**
	 * Divides the screen height in dp to get the pull distance. Example: 1280 px at density 2 is
	 * 640 dp, and 640 / 2.5 = 256 dp, which lies inside the 150 to 300 clamp, so the pull must
	 * reach 256 dp.
	 */
	final float BOUNCE_FACTOR = 2.5f;
    /**
     * Starts at 150 but is recomputed on every ACTION_DOWN.
     */
    private float mDistanceToTriggerSyncDp = 150f;

    /**
     * A value of 0 means no drag is being tracked; ACTION_MOVE only scales the bar when this is
     * above 0, and onTouchCancel puts it back to 0.
     */
    private float mScrollStartY = 0;
    private Interpolator mAccelerateInterpolator = new AccelerateInterpolator(1.5f);

    //true once the pull has gone far enough to trigger a refresh
    private boolean mRefreshing = false;
	
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	// The event is consumed only on the move that crosses the trigger distance. Passing true
    	// makes createList select the first row again and reset the details pane once the new data
    	// arrives.
    	if (onTouchRefresh(event)){
    		refreshData(true);
    		return true;
    	}else{
    		return false;
    	}
    }
	
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    // The first task object is built here; loadData replaces it with a new one before each
	    // request.
	    getCustomersList = new GetCustomersList(context);

		listView = ((ListView) rootView.findViewById(android.R.id.list));
		listView.setEmptyView(rootView.findViewById(android.R.id.empty));
		listView.setOnTouchListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
	    LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once and reused: loadData adds it back before each request and onPostExecute
		// removes it when the page arrives.
		loadMoreView = inflater.inflate(R.layout.loadmore, null, false);
		
		// The footer is added before setAdapter because older Android releases reject footers
		// added after an adapter is set.
		listView.addFooterView(loadMoreView);
		listView.setAdapter(customersListAdapter);
		listView.setTextFilterEnabled(true);
		
		listView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				@Override
		    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						ParentActivity.getGaTracker().send(MapBuilder.createEvent("customersFragment",	"CustomersList ItemClick", null, null).build());
					}
					catch (Exception exp) {} //intentionally empty block
					
					listView.setItemChecked(position, true);
					// Tablets show details in a pane next to the list; other devices hand the
					// position to OnePaneActivity.
					if (ParentActivity.isTablet){
						resetViewsCustomers(position);
					}else{
						OnePaneActivity.changeDetailsPage(position, ParentActivity.CUSTOMERS_LIST_FRAGMENT);
					}
				}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			    
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			    
			    // totalItemCount includes the footer view. Example: firstVisibleItem 10 with 8
			    // visible rows gives 18, and with 17 customers plus the footer the total is 18, so
			    // the next page is requested.
			    int lastInScreen = firstVisibleItem + visibleItemCount;
			    //is loadmore reached?
			    if(visibleItemCount > 0){
			    	if( (lastInScreen == totalItemCount) && !(loadingMore) ){
			    		loadData();
			    	}
			    }
			}
		});
		
		// First load uses false so the details pane keeps its current selection.
		refreshData(false);
	}
	
    //on touch refresh bar, true when started refresh
	public boolean onTouchRefresh(MotionEvent event){
		final float scrollCurrentY = event.getY();

        final Resources res = getResources();
        final DisplayMetrics displayMetrics = res.getDisplayMetrics();
        final float mDensity = displayMetrics.density;
        
        switch (event.getAction()) {
        	case MotionEvent.ACTION_DOWN:
                //initialize with 0,starts down slide
        		mRefreshBar.setScaleX(0.0f);
                mScrollStartY = event.getY(0);
                
                // The trigger distance is screen height in dp divided by BOUNCE_FACTOR and clamped
                // to between 150 and 300 dp.
                mDistanceToTriggerSyncDp = Math.max(Math.min(displayMetrics.heightPixels / mDensity / BOUNCE_FACTOR, 300), 150);
            break;

            case MotionEvent.ACTION_MOVE:
                // Tracks the drag only when it moves down from a recorded start, has not already
                // triggered, and the list is empty or its first visible row sits flush with the
                // top. Any other move resets the bar.
                if (scrollCurrentY > mScrollStartY && mScrollStartY > 0 && !mRefreshing && (listView.getChildCount() == 0 ||
                		listView.getChildAt(0).getTop() == 0)) {
	                // Converted to dp so the trigger distance means the same on every density.
	                // Example: a 300 px drag at density 2 is 150 dp.
	                float change = (scrollCurrentY - mScrollStartY) / mDensity;
	                mRefreshBar.setVisibility(View.VISIBLE);

	                if (change > mDistanceToTriggerSyncDp) {
	                    // Once set, later moves fail the !mRefreshing check and go to
	                    // onTouchCancel, so the trigger fires only once per drag.
	                    mRefreshing = true;//refresh
	                    if (mHintText != null){
	                    	mHintText.displayRefreshingAndHideAfterDelay();
	                    }
	                    return true;
                    //not dragged far enough, scale the bar
	                } else {
	                	if (mHintText != null && mHintText.getVisibility() == View.GONE){
		                	mHintText.displaySwipeToRefresh();
		                }
	                    // The ratio stays below 1 here. It is eased by the accelerate curve so the
	                    // bar grows slowly at first. Example: half the distance gives a ratio of
	                    // 0.5, which is 0.125 after easing.
	                    float mScale = change / mDistanceToTriggerSyncDp;
	                    mRefreshBar.setScaleX(mAccelerateInterpolator.getInterpolation(mScale));
	                }


                    break;
                }else{
                    // This also runs on the first move after a trigger, since mRefreshing is then
                    // true, and it resets the bar and the start point.
                    onTouchCancel();
                }

            break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            	onTouchCancel();
            break;
        }
        return false;
	}
	
	/**
	 * Returns the pull state to idle: hint hidden, bar collapsed and gone, no start point, not
	 * refreshing.
	 */
	private void onTouchCancel(){
		if (mHintText != null){
			mHintText.hide();
        }
		mRefreshBar.setScaleX(0f);
        mScrollStartY = 0;
        mRefreshing = false;
        mRefreshBar.setVisibility(View.GONE);
	}
	
	/////////////////=======================FOR POPUP HINT TEXT=======================\\\\\\\\\\\\\\\\\\\\\
	
	@Override
	public void onDetach() {
		super.onDetach();
		// The activity-wide flag is cleared whenever it was set, whether or not a view was removed
		// here.
		if(ParentActivity.mHasHintTextViewBeenAdded) {
			if (mWindowManager != null && mHintText != null){
				mWindowManager.removeView(mHintText);
			}
			ParentActivity.mHasHintTextViewBeenAdded = false;
		}
	}
	
	@Override
    public void onDestroy() {
		// Pairs with the registration in onCreate; it runs before super.onDestroy and is followed
		// by popping the last entry of the activity stack.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
        ParentActivity.activityStacker.removeLast();
    }
	
	
	/**
	 * Stays -1 until onCreate copies the current connection id.
	 */
	private int myConnectId = -1;
	
	//calls when visibility changed
	@Override public void onHiddenChanged(boolean hidden) {
		// On becoming visible the filter layout is put back into the sliding menu and its views
		// are rebound, since resetFilterElements looks them up in whatever the sliding menu
		// currently holds.
		if (!hidden){
			try {
				ParentActivity.getGaTracker().send(MapBuilder.createAppView().set("&cd", GA_MY_NAME).build());
			}
			catch (Exception exp) {} //intentionally empty block
			
			slidingMenu.setSecondaryMenu(R.layout.customers_filter);
			resetFilterElements(false);
			// Coming from the dashboard reloads with the details selection kept; a changed
			// connection reloads and resets the details pane to the first row.
			if (ParentActivity.fromDashboard){
				ParentActivity.fromDashboard = false;
				refreshData(false);
			}
			if (myConnectId != ParentActivity.currentConnect){
				myConnectId = ParentActivity.currentConnect;
				refreshData(true);
			}
		}
	}
	
	/**
	 * Binds the filter panel views from the sliding menu and fills them from stored values. With
	 * onCreate true, the stored search text and with-orders flag are cleared first, so only the
	 * date period carries over into a new view.
	 */
	private void resetFilterElements(boolean onCreate){
		datesSpinner = (Spinner) slidingMenu.findViewById(R.id.dates_spinner);
 		ArrayAdapter<CharSequence> adapter = 
 			     ArrayAdapter.createFromResource(context,
 			           R.array.dates_filter, android.R.layout.simple_spinner_item);
 		adapter.setDropDownViewResource
 			     (android.R.layout.simple_spinner_dropdown_item);
 		datesSpinner.setAdapter(adapter);
 		datesSpinner.setOnItemSelectedListener(onDatesSpinnerClickListener);
 		
 		//define edit texts
 		etDateFrom = (EditText) slidingMenu.findViewById(R.id.etDateFrom);
 		etDateTo = (EditText) slidingMenu.findViewById(R.id.etDateTo);
 		
 		createDateDialogs();
 		
 		PreferenceController prefController = new PreferenceController(context);
 		// Example: for connection 3 the prefix is "3_customersFragment_", so each connection keeps
 		// its own filters.
 		String prefNamePrefix = String.valueOf(ParentActivity.currentConnect) + "_" + CURRENT_TAG + "_";
 		int savedDateItem = prefController.getValueInt(prefNamePrefix + "date_filter");
 		// A negative stored index is treated as no stored choice and falls back to the first
 		// spinner entry.
 		if (savedDateItem > -1){
 			datesSpinner.setSelection(savedDateItem);
 			// Called directly so the date fields and label are filled at once rather than waiting
 			// for the spinner listener.
 			setDate(savedDateItem);
 			// setDate leaves the fields untouched for the custom entry, so the stored custom
 			// strings are written into them here.
 			if (savedDateItem == ParentActivity.DSHBRD_DATE_CUSTOM){
 	 			etDateFrom.setText(prefController.getValue(prefNamePrefix + "date_filter_from"));
 	 			etDateTo.setText(prefController.getValue(prefNamePrefix + "date_filter_to"));
 	 		}
 		}else{
 			datesSpinner.setSelection(0);
 			setDate(0);
 		}
 		
 		//search
 		etCustomerSearch =  (EditText) slidingMenu.findViewById(R.id.etCustomerSearch);
 		// Each text change is stored under the search key and refreshes the filter icon.
 		etCustomerSearch.addTextChangedListener(new TextWatcher() {   
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            	PreferenceController prefController = new PreferenceController(context);
                prefController.setValue(prefNamePrefix + "search_customer_value", String.valueOf(s));
                changeFilterIcon();
            }      
        });
 		// The watcher is already attached, so the setText below writes the value straight back to
 		// preferences and updates the icon.
 		if (onCreate){
 			prefController.setValue(prefNamePrefix + "search_customer_value", "");
 		}
 		etCustomerSearch.setText(prefController.getValue(prefNamePrefix + "search_customer_value"));
 		
 		//with orders
 		chbWithOrders = (CheckBox) slidingMenu.findViewById(R.id.chbWithOrders);
 		// Stores 1 for checked and 0 for unchecked, then refreshes the filter icon.
 		chbWithOrders.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
 			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                int checked = 0;
                if(isChecked){
                	checked = 1;
                }
                PreferenceController prefController = new PreferenceController(context);
                prefController.setValue(prefNamePrefix + "search_with_orders", checked);
                changeFilterIcon();
            }
        });
		if (onCreate)
			prefController.setValue(prefNamePrefix + "search_with_orders", 0);
		int isChecked = prefController.getValueInt(prefNamePrefix + "search_with_orders");
 		// Only ever checks the box; a stored 0 leaves the view in whatever state it already has.
 		if (isChecked == 1){
 			chbWithOrders.setChecked(true);
 		}
	}
	
	/**
	 * Shows the filtered icon when any filter is active, checking search text first, then the
	 * with-orders box, then the date period. It does nothing until onCreateOptionsMenu has stored
	 * a menu containing the filter item.
	 */
	public void changeFilterIcon(){
		if(menu != null && menu.size() != 0 && menu.findItem(R.id.show_filter) != null){
    		boolean changeIcon = false;
    		if (slidingMenu != null){
    	 		//search
    	 		etCustomerSearch =  (EditText) slidingMenu.findViewById(R.id.etCustomerSearch);
    	 		if (etCustomerSearch != null){
    	 			if (etCustomerSearch.getText().toString().length() > 0){
        	 			changeIcon = true;
        	 		}else{
        	 			changeIcon = false;
        	 		}
    	 		}
    	 		
    	 		//with orders
    	 		if (!changeIcon){
        	 		chbWithOrders = (CheckBox) slidingMenu.findViewById(R.id.chbWithOrders);
        	 		if (chbWithOrders != null){
        	 			changeIcon = chbWithOrders.isChecked();
        	 		}
    	 		}
    	 		
    	 		//date filter
    	 		if (!changeIcon){
        			// For an ArrayAdapter the item id equals the position, so this compares the
        			// selected position.
        			datesSpinner = (Spinner) slidingMenu.findViewById(R.id.dates_spinner);
        			if (datesSpinner != null){
        				// The full period counts as the unfiltered date choice. Any other selection
        				// marks the filter icon as active.
        				if ((int) datesSpinner.getSelectedItemId() != ParentActivity.DSHBRD_DATE_FULL_PERIOD){
        					changeIcon = true;
        				}else{
        					changeIcon = false;
        				}
        			}
        		}
    		}
    		
	        if (changeIcon){
	        	menu.findItem(R.id.show_filter).setIcon(getResources().getDrawable(R.drawable.ic_action_filtered));
	        }else{
	        	menu.findItem(R.id.show_filter).setIcon(getResources().getDrawable(R.drawable.ic_action_filter));
	        }
    	}
	}
	
	/**
	 * A period choice updates the date fields and label, stores the choice and refreshes the
	 * filter icon.
	 */
	AdapterView.OnItemSelectedListener onDatesSpinnerClickListener = new AdapterView.OnItemSelectedListener() {
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	    	setDate(position);
	    	saveDateFilter();
	    	changeFilterIcon();
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {
	    }
	};
	
	/**
	 * Asks ParentActivityHelper for the bounds of the period at this position, formatted in the
	 * device date format. A null result leaves both strings empty, so the fields are cleared for
	 * any preset entry. The custom entry keeps whatever dates are already typed.
	 */
	private void setDate(int position){
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		String date_from = "";
		String date_to = "";
		ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
		HashMap<String, String> datePeriod = parentActivityHelper.getDatePeriodFilter(position, dateFormat);
		if (datePeriod != null){
			date_from = datePeriod.get("date_from");
			date_to = datePeriod.get("date_to");
		}
		if (position != ParentActivity.DSHBRD_DATE_CUSTOM){
			etDateFrom.setText(date_from);
			etDateTo.setText(date_to);
		}
		// The label shows the spinner's current text, not a value derived from position.
		tvFilterDate.setText(datesSpinner.getSelectedItem().toString());
	}
	
	/**
	 * Defaults for the picker fields; each click handler overwrites them from the field text
	 * before a dialog opens. Months use Calendar's zero-based numbering, as DatePicker reports
	 * them.
	 */
	int yearFrom = 2013;
	int monthFrom = 1;
	int dayFrom = 1;
	int yearTo = 2025;
	int monthTo = 1;
	int dayTo = 1;
	/**
	 * Stores the picked start date and writes it into the field. A date that differs from the
	 * field text switches the spinner to the custom entry, because a hand-picked date no longer
	 * matches a preset period; the filter is then saved with the new selection.
	 */
	DatePickerDialog.OnDateSetListener dateFromCallBack = new DatePickerDialog.OnDateSetListener() {
	    @Override
	    public void onDateSet(DatePicker view, int year,
	            int monthOfYear, int dayOfMonth) {
	    	yearFrom = year;
	    	monthFrom = monthOfYear;
	    	dayFrom = dayOfMonth;
	    	DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			// monthOfYear is zero-based, which matches what GregorianCalendar expects.
			Date date = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
			String selectedDate = dateFormat.format(date);
			if (!etDateFrom.getText().toString().equals(selectedDate)){
				datesSpinner.setSelection(ParentActivity.DSHBRD_DATE_CUSTOM);
			}
			etDateFrom.setText(selectedDate);
			tvFilterDate.setText(datesSpinner.getSelectedItem().toString());
			saveDateFilter();
	    }
	};
	
	/**
	 * Same steps as the start-date callback, for the end date.
	 */
	DatePickerDialog.OnDateSetListener dateToCallBack = new DatePickerDialog.OnDateSetListener() {
	    @Override
	    public void onDateSet(DatePicker view, int year,
	            int monthOfYear, int dayOfMonth) {
	    	yearTo = year;
	    	monthTo = monthOfYear;
	    	dayTo = dayOfMonth;
	    	DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			Date date = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
			String selectedDate = dateFormat.format(date);
			if (!etDateTo.getText().toString().equals(selectedDate)){
				datesSpinner.setSelection(ParentActivity.DSHBRD_DATE_CUSTOM);
			}
			etDateTo.setText(selectedDate);
			tvFilterDate.setText(datesSpinner.getSelectedItem().toString());
			saveDateFilter();
	    }
	};
	
	/**
	 * Each date field opens a DatePickerDialog seeded from its own text. Text that fails to parse,
	 * such as an empty field, leaves the date at the current time, so the picker opens on today.
	 */
	private void createDateDialogs(){
		
		etDateFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String dateFrom = etDateFrom.getText().toString();
				DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
				Calendar calendar = new GregorianCalendar();
				Date date = new Date();
				try {
					date = dateFormat.parse(dateFrom);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				calendar.setTime(date);
				yearFrom = calendar.get(Calendar.YEAR);
	    		monthFrom = calendar.get(Calendar.MONTH);
	    		dayFrom = calendar.get(Calendar.DAY_OF_MONTH);
				
				DatePickerDialog dialog =  new DatePickerDialog(context, dateFromCallBack, yearFrom, monthFrom, dayFrom);
				dialog.show();
			}
		});
		
		etDateTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String dateTo = etDateTo.getText().toString();
				DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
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
				
				DatePickerDialog dialog =  new DatePickerDialog(context, dateToCallBack, yearTo, monthTo, dayTo);
				dialog.show();
			}
		});
	}
	
	 /**
	  * Any broadcast on "CustomersListFragment.loadData" with a receiverIndex of 0 or more
	  * requests the next page; a missing extra reads as -1 and is ignored.
	  */
	 private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	int receiverIndex = intent.getIntExtra("receiverIndex", -1);
		    	if (receiverIndex > -1){
		    		loadData();
		    	}
		    }
		  };
	
	/**
	 * Lets other screens move the list selection; it does nothing before the list view exists.
	 */
	public void changeItemChecked(int position){
		if (listView != null){
			listView.setItemChecked(position, true);
			listView.smoothScrollToPosition(position);
		}
	}
	
	/**
	 * Stores the selected period position. The custom dates are written only for the custom entry,
	 * so older custom strings stay stored while a preset is chosen.
	 */
	private void saveDateFilter() {
		int currentItemId = (int) datesSpinner.getSelectedItemId();
		PreferenceController prefController = new PreferenceController(context);
		String prefNamePrefix = String.valueOf(ParentActivity.currentConnect) + "_" + CURRENT_TAG + "_";
	    prefController.setValue(prefNamePrefix + "date_filter", currentItemId);
	    if (currentItemId == ParentActivity.DSHBRD_DATE_CUSTOM){
	    	prefController.setValue(prefNamePrefix + "date_filter_from", etDateFrom.getText().toString());
		    prefController.setValue(prefNamePrefix + "date_filter_to", etDateTo.getText().toString());
	    }
	}
	
    /**
     * Set by refreshData and consumed once in createList, which then selects the first row and
     * resets the details pane.
     */
    private boolean refreshRightFragment;
	
	/**
	 * Starts a reload from page 1 for the current connection. A connection that asks for a
	 * password and is not yet in loggedConnections with a nonzero value gets its list cleared and
	 * the login shown instead. A missing or empty connection record clears the list and shows the
	 * no-connections error.
	 */
	public void refreshData(boolean refreshRightFrag) {
		refreshRightFragment = refreshRightFrag;
		myConnectId = ParentActivity.currentConnect;
		sPage = 0;
		DBController dbController = new DBController(context);
		HashMap<String, String> currentConnectDetails = dbController.getConnection(ParentActivity.currentConnect);
		if(currentConnectDetails != null && !currentConnectDetails.isEmpty()){
			if( (Integer.valueOf(currentConnectDetails.get("ask_pass")) == 1) && 
					(!ParentActivity.loggedConnections.containsKey(String.valueOf(ParentActivity.currentConnect)) || 
							ParentActivity.loggedConnections.get(String.valueOf(ParentActivity.currentConnect)) == 0) ){
				clearData();
				ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
	        	parentActivityHelper.showLogin();
	            return;
			}
			loadData();
		}else{
			clearData();
			ConnectionErrors connectionErrors = new ConnectionErrors(context);
	        connectionErrors.showError(ConnectionErrors.NO_CONNECTIONS_FOUND);
		}
	}
	
	/**
	 * Empties the list and adapter and sets the count label to "0". It needs rootView, so it only
	 * works after onCreateView.
	 */
	public void clearData(){
		if (customersList == null){
			customersList = new ArrayList<CustomerModel>();
		}
		if (customersListAdapter == null){
			customersListAdapter = new CustomersListAdapter(context, R.layout.customer_list_row, customersList);
		}	
		customersList.clear();
		customersListAdapter.clear();
		customersListAdapter.notifyDataSetChanged();
		((TextView) rootView.findViewById(R.id.tvCustomersCount)).setText("0");
	}
	
	/**
	 * Requests the next page unless a fetch is already running. Any task that is not running gets
	 * replaced by a new one before execute, because an AsyncTask instance can run only once.
	 */
	public void loadData() {
		if (getCustomersList == null){
			getCustomersList = new GetCustomersList(context);
        }
		if (getCustomersList.getStatus() != GetCustomersList.Status.RUNNING){
			if (getCustomersList.getStatus() == GetCustomersList.Status.FINISHED){
				getCustomersList = new GetCustomersList(context);
			}
			// onPostExecute removes the footer after each page, so it is added back while the next
			// one loads.
			if (listView.getFooterViewsCount() <= 0){
	            listView.addFooterView(loadMoreView);
	        }
			sPage++;
			// Example request: page=2, show, call_function=get_customers, then optional date
			// bounds, search_val and cust_with_orders=1, and always sort_by.
			List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(sPage)));
			nameValuePairs.add(new BasicNameValuePair("show", ParentActivity.SHOW_ITEMS));
			nameValuePairs.add(new BasicNameValuePair("call_function", "get_customers"));
			
			//customers filter
			String dateString;
			// Display-format dates are converted by ParentActivityHelper.convertDate; an empty
			// field sends no bound.
			if (etDateFrom.getText().length() > 0){
				dateString = ParentActivityHelper.convertDate(context, String.valueOf(etDateFrom.getText()));
				nameValuePairs.add(new BasicNameValuePair("customers_from", dateString));
			}
			if (etDateTo.getText().length() > 0){
				dateString = ParentActivityHelper.convertDate(context, String.valueOf(etDateTo.getText()));
				nameValuePairs.add(new BasicNameValuePair("customers_to", dateString));
			}
			if (etCustomerSearch.getText().length() > 0){
				nameValuePairs.add(new BasicNameValuePair("search_val", String.valueOf(etCustomerSearch.getText())));
			}
			if (chbWithOrders.isChecked()){
				nameValuePairs.add(new BasicNameValuePair("cust_with_orders", "1"));
			}
			//sort
			String prefNamePrefix = String.valueOf(ParentActivity.currentConnect) + "_" + CURRENT_TAG + "_";
			PreferenceController prefController = new PreferenceController(context);
			// The sort key is the one onCreateOptionsMenu and onOptionsItemSelected store, with
			// "id" written when no known key was stored.
			nameValuePairs.add(new BasicNameValuePair("sort_by", prefController.getValue(prefNamePrefix + "sort_by")));
			
			getCustomersList = new GetCustomersList(context);
			getCustomersList.execute(nameValuePairs);
		}
	}
	
	/**
	 * Shows the details for a row on tablets. A missing details fragment is added with the
	 * position in its arguments and put on the back stack; an existing one is shown if hidden and
	 * moved to the new row.
	 */
	public void resetViewsCustomers(int position){   	
		FragmentTransaction ft = ParentActivity.fm.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

  		String detailsTag = "CustomerDetails";
  		CustomerDetailsFragment detailsFragment = (CustomerDetailsFragment) ParentActivity.fm.findFragmentByTag(detailsTag);
  		if (detailsFragment == null){
  			detailsFragment = new CustomerDetailsFragment();
  			Bundle args = new Bundle();
			args.putInt("index", position);
			detailsFragment.setArguments(args);
			ft.add(R.id.container_view_layout, detailsFragment, detailsTag);
			ft.addToBackStack(CURRENT_TAG);
  		}else{
  			if(detailsFragment.isHidden()) {
		        ft.show(detailsFragment);
		    }
  			detailsFragment.updateDetailsView(position);
  		}
		
		MenuFragment menuFragment = (MenuFragment) ParentActivity.fm.findFragmentByTag("menuFragment");
		// While the side menu is visible it is hidden and the list container is resized to the
		// menu's width. The transaction is committed in onAnimationEnd, so it runs only after the
		// resize.
		if(menuFragment.isVisible()) {
			ft.hide(menuFragment);

			final View fragmentToAnimate = rootView;
			int sizeW = getActivity().findViewById(R.id.menu_list_fragment).getWidth();
			
			FrameLayout viewParent = (FrameLayout) fragmentToAnimate.getParent();
			ResizeWidthAnimation resizeAnimation = new ResizeWidthAnimation(viewParent, sizeW);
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
		}else{
			ft.commit();
		}
	}

	/**
	 * Reads the total count and the customers array from a page result, turns each array entry
	 * into a CustomerModel with Gson and appends it to both the list and the adapter. It then
	 * tells any details pager adapter on either screen layout about the change.
	 */
	private void createList(JSONObject result) {
		JSONArray customers = null;
		customersCount = 0;
		try {
			if(result.has("customers_count")){
				customersCount = 0;
				// An empty count string gives 0. Otherwise getInt also accepts a numeric string,
				// so "42" and 42 both give 42.
				if (!result.getString("customers_count").trim().equals("")){
					customersCount = result.getInt("customers_count");
				}
			}
			
			if(result.has("customers")){
				customers = result.getJSONArray("customers");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((TextView) rootView.findViewById(R.id.tvCustomersCount)).setText(String.valueOf(customersCount));
		if (customers != null && customers.length() > 0){
			Gson gson = new Gson();
			JSONObject jsonObject;
			String customerInfo;
			CustomerModel customerModel;
			// Rows are appended, so pages build up; old rows are cleared only for the first page
			// in onPostExecute. An entry that fails to read is skipped and the rest still load.
			for (int i = 0 ; i < customers.length() ; i++){
				try {
					jsonObject = customers.getJSONObject(i);
					customerInfo = jsonObject.toString();
					customerModel = gson.fromJson(customerInfo, CustomerModel.class);
					customersList.add(customerModel);
					customersListAdapter.add(customerModel);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reached only when the page had customers, so an empty page leaves loadingMore true.
			loadingMore = false;
		}
		customersListAdapter.notifyDataSetChanged();
		
		CustomerDetailsFragment customerDetailsFragment = (CustomerDetailsFragment) ParentActivity.fm.findFragmentByTag("CustomerDetails");
		if(customerDetailsFragment != null){
			if(customerDetailsFragment.customersPagerAdapter != null){
				customerDetailsFragment.customersPagerAdapter.notifyDataSetChanged();
				// After a refresh that asked for it, the first row is selected and the details
				// pane reloads at index 0.
				if (refreshRightFragment){
					refreshRightFragment = false;
					listView.setItemChecked(0, true);
					listView.smoothScrollToPosition(0);
					customerDetailsFragment.refreshForSort(0);
				}
			}
        }
		if (CustomerDetailsActivity.customersPagerAdapter != null){
			CustomerDetailsActivity.customersPagerAdapter.notifyDataSetChanged();
		}
	}
	
	 public int getCustomersCount(){
		 return customersCount;
	 }
	
	 /**
	  * The menu is kept for changeFilterIcon. The stored sort key checks the matching item; any
	  * other value checks "id" and stores "id", which loadData then sends.
	  */
	 @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
		String prefNamePrefix = String.valueOf(ParentActivity.currentConnect) + "_" + CURRENT_TAG + "_";
		menu.clear();
		inflater.inflate(R.menu.main_w_filter, menu);
        
        PreferenceController prefController = new PreferenceController(context);
        String sortBy = prefController.getValue(prefNamePrefix + "sort_by"); 
        if (sortBy.equals("name")){
        	menu.findItem(R.id.sort_by_name).setChecked(true);
        }else if (sortBy.equals("date")){
        	menu.findItem(R.id.sort_by_date).setChecked(true);
        }else{
        	menu.findItem(R.id.sort_by_id).setChecked(true);
        	prefController.setValue(prefNamePrefix + "sort_by", "id");
        }
        
        super.onCreateOptionsMenu(menu, inflater);
        changeFilterIcon();
    }

    /**
     * The three sort items store their key and reload the current fragment; the parent sort item
     * only logs an analytics event. Each handled item returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	String prefNamePrefix = String.valueOf(ParentActivity.currentConnect) + "_" + CURRENT_TAG + "_";
        String sortName = prefNamePrefix + "sort_by";
        PreferenceController prefController = new PreferenceController(context);
        ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
        switch (item.getItemId()) {
        	case R.id.add_new_connect:
        		Intent intent = new Intent();
				intent.setClass(context, ConnectionConfigActivity.class);
				intent.setAction(ParentActivity.ACTION_ADD);
				startActivity(intent);
                break;
	        case R.id.sort_by:
	        	try {
	        		ParentActivity.getGaTracker().send(MapBuilder.createEvent(CURRENT_TAG,	"Apply Sorting", null, null).build());
				}
				catch (Exception exp) {} //intentionally empty block
	            break;
	        case R.id.sort_by_id:
	        	item.setChecked(true);
	        	prefController.setValue(sortName, "id");
	        	parentActivityHelper.refreshCurrentFragment(true);
	            break;
	        case R.id.sort_by_date:
	        	item.setChecked(true);
	        	prefController.setValue(sortName, "date");
	        	parentActivityHelper.refreshCurrentFragment(true);
	            break;
	        case R.id.sort_by_name:
	        	item.setChecked(true);
	        	prefController.setValue(sortName, "name");
	        	parentActivityHelper.refreshCurrentFragment(true);
	            break;
	        default:
	            return super.onOptionsItemSelected(item); 
        }
        return true;
    }

	/**
	 * Fetches one page off the main thread. It reads and writes the outer fragment's fields, and
	 * onPostExecute runs on the main thread, where it updates the list and footer.
	 */
	private class GetCustomersList extends AsyncTask<List<NameValuePair>, Void, JSONObject> {
	    public Context mContext;
	    private View sProgressBar;
	    
	    /**
	     * The progress bar lookup fails when rootView is not set; the exception is swallowed,
	     * leaving sProgressBar null, and the spinner steps are then skipped.
	     */
	    public GetCustomersList(Context context) {
	        try{
		    	sProgressBar = rootView.findViewById(R.id.progressBar);
		    }catch(Exception e){ } //intentionally blank
	    	mContext = context;
	    }

	    @Override
	    protected void onPreExecute() {
	    	// The full-screen spinner shows only for the first page; later pages rely on the
	    	// footer.
	    	if (sPage == 1){
	    		if(sProgressBar != null){
	    			sProgressBar.setVisibility(View.VISIBLE);
	    		}
	    	}
	    }

	    @Override
	    protected JSONObject doInBackground(List<NameValuePair>... params) {
	        // Set when the fetch starts, so scrolling cannot queue another load until a non-empty
	        // page arrives.
	        loadingMore = true;
	        ConnectionController connectionController = new ConnectionController(1, context);
			return connectionController.getJsonObj(params[0]);
	    }
	    
	    @Override
	    protected void onPostExecute(JSONObject result) {
	    	// Old rows are cleared only after the first page comes back, so they stay on screen
	    	// while a refresh loads.
	    	if (sPage <= 1){
	    		clearData();
	    	}
	    	// A null result adds nothing and leaves loadingMore true.
	    	if (result != null){
		    	createList(result);
	    	}
	    	if (listView.getFooterViewsCount() > 0){
	    		listView.removeFooterView(loadMoreView);
	    	}
	    	if(sProgressBar != null && sProgressBar.getVisibility() == View.VISIBLE){
    			sProgressBar.setVisibility(View.GONE);
    		}
	    }
	}
	
}
