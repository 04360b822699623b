/*
 * Shows a store dashboard with four period tabs, a three-row summary of orders, customers and
 * products, and a chart of customers and sales, reloaded by a downward drag. refreshData is the
 * central entry: it clears the display to placeholders, stops to ask for a login when the
 * connection needs one, and then either loads directly or, on the custom tab, first checks the
 * remote bridge version, which may show an update banner instead. loadData builds request
 * parameters from the tab's date range and runs GetStoreStatList in the background. That task's
 * result goes to setData, which fills the list and, when graph data is present, setDataGraph and
 * buildGraph. State is shared through static fields on ParentActivity (current connection,
 * logged-in map, tip flag) and through preferences keyed by connection id; tapping a summary row
 * writes date filters for the target screen and broadcasts a request to switch to it.
 */
package com.norlaRio.MobileAssistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.norlaRio.MobileAssistant.orders.OrdersStatusesDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the touch listener of several views, so a downward drag over any of them can
 * trigger a refresh, and as the tab listener, so every tab switch reloads the data.
 */
public class DashboardFragment extends Fragment implements android.view.View.OnTouchListener, TabHost.OnTabChangeListener {
	
	private static final String GA_MY_NAME = "Dashboard Fragment";
	/**
	 * loadData compares the stored show count, read before it is incremented, against this value.
	 * With the counter starting at 0, the reads go 0, 1, 2, 3, 4 on the first five showings and 5
	 * on the sixth, so the "do not show again" checkbox first appears on the sixth showing.
	 */
	private final static int ORDERS_STATUSES_TIPS_SHOWN_COUNT = 5;
	
