/*
 * Shows one order inside a pager of order pages: the page's position (index) picks a row from
 * whichever order list sits on the left, either the orders list or a customer's orders, and that
 * row supplies the order id. loadData starts a Timer that polls getOrderId; while no id is
 * available it shows a waiting message and broadcasts to the owning list to load more, and once an
 * id appears makeRequest runs an AsyncTask that fetches one page of the order. createList fills
 * the info tabs from the first page and appends products, while scrolling to the end or a matching
 * "OrderDetailsPage.loadData" broadcast starts the poll again for the next page. Tapping a product
 * opens product details beside the list on tablets or through OnePaneActivity on phones. The
 * fields page, loadingMore and timer are touched by the UI thread, the timer thread and the
 * request task.
 */
package com.norlaRio.MobileAssistant.orders;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.norlaRio.MobileAssistant.ConnectionController;
import com.norlaRio.MobileAssistant.DetailsInfoAdapter;
import com.norlaRio.MobileAssistant.OnePaneActivity;
import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.ParentActivityHelper;
import com.norlaRio.MobileAssistant.R;
import com.norlaRio.MobileAssistant.customers.CustomerDetailsActivity;
import com.norlaRio.MobileAssistant.customers.CustomerDetailsFragment;
import com.norlaRio.MobileAssistant.customers.CustomerDetailsPage;
import com.norlaRio.MobileAssistant.customers.CustomerOrderModel;
import com.norlaRio.MobileAssistant.products.ProductDetailsActivity;
import com.norlaRio.MobileAssistant.products.ProductDetailsFragment;
import com.norlaRio.MobileAssistant.widgets.ResizeWidthAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTabChangeListener so setupTabs can register the fragment itself as the listener of
 * its TabHost.
 */
