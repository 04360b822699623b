/*
 * A retained fragment page that shows one customer's contact details and a paged list of that
 * customer's orders, the customer being chosen by the adapter position passed in its arguments.
 * loadData starts a timer task that waits until the customers list fragment can supply the
 * customer id, asking that list to load by local broadcast while it cannot. makeRequest then sends
 * a paged request through an AsyncTask whose result setData parses into the orders list and
 * adapter. The page counter and the loadingMore flag tie these steps together: reaching the list's
 * end loads the next page only while loadingMore is true, and only a full page of results sets it
 * back to true. Tapping an order opens its details beside the list on tablets, or through
 * OnePaneActivity on phones.
 */
package com.norlaRio.MobileAssistant.customers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.norlaRio.MobileAssistant.ConnectionController;
import com.norlaRio.MobileAssistant.DetailsInfoAdapter;
import com.norlaRio.MobileAssistant.OnePaneActivity;
import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.ParentActivityHelper;
import com.norlaRio.MobileAssistant.R;
import com.norlaRio.MobileAssistant.orders.OrderDetailsActivity;
import com.norlaRio.MobileAssistant.orders.OrderDetailsFragment;
import com.norlaRio.MobileAssistant.widgets.ResizeWidthAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerDetailsPage extends Fragment {
	
	/**
	 * Used as the analytics event category and as the back-stack name when order details are first
	 * added.
	 */
	private String CURRENT_TAG = "CustomerDetails";

	public Context context;
	
	public static final String ARG_OBJECT = "object";
	TextView waitingForList;
	public View rootView;
	public View loadMoreView;
	public CustomerOrdersListAdapter customerOrdersListAdapter;
	/**
	 * Position of this customer in the customers list adapter, read from ARG_OBJECT; it both
	 * selects the customer and filters the load broadcasts this page reacts to.
	 */
	private int index;
	private Activity activity;
	private ListView lvCustomerOrdersList;
	RelativeLayout loader;
	
	GetCustomerIdThread timerTask;
	Timer timer;
	private ArrayList<CustomerOrderModel> customerOrdersList;
	/**
	 * Total orders reported as c_orders_count; it becomes 0 when that value is blank and stays as
	 * it was when the key is absent.
	 */
	private int mCustomerOrdersCount = 0;
	FragmentManager _fm = ParentActivity.fm;
	/**
	 * Number of the last page requested; makeRequest increments it before sending, so the first
	 * request asks for page 1 and page == 1 marks the first response.
	 */
	public int page = 0;
	/**
	 * Gate for the scroll listener: cleared when a load starts and set again only when a response
	 * brings a full page, so one scroll to the end starts one request.
	 */
	private boolean loadingMore = true;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Taken on every attach: a retained instance outlives the activity it was created in
		context = activity;
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained, so fields and the timer survive configuration changes; onActivityCreated still
		// rebuilds the list and resets paging each time the view is recreated.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		// Registered once for the retained instance, as onDestroy unregisters it
		LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("CustomerDetailsPage.loadData"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(
	            R.layout.customer_page, container, false);
		
		waitingForList = (TextView)rootView.findViewById(R.id.waiting_for_list);
		loader = (RelativeLayout)rootView.findViewById(R.id.loader);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity.getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// getInt yields 0, the first customer, when ARG_OBJECT is missing from the arguments.
		index = getArguments().getInt(ARG_OBJECT);
		page = 0;
		loadingMore = true;

		
		lvCustomerOrdersList = (ListView)rootView.findViewById(android.R.id.list);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Footer shown while a page loads; makeRequest puts it back and onPostExecute removes it.
		loadMoreView = inflater.inflate(R.layout.loadmore, null, false);
		
		lvCustomerOrdersList.addFooterView(loadMoreView);
		customerOrdersList = new ArrayList<CustomerOrderModel>();
		// The adapter copies this list at construction, so setData and clearData change both it
		// and the adapter.
		customerOrdersListAdapter = new CustomerOrdersListAdapter(context, R.layout.product_list_row, customerOrdersList);
        lvCustomerOrdersList.setAdapter(customerOrdersListAdapter);
        
		lvCustomerOrdersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				try{
	    			ParentActivity.getGaTracker().send(MapBuilder
	      			      .createEvent(CURRENT_TAG,        // Event category (required)
	      			                   "Customer OrdersList ItemClick",    // Event action (required)
	      			                   null,   // Event label
	      			                   null)            // Event value
	      			      .build());
		      	} catch(Exception e) {}
				// Tablets open the details in this activity beside the list; phones let
				// OnePaneActivity switch to a details page for the tapped position.
				if(ParentActivity.isTablet){
					resetViewsCustomers(position, index, false);
				} else {
					OnePaneActivity.changeDetailsPage(position, ParentActivity.CUSTOMERS_DETAILS_FRAGMENT, index);
				}
			}
		});
		lvCustomerOrdersList.setOnScrollListener(new AbsListView.OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
               
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 10 rows plus the footer, totalItemCount is 11; once
                // firstVisibleItem is 4 and visibleItemCount is 7, 4 + 7 = 11 and the next page is
                // requested.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                if((totalItemCount > 0) && (lastInScreen == totalItemCount) && loadingMore){
                	// Cleared before loadData so further scroll events cannot start a second load
                	// for the same page.
                	loadingMore = false;
                	
              	    loadData();
                 }
            }
        });
	}
	
	@Override 
	public void setUserVisibleHint(boolean visible) { 
	    super.setUserVisibleHint(visible); 
	    // Leaving view clears the checked row; the null check covers a hint that arrives before
	    // onActivityCreated.
	    if (isVisible() && !visible && lvCustomerOrdersList != null) { 
	    	lvCustomerOrdersList.clearChoices();
	    } 
	    // Coming into view with rows selects the first order, which opens its details when the
	    // left pane shows customer details.
	    if (isVisible() && visible && lvCustomerOrdersList.getCount() > 0) { 
	    	listViewSelectItem(0);
	    }
	} 
	
	/**
	 * Starts over from page 1: shows the loader, empties both lists and restarts the id poll.
	 */
	public void refreshData(){
		if(loader != null){
			loader.setVisibility(View.VISIBLE);
		}
		clearData();
		loadData();
	}
	
	private void clearData(){
		page = 0;
		loadingMore = true;
		customerOrdersList.clear();
		customerOrdersListAdapter.clear();
		customerOrdersListAdapter.notifyDataSetChanged();
	}
	
	public void loadData(){
		// Each call starts a fresh Timer that polls for the customer id every 1000 ms starting at
		// once; a poll still running is stopped first.
		if (timer != null) {
			timer.cancel();
		}
		timerTask = new GetCustomerIdThread();
		timer = new Timer();
		timer.scheduleAtFixedRate(timerTask, 0, ParentActivity.SCHEDULE_TIMER_TIMEOUT);
	}
	
	/**
	 * Sent while the customer id is unavailable so the customers list loads; this page's index
	 * travels as receiverIndex.
	 */
	private void sendBroadcastLoadCustomers(){
    	Intent intent = new Intent("CustomersListFragment.loadData");
    	intent.putExtra("receiverIndex", index);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
	
	private void makeRequest(int customerID){
		// onPostExecute removes the footer after every response, so it is put back before each new
		// page.
		if(lvCustomerOrdersList.getFooterViewsCount() <= 0){
			lvCustomerOrdersList.addFooterView(loadMoreView);
		}
		page ++;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("call_function", "get_customers_info"));
        nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(customerID)));
        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
        // The server pages by page number and SHOW_ITEMS rows; setData compares the returned count
        // with the same SHOW_ITEMS to decide whether more may follow.
        nameValuePairs.add(new BasicNameValuePair("show", ParentActivity.SHOW_ITEMS));
        
		new CustomerDetailsRequest(activity, rootView).execute(nameValuePairs);
	}
	
	private int getCustomerId(){
		// Stays -1 while the customers list fragment or its item at index is absent, becomes 0 for
		// an empty id and otherwise the parsed id; the poll waits only on -1.
		int customerId = -1;
		CustomersListFragment customersListFragment = (CustomersListFragment)ParentActivity.fm.findFragmentByTag("customersFragment");
		if(customersListFragment != null){
			CustomerModel tmpCustomerModel = customersListFragment.customersListAdapter.getItem(index);
			if(tmpCustomerModel != null){
				customerId = 0;
				if(!tmpCustomerModel.getId_customer().equals("")){
					customerId = Integer.valueOf(tmpCustomerModel.getId_customer());
				}
			}
		}
		return customerId;
	}
	
	private void setData(JSONObject result){
		if(loader != null){
			loader.setVisibility(View.GONE);
		}
		if(result.has("c_orders_count")){
			try {
				mCustomerOrdersCount = 0;
				if (!result.getString("c_orders_count").trim().equals("")) {
					mCustomerOrdersCount = Integer.valueOf(result.getString("c_orders_count"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			
		
		// Only the first page's response fills the contact block; later pages only add orders.
		if(page == 1){
			fillCustomerInfo(result);
		}
		
		if(result.has("customer_orders")) {				
            JSONArray customerOrders = result.getJSONArray("customer_orders");
    		
    		if (customerOrders.length() > 0) {
    			Gson gson = new Gson();
    			
    			for (int id = 0; id < customerOrders.length(); id++){
		    		try {
		    			// Each element is turned back into text and mapped by Gson onto
		    			// CustomerOrderModel fields by key name; an element that is not an object
		    			// is skipped and the rest still load.
		    			String orderInfo = customerOrders.getJSONObject(id).toString();

		        		CustomerOrderModel customerOrderModel = gson.fromJson(orderInfo, CustomerOrderModel.class);
		        		customerOrdersList.add(customerOrderModel);
			    		customerOrdersListAdapter.add(customerOrderModel);
			    	} catch (JSONException e) {
						e.printStackTrace();
					}
		    	}
    			// Example: with SHOW_ITEMS at 10, ten orders re-arm loadingMore for the next
    			// scroll, while seven mean the last page and leave it false.
    			int oPerPage = Integer.valueOf(ParentActivity.SHOW_ITEMS);
    			if(customerOrders.length() >= oPerPage) {
    				loadingMore = true;
    			}
    		}
		}		
		customerOrdersListAdapter.notifyDataSetChanged();	
		refreshAdapters();
		// no_data depends on all orders loaded so far, not only on this page.
		if(customerOrdersListAdapter.getCount() > 0){
			rootView.findViewById(R.id.no_data).setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.no_data).setVisibility(View.VISIBLE);
		}
	    } catch (JSONException e) {
				e.printStackTrace();
			}
		
	}
	
	private void fillCustomerInfo(JSONObject result) {
			try {
				// getJSONObject throws when user_info is absent, and the catch then leaves the
				// contact block unfilled.
				JSONObject user_info = result.getJSONObject("user_info");
				
				if(user_info != null) {
					Resources res =  context.getResources();
					ArrayList<String[]> info = new ArrayList<String[]>();
					// First and last names are joined by a space, so Ann and Lee give Ann Lee; a
					// name key, when present, replaces that whole result.
					String customer_name = "";
					if(user_info.has("firstname")){
						customer_name += Html.fromHtml(user_info.getString("firstname"));
					}
					if(user_info.has("lastname")){
						if(customer_name.length() > 0){
							customer_name += " ";
						}
						customer_name += Html.fromHtml(user_info.getString("lastname"));
					}
					if(user_info.has("name")){
						customer_name = String.valueOf(Html.fromHtml(user_info.getString("name")));
					}
					
					final TextView customerName = (TextView) rootView.findViewById(R.id.customer_name);
					customerName.setText(customer_name);
					
					// Rows are label, value and, for email and phone-like fields, a type tag for
					// DetailsInfoAdapter; address, company, zip and date rows carry two entries.
					if(user_info.has("email")){
						info.add(new String[]{res.getString(R.string.str_email), String.valueOf(Html.fromHtml(user_info.getString("email"))), "email_item"});
					}
					
					if(user_info.has("phone")){
						info.add(new String[]{res.getString(R.string.str_phone), String.valueOf(Html.fromHtml(user_info.getString("phone"))), "phone_item"});
					}
					
					if(user_info.has("phone_1")){
						info.add(new String[]{res.getString(R.string.order_info_phone), String.valueOf(Html.fromHtml(user_info.getString("phone_1"))), "phone_item"});
					}
					
					if(user_info.has("phone_2")){
						info.add(new String[]{res.getString(R.string.order_info_phone_mobile), String.valueOf(Html.fromHtml(user_info.getString("phone_2"))), "phone_item"});
					}
					
					if(user_info.has("fax")){
						info.add(new String[]{res.getString(R.string.order_info_fax), String.valueOf(Html.fromHtml(user_info.getString("fax"))), "phone_item"});
					}
					
					if(user_info.has("address")){
						info.add(new String[]{res.getString(R.string.str_address), String.valueOf(Html.fromHtml(user_info.getString("address")))});
					}
					
					if(user_info.has("company")){
						info.add(new String[]{res.getString(R.string.order_info_company), String.valueOf(Html.fromHtml(user_info.getString("company")))});
					}
					
					if(user_info.has("zip")){
						info.add(new String[]{res.getString(R.string.order_info_postcode), String.valueOf(Html.fromHtml(user_info.getString("zip")))});
					}
					
					if(user_info.has("date_add")){
						info.add(new String[]{res.getString(R.string.str_registered), String.valueOf(Html.fromHtml(user_info.getString("date_add")))});
					}
					
					// The name becomes a show/hide toggle for the details list only when at least
					// one row exists.
					if(info.size() > 0){
						DetailsInfoAdapter adapter = new DetailsInfoAdapter(context, info);
						final ListView listView = (ListView) rootView.findViewById(R.id.lv_info);
						listView.setAdapter(adapter);
						
						customerName.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(listView.getVisibility() == View.VISIBLE){
									listView.setVisibility(View.GONE);
								} else {
									listView.setVisibility(View.VISIBLE);
								}							
							}
						});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	public int getCustomerOrdersCount(){
		return mCustomerOrdersCount;
	}
	
	private void refreshAdapters(){
		// Order details may be tagged OrderDetails or CustomerOrderDetails; the pager of whichever
		// is found is told the orders changed.
		OrderDetailsFragment orderDetailsFragment = (OrderDetailsFragment)ParentActivity.fm.findFragmentByTag("OrderDetails");
		if(orderDetailsFragment == null) {
			orderDetailsFragment = (OrderDetailsFragment)ParentActivity.fm.findFragmentByTag("CustomerOrderDetails");
		}
		if(orderDetailsFragment != null) {
			if(orderDetailsFragment.ordersPagerAdapter != null){
				orderDetailsFragment.ordersPagerAdapter.notifyDataSetChanged();
				// The CustomerDetails fragment must be present here; its pager tells which
				// customer page is in view.
				CustomerDetailsFragment customerDetailsFragment = (CustomerDetailsFragment)ParentActivity.fm.findFragmentByTag("CustomerDetails");
				ViewPager pager = customerDetailsFragment.mViewPager;
				
				int intentIndex = pager.getCurrentItem();
				// The first order is auto-selected only for the page in view, after its first page
				// arrives and while order details are hidden, so pages loading out of view open
				// nothing.
				if(intentIndex == index && !orderDetailsFragment.isVisible() && page == 1 && customerOrdersListAdapter.getCount() > 0){
					listViewSelectItem(0);
				}
			}
		}
		if(OrderDetailsActivity.ordersPagerAdapter != null) {
			OrderDetailsActivity.ordersPagerAdapter.notifyDataSetChanged();
		}
	}
	private void listViewSelectItem(int pos)
	{
		ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
		HashMap<String, String> leftPanelFragmentsTags  = parentActivityHelper.getLeftFragmentsTags();		
		// Selection happens only when the left panel's first fragment is CustomerDetails; an empty
		// tag map also stops it.
		if(leftPanelFragmentsTags.isEmpty() || !leftPanelFragmentsTags.get("left_1").equals("CustomerDetails")){
			return;
		}
		lvCustomerOrdersList.setItemChecked(pos, true);
		lvCustomerOrdersList.smoothScrollToPosition(pos);
		// Passes refresh as true, whereas a tap passes false.
		resetViewsCustomers(pos,index,true);
	}	
	
	
	/**
	 * Opens or updates order details for the order at position, with back_index naming the
	 * customer; an existing OrderDetails fragment is reused unless it is being removed.
	 */
	public void resetViewsCustomers(int position, int back_index, boolean refresh) {
		final FragmentTransaction ft = ParentActivity.fm.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        
		Bundle args;
		final String detailsTag = "OrderDetails";
		OrderDetailsFragment detailsFragment = (OrderDetailsFragment)ParentActivity.fm.findFragmentByTag(detailsTag);
		if(detailsFragment != null && !detailsFragment.isRemoving()){
			if(detailsFragment.isHidden()) {
				ft.show(detailsFragment);
			}
			detailsFragment.updateDetailsView(position, back_index, refresh);
		} else {
			final OrderDetailsFragment newFragment = new OrderDetailsFragment();
            args = new Bundle();
            args.putInt("index", position);
            args.putInt("back_index", back_index);
            args.putBoolean("refresh", refresh);
            newFragment.setArguments(args);
            ft.add(R.id.container_view_layout, newFragment, detailsTag);
            // A back-stack entry is added only when no details fragment existed, so Back closes
            // the details; replacing one that is being removed adds no second entry.
            if(detailsFragment == null){
            	ft.addToBackStack(CURRENT_TAG);
            }
		}
		
		
		Fragment leftFragment = ParentActivity.fm.findFragmentByTag("customersFragment");
		// While the customers list is on screen it is hidden and the CustomerDetails container is
		// resized to the width of customer_list_frame.
		if(leftFragment.isVisible()){
			ft.hide(leftFragment);

			int newWidth = activity.findViewById(R.id.customer_list_frame).getWidth();
			final CustomerDetailsFragment customerDetailsFragment = (CustomerDetailsFragment)ParentActivity.fm.findFragmentByTag("CustomerDetails");
			final FrameLayout viewParent = (FrameLayout) customerDetailsFragment.rootView.getParent();
			ResizeWidthAnimation resizeAnim = new ResizeWidthAnimation(viewParent, newWidth);
			// Zero duration makes the resize immediate; the transaction commits in onAnimationEnd,
			// after the width has changed.
			resizeAnim.setDuration(0);
			resizeAnim.setAnimationListener(new Animation.AnimationListener() {
				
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
			viewParent.startAnimation(resizeAnim);
		} else {
			ft.commit();
		}
	}
	@Override
	public void onDestroy(){
		// The timer and task are cancelled as well, so no poll runs after the fragment is
		// destroyed.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
		
		super.onDestroy();
		if(timer != null){
			timer.cancel();
		}
		if(timerTask != null){
			timerTask.cancel();
		}
	}
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Only the page whose index matches reloads; an intent without the extra gives -1.
        	int receiverIndex = intent.getIntExtra("receiverIndex", -1);
        	if (index == receiverIndex) {
	        	loadData();
        	}
        }
    };
	private class CustomerDetailsRequest extends AsyncTask<List<NameValuePair>, Void, JSONObject>{

		private View sProgressBar;
		View rootView;
		Activity activity;

		public CustomerDetailsRequest(Activity activity, View rootView) {
			sProgressBar  = rootView.findViewById(R.id.progressBar);
			this.rootView = rootView;
			this.activity = activity;
		}

		protected void onPreExecute() {
			// The progress bar shows only for the first page; later pages rely on the footer.
			if (page == 1) {
				sProgressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected JSONObject doInBackground(List<NameValuePair>... nameValuePairs){
			// After refreshData, loadingMore is still true when the request starts; clearing it
			// here keeps scrolling from queueing another page meanwhile.
			loadingMore = false;
			ConnectionController connectionController = new ConnectionController(1, context);
			return connectionController.getJsonObj(nameValuePairs[0]);
		}

		protected void onPostExecute(JSONObject result){
			if(result != null){
				setData(result);
			}
			// Footer and progress bar are removed whether or not a result came back; a null result
			// skips setData.
			if(lvCustomerOrdersList.getFooterViewsCount() > 0){
				lvCustomerOrdersList.removeFooterView(loadMoreView);
			}
			if(sProgressBar.getVisibility() == View.VISIBLE){
				sProgressBar.setVisibility(View.GONE);
			}
		}
	}

	// Polls every second until the customers list can supply the customer id, then requests the details
	private class GetCustomerIdThread extends TimerTask {

    	/**
    	 * Runs so far; at ParentActivity.SCHEDULE_TIMER_COUNT the poll gives up.
    	 */
    	int counter = 0;
    	/**
    	 * Set once the waiting text is shown and the broadcast sent, so both happen once per poll.
    	 */
    	boolean waiting = false;
    	/**
    	 * Stops a second request from being posted once the id has been found.
    	 */
    	boolean loading = false;
    	
		@Override
		public void run() {
			// Cancelling stops later runs, yet this run still checks the id one last time.
			if( counter >= ParentActivity.SCHEDULE_TIMER_COUNT ){
				cancel();
			}
			
			final int customerID = getCustomerId();
			counter ++;
			
    		// The task is cancelled before posting so no further runs fire; makeRequest is posted
    		// to the UI thread because it changes views.
    		if(customerID > -1  && !loading){
    			loading = true;
    			cancel();
    			activity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						waitingForList.setVisibility(View.GONE);
						makeRequest(customerID);
					}
				});
    		} else if(!waiting){
				waiting = true;
				ParentActivity.activity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						waitingForList.setVisibility(View.VISIBLE);
					}
				});
				sendBroadcastLoadCustomers();
    		}
		}
		@Override
        public boolean cancel(){
			waiting = false;
			timer.cancel();
			return super.cancel();
			
		}
	}
}