	Context context;
	private TabHost mTabHost;
	Timer timerWaitOrderDetails; 
	/**
	 * Kept from the last stats response so that a double tap on the chart can rebuild it through
	 * setDataGraph without a new request.
	 */
	JSONObject dataGraphs;
	View rootView;
	/**
	 * Tag of the selected tab, written only in onTabChanged and compared by refreshData, loadData,
	 * the row click listener and buildGraph.
	 */
	String currentTab;
	Spinner customDatesSpinner;
	ListView listViewStatistics;
	private RelativeLayout relativeLayoutStats;
	Activity activity;
	/**
	 * Created on the first filter-button click and reused afterwards.
	 */
	OrdersStatusesDialog ordersStatusesDialog;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every method and background task in this class reads this context, so it has to be set
        // before any view work starts.
        context = getActivity();
        setHasOptionsMenu(true); 
        // Copied from ParentActivity statics at creation; onHiddenChanged later compares
        // myConnectId with the current connection to decide whether to reload.
        mHintText = ParentActivity.mHintText;
        myConnectId = ParentActivity.currentConnect;
    }
    
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    this.activity = activity;
	} 
    
     @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	 
    	 // attachToRoot is false because the fragment manager adds the returned view to the
    	 // container itself.
    	 rootView = inflater.inflate(R.layout.dashboard_fragment, container, false);
    	 getActivity().setTitle(context.getResources().getString(R.string.title_dashboard) );
    	 
    	 // The root view feeds onTouch, which runs the pull-to-refresh detection.
    	 rootView.setOnTouchListener(this);
    	 return rootView;
    }
     
     @Override
     public void onActivityCreated(Bundle savedInstanceState) {
    	 super.onActivityCreated(savedInstanceState);
    	 
    	 
    	 
    	 // The list gets the same touch listener, because a touch that lands on the list reaches
    	 // the list's listener rather than the root's.
    	 listViewStatistics = (ListView) rootView.findViewById(R.id.listViewStatistics);
    	 listViewStatistics.setOnTouchListener(this);
    	 
    	 // onTouchRefresh and onTouchCancel scale and hide this bar, so it must be found before
    	 // the first touch arrives.
    	 mRefreshBar = rootView.findViewById(R.id.refresh_bar);
    	 
    	 relativeLayoutStats = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutStats);
    	 
    	 
    	 CheckBox orders_statuses_tip_chbx =  (CheckBox)rootView.findViewById(R.id.orders_statuses_tip_chbx);
    	 
    	 orders_statuses_tip_chbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		 @Override
    		 public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    			  // Saves the checkbox state at once; onActivityCreated and loadData read the same
    			  // key to decide whether the tip may be shown.
    			  SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(context);
    			  SharedPreferences.Editor editor = mSettings.edit();  
    			  
    			  editor.putBoolean("ordersStatusesTips_notShow", buttonView.isChecked());    
    			   editor.commit();
    		 }
    	 });
    	 
    	 
    	 final RelativeLayout layout_orders_statuses_tip = (RelativeLayout) rootView.findViewById(R.id.layout_orders_statuses_tip);
    	 
    	 SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(context);
         boolean ordersStatusesTips_notShow =  mSettings.getBoolean("ordersStatusesTips_notShow", false);
          // A user who opted out never sees the tip; otherwise loadData decides when it becomes
          // visible.
          if(ordersStatusesTips_notShow){
               layout_orders_statuses_tip.setVisibility(View.GONE);
         }
          // The tip overlay also forwards touches to the pull-to-refresh logic, so a drag that
          // starts on it still counts.
          layout_orders_statuses_tip.setOnTouchListener(this);
          
          
    	 Button btn_understand = (Button)rootView.findViewById(R.id.btn_understand);
    	 btn_understand.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Only hides the view; no preference is written, so the tip can show again later.
    			layout_orders_statuses_tip.setVisibility(View.GONE); 
    		}
    	 });

    	 Button manage_filter = (Button)rootView.findViewById(R.id.manage_filter);
    	 manage_filter.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Created lazily and then kept, so repeated clicks reuse one dialog.
    			if(ordersStatusesDialog == null){
	    			ordersStatusesDialog = new OrdersStatusesDialog( context, "dashboardFragment");
    			}
    			ordersStatusesDialog.showDialog(null);
    		}
        });

       
    	 final RelativeLayout orders_statuses_tip_text = (RelativeLayout)rootView.findViewById(R.id.orders_statuses_tip_text);
    	 
    	 orders_statuses_tip_text.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			
    			RelativeLayout orders_statuses_tip_more = (RelativeLayout)rootView.findViewById(R.id.orders_statuses_tip_more);
    			// The extra tip text is only ever opened here, never collapsed again.
    			if(orders_statuses_tip_more.getVisibility() != View.VISIBLE){
    				orders_statuses_tip_more.setVisibility(View.VISIBLE);
    			}
    			
    		}
    	 });
    	  
    	 // setupTabs fetches the tab host again and calls setup on it; the touch listener set here
    	 // lets a drag over the tabs refresh too.
    	 mTabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
    	 mTabHost.setOnTouchListener(this);
    	 
    	 // Adding the first tab selects it, which reaches onTabChanged and so refreshData. For
    	 // that reason the list, refresh bar and stats layout are found above, before this call;
    	 // the spinner is found below it, which is why onTabChanged can look it up itself.
    	 setupTabs();
    	 
    	 listViewStatistics.setOnItemClickListener(listViewStatisticsClickListener);
    	 
    	 customDatesSpinner = (Spinner) rootView.findViewById(R.id.custom_dates_spinner);
    	 // The spinner listener saves the chosen custom period for this connection and reloads.
    	 customDatesSpinner.setOnItemSelectedListener(onDatesSpinnerClickListener);
    	 customDatesSpinner.setOnTouchListener(this);
    	
    	 PreferenceController prefController = new PreferenceController(context);
    	 // Builds a per-connection key such as "3_dashboardFragment_custom_date" for connection 3;
    	 // onItemSelected writes this same key.
    	 String prefNamePrefix = ParentActivity.currentConnect + "_"+"dashboardFragment"+ "_";
    	 final int savedDateItem = prefController.getValueInt(prefNamePrefix + "custom_date");
    	 customDatesSpinner.setSelection(savedDateItem);
    	 
    	 TextView updateBridgeText = (TextView) rootView.findViewById(R.id.updateBridgeText);
    	 String updateBridgeMessage = getResources().getString(R.string.update_bridge_message_feature);
    	 // Fills the placeholder in the message text with the required bridge revision string.
    	 updateBridgeMessage = updateBridgeMessage.replace(ParentActivity.BRIDGE_REVISION_REPLACE, ParentActivity.MY_BRIDGE_VERSION_REVISION);
    	 
    	 updateBridgeText.setText(updateBridgeMessage);
    	 
    	 RelativeLayout relativeLayoutUpdateBridge = (RelativeLayout)rootView.findViewById(R.id.relativeLayoutUpdateBridge);
    	 // Setting a click listener, even a null one, makes the banner clickable, so taps on it
    	 // are consumed and don't fall through to the views behind it.
    	 relativeLayoutUpdateBridge.setOnClickListener(null);
    	 // Lets the send button inside the banner take focus before the banner itself.
    	 relativeLayoutUpdateBridge.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    	
    	 Button send_bridge_email = (Button) rootView.findViewById(R.id.send_bridge_email);
    	 send_bridge_email .setOnClickListener(new View.OnClickListener() {
  		  @Override
  		  public void onClick(View v) {
  					new ParentActivityHelper(context).showSendBridgeToEmail(null, -1);
  		  }
    	 });
    	 
    	 // Runs with onStart true: the result only updates the stored bridge version and check
    	 // time, and neither loads data nor shows the banner.
    	 new GetBridgeVerion(true).execute();
     }
     
    @Override
	public boolean onTouch(View v, MotionEvent event) {
		 boolean ret = false;
		// onTouchRefresh returns true only on the one move event that crosses the drag threshold;
		// that event is consumed and a reload starts, while every other touch returns false so the
		// view can still handle it.
		if(onTouchRefresh(event)){
			refreshData();
			ret = true;
		} 
	 	 return ret;
	}
		
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // On phones the stats block is hidden in landscape and shown in portrait; on tablets it is
	    // left unchanged.
	    if(!ParentActivity.isTablet){
	    	 if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    	relativeLayoutStats.setVisibility(View.GONE);
		     } else {
		    	 relativeLayoutStats.setVisibility(View.VISIBLE);
		     }
	     }
	}
    
    @Override
	public void onHiddenChanged(boolean hidden) {
	       if (!hidden) {

			    try {
			         // Reports a screen view each time the fragment becomes visible; any exception
			         // from tracking is swallowed, so it cannot stop the reload check that
			         // follows.
			         ParentActivity.getGaTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, GA_MY_NAME).build());
			    } catch (Exception e) {}
	       
			    // Reloads only when the active connection changed while this fragment was hidden;
			    // an unchanged connection keeps the figures already on screen.
			    if(myConnectId != ParentActivity.currentConnect){
			    	myConnectId = ParentActivity.currentConnect;
			    	
	                refreshData();
			    }
		    
	       }
	}

	/**
	 * Connection whose data is on screen; refreshData and onHiddenChanged update it, and onCreate
	 * overwrites the initial -1.
	 */
	private int myConnectId = -1;

   
    @Override
    public void onTabChanged(String tabId) {
    	currentTab = tabId;
    	// The first call arrives from setupTabs, before onActivityCreated has stored the spinner,
    	// so it is looked up here in that case.
    	if(customDatesSpinner == null ){
    		customDatesSpinner = (Spinner) rootView.findViewById(R.id.custom_dates_spinner);
    	}
    	
    	// The period spinner is shown only on the custom tab; the other tabs have fixed ranges.
    	if(tabId.equals(ParentActivity.TABS_TAG_CUSTOM)){
    		customDatesSpinner.setVisibility(View.VISIBLE);
    	} else {
    		customDatesSpinner.setVisibility(View.GONE);
    	}
    	
    	// Every tab change, including the first selection made while the tabs are being added,
    	// reloads the data.
    	refreshData();
    }
    
    private void setupTabs(){
    	Resources res = context.getResources();
    	mTabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
    	// A TabHost taken from a layout must have setup called before addTab.
    	mTabHost.setup();
    	
        // The listener is set before any tab is added, so the automatic selection of the first tab
        // also reaches onTabChanged.
        mTabHost.setOnTabChangedListener(this);
    	
    	TabHost.TabSpec tabSpec = mTabHost.newTabSpec(ParentActivity.TABS_TAG_TODAY);
    	// All four tabs share one content factory; the figures and chart live in views outside the
    	// tab content and are refilled on each switch.
    	tabSpec.setContent(TabFactory);
    	tabSpec.setIndicator(res.getString(R.string.str_today));
    	mTabHost.addTab(tabSpec);
    	
    	tabSpec = mTabHost.newTabSpec(ParentActivity.TABS_TAG_WEEK);
    	tabSpec.setContent(TabFactory);
    	tabSpec.setIndicator(res.getString(R.string.str_this_week));
    	mTabHost.addTab(tabSpec);
    	
    	tabSpec = mTabHost.newTabSpec(ParentActivity.TABS_TAG_MONTH);
    	tabSpec.setContent(TabFactory);
    	tabSpec.setIndicator(res.getString(R.string.str_this_month));
    	mTabHost.addTab(tabSpec);
    	
    	tabSpec = mTabHost.newTabSpec(ParentActivity.TABS_TAG_CUSTOM);
    	tabSpec.setContent(TabFactory);
    	tabSpec.setIndicator(res.getString(R.string.str_custom));
    	mTabHost.addTab(tabSpec);
    	
    	// A label a little smaller than the theme's keeps each word whole in a phone's quarter width
    	for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
    		TextView title = (TextView) mTabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
    		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    	}
    	
    	
    }
    
    /**
     * Inflates R.layout.tab without a parent each time a tab asks for content.
     */
    TabHost.TabContentFactory TabFactory = new TabHost.TabContentFactory() {
		public View createTabContent(String tag) {
			return getLayoutInflater(Bundle.EMPTY).inflate(R.layout.tab, null);
		}
	}; 
	
	public void refreshData(){
		// Recorded first, so that onHiddenChanged does not start a second reload for the same
		// connection.
		myConnectId = ParentActivity.currentConnect;

		// Placeholders go up first, so the previous figures never stay on screen while loading,
		// while waiting for a login, or when no connection record exists.
		clearData();
		DBController dbController = new DBController(context);
   	    HashMap<String, String> currentConnectDetails = dbController.getConnection( ParentActivity.currentConnect );
		if(currentConnectDetails != null && ! currentConnectDetails.isEmpty()){
			// The stored ask_pass value is parsed as an integer; 1 means a password is required
			// for this connection.
			if(Integer.valueOf(currentConnectDetails.get("ask_pass")) == 1 ){
				// The connection counts as logged in only if the map holds its id with a non-zero
				// value. Otherwise the login screen opens and nothing loads, so the placeholders
				// stay.
				if(!ParentActivity.loggedConnections.containsKey(String.valueOf( ParentActivity.currentConnect )) || 
						ParentActivity.loggedConnections.get(String.valueOf( ParentActivity.currentConnect )) == 0){
        	    	//need auth dialog
        	    	ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
        	    	parentActivityHelper.showLogin();
        	    	return;
				}
			}
			// The custom periods depend on the remote bridge version, so that tab checks it first;
			// the other tabs load straight away.
			if( currentTab.equals(ParentActivity.TABS_TAG_CUSTOM)){
				checkBridgeVerion();
			} else {
				loadData();
			}
		}
	}
	
	private void checkBridgeVerion(){
		    ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
    	    // A false result means the stored version is too old: the update banner is shown, and
    	    // a fresh check may follow.
    	    if(!parentActivityHelper.compareBridgeVersion( -1 )){
    	    	//need to update Bridge
    	    	rootView.findViewById(R.id.relativeLayoutUpdateBridge).setVisibility(View.VISIBLE);
    	    	
	    		PreferenceController prefController = new PreferenceController(context);
	    		// Example: a check stored 12 minutes ago gives a difference of 720000 ms, and
	    		// 720000 / 60000 = 12 minutes. Integer division truncates, so 599999 ms counts as
	    		// 9 minutes.
	    		Long lastBridgeVersionCheck = prefController.getValueLong("last_bridge_version_check_"+ParentActivity.currentConnect);
	    		Calendar now = Calendar.getInstance();
	    		now.setTime(new Date());
	    		long nowMs = now.getTimeInMillis();
	    		long difference = nowMs-  lastBridgeVersionCheck;
	    		long diffMinutes = difference / (60 * 1000); 
	    		// The server is asked again only if the last check is more than 10 minutes old; a
	    		// missing stored time reads as -1, which counts as overdue.
	    		if( diffMinutes > ParentActivity.CHECK_BRIDGE_VERSION_TIMEOUT){
	    			  // Asks the server again; that task then either loads the data or keeps the
	    			  // banner and clears.
	    			  new GetBridgeVerion(false).execute();	
	    		} else {
	    			// Within the wait, the placeholders stay under the banner and no request is
	    			// made.
	    			clearData();
	    		}

    	    } else {
    	    	// The stored version is new enough, so custom stats load as on any other tab.
    	    	loadData();
    	    }
	}
	
	private void clearData(){
		// Placeholder values; setListViewData turns them into rows such as "- (-.--)".
		HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("totalSales", "-.--");
        hashMap.put("countOrders", "-");
        hashMap.put("countCustomers", "-");
        hashMap.put("countProducts", "-");
        
        setListViewData(hashMap);
        final RelativeLayout graph = (RelativeLayout)rootView.findViewById(R.id.graph1);
        // Removes the chart or earlier message before adding the empty-state text.
        graph.removeAllViews();
    	  
    	 final TextView emptyTextView = new TextView(context);
    	 emptyTextView.setText(context.getResources().getString(R.string.no_data_swipe_refresh));
    	 emptyTextView.setTextColor(context.getResources().getColor(R.color.empty_text_color));
    	 emptyTextView.setGravity(Gravity.CENTER_HORIZONTAL);
	     
	     graph.addView(emptyTextView,
                     new ViewGroup.LayoutParams(
                             ViewGroup.LayoutParams.MATCH_PARENT,
                             ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	
	
	public void loadData(){
		// Reaching loadData means no update is needed for this view, so any banner left from an
		// earlier check is hidden.
		rootView.findViewById(R.id.relativeLayoutUpdateBridge).setVisibility(View.GONE);
		
		
		SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(context);
	     boolean ordersStatusesTips_notShow =  mSettings.getBoolean("ordersStatusesTips_notShow", false);
	     
	     // The static flag limits the tip to one showing per process, and the opt-out preference
	     // stops it entirely.
	     if(!ParentActivity.ordersStatusesTips_was_shown && !ordersStatusesTips_notShow){
	    	   ParentActivity.ordersStatusesTips_was_shown = true;
	    	   RelativeLayout layout_orders_statuses_tip = (RelativeLayout) rootView.findViewById(R.id.layout_orders_statuses_tip);    
	           layout_orders_statuses_tip.setVisibility(View.VISIBLE);
	    	   
	    	   int ordersStatusesTips_shown_count =  mSettings.getInt("ordersStatusesTips_shown_count", 0);
	    	   SharedPreferences.Editor editor = mSettings.edit();  
	    	   // The count goes up on every showing; it is compared with
	    	   // ORDERS_STATUSES_TIPS_SHOWN_COUNT just below.
	    	   editor.putInt("ordersStatusesTips_shown_count", ordersStatusesTips_shown_count+1);
	    	   editor.commit();
	    	  
	    	   if(ordersStatusesTips_shown_count >= ORDERS_STATUSES_TIPS_SHOWN_COUNT){
	    		   CheckBox orders_statuses_tip_chbx =  (CheckBox)rootView.findViewById(R.id.orders_statuses_tip_chbx);
	    		   orders_statuses_tip_chbx.setVisibility(View.VISIBLE);
	    	   }
	     }
		
		// The initial capacity is only a hint; up to seven pairs get added below.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("call_function", "get_store_stats"));
		
		String stats_from = "";
    	String stats_to = "";
    	String graph_from = "";
    	String graph_to = "";
    	
    	Calendar cal  = Calendar.getInstance();
		cal.setTime(new Date());
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(ParentActivity.DATE_FORMAT_FOR_URL);
		
		// Today: both stats dates are today, while the graph runs from yesterday to tomorrow. The
		// -1 and then +2 steps on the same calendar give D-1 and D+1 for a day D.
		if( currentTab.equals(ParentActivity.TABS_TAG_TODAY)){
			stats_to = dateFormat.format(cal.getTime());
			stats_from = stats_to;
			
			cal.add(Calendar.DATE, -1);
			graph_from = dateFormat.format(cal.getTime());
			
			cal.add(Calendar.DATE, 2);
			graph_to = dateFormat.format(cal.getTime());
		} else if( currentTab.equals(ParentActivity.TABS_TAG_WEEK)){
			// Moves back to the locale's first day of the week and then 6 days on, so stats and
			// graph cover that whole seven-day week.
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
			graph_from = dateFormat.format(cal.getTime());
			stats_from = graph_from;
			
			cal.add(Calendar.DAY_OF_WEEK, 6);
			graph_to = dateFormat.format(cal.getTime());
			stats_to = graph_to;
		} else if( currentTab.equals(ParentActivity.TABS_TAG_MONTH)){
			// Starts at day 1 and then adds the month's day count minus one; in a 30-day month it
			// adds 29 and lands on day 30, which is the month's last day.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			graph_from = dateFormat.format(cal.getTime());
			stats_from = graph_from;
			
			cal.add(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_MONTH)-1);
			graph_to = dateFormat.format(cal.getTime());
			stats_to = graph_to;
		} else if( currentTab.equals(ParentActivity.TABS_TAG_CUSTOM)){
			// The custom tab sends the spinner position as custom_period and leaves all four date
			// strings empty.
			String selectedCustomData = String.valueOf( customDatesSpinner.getSelectedItemPosition());
			nameValuePairs.add(new BasicNameValuePair("custom_period", selectedCustomData));
		}
		
		// All four date parameters are always sent; they are empty strings on the custom tab.
		nameValuePairs.add(new BasicNameValuePair("stats_from", stats_from));
		nameValuePairs.add(new BasicNameValuePair("stats_to", stats_to));

		nameValuePairs.add(new BasicNameValuePair("graph_from", graph_from));
		nameValuePairs.add(new BasicNameValuePair("graph_to", graph_to));
	
		DBController dbController = new DBController(context);
		// The order-status filter stored for this connection is trimmed and sent only when it is
		// non-blank and not the literal text "null".
		String ordersStatuses =  dbController.getValue("order_statuses", ParentActivity.currentConnect).trim();
		  
		if(ordersStatuses.length() > 0 && ordersStatuses != null && !ordersStatuses.equals("null")){
			nameValuePairs.add(new BasicNameValuePair("statuses", ordersStatuses));
		}
		
		// The request runs in the background; GetStoreStatList.onPostExecute fills the view on the
		// UI thread.
		new GetStoreStatList(context).execute(nameValuePairs);
	}
    
	/**
	 * A start value of 0 means no drag is active; ACTION_DOWN sets it, onTouchCancel resets it,
	 * and moves are ignored while it is 0.
	 */
	private float mScrollStartY = 0;
    /**
     * With factor 1.5 the curve is t raised to the power 3, so the bar grows slowly at first: half
     * the distance gives a scale of 0.125.
     */
    private Interpolator mAccelerateInterpolator = new AccelerateInterpolator(1.5f);
    private float mDistanceToTriggerSyncDp = 150;
    private View mRefreshBar;
    private boolean mRefreshing = false;
    
  	public boolean onTouchRefresh(MotionEvent ev) {
  		// The y value is relative to whichever registered view received the event; only
  		// differences between values from the same gesture are used.
  		float mScrollCurrentY = ev.getY();
  		
  		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
  		float mDensity = displayMetrics.density;
  		
  		switch (ev.getAction()){
	  		case MotionEvent.ACTION_DOWN:
	  			mRefreshBar.setScaleX(0);
	  			mScrollStartY = ev.getY(0);
	  			// Distance to trigger is the screen height in dp divided by 2.5, kept between 150
	  			// and 300; e.g. 640 dp gives 256 dp.
	  			mDistanceToTriggerSyncDp = Math.max(Math.min(displayMetrics.heightPixels / mDensity / 2.5f, 300) , 150);
	  			break;
	  		case MotionEvent.ACTION_CANCEL:
	  		case MotionEvent.ACTION_UP:
	  			onTouchCancel();
	  			break;
	  		case MotionEvent.ACTION_MOVE:
	  			// Counts only a downward move of a drag that has a start point and has not yet
	  			// triggered; a touch that starts at exactly y = 0 never counts.
	  			if (mScrollCurrentY > mScrollStartY && mScrollStartY > 0 && !mRefreshing) {
	  				// Converts pixels to dp; for example 400 px at density 2 is 200 dp.
	  				float scrollDistanceDp = (mScrollCurrentY - mScrollStartY) / mDensity;
	  				
	  				mRefreshBar.setVisibility(View.VISIBLE);
	  				
	  				if (scrollDistanceDp > mDistanceToTriggerSyncDp) {
	  					// Set so that the next move event goes to the else branch below and resets
	  					// everything; the start point becomes 0, so one drag triggers at most one
	  					// reload.
	  					mRefreshing = true;
	  					
	  					if(mHintText != null){
	  						mHintText.displayRefreshingAndHideAfterDelay();
	  					}
	  					
	  					return true;
	  				} else {
	  					if(mHintText != null && mHintText.getVisibility() == View.GONE){
	  						mHintText.displaySwipeToRefresh();
	                    }
	            		
	  					// Example: 128 dp dragged out of a 256 dp threshold gives 0.5,
	  					// interpolated to 0.125 of the bar width.
	  					mRefreshBar.setScaleX(mAccelerateInterpolator.getInterpolation(scrollDistanceDp / mDistanceToTriggerSyncDp));
	  				}
	  			} else {
	  				// An upward move, a move without a start point, or the move after a trigger
	  				// all end the drag.
	  				onTouchCancel();
	  			}
	  			break;
  		}
  		return false;
  	}
  	
  	/**
  	 * Hides the hint, collapses and hides the bar, and clears the start point and trigger flag, so
  	 * only a new ACTION_DOWN can start another drag.
  	 */
  	private void onTouchCancel() {
  		if(mHintText != null){
  			mHintText.hide();
  		}
  		mRefreshBar.setScaleX(0);
  		mScrollStartY = 0;
  		mRefreshing = false;
  		mRefreshBar.setVisibility(View.GONE);
  	}
  	
	@Override
	public void onDetach() {
	    super.onDetach();
	    
	    // The static flag is cleared whenever it was set; the hint view is removed from the window
	    // only when both the window manager field and the hint view are non-null.
	    if (ParentActivity.mHasHintTextViewBeenAdded) {
	    	if (mWindowManager != null && mHintText != null) {
	    		mWindowManager.removeView(mHintText);
	    		
	    	}
	    	ParentActivity.mHasHintTextViewBeenAdded = false;
	    }
	    
	}
	
  	private WindowManager mWindowManager;
  	private ParentActivity.HintText mHintText;
    
    AdapterView.OnItemSelectedListener onDatesSpinnerClickListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	 
        	 // The item id of an ArrayAdapter entry equals its position, which onActivityCreated
        	 // restores as a selection.
        	 int currentItemId = (int) customDatesSpinner.getSelectedItemId();
        	 
        	 PreferenceController prefController = new PreferenceController(context);
        	 String prefNamePrefix = ParentActivity.currentConnect + "_"+"dashboardFragment"+ "_";
        	 prefController.setValue(prefNamePrefix + "custom_date", currentItemId);
        	

        	 // Reloads for the chosen period; refreshData follows the custom-tab path whenever
        	 // that tab is selected.
        	 refreshData();
         }
         public void onNothingSelected(AdapterView<?> parent) {
        	 
         }
    };
    
   
    AdapterView.OnItemClickListener listViewStatisticsClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	 ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
        	 
        	 int fragment = ParentActivity.DASHBOARD_FRAGMENT;
        	 
        	 // Today is the default code; each tab below replaces it with its own.
        	 int dateConfigId = ParentActivity.DSHBRD_DATE_TODAY;
        	 String date_from = "";
        	 String date_to = "";
        	 
        	 // Maps the dashboard period to the date-filter codes used by the orders, customers
        	 // and products screens. The custom code means an explicit from/to range, and only that
        	 // code writes the range keys.
        	 if (currentTab.equals(ParentActivity.TABS_TAG_TODAY)) {
        	 	dateConfigId = ParentActivity.DSHBRD_DATE_TODAY;
        	 }  else if (currentTab.equals(ParentActivity.TABS_TAG_WEEK)) {
        	 	dateConfigId = ParentActivity.DSHBRD_DATE_THIS_WEEK;
        	 }  else if (currentTab.equals(ParentActivity.TABS_TAG_MONTH)) {
        	 	dateConfigId = ParentActivity.DSHBRD_DATE_THIS_MONTH;
        	 }  else if (currentTab.equals(ParentActivity.TABS_TAG_CUSTOM)) {
        	 	int itemPosition = customDatesSpinner.getSelectedItemPosition();
        	 	
        	 	// Range strings from getDatePeriod are formatted with the device's locale date
        	 	// format.
        	 	final java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        	 	
        	 	HashMap<String, String> datePeriod = null;
        	 	// Positions 0 to 6 stand for 3 days, 7 days, previous week, previous month, this
        	 	// quarter, this year and full period. Periods with a code of their own (2, 3, 6)
        	 	// pass that code; the rest become an explicit range under the custom code.
        	 	switch (itemPosition) {
					case 6:
						dateConfigId = ParentActivity.DSHBRD_DATE_FULL_PERIOD;
						break;
					case 5:
						datePeriod = parentActivityHelper.getDatePeriod(ParentActivityHelper.DATE_THIS_YEAR, dateFormat);
		        	 	dateConfigId = ParentActivity.DSHBRD_DATE_CUSTOM;
						break;
					case 4:
						datePeriod = parentActivityHelper.getDatePeriod(ParentActivityHelper.DATE_THIS_QUARTER, dateFormat);
						dateConfigId = ParentActivity.DSHBRD_DATE_CUSTOM;
						break;	
					
					case 3:
						dateConfigId = ParentActivity.DSHBRD_DATE_PREV_MONTH;
						break;
						
					case 2:
						dateConfigId = ParentActivity.DSHBRD_DATE_PREV_WEEK;
						break;
						
					case 1:
						datePeriod = parentActivityHelper.getDatePeriod(ParentActivityHelper.DATE_7_DAYS, dateFormat);
						dateConfigId = ParentActivity.DSHBRD_DATE_CUSTOM;
						break;		
					case 0:
						datePeriod = parentActivityHelper.getDatePeriod(ParentActivityHelper.DATE_3_DAYS, dateFormat);
						dateConfigId = ParentActivity.DSHBRD_DATE_CUSTOM;
						break;		
				}
        	 	
        	 	// For positions 2, 3 and 6, and for any other position, no range is computed and
        	 	// both date strings stay empty.
        	 	if(datePeriod != null) {
        	 		date_from = datePeriod.get("date_from");
        	 		date_to = datePeriod.get("date_to");
        	 	}
        	 	
        	 }
        	 
        	 
        	 
        	 PreferenceController prefController = new PreferenceController(context);
        	 // Example key: for connection 3 and the orders row, the filter is written to
        	 // "3_ordersFragment_date_filter".
        	 String prefNamePrefix = ParentActivity.currentConnect + "_";
        	 
        	 
        	 // List rows 0, 1 and 2 open orders, customers and products; the dashboard is the
        	 // default for any other row.
        	 if (position == 0) {
        		 prefNamePrefix += "ordersFragment_";
        		 
        		 if(dateConfigId == ParentActivity.DSHBRD_DATE_CUSTOM){
        			 prefController.setValue(prefNamePrefix + "date_filter_from", date_from);
              	     prefController.setValue(prefNamePrefix + "date_filter_to", date_to);
        		 }
              	 
              	 prefController.setValue(prefNamePrefix + "date_filter", dateConfigId);
              	      
        		 fragment = ParentActivity.ORDERS_LIST_FRAGMENT;
        		 
        	 } else if (position == 1) {
        		 prefNamePrefix += "customersFragment_";
        		 
        		 if(dateConfigId == ParentActivity.DSHBRD_DATE_CUSTOM){
        			 prefController.setValue(prefNamePrefix + "date_filter_from", date_from);
              	     prefController.setValue(prefNamePrefix + "date_filter_to", date_to);
        		 }
              	 
              	 prefController.setValue(prefNamePrefix + "date_filter", dateConfigId);
        		 fragment = ParentActivity.CUSTOMERS_LIST_FRAGMENT;
        	 } else if (position == 2) {
        		 prefNamePrefix += "productsFragment_";
        		 
        		 if(dateConfigId == ParentActivity.DSHBRD_DATE_CUSTOM){
        			 prefController.setValue(prefNamePrefix + "date_filter_from", date_from);
              	     prefController.setValue(prefNamePrefix + "date_filter_to", date_to);
        		 }
              	 
              	 prefController.setValue(prefNamePrefix + "date_filter", dateConfigId);
        		 
        		 // Only the products row writes this flag, setting it to 1 for the current
        		 // connection.
        		 prefController.setValue(ParentActivity.currentConnect + "_productsFragment_search_in_ordred_products", 1);
        		 fragment = ParentActivity.PRODUCTS_LIST_FRAGMENT;
        	 } 
        	 
        	 // Rows 0, 1 and 2 switch to orders, customers or products; any other row keeps the
        	 // dashboard code.
        	 changeFragment(fragment);
        	 
         }
    };
    
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	
    	inflater.inflate(R.menu.main_dashboard, menu);    	
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
    
    /**
     * Adapter over the row maps built by setListViewData; each map holds a "title" and a "text"
     * value.
     */
    public class CustomBaseAdapter extends BaseAdapter {
	    
	    Context context;
	    ArrayList<Map<String, String>> rowItems;
	 
	    public CustomBaseAdapter(Context context, ArrayList<Map<String, String>> items) {
	        this.context = context;
	        this.rowItems = items;
	    }
	    
	    private class ViewHolder {
	        TextView txtTitle;
	        TextView  txtVal;
	    }
	 
	    public int getCount() {
	        return rowItems.size();
	    }
	 
	    public Object getItem(int position) {
	        return rowItems.get(position);
	    }
	 
	    public long getItemId(int position) {
	        // indexOf compares maps by content; the three rows have different titles, so this
	        // returns the position itself.
	        return rowItems.indexOf(getItem(position));
	    }
	 
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	Resources res = context.getResources();
	    	ViewHolder holder = null;
	    	LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	        // A recycled row reuses its ViewHolder from the tag, so findViewById runs only when a
	        // row view is first inflated.
	        if (convertView == null) {
	        	convertView = mInflater.inflate(R.layout.dashboard_list_item, null);
	            holder = new ViewHolder();
	            holder.txtTitle = (TextView) convertView.findViewById(R.id.textTitle);
	            holder.txtVal = (TextView) convertView.findViewById(R.id.textValue);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	 
	        Map<String, String> rowItem = (Map<String, String>) getItem(position);
	 
	        // Row colors match the chart line colors: orders in row 0, customers in row 1,
	        // products in row 2.
	        if (position == 0) {
	        	holder.txtTitle.setTextColor(res.getColor(R.color.char_orders_line));
	        	holder.txtVal.setTextColor(res.getColor(R.color.char_orders_line));
	        }
	        if (position == 1) {
	        	holder.txtTitle.setTextColor(res.getColor(R.color.char_customers_line));
	        	holder.txtVal.setTextColor(res.getColor(R.color.char_customers_line));
	        } else if (position == 2) {
	        	holder.txtTitle.setTextColor(res.getColor(R.color.char_products_line));
	        	holder.txtVal.setTextColor(res.getColor(R.color.char_products_line));
	        	
	        } 
	        
	        
	        holder.txtTitle.setText(rowItem.get("title"));
	        holder.txtVal.setText(rowItem.get("text"));
	 
	        return convertView;
	    }
	 
	}
    
	private void changeFragment( int fragment ){
		// Sets a static marker before broadcasting a local intent that carries the target
		// position; the receiver lives elsewhere in the app.
		ParentActivity.fromDashboard = true;
		 Intent intent = new Intent("changeFragmentFromDashboard");
		 intent.putExtra("fragmentPosition", fragment);
		 LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		
		// Marks the target in the navigation: the menu fragment on tablets, the drawer list on
		// phones.
		if(ParentActivity.isTablet){
			MenuFragment.itemChecked( fragment );
		} else {
			((OnePaneActivity) OnePaneActivity.sContext).mDrawerList.setItemChecked(fragment, true);
		}
	}
	
	private void setListViewData(HashMap<String, String> hashMap){
		  // The row order fixes meaning elsewhere: list clicks and adapter colors both treat
		  // position 0 as orders, 1 as customers and 2 as products.
		  ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>(3);
	      Map<String, String> m;
	      Resources res = context.getResources();
	      
	      m = new HashMap<String, String>();
	      m.put("title", res.getString(R.string.strcln_orders) + " ");
	      // Example: countOrders "12" and totalSales "340.00" display as "12 (340.00)".
	      m.put("text", hashMap.get("countOrders") + " (" + hashMap.get("totalSales") + ")");
	      data.add(m);
	      
	      m = new HashMap<String, String>();
	      m.put("title", res.getString(R.string.strcln_customers)+ " ");
	      m.put("text", hashMap.get("countCustomers"));
	      data.add(m);
	      
	      m = new HashMap<String, String>();
	      m.put("title", res.getString(R.string.strcln_products)+ " ");
	      m.put("text", hashMap.get("countProducts"));
	      data.add(m);
	      
	   
	      
	      CustomBaseAdapter sAdapter = new CustomBaseAdapter(context, data);
	      listViewStatistics.setAdapter(sAdapter);
	}
	
	private void setData(JSONObject result) throws JSONException{
		HashMap<String, String> hashMap = new HashMap<String, String>();
		
		
		String totalSales = "-.--";
    	if( result.has("total_sales") ){
    		// Each server value is passed through Html.fromHtml, so entities and markup arrive as
    		// plain text; a missing key keeps the placeholder.
    		totalSales =   String.valueOf  ( Html.fromHtml(result.getString("total_sales")) );
    	}
    	hashMap.put("totalSales", totalSales);
    	
    	String countOrders = "-";
    	if( result.has("count_orders") ){
    		countOrders =  String.valueOf( Html.fromHtml(result.getString("count_orders")) ) ;
    	}
    	hashMap.put("countOrders", countOrders);
    	
    	String countCustomers = "-";
    	if( result.has("count_customers") ){
    		countCustomers = String.valueOf(  Html.fromHtml(result.getString("count_customers")) );
    	}
    	hashMap.put("countCustomers", countCustomers);
    	
    	String countProducts = "-";
    	if( result.has("count_products") ){
    		countProducts = String.valueOf(  Html.fromHtml(result.getString("count_products")) );
    	}
    	hashMap.put("countProducts", countProducts);
    	
    	setListViewData(hashMap);
		
    	// Without data_graphs the chart area keeps the "no data" text that refreshData's clearData
    	// put there.
    	if(result.has("data_graphs") ){
    		dataGraphs = result.getJSONObject("data_graphs");
    		setDataGraph();
    	}
	}
	/**
	 * Each graph array item is a [x, y] pair. The orders x values become the shared x axis and the
	 * customers x values are not read; a shorter customers series is padded with 0 later, and
	 * extra customer values are dropped.
	 */
	private void setDataGraph(){
		if(dataGraphs != null){
			try {
				
			    JSONArray ordersGraphs;
				ordersGraphs = dataGraphs.getJSONArray("orders");
				JSONArray customersGraphs = dataGraphs.getJSONArray("customers");
				
				int ordersCount = ordersGraphs.length();
				int customersCount = customersGraphs.length();
				JSONArray currentDataItem;
				 
				long[] xData = new long[ordersCount];
			    double[] yOrdersData = new double[ordersCount];
			    double[] yCustomersData = new double[customersCount];
				
				for(int i = 0; i < ordersCount; i++ ){
					currentDataItem = (JSONArray) ordersGraphs.get(i);
					
					// Parsed as a double first and then truncated to a long, so an x value sent
					// with a decimal part or an exponent still parses.
					long ordersDate =  Double.valueOf( currentDataItem.get(0).toString() ).longValue();
					// Commas become dots before parsing, so "12,5" reads as 12.5.
					double ordersSum =  Double.valueOf( currentDataItem.get(1).toString().replaceAll(",", ".") );
					
					xData[i] = ordersDate;
					yOrdersData[i] = ordersSum;
				}
				
				for(int i = 0; i < customersCount; i++ ){
					currentDataItem = (JSONArray) customersGraphs.get(i);
					double customersSum =  Double.valueOf( currentDataItem.get(1).toString().replaceAll(",", ".") );
					yCustomersData[i] = customersSum;
				}
				
				// A period with no points has no chart to draw
				if (ordersCount > 0 && customersCount > 0) {
					buildGraph(xData, yOrdersData, yCustomersData);
				}
			    
				

			} catch (JSONException e) {
				// On a JSON error the stack trace is printed and whatever chart or empty text is
				// on screen stays.
				e.printStackTrace();
			}
		}
	}
	
	private void buildGraph(long[]xData, double[]yOrdersData, double[]yCustomersData){
		Resources res = context.getResources();
		 List<double[]> values = new ArrayList<double[]>();
		 List<long[]> x = new ArrayList<long[]>();
		 
		 int axes_color = res.getColor(R.color.char_axes_color);
		 int labels_color =  res.getColor(R.color.char_labels_color);
		 int margins_color = res.getColor(R.color.char_margins_color);
		 
		 int customers_line = res.getColor(R.color.char_customers_line);
		 int orders_line = res.getColor(R.color.char_orders_line);
		 
		 int customers_fill = res.getColor(R.color.char_customers_fill);
		 int orders_fill = res.getColor(R.color.char_orders_fill);
		 
		 // Index 0 is customers and index 1 is orders, which matches the series order in the
		 // dataset built below and their Y scales 0 and 1.
		 int[] colors = new int[] { customers_line, orders_line };
		 int[] colorsAlpha = new int[] { customers_fill, orders_fill };
		 
		 // Two Y scales: scale 0 for customers on the left and scale 1 for sales on the right.
		 XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(2);
		 
		 String [] titles = new String[]{res.getString(R.string.title_customers)};
		
		 PointStyle[] styles = new PointStyle[] { PointStyle.POINT, PointStyle.POINT  };
		 
		 double maxValOrders = yOrdersData[0];
		 for (double val : yOrdersData){
			  if (val > maxValOrders) maxValOrders = val;
		 }
		 
		 // Takes element 0 before scanning; setDataGraph calls this only when both arrays have
		 // points.
		 double maxValCustomers = yCustomersData[0];
		 for (double val : yCustomersData){
			 if (val > maxValCustomers) maxValCustomers = val;
		 }
		 
		 int xMaxViewLimit = 1;
		 // Adds headroom equal to 10 to the power of the whole digits minus one. A maximum of 4321
		 // has log10 3.63, giving 1000 and an axis top of 5321; a maximum of 57 gives 10 and a top
		 // of 67. Below 1, log10(0) is negative infinity, the int cast is very negative, the loop
		 // never runs, and the headroom stays 1.
		 for(int i = 0; i < (int)Math.log10(Math.floor(maxValOrders)); i++){
			 xMaxViewLimit*=10;
		 }
		 
		 maxValOrders = maxValOrders + xMaxViewLimit;
		   
		 int yMaxViewLimit = 1;
		 // The same headroom rule for customers: a maximum of 8 gets 1 and an axis top of 9.
		 for(int i = 0; i < (int)Math.log10(Math.floor(maxValCustomers)); i++){
			 yMaxViewLimit*=10;
		 }
		 
		 maxValCustomers = maxValCustomers + yMaxViewLimit;
		 
		  
		 for (@SuppressWarnings("unused") String title : titles){
			  // There is one title, so the x list holds the single shared xData array.
			  x.add(xData);
		  }
		 values.add(yCustomersData);
		 
		 // Creates one series renderer per color, so there are two, in customers-then-orders
		 // order.
		 setRenderer(renderer, colors, styles);
		 
		 int length  = renderer.getSeriesRendererCount();
		 
		 DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		 
		 float chartValuesTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12 , metrics);
		  
		 
		 // Each series gets a fill below its line in its own translucent color, and values drawn
		 // at its points.
		 for (int i = 0; i < length; i++) {
			  XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
			  
			  XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BELOW);
		      fill.setColor(colorsAlpha[i]);
			  seriesRenderer.addFillOutsideLine(fill);  
			  seriesRenderer.setLineWidth(2.5f);
			  seriesRenderer.setDisplayChartValues(true);
			  seriesRenderer.setChartValuesTextSize( chartValuesTextSize );
		 }
		
		  
		  // Panning is kept within the first and last x and from 0 up to the larger of the two
		  // padded maxima.
		  double maxY = maxValOrders;
		  if(maxValCustomers > maxValOrders) maxY = maxValCustomers;
		  
		  renderer.setPanLimits(new double[] {xData[0], xData[(xData.length - 1)] , 0, maxY});
		  
		  // Configures scale 0 only, the customers axis; scale 1 gets its range further down.
		  setChartSettings( renderer, "","", context.getResources().getString(R.string.title_customers), xData[0], xData[xData.length - 1], 0, maxValCustomers, axes_color, labels_color);
		  // Turns off the numeric x labels; the date labels are added by hand below.
		  renderer.setXLabels(0); 
	 
		  renderer.setShowGrid(true);
		  
		  renderer.setShowLegend(false);
		 
		  renderer.setYLabelsAlign(Paint.Align.RIGHT);
		  
		  
		  
	     renderer.setZoomRate(0.5f); 
	    renderer.setYLabelsColor(0, colors[0]);
		renderer.setYLabelsColor(1, colors[1]);
	   
		renderer.setXLabelsColor(labels_color);
		renderer.setMarginsColor(margins_color);
		
		// measures the widest axis label to size the chart margins
		TextView hiddenText =  (TextView) rootView.findViewById(R.id.hiddenText);
		hiddenText.setText(String.valueOf(maxValCustomers));
		
		// Left margin in pixels: 70 by default and 90 for the full-period choice. Once the hidden
		// text has a measured width, that width plus 15 (plus 10 for full period) is used instead.
		int leftMargin = 70;
		
		if(currentTab.equals(ParentActivity.TABS_TAG_CUSTOM) && customDatesSpinner.getSelectedItemPosition() == 6){
			leftMargin = 90;
		}  
		
		if((hiddenText.getMeasuredWidth()) > 0){
			leftMargin = hiddenText.getMeasuredWidth()+15;
			if(currentTab.equals(ParentActivity.TABS_TAG_CUSTOM) && customDatesSpinner.getSelectedItemPosition() == 6){
				leftMargin = hiddenText.getMeasuredWidth()+10;
			}
			
		} 
		// The same measurement is done for the right axis, using the padded sales maximum.
		hiddenText.setText(String.valueOf(maxValOrders));
		
		int rightMargin = 75;
		// Positions 5 and 6 (this year and full period) get the wider default right margin.
		if(currentTab.equals(ParentActivity.TABS_TAG_CUSTOM) &&  
				(customDatesSpinner.getSelectedItemPosition() == 5  || customDatesSpinner.getSelectedItemPosition() == 6 )){
			
			rightMargin = 90;
		}
		if((hiddenText.getMeasuredWidth()) > 0){
			rightMargin = hiddenText.getMeasuredWidth()+ 15;
			if(currentTab.equals(ParentActivity.TABS_TAG_CUSTOM) &&  
					(customDatesSpinner.getSelectedItemPosition() == 5  || customDatesSpinner.getSelectedItemPosition() == 6 )){
				
				rightMargin = hiddenText.getMeasuredWidth()+ 10;
			}
		}
		
		// 25 dp in pixels; at density 2 this is 50 px. The full period adds 20 px at the bottom
		// for its longer labels, which include the year.
		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, metrics);
		int marginBottom = margin;
		
		if(currentTab.equals(ParentActivity.TABS_TAG_CUSTOM) &&  
				customDatesSpinner.getSelectedItemPosition() == 6){
			marginBottom = margin + 20;
		}
		
	    // Margins are given in the order top, left, bottom, right.
	    renderer.setMargins(new int[] {margin,leftMargin, marginBottom, rightMargin});
	    renderer.setYLabelsPadding(5f);
	   
	    renderer.setYTitle("",1);
	    
	    renderer.setYTitle("", 0);
	    
	    // Scale 1 (sales) is drawn on the right with its labels aligned left, facing away from the
	    // plot.
	    renderer.setYAxisAlign(Paint.Align.RIGHT, 1);
	    
	    renderer.setYLabelsAlign(Paint.Align.LEFT,1); 
	    
	    renderer.setShowCustomTextGrid(true);	
		
		// Customers go in first on scale 0. The value list is then reused for the sales series on
		// scale 1, with the same x array, so series order matches renderer order.
		XYMultipleSeriesDataset dataset = buildDataset(titles, x, values);
		
		
		 
		values.clear();
		values.add(yOrdersData);
		addXYSeries(dataset, new String[]{context.getResources().getString(R.string.title_sales)}, x, values, 1);
		
		 
		// Labels read "MMM dd" by default; the full period adds a two-digit year, and the week tab
		// shows weekday names.
		SimpleDateFormat  sdf = new SimpleDateFormat("MMM dd"); 
		
		if(currentTab.equals(ParentActivity.TABS_TAG_CUSTOM) && customDatesSpinner.getSelectedItemPosition() == 6){
			sdf = new SimpleDateFormat("MMM dd, yy"); 
		} else if( currentTab.equals(ParentActivity.TABS_TAG_WEEK) ){
			sdf = new SimpleDateFormat("EEE"); 
		}
		
		double ind = 0;
		
		// Label thinning: with 31 points, ind = ceil(3.1) = 4, so labels show at t = 0, 4, 8, ...,
		// 28 and at the last index 30.
		double totX = x.get(0).length;
		
		// with more than 10 points only every ind-th label (and the last) is shown
		if(totX > 10){
			 ind = Math.ceil( totX / 10 );
		}
		
		for (int t = 0; t < totX; t++) {
		   Date resultDate = new Date(x.get(0)[t]);
		   
		   
		   
		   if (ind > 0 && t % ind != 0  &&  t != totX -1 ) {
		        // Skipped points still get an empty label, so their tick position stays but no
		        // text is drawn there.
		        renderer.addXTextLabel(x.get(0)[t], "");
		    } else {  
		        renderer.addXTextLabel(x.get(0)[t], sdf.format(resultDate));
		    }
		} 
		
		renderer.setXLabelsPadding(6);
		renderer.setXLabelsAlign(Paint.Align.RIGHT);
		renderer.setXLabelsAngle(-35f); 
		
		
		// Scale 1 runs from 0 to the padded sales maximum.
		renderer.setYAxisMin(0, 1);
		renderer.setYAxisMax(maxValOrders,  1 );
		
		renderer.setGridColor(colorsAlpha[0], 0);
		 
		renderer.setGridColor(colorsAlpha[1],  1);
		
		// Smooth cubic line chart; 0.1 is the curve smoothness passed to the chart library.
		GraphicalView mChartView = ChartFactory.getCubeLineChartView(context, dataset, renderer, 0.1f);

	    
		// double tap redraws the graph
		mChartView.setOnTouchListener(new View.OnTouchListener() {
	    	// Per-chart tap state: two ACTION_DOWN events within 300 ms count as a double tap, and
	    	// the second resets the state.
	    	boolean firstTouch = false;
	    	long time;
  		  
             @Override
             public boolean onTouch(View v, MotionEvent event) {
            	
            	 if(MotionEvent.ACTION_DOWN == event.getAction()) {
            		   
            		   if(firstTouch && System.currentTimeMillis() - time <= 300){
            			   
            			   ConnectionController connectionController = new ConnectionController(3, context);
            			   boolean isOnline = connectionController.hasConnection();
            			   
            			   if(isOnline){
            				   // Redraws from the cached dataGraphs, only when a connection is
            				   // available; no new request is sent.
            				   setDataGraph();
            			   }
            			   firstTouch = false;
                           
                       } else { 
                    	   firstTouch = true;
                           time = System.currentTimeMillis();      
                       } 
            			 
             	} 
            	// Always returns false, so the chart's own pan and zoom handling still gets every
            	// event.
            	return false;
             }
        });
	    
		RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.graph1);
		// Replaces the previous chart or the empty-state text with the new chart view.
		layout.removeAllViews();
		
		
		layout.addView(mChartView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	 /**
	  * Adds one series renderer per color; the styles array must be at least as long as colors.
	  */
	 protected void setRenderer(
             XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles ) {
	         
			 DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	         
			 float labelsTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, metrics);
			 
			 renderer.setLabelsTextSize(labelsTextSize);
			 renderer.setPointSize(5f);
             int length = colors.length;
             for (int i = 0; i < length; i++) {
                     XYSeriesRenderer r = new XYSeriesRenderer();
                     r.setColor(colors[i]);
                     r.setPointStyle(styles[i]);
                     renderer.addSeriesRenderer(r);
             }
     }
    /**
     * Axis range and title apply to Y scale 0 only; the other scale is set by the caller.
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title,
			String xTitle, String yTitle, double xMin, double xMax, double yMin,
			double yMax, int axesColor, int labelsColor) {
		renderer.setChartTitle(title); 
		renderer.setXTitle(xTitle);   
		renderer.setYTitle(yTitle);   
		renderer.setXAxisMin(xMin);   
		renderer.setXAxisMax(xMax);   
		renderer.setYAxisMin(yMin, 0); 
		renderer.setYAxisMax(yMax, 0); 
		renderer.setAxesColor(axesColor);  
		renderer.setLabelsColor(labelsColor);   
	}
	
    protected XYMultipleSeriesDataset buildDataset(String[] titles,
			List<long[]> xValues, List<double[]> yValues) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		addXYSeries(dataset, titles, xValues, yValues, 0);
		return dataset;
	}
    
	/**
	 * Pairs the i-th x array with the i-th y array for each title and adds the series on the given
	 * Y scale. When y is shorter, the missing points are 0: 7 x values with 5 y values end with
	 * two zero points.
	 */
	public void addXYSeries(XYMultipleSeriesDataset dataset, String[] titles,
			List<long[]> xValues, List<double[]> yValues, int scale) {
		int length = titles.length;
		for (int i = 0; i < length; i++) {
			XYSeries series = new XYSeries(titles[i], scale);
			long[] xV = xValues.get(i);
			double[] yV = yValues.get(i);
			int seriesLength = xV.length;
			for (int k = 0; k < seriesLength; k++) {
			
				double yV_k = 0;
				if(k < yV.length){
					yV_k = yV[k];
				}
				
				series.add(xV[k], yV_k);
			}
			dataset.addSeries(series);
		}
	}
	
	/**
	 * Fetches the stats off the UI thread. The progress bar is shown before the request and hidden
	 * afterwards whether or not a result came back.
	 */
	private class GetStoreStatList extends AsyncTask<List<NameValuePair>, Void, JSONObject> {
	    
	    public Context mContext;
		private View sProgressBar;

	    public GetStoreStatList(Context context) {
	        mContext = context;
	        // Found at construction, which happens on the UI thread inside loadData.
	        sProgressBar = rootView.findViewById(R.id.progressBar);
	    }
	    @Override
	    protected void onPreExecute() {
	    	sProgressBar.setVisibility(View.VISIBLE);
	    }

	    protected JSONObject doInBackground(List<NameValuePair>... params) {
	    	
	    	ConnectionController connectionController = new ConnectionController(1, context);
	    	
	    	return connectionController.getJsonObj(params[0]);
	    }

	    @Override
	    protected void onPostExecute(JSONObject result) { 
	    	// A null result leaves the placeholders from refreshData on screen.
	    	if (result != null) {
	    		try {
	    			String bridgeVersion = "";
	    			if(result.has("bridge_version")){
	    				bridgeVersion = result.getString("bridge_version");
	    			}
	    			ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
	    			
	    			// Stores the bridge version from the stats response, or an empty string when
	    			// the key is absent, before filling the view.
	    			parentActivityHelper.saveBridgeVersion(bridgeVersion);

	    			
	    			setData(result);
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		} 
	        }
	        
	        if(sProgressBar.getVisibility() == View.VISIBLE){
	    		
	    		sProgressBar.setVisibility(View.GONE);
	    	}
	    }
	}
	
	/**
	 * Sends a test_config call, stores the returned bridge version and the check time for this
	 * connection, and when onStart is false decides between loading the data and showing the
	 * update banner.
	 */
	private class GetBridgeVerion extends AsyncTask<Void, Void, JSONObject> {
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	    boolean onStart;
	    public GetBridgeVerion(boolean onStart) {
	    	this.onStart = onStart;
	    }

	    
	    @Override
	    protected void onPreExecute() {
	    	// The parameter is added on the UI thread just before the request; each task instance
	    	// runs once, so the list holds this single pair.
	    	nameValuePairs.add(new BasicNameValuePair("call_function", "test_config"));
	    }

	    protected JSONObject doInBackground(Void... params) {
	    	ConnectionController connectionController = new ConnectionController(3, context);
	    	return connectionController.getJsonObj(nameValuePairs);
	    }

	    @Override
	    protected void onPostExecute(JSONObject result) { 
	    	 if (result != null) {
	    		try {
	    			String bridgeVersion = "";
	    			if(result.has("bridge_version")){
	    				bridgeVersion = result.getString("bridge_version");
	    			}
	    			ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
	    			
	    			parentActivityHelper.saveBridgeVersion(bridgeVersion);
	    			
	    			Calendar now = Calendar.getInstance();
		    		now.setTime(new Date());
		    		long nowMs = now.getTimeInMillis();
		    		
	    				PreferenceController prefController = new PreferenceController(context);
	    				// The check time is saved whenever a response arrives, which restarts the
	    				// wait that checkBridgeVerion measures before asking again.
	    				prefController.setValue("last_bridge_version_check_"+ParentActivity.currentConnect, nowMs);
	    			
	    			// The check made from onActivityCreated only records the version and time; the
	    			// refresh path acts on them later.
	    			if(!onStart){
	    				// Compares the freshly fetched version: if it is new enough the data
	    				// loads, otherwise the banner is shown and the placeholders stay.
	    				if(parentActivityHelper.compareBridgeVersion( bridgeVersion )){
	        	    		loadData();
	        	    	} else {
	        	    		//need to update Bridge
	        	    		rootView.findViewById(R.id.relativeLayoutUpdateBridge).setVisibility(View.VISIBLE);
	        	    		clearData();
	        	    	}
	    			}
	    			
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
	         } 
	    }
	}

}