public class OrderDetailsPage extends Fragment implements
		TabHost.OnTabChangeListener {
	
	/**
	 * Bundle key holding the page position, which onActivityCreated reads into index.
	 */
	public static final String ARG_OBJECT = "object";
	/**
	 * Tab with an empty indicator that is hidden at once; highlighting its index serves as "no tab
	 * open" when the touch listener collapses a tab's content.
	 */
	private static final String TAB_HIDDEN = "Tab_Hidden";
	/**
	 * Each *_INDEX must match the order in which setupTabs calls addTab, since getChildAt uses
	 * these values to reach the indicator views.
	 */
	private static final int TAB_HIDDEN_INDEX = 0;
	private static final String TAB_MAIN_INFO = "Tab_Main_Info";
	private static final int TAB_MAIN_INFO_INDEX = 1;
	private static final String TAB_DISCOUNTS = "Tab_Discounts";
	private static final int TAB_DISCOUNTS_INDEX = 2;
	private static final String TAB_SHIPPING = "Tab_Shipping";
	private static final int TAB_SHIPPING_INDEX = 3;
	private static final String TAB_BILLING = "Tab_Billing";
	private static final int TAB_BILLING_INDEX = 4;
	/**
	 * Position of this page in its pager; it is also the row read from the left-hand order list in
	 * getOrderId and the value a broadcast must carry in receiverIndex to reach this page.
	 */
	private int index;
	private Context context;
	private TabHost mTabHost;
	/**
	 * Read from the static ParentActivity.fm when the instance is constructed, so it holds
	 * whatever manager was set at that moment.
	 */
	private FragmentManager _fm = ParentActivity.fm;
	public View rootView;
	public ListView lvOrderProductsList;
	public View loadMoreView;
	private ArrayList<OrderProductModel> orderProductsList;
	public OrderProductsListAdapter orderProductsListAdapter;
	/**
	 * Stays -1 until a response carries o_products_count, so callers of getOrderProductsCount can
	 * tell "not loaded" from zero products.
	 */
	private int mOrderProductsCount = -1;
	
	private String CURRENT_TAG = "OrderDetails";

	/**
	 * Number of the last page requested; makeRequest increments it before sending, so 0 means
	 * nothing requested yet and 1 marks the first response, the only one that fills the info tabs.
	 */
	private int page = 0;
	/**
	 * Gate for the scroll listener: true allows one more load, it turns false as soon as a load
	 * starts and returns to true only when a page comes back full.
	 */
	private boolean loadingMore = true;
	TextView waitingForList;
	RelativeLayout loader;

	/**
	 * Replaced on every loadData call; cancelled by GetOrderIdThread.cancel and by onDestroy.
	 */
	Timer timer;
	GetOrderIdThread timerTask;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Taken on every attach: a retained instance outlives the activity it was created in
		context = activity;
	}

	/**
	 * Retains the instance across configuration changes so the product list, page counter and
	 * timer survive, and listens for "OrderDetailsPage.loadData" broadcasts that restart loading
	 * when their receiverIndex matches this page.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		setHasOptionsMenu(true);
		// Registered once for the retained instance, as onDestroy unregisters it
		LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
			      new IntentFilter("OrderDetailsPage.loadData"));
	}

	/**
	 * Only inflates the layout and builds the tabs; the product list is wired later in
	 * onActivityCreated.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		rootView = inflater
				.inflate(R.layout.order_page, container, false);
		waitingForList = (TextView) rootView
				.findViewById(R.id.waiting_for_list);
		loader = (RelativeLayout) rootView.findViewById(R.id.loader);
	    mTabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
	    setupTabs();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ParentActivity.activity.getActionBar().setDisplayHomeAsUpEnabled(true);

		// The fragment must be created with an arguments Bundle holding ARG_OBJECT.
		index = getArguments().getInt(ARG_OBJECT);
		
		// define pagination start page
		page = 0;
		// Starting with true lets the first scroll callback trigger the initial load.
		loadingMore = true;

		// List Select
		lvOrderProductsList = (ListView) rootView
				.findViewById(android.R.id.list);
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is added before setAdapter, since ListView before KitKat accepts footers only
		// before the adapter is set. It also keeps totalItemCount at 1 or more while the list is
		// empty, so the onScroll check can pass and start the first load.
		loadMoreView = layoutInflater.inflate(R.layout.loadmore, null, false);
		lvOrderProductsList.addFooterView(loadMoreView);

		orderProductsList = new ArrayList<OrderProductModel>();
		orderProductsListAdapter = new OrderProductsListAdapter(context,
				R.layout.product_list_row, orderProductsList);
		lvOrderProductsList.setAdapter(orderProductsListAdapter);
		lvOrderProductsList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						// Tracker exceptions are swallowed so they don't stop the click from
						// opening the product.
						try {
							// Send event to Google Analytics
							ParentActivity.getGaTracker().send(MapBuilder.createEvent(CURRENT_TAG,
									"Order ProductsList ItemClick", null, null)
									.build());
						} catch (Exception e) {

						}

						// Tablets open product details in this activity; phones let
						// OnePaneActivity switch pages, passing the clicked position and this
						// order's index.
						if (ParentActivity.isTablet) {
							resetViewsOrders(position, index, false);
						} else {
							OnePaneActivity.changeDetailsPage(position,
									ParentActivity.ORDERS_DETAILS_FRAGMENT, index);
						}
					}
				});

		lvOrderProductsList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: 20 products plus the footer give totalItemCount 21; with rows 12 to 20
				// on screen, 12 + 9 = 21 and a load is due.
				if(totalItemCount > 0 && ((firstVisibleItem + visibleItemCount) == totalItemCount)){
					if (loadingMore) {
						// Cleared before loadData so further scroll callbacks during the same
						// fling don't start more polls.
						loadingMore = false;
						loadData();
					}
				}
			}
		});
	}

	
	
    /**
     * Asks the list that supplies order ids to load more rows. By default it targets
     * OrdersListFragment with this page's index; when a customer's details are on top (last
     * back-stack entry on tablets, last activityStacker row on phones) it targets the customer
     * page, using that customer pager's current item as receiverIndex.
     */
    private void sendBroadcastLoadOrders() {
    	String intentAction = "OrdersListFragment.loadData";
    	int intentIndex = index;
    	if(ParentActivity.isTablet){
			// Requires at least one back-stack entry; with none the computed position is -1 and
			// getBackStackEntryAt throws.
			if(_fm.getBackStackEntryAt(_fm.getBackStackEntryCount() - 1).getName().equals("CustomerDetails")){
		    	intentAction = "CustomerDetailsPage.loadData";
		    	CustomerDetailsFragment customerDetailsFragment = (CustomerDetailsFragment) ParentActivity.fm.findFragmentByTag("CustomerDetails");
				ViewPager mViewPager=customerDetailsFragment.mViewPager;
		    	intentIndex = mViewPager.getCurrentItem();
			}
		}else{
			if(ParentActivity.activityStacker.getRow(ParentActivity.activityStacker.getCount() - 1).equals("CustomerOrderDetails")){
		    	intentAction = "CustomerDetailsPage.loadData";
				ViewPager mViewPager=CustomerDetailsActivity.mViewPager;
		    	intentIndex = mViewPager.getCurrentItem();		    	
			}
		}

        Intent intent = new Intent(intentAction);
        intent.putExtra("receiverIndex", intentIndex);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
	
	// This event is triggered whenever the visibility of the fragment changes.
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser){
		super.setUserVisibleHint(isVisibleToUser);
		if ( isVisible() &&  !isVisibleToUser && lvOrderProductsList != null )  // Not visible and not first = only out_of_view 
        {
			lvOrderProductsList.clearChoices();
        } 
		
		// Becoming the shown page with products loaded selects the first product;
		// listViewSelectItem applies it only when order details are the left pane.
		if (isVisible() && isVisibleToUser && orderProductsListAdapter.getCount() > 0) { 	
			listViewSelectItem(0);
        }
	}
	
	/**
	 * Ignored until onActivityCreated has built the list.
	 */
	public void changeItemChecked(int position){
        if(lvOrderProductsList != null){
	        lvOrderProductsList.setItemChecked(position, true);
        }
	}
	
	/**
	 * Shows the loader, resets paging and rows, then restarts the id poll so page 1 is fetched
	 * again and the info tabs are refilled.
	 */
	public void refreshData(){
		if (loader != null) {
			loader.setVisibility(View.VISIBLE);
		} // end if
  
		clearData();
		
		loadData();
	}

	private void clearData() {
		// Resetting page to 0 makes the next response count as page 1 in createList.
		page = 0;
		loadingMore = true;
		orderProductsList.clear();
		orderProductsListAdapter.clear();
		orderProductsListAdapter.notifyDataSetChanged();
	}
        
    /** Polls every second until the order id is known, then requests the order details */
    private class GetOrderIdThread extends TimerTask {

    	/**
    	 * Ticks run so far, compared with ParentActivity.SCHEDULE_TIMER_COUNT.
    	 */
    	int counter = 0;
    	/**
    	 * Set after the first miss so the waiting message and the load broadcast go out once per
    	 * task instead of on every tick; cancel clears it.
    	 */
    	boolean waiting = false;
    	/**
    	 * Keeps a later tick from starting a second request if it finds the id before cancellation
    	 * takes effect.
    	 */
    	boolean loading = false;
    	
        @Override
        public void run() {
        	// Past the limit the task and its timer are cancelled, but this tick still runs the
        	// lookup below.
        	if(counter >= ParentActivity.SCHEDULE_TIMER_COUNT){
        		this.cancel();
        	}
        	// Runs on the timer thread; -1 and -2 both count as "not available yet". Example:
        	// index 3 with a customer list holding 2 orders gives -2, so the else branch shows the
        	// waiting text and asks that list to load more.
        	final int orderID = getOrderId(index);
        	counter++;
        	if(orderID > -1 && !loading){
        		loading = true;
        		this.cancel();
        		// The view change and makeRequest are posted to the UI thread, because the timer
        		// thread must not touch views and the AsyncTask is started from makeRequest.
        		ParentActivity.activity
    			.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					waitingForList.setVisibility(View.GONE);
       		            makeRequest(orderID);
    				}
    			});
        	} else if( !waiting ) {
        		waiting = true;
        		ParentActivity.activity
    			.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					waitingForList.setVisibility(View.VISIBLE);
    				}
    			});
        		// Sent from the timer thread; LocalBroadcastManager hands delivery to the main
        		// thread.
        		sendBroadcastLoadOrders();
        	}
        }
        
        @Override
        public boolean cancel(){
        	waiting = false;
    		timer.cancel();
        	return super.cancel();
        }
    }
    
    private void loadData() {
    	// Each call makes a new task and Timer, stopping a poll still running. The first tick runs
    	// at once (delay 0), then every 1000 ms until an id is found or sixty ticks pass.
    	if (timer != null) {
    		timer.cancel();
    	}
    	timerTask = new GetOrderIdThread();
        timer = new Timer();
        timer.scheduleAtFixedRate(timerTask, 0, ParentActivity.SCHEDULE_TIMER_TIMEOUT);
    }
    
    /**
     * Makes the indicator of the newly current tab visible in case it was still hidden.
     */
    @Override
	public void onTabChanged(String tabId) {
		View thisTab = mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab());
		if(thisTab.getVisibility() == View.GONE){
			thisTab.setVisibility(View.VISIBLE);
		} 
    	
    }
	/** Setup Tabs */
	private void setupTabs() {
	       mTabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
	        mTabHost.setup(); // you must call this before adding your tabs!
	        mTabHost.setOnTabChangedListener(this);
	        
	        // Added first so the hidden tab sits at TAB_HIDDEN_INDEX 0.
	        TabHost.TabSpec spec = mTabHost.newTabSpec(TAB_HIDDEN);
	        spec.setContent(R.id.tab_hidden);
	        spec.setIndicator("");
	        mTabHost.addTab(spec);
	        mTabHost.getTabWidget().getChildAt(TAB_HIDDEN_INDEX).setVisibility(View.GONE);
	        
	        spec = mTabHost.newTabSpec(TAB_MAIN_INFO);
	        spec.setContent(R.id.tab_order_main_info);
	        spec.setIndicator("", getResources().getDrawable(R.drawable.ic_info));
	        mTabHost.addTab(spec);
					
	        // Tags let the touch listener map an indicator view back to its tab id; each info tab
	        // starts hidden until fillOrderInfo finds rows for it.
	        mTabHost.getTabWidget().getChildAt(TAB_MAIN_INFO_INDEX).setTag(TAB_MAIN_INFO);
	        mTabHost.getTabWidget().getChildAt(TAB_MAIN_INFO_INDEX).setVisibility(View.GONE);
	        spec = mTabHost.newTabSpec(TAB_DISCOUNTS);
	        spec.setContent(R.id.tab_order_discounts);
	        spec.setIndicator("", getResources().getDrawable(R.drawable.ic_discount));
	        mTabHost.addTab(spec);
			
	        mTabHost.getTabWidget().getChildAt(TAB_DISCOUNTS_INDEX).setTag(TAB_DISCOUNTS);
	        mTabHost.getTabWidget().getChildAt(TAB_DISCOUNTS_INDEX).setVisibility(View.GONE);
	        spec = mTabHost.newTabSpec(TAB_SHIPPING);
	        spec.setContent(R.id.tab_order_shipping);
	        spec.setIndicator("", getResources().getDrawable(R.drawable.ic_shipping));
	        mTabHost.addTab(spec);
			
	        mTabHost.getTabWidget().getChildAt(TAB_SHIPPING_INDEX).setTag(TAB_SHIPPING);
	        mTabHost.getTabWidget().getChildAt(TAB_SHIPPING_INDEX).setVisibility(View.GONE);
	        spec = mTabHost.newTabSpec(TAB_BILLING);
	        spec.setContent(R.id.tab_order_billing);
	        spec.setIndicator("", getResources().getDrawable(R.drawable.ic_billing));
	        mTabHost.addTab(spec);
			
	        mTabHost.getTabWidget().getChildAt(TAB_BILLING_INDEX).setTag(TAB_BILLING);
	        mTabHost.getTabWidget().getChildAt(TAB_BILLING_INDEX).setVisibility(View.GONE);
	        // Must run after every addTab, as it walks the indicator children present at that
	        // moment.
	        setTabTouchListener();
	}
	
	/** Touching the selected tab again toggles its content */
	private void setTabTouchListener() {

	    int n = mTabHost.getTabWidget().getChildCount();

	    // Starts at 1 so the hidden tab gets no listener.
	    for(int i = 1; i < n; i++){
	    	mTabHost.getTabWidget().getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch (View v, MotionEvent event) {
					// Only the release is handled, and only when the touched tab is already
					// current; touching a different tab falls through to normal selection.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						String selectedTag =  mTabHost.getCurrentTabTag();
						String thisTag = (String) v.getTag();
						if(selectedTag.equalsIgnoreCase(thisTag)){
							RelativeLayout container = null;
							if(thisTag.equals(TAB_MAIN_INFO)){
								container = (RelativeLayout) rootView.findViewById(R.id.tab_order_main_info);
							}
							else if(thisTag.equals(TAB_DISCOUNTS)){
								container = (RelativeLayout) rootView.findViewById(R.id.tab_order_discounts);
							}
							else if(thisTag.equals(TAB_SHIPPING)){
								container = (RelativeLayout) rootView.findViewById(R.id.tab_order_shipping);
							}
							else if(thisTag.equals(TAB_BILLING)){
								container = (RelativeLayout) rootView.findViewById(R.id.tab_order_billing);
							}
							// Expanded content is hidden and the widget highlights the hidden tab;
							// collapsed content is shown again with the current tab
							// re-highlighted. The TabHost's current tab is unchanged either way.
							if(container != null){
								if (container.getVisibility() == View.VISIBLE) {
									container.setVisibility(View.GONE);
									mTabHost.getTabWidget().setCurrentTab(TAB_HIDDEN_INDEX);
								} else{
									mTabHost.getTabWidget().setCurrentTab(mTabHost.getCurrentTab());
									container.setVisibility(View.VISIBLE);
								}
							}
						}
					}
					// Returning false leaves the event to the tab's own handling, so ordinary tab
					// switching still happens.
					return false;
				}
			});
	    }

	}
	

	        
    /** Handling Http Request to retrieve data */
	private class OrderDetailsRequest extends
			AsyncTask<List<NameValuePair>, Void, JSONObject> {

		/**
		 * Looked up when the task is constructed, which makeRequest does on the UI thread.
		 */
		RelativeLayout orderNotFound = (RelativeLayout) rootView.findViewById(R.id.order_not_found);
		
		public OrderDetailsRequest() {

		}
		
	    //before making http calls			
	    @Override
	    protected void onPreExecute() {
	    	orderNotFound.setVisibility(View.GONE);
	    }
		
		@Override
		protected JSONObject doInBackground(List<NameValuePair>... params) {
			// Runs on the worker thread and keeps the scroll listener from starting another load
			// while this request is in flight.
			loadingMore = false;
			ConnectionController connectionController = new ConnectionController(
					1, context);
			return connectionController.getJsonObj(params[0]);
		} // end doInBackground()

		@Override
		/**
		 * after retrieve data, display it properly handling the errors 
		 * @param result retrieved data
		 * */
		protected void onPostExecute(JSONObject result) {

			// A null or empty JSON object counts as a failed lookup and shows the not-found panel
			// instead of list data.
			if (result != null && result.length() > 0) {		
				createList(result);
				if (loader != null) {
					loader.setVisibility(View.GONE);
				} // end if
			} else { // Error to retrieve data
				if (loader != null) {
					loader.setVisibility(View.GONE);
				} // end if
				orderNotFound.setVisibility(View.VISIBLE);
			} // end if-else
			
			//Check if footerView exists, and delete it after load ProductList.
			if(lvOrderProductsList.getFooterViewsCount() > 0 ){
				// The footer goes after every response, whether or not it succeeded; makeRequest
				// adds it back before the next request.
				lvOrderProductsList.removeFooterView(loadMoreView);	
			} // end if

		} // end onPostExecute()
		
	} // end OrderDetailsRequest

	/**
	 * Called on the UI thread by the polling task once the order id is known.
	 */
	private void makeRequest(int orderId) {
		// check if footerView do not exists add it, add it.
		if(lvOrderProductsList.getFooterViewsCount() <= 0 ){
			lvOrderProductsList.addFooterView(loadMoreView);	
		} // end if

		// Increment page number in order to know what batch to load
		page++;

		// Get JSON Data from an HTTP Connection
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("call_function",
				"get_orders_info"));
		nameValuePairs.add(new BasicNameValuePair("order_id", String.valueOf(orderId)));
		nameValuePairs.add(new BasicNameValuePair("show", ParentActivity.SHOW_ITEMS));
		// page was incremented just above, so the first request after clearData asks for page 1
		// and the next scroll load asks for page 2.
		nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
		new OrderDetailsRequest().execute(nameValuePairs);
	}
	
	/** create the list of elements retrieving informations from the JSONObject */
	private void createList(JSONObject result) {
		// Get product total count for page content update
		if (result.has("o_products_count")) {
			try {
				// A blank count is stored as 0; any other value is parsed as an integer.
				mOrderProductsCount = 0;
				if (result.getString("o_products_count").trim().equals(""))
					mOrderProductsCount = 0;
				else
					mOrderProductsCount = Integer.valueOf(result
							.getString("o_products_count"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} // end if

		// fillOrderInfo runs only for the page-1 response, so later pages only append products.
		try {
			// fill the order information tabs on the first page
			if(page == 1)
				fillOrderInfo(result);

			// get detailed informations
			if (result.has("order_products")) {
				JSONArray orderProductsJSONArray = result
						.getJSONArray("order_products");

				// List view
				if (orderProductsJSONArray.length() > 0) {
					// Each array element is re-serialized and mapped to OrderProductModel by Gson;
					// an element that isn't a JSON object is skipped through the inner catch.
					Gson gson = new Gson();
					for (int i = 0; i < orderProductsJSONArray.length(); i++) {
						String json;
						try {
							json = orderProductsJSONArray.getJSONObject(i)
									.toString();
							OrderProductModel selectedOrderProduct = gson.fromJson(json,
									OrderProductModel.class);
							orderProductsList.add(selectedOrderProduct);
							orderProductsListAdapter.add(selectedOrderProduct);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// A full page means more rows may follow: with SHOW_ITEMS "20", 20 rows turn
					// loadingMore back on so reaching the end loads page 2, while 7 rows leave it
					// false and loading stops.
					if (orderProductsJSONArray.length() >= Integer
							.valueOf(ParentActivity.SHOW_ITEMS)) {
						loadingMore = true;
					}
				} // end if
			}
			
			orderProductsListAdapter.notifyDataSetChanged();

			// Lets the customer and product pagers redraw with the new data.
			refreshAdapters();

			// The no-data view reflects all rows loaded so far, not just this page.
			if (orderProductsListAdapter.getCount() > 0) {
				rootView.findViewById(R.id.no_data).setVisibility(View.GONE);
			} else {
				rootView.findViewById(R.id.no_data).setVisibility(View.VISIBLE);
			} // end if-else

		} catch (JSONException e) {
			e.printStackTrace();
		}
	} // end createList()
	
	/**
	 * Returns -1 until a response with o_products_count has arrived.
	 */
	public int getOrderProductsCount(){
		return mOrderProductsCount;
	}
	
	/**
	 * Notifies pager adapters found in the fragment manager or held in static fields of the detail
	 * activities, then auto-selects the first product when this page qualifies.
	 */
	private void refreshAdapters(){
		
		CustomerDetailsFragment customerDetailsFragment = (CustomerDetailsFragment) ParentActivity.fm.findFragmentByTag("CustomerDetails");
		
		if (customerDetailsFragment!= null 
				&& customerDetailsFragment.customersPagerAdapter!= null ){
			customerDetailsFragment.customersPagerAdapter.notifyDataSetChanged();	
		} // end if

		ProductDetailsFragment productDetailsFragment = (ProductDetailsFragment) ParentActivity.fm.findFragmentByTag("ProductDetails");
        // Product details use the "ProductDetails" tag or, when opened from an order,
        // "OrderProductDetails", the tag resetViewsOrders creates.
        if (productDetailsFragment == null)
        	productDetailsFragment = (ProductDetailsFragment) ParentActivity.fm.findFragmentByTag("OrderProductDetails");
		if (productDetailsFragment!= null 
				&& productDetailsFragment.productsPagerAdapter!= null ){
			productDetailsFragment.productsPagerAdapter.notifyDataSetChanged();	
              
			// Falls back to "CustomerOrderDetails" when the order pager sits under a customer.
			OrderDetailsFragment orderDetailsFragment = (OrderDetailsFragment) ParentActivity.fm.findFragmentByTag("OrderDetails");
			if (orderDetailsFragment == null)
              	orderDetailsFragment = (OrderDetailsFragment) ParentActivity.fm.findFragmentByTag("CustomerOrderDetails");

			ViewPager mViewPager=orderDetailsFragment.mViewPager;
			// Only the page the order pager shows selects a row, so neighbouring pages loaded in
			// the background don't open details.
			int currentIndex=mViewPager.getCurrentItem();
			//Run if only is showing selected page
			if (currentIndex == index){ 
				// Opens the first product only after page 1, with product details not on screen
				// and at least one row loaded.
				if (!productDetailsFragment.isVisible() && page == 1 && orderProductsListAdapter.getCount() > 0) {
					listViewSelectItem(0);
				}
			} // end if
		}
		// Static adapters of the phone activities are null-checked because those activities may
		// not have created them.
		if(ProductDetailsActivity.productsPagerAdapter != null)
			ProductDetailsActivity.productsPagerAdapter.notifyDataSetChanged();
		if(CustomerDetailsActivity.customersPagerAdapter != null)
			CustomerDetailsActivity.customersPagerAdapter.notifyDataSetChanged();
	}

	/** Set selected pos on the list view */
	private void listViewSelectItem(int position) {
		
		ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
		HashMap<String, String> leftFragmentsTags = parentActivityHelper.getLeftFragmentsTags();

		// Selection happens only when the left_1 entry is "OrderDetails"; otherwise nothing is
		// checked or opened.
		if (!leftFragmentsTags.isEmpty() && 
			(leftFragmentsTags.get("left_1").equals("OrderDetails"))) {
									lvOrderProductsList.setItemChecked(position, true);
									lvOrderProductsList.smoothScrollToPosition(position);
									// Opens details with refresh set to true, whereas a tap in the
									// list passes false.
									resetViewsOrders(position, index, true);
		}

	} // end listViewSelectItem()
	
    /**
     * Sets the customer name and builds four info lists from OrderInformations; a tab is shown
     * only when its list has rows, and the main info tab is also selected. A missing "order_info"
     * object throws JSONException, skipping everything after it.
     */
    private void fillOrderInfo(JSONObject result) {
    	
		try {
			JSONObject orderInfo = result.getJSONObject("order_info");
			// update the Customer's Name
			if (orderInfo.has("customer")){
				((TextView) rootView.findViewById(R.id.customer_name)).setText(String.valueOf(Html.fromHtml(orderInfo
						.getString("customer"))));
			} // end if
			
			// load tab lists
			OrderInformations detailsOrderInfo = new OrderInformations();
			ArrayList<String[]> mainInfo = detailsOrderInfo.getMainInfo(result);
			ArrayList<String[]> discounts = detailsOrderInfo.getTotals(result);
			ArrayList<String[]> shipping = detailsOrderInfo.getShipping(result);
			ArrayList<String[]> billing = detailsOrderInfo.getBilling(result);
			
			DetailsInfoAdapter adapter;
			ListView list;
			
			// Add main info for Tab
			if(mainInfo.size() > 0){
				adapter = new DetailsInfoAdapter(
						context, mainInfo);
				list = (ListView) rootView.findViewById(R.id.tab_lv_main_info);
				list.setAdapter(adapter);
				mTabHost.getTabWidget().getChildAt(TAB_MAIN_INFO_INDEX).setVisibility(View.VISIBLE);
				mTabHost.setCurrentTab(TAB_MAIN_INFO_INDEX);
			}
			
			// Add discounts for Tab
			if(discounts.size() > 0){
				adapter = new DetailsInfoAdapter(
						context, discounts);
				list = (ListView) rootView.findViewById(R.id.tab_lv_discounts);
				list.setAdapter(adapter);
				mTabHost.getTabWidget().getChildAt(TAB_DISCOUNTS_INDEX).setVisibility(View.VISIBLE);
			}

			// Add shipping info for Tab
			if(shipping.size() > 0){
				adapter = new DetailsInfoAdapter(
						context, shipping);
				list = (ListView) rootView.findViewById(R.id.tab_lv_shipping);
				list.setAdapter(adapter);
				mTabHost.getTabWidget().getChildAt(TAB_SHIPPING_INDEX).setVisibility(View.VISIBLE);
			}

			// Add billing info for Tab
			if(billing.size() > 0){			
				adapter = new DetailsInfoAdapter(
						context, billing);
				list = (ListView) rootView.findViewById(R.id.tab_lv_billing);
				list.setAdapter(adapter);
				mTabHost.getTabWidget().getChildAt(TAB_BILLING_INDEX).setVisibility(View.VISIBLE);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens or reuses the product details fragment for the given position, then, if the left list
	 * is visible, hides it and widens the order details container before committing.
	 */
	private void resetViewsOrders(int position, int back_index, boolean refresh) {

		final FragmentTransaction ft = ParentActivity.fm.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

		String tag = "OrderProductDetails";
		ProductDetailsFragment details = (ProductDetailsFragment) ParentActivity.fm.findFragmentByTag(tag);
		// A fragment being removed is replaced by a new one, but a back-stack entry is added only
		// when none existed, so repeated selections don't pile up entries.
		if (details == null || details.isRemoving()) {
			boolean addToBackStack = details == null;
			details = new ProductDetailsFragment();
			Bundle args = new Bundle();
			args.putInt("index", position);
			args.putInt("back_index", back_index);
			args.putBoolean("refresh", refresh);
			details.setArguments(args);
			ft.add(R.id.container_view_layout, details, tag);
			if (addToBackStack) {
				ft.addToBackStack(CURRENT_TAG);
			}
		} else {
			// A live fragment is updated in place instead of being recreated.
			if (details.isHidden()) {
				ft.show(details);
			}
			// Update fragment arguments
    		details.updateDetailsView(position, back_index, refresh);
		}
		
		HashMap<String, String> leftFragmentsTags;		
		ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
		leftFragmentsTags =  parentActivityHelper.getLeftFragmentsTags();
		
		Fragment left_fragment;
		// The left fragment is the customer details when they sit on the left directly or beneath
		// the order details; otherwise it is the orders list.
		if(leftFragmentsTags.get("left_1").equals("CustomerDetails") || 
				(leftFragmentsTags.get("left_1").equals("OrderDetails") && leftFragmentsTags.get("left_2").equals("CustomerDetails"))) {
			// Check if left side is the CustomerDetailsTag or ordersFragment
			left_fragment = ParentActivity.fm.findFragmentByTag("CustomerDetails");
		} else {
			left_fragment = ParentActivity.fm.findFragmentByTag("ordersFragment");
		}
		if (left_fragment.isVisible()) {

			ft.hide(left_fragment);

			// Width is read before the commit hides the fragment, while its view still has its
			// laid-out size.
			final int fragmentWidth = left_fragment.getView().getWidth();
			OrderDetailsFragment orderDetailsFragment = (OrderDetailsFragment) ParentActivity.fm
					.findFragmentByTag("OrderDetails");
			FrameLayout viewParent = (FrameLayout) orderDetailsFragment.rootView.getParent();
			ResizeWidthAnimation resizeAnimation = new ResizeWidthAnimation(viewParent,
					fragmentWidth);
			// Zero duration applies the resize at once; committing in onAnimationEnd puts the hide
			// after the container has taken the extra width.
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
		} else {
			// With the left list already hidden, nothing needs resizing and the transaction
			// commits at once.
			ft.commit();
		}
	
	}
	
	/** Returns the order id at the given index, -1 if unknown or -2 if the customer orders list is not ready */
	private int getOrderId(int index){
		
		/* check which activity/Fragment is actually working */
		HashMap<String, String> leftFragmentsTags;		
		ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
		leftFragmentsTags =  parentActivityHelper.getLeftFragmentsTags();
		
		// Stored as custom crash-report data so a failure can be traced to the page index and the
		// pane layout.
		String debugInfo = "index: " + index + " | getOrderId-tags: " + leftFragmentsTags;

		try {
			ACRA.getErrorReporter().putCustomData("OrderDetailsPageDebug", debugInfo);
		} catch (Exception e) {

		} // end Try-Catch
		
		// No left-pane tags means nothing to read an id from yet.
		if (leftFragmentsTags.isEmpty()) {
			return -1;
		} else if (leftFragmentsTags.get("left_1").equals("CustomerDetails") || 
			(leftFragmentsTags.get("left_1").equals("OrderDetails") && leftFragmentsTags.get("left_2").equals("CustomerDetails")) ||
			(leftFragmentsTags.get("left_1").equals("CustomerOrderDetails")) || 
			(leftFragmentsTags.get("left_2").equals("CustomerOrderDetails"))
			) {

			// The customer branch covers customer details on the left directly or beneath order
			// details, and the customer-order screens, which read the static pager of
			// CustomerDetailsActivity.
			ViewPager mViewPager = null;
			// Check if left side is the CustomerDetailsTag
			if(leftFragmentsTags.get("left_1").equals("CustomerOrderDetails") || 
					(leftFragmentsTags.get("left_2").equals("CustomerOrderDetails"))){
				mViewPager=CustomerDetailsActivity.mViewPager;
			}else{
				CustomerDetailsFragment customerDetailsFragment = (CustomerDetailsFragment) ParentActivity.fm.findFragmentByTag("CustomerDetails");
				if (customerDetailsFragment != null) {
					mViewPager=customerDetailsFragment.mViewPager;
				}
			}
			
			if(mViewPager == null){
				return -1;
			} else {
				FragmentStatePagerAdapter customersPagerAdapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
				
				// instantiateItem returns the fragment the adapter already holds for that
				// position, so this reads the customer page currently shown.
				CustomerDetailsPage customerDetailsPage =
				        (CustomerDetailsPage) customersPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
				if(	customerDetailsPage != null &&
					customerDetailsPage.customerOrdersListAdapter != null &&
					customerDetailsPage.customerOrdersListAdapter.getCount() > index &&
					customerDetailsPage.customerOrdersListAdapter.getCount() > 0 ){
					CustomerOrderModel customerOrder = customerDetailsPage.customerOrdersListAdapter.getItem(index);
					return customerOrder == null ? -1 : Integer.valueOf(customerOrder.getId_order());
				}
				// -2 means the customer page or its order adapter isn't ready, or it holds no row
				// at index.
				return -2;
			}
		}
		else {
			// In the plain orders list the row at index gives the id; a missing fragment or null
			// row gives -1.
			OrdersListFragment ordersListFragment = (OrdersListFragment) ParentActivity.fm.findFragmentByTag("ordersFragment");
			OrderModel order = null;
			if( ordersListFragment != null ) {
				order = ordersListFragment.sOrdersListAdapter.getItem(index);
			}
			return order == null ? -1 : Integer.valueOf(order.getId_order());
		}
	}
	
	  @Override
	  public void onDestroy() {
		// Unregisters the single receiver from onCreate, then cancels the timer and task so no
		// tick runs after destruction.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
	    super.onDestroy();
	    if (timer != null)
	        timer.cancel();
	    if (timerTask!= null)
	    	timerTask.cancel();
	  }
	  
	  /**
	   * Restarts the id poll when a broadcast names this page; a missing receiverIndex reads as
	   * -1.
	   */
	  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	          @Override
	          public void onReceive(Context context, Intent intent) {
	              int receiverIndex = intent.getIntExtra("receiverIndex", -1);
	              if (index == receiverIndex)
	            	  loadData();
	          }
	      };

}
