/*
 * Lets the user configure one home-screen widget, identified by the app-widget id in the launching
 * intent, while showing a live preview of its figures. Settings go to a per-widget
 * SharedPreferences file named from that id, and each one is committed as soon as a spinner or the
 * title field changes. The preview is filled by refreshWidget, which binds the views and calls
 * getUpdateData. That call starts a PrefDoRequest task whose background step saves the server's
 * JSON to a per-widget cache file, and rewriteView then reads that file back into the views.
 * Closing the screen asks UpdateWidgetService to redraw the real widget.
 */
package com.norlaRio.MobileAssistant.app_widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.norlaRio.MobileAssistant.ConnectionController;
import com.norlaRio.MobileAssistant.DBController;
import com.norlaRio.MobileAssistant.MainActivity;
import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.PreferenceController;
import com.norlaRio.MobileAssistant.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetEditPreference extends Activity {

	ConnectionController connectionController;
	/**
	 * Last request started, kept so getUpdateData can skip starting another while this one is
	 * still running.
	 */
	PrefDoRequest asyncGetRequest;
	/**
	 * Per-widget preferences file Widget_Prefs_<widgetId>; only assigned when the launching intent
	 * carries extras.
	 */
	SharedPreferences sharedPreferences;
	Spinner widgetDatePeriod;
	DBController dbController;
	TextView tvCountOrders;
	TextView tvCountCustomers;
	TextView tvTotalSales;
	TextView tvNewOrders;
	TextView tvLastUpdate;
	TextView tvConfigName;
	EditText etWidgetTitle;
	ImageButton ibUpdateWidget;
	
	BroadcastReceiver receiver;

	/**
	 * Id of the store connection the widget uses; 0 means none chosen, and getUpdateData does
	 * nothing while it is 0.
	 */
	int widget_conn_config = 0;
	int widgetId = 0;
	
	String dbName;
	
	/**
	 * Base name of the cached-response file; the widget id is appended, so widget 12 uses
	 * widget_last_data_12.
	 */
	final String FILENAME = "widget_last_data";
	
	private Context context;
	
    public Activity mainActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		
        mainActivity = this;
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// Without extras nothing is set up, not even the layout.
		if (extras != null) {
			// Falls back to INVALID_APPWIDGET_ID when the extra is absent, and that value then
			// names the preferences and cache files.
			widgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			
			GoogleAnalytics mGa = GoogleAnalytics.getInstance(this);
			Tracker mTracker = mGa.getTracker("UA-XXXXXXXX-X");
			mGa.setDryRun(false);
			mGa.getLogger().setLogLevel(ParentActivity.GA_LOG_VERBOSITY);
			mTracker.send(MapBuilder
				.createAppView()
				.set(Fields.SCREEN_NAME, "Edit Widget Preference")
				.build()
			);
		
			connectionController = new ConnectionController(2, context);

			SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(context);
			String defaultLang = Resources.getSystem().getConfiguration().locale.getLanguage();
			String languageToLoad = mSettings.getString("Lang", "auto_select");
			// A stored Lang of auto_select means follow the system language; the locale is applied
			// to the resources before setContentView so the layout is inflated in that language.
			if (languageToLoad.equals("auto_select")) languageToLoad = defaultLang;
			Locale locale = new Locale(languageToLoad);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
			
			setContentView(R.layout.widget_edit_preference);
			
			try{
				sharedPreferences = context.getSharedPreferences("Widget_Prefs_"+Integer.toString(widgetId), Context.MODE_PRIVATE);
				// The connection id is stored as a string and parsed here; a parse failure is
				// printed and leaves the id at 0.
				widget_conn_config = Integer.valueOf(sharedPreferences.getString("widget_conn_config", "0"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A local broadcast with this action refreshes the preview, or resets the refresh icon
			// when offline.
			LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("update_widget_on_edit_pref"));
						
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction("update_widget_on_edit_pref");
			// The same action is also registered as a normal broadcast, together with connectivity
			// changes, so regaining a network refreshes the preview; both receivers are
			// unregistered in onDestroy.
			receiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					if (connectionController.hasConnection()) {
						refreshWidget();
					} else {
						// Looked up here in case refreshWidget has not bound the button yet.
						if (ibUpdateWidget == null) ibUpdateWidget = (ImageButton) findViewById(R.id.updateWidgetImageButton);
						ibUpdateWidget.setImageResource(R.drawable.refresh);
					}
				}
			};
			registerReceiver(receiver, filter);
			
			etWidgetTitle = (EditText) findViewById(R.id.etWidgetTitleEdit);
			widgetDatePeriod = (Spinner) findViewById(R.id.widget_date_period);
			// Restores the saved period position, 0 when none has been saved.
			widgetDatePeriod.setSelection(sharedPreferences.getInt("widget_date_period", 0));
			
			widgetDatePeriod.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Stores the raw spinner position, which WidgetHelper.getDatePeriod maps to a
					// date range.
					Editor editor = sharedPreferences.edit();
					editor.putInt("widget_date_period",position);
					editor.commit();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			etWidgetTitle.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Each edit commits the title at once and mirrors it into the preview name.
					Editor editor = sharedPreferences.edit();
					editor.putString("widget_title", String.valueOf(s));
					editor.commit();					
					tvConfigName.setText(String.valueOf(s));
				}
			});
						
			dbController = new DBController(context);
			dbController.checkOldDB();
			List<List<String>> liItems = dbController.getConnections();
			final SpinnerData[] items = new SpinnerData[liItems.size()];
			int i = 0;
			int connIndex = 0;
			// Each database row becomes a spinner item built from its element 1 and element 0;
			// element 0 is parsed and compared with the saved id so the spinner opens on that
			// connection, and when no row matches, connIndex stays 0 and the first connection is
			// preselected.
			for (List<String> temp : liItems) {
				items[i] = new SpinnerData(temp.get(1), temp.get(0));
				if (widget_conn_config == Integer.valueOf(temp.get(0))) connIndex = i;
				i++;
			}
			
			Spinner spinnerConn = (Spinner) findViewById(R.id.spinnerConn);
			ArrayAdapter<SpinnerData> adapter = new ArrayAdapter<SpinnerData>(this, android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerConn.setAdapter(adapter);
			spinnerConn.setSelection(connIndex);
			spinnerConn.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					SpinnerData d = items[position];
					// The initial setSelection can also reach this listener. Example: saved id 0,
					// rows with ids 3 and 7; item 0 is selected, 3 differs from 0, so the id
					// becomes 3 and the title is reset to item 0's text. Picking the already saved
					// connection leaves the title alone.
					int pref_conn_config = Integer.valueOf(d.getValue());

				    Editor editor = sharedPreferences.edit();
				    editor.putString("widget_conn_config", String.valueOf(pref_conn_config));
				    if (widget_conn_config != pref_conn_config) {
				    	widget_conn_config = pref_conn_config;
						tvConfigName.setText(d.getSpinnerText());
						etWidgetTitle.setText(d.getSpinnerText());
						editor.putString("widget_title", String.valueOf(d.getSpinnerText()));
				    }
				    editor.commit();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
				
			});
				
			// Fills the preview once at start; etWidgetTitle must already be bound because
			// getUpdateData writes the title into it.
			refreshWidget();
			
			Button btnRefreshStatuses = (Button) findViewById(R.id.btnFilterOrdersEdit);
			btnRefreshStatuses.setOnClickListener(refreshStatusesOnClickListener);
			
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Handing the widget id to UpdateWidgetService redraws the real widget with the settings
		// saved here.
		Intent intent = new Intent(context, UpdateWidgetService.class);
		intent.putExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				widgetId);
		context.startService(intent);
		
		unregisterReceiver(receiver);
		
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Shows the status filter label saved for the current connection, using the wg_all string
		// when the key is missing or blank; doing this in onResume picks up a filter chosen in
		// OrdersStatuses.
		String btnOrdersStatuses = sharedPreferences.getString(("btn_orders_statuses_"+widget_conn_config), getString(R.string.wg_all));
		if (btnOrdersStatuses.equals("")) btnOrdersStatuses = getString(R.string.wg_all);
	    Button btn = (Button) findViewById(R.id.btnFilterOrdersEdit);
	    btn.setText(btnOrdersStatuses);
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (connectionController.hasConnection()) {
				refreshWidget();
			} else {
				if (ibUpdateWidget == null) ibUpdateWidget = (ImageButton) findViewById(R.id.updateWidgetImageButton);
				ibUpdateWidget.setImageResource(R.drawable.refresh);
			}
		}
    };
    
    OnClickListener refreshStatusesOnClickListener =
	new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(context, OrdersStatuses.class);
			// OrdersStatuses gets the connection and widget ids plus a flag marking that it was
			// opened from this screen.
			intent.putExtra("connection_config", widget_conn_config);
			intent.putExtra("widgetId", widgetId);
			intent.putExtra("from_edit_pref", true);
			startActivity(intent);
		}
	};

	/**
	 * Binds the preview views and their listeners, then loads data; it must run before
	 * getUpdateData or rewriteView, which use these fields. Tapping any preview part except the
	 * refresh button opens the app.
	 */
	private void refreshWidget() {

		tvConfigName = (TextView) findViewById(R.id.config_name);
		tvConfigName.setOnClickListener(clickListener);
		
		ibUpdateWidget = (ImageButton) findViewById(R.id.updateWidgetImageButton);
		ibUpdateWidget.setOnClickListener(updateClickListener);
		
		RelativeLayout newOrdersLayout = (RelativeLayout) findViewById(R.id.newOrdersLayout);
		newOrdersLayout.setOnClickListener(clickListener);
		LinearLayout salesLayout = (LinearLayout) findViewById(R.id.salesLayout);
		salesLayout.setOnClickListener(clickListener);
		LinearLayout orderLayout = (LinearLayout) findViewById(R.id.orderLayout);
		orderLayout.setOnClickListener(clickListener);
		LinearLayout customerLayout = (LinearLayout) findViewById(R.id.customerLayout);
		customerLayout.setOnClickListener(clickListener);
		LinearLayout storeNameLayout = (LinearLayout) findViewById(R.id.storeNameLayout);
		storeNameLayout.setOnClickListener(clickListener);
				
		tvLastUpdate = (TextView) findViewById(R.id.last_update);
		tvLastUpdate.setOnClickListener(clickListener);
		
		tvCountOrders = (TextView) findViewById(R.id.count_orders);
		tvCountOrders.setOnClickListener(clickListener);
		
		tvCountCustomers = (TextView) findViewById(R.id.count_customers);
		tvCountCustomers.setOnClickListener(clickListener);
		
		tvTotalSales = (TextView) findViewById(R.id.total_sales);
		tvTotalSales.setOnClickListener(clickListener);
		
		tvNewOrders = (TextView) findViewById(R.id.new_orders);
		tvNewOrders.setOnClickListener(clickListener);
		
		getUpdateData();
		
	}

	public OnClickListener clickListener =
		new OnClickListener() {
			public void onClick(View v) {
				// Makes the app open on this widget's connection, then closes the editor, which
				// through onDestroy also refreshes the widget.
				PreferenceController prefController = new PreferenceController(context);
				prefController.setValue("current_connection", String.valueOf(widget_conn_config));
				
				Intent mainIntent = new Intent(context, MainActivity.class);
				startActivity(mainIntent);
				finish();
			}
		};
		
	public OnClickListener updateClickListener =
		new OnClickListener() {
			public void onClick(View v) {
				getUpdateData();
			}
		};
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
		
	/**
	 * Requests fresh statistics for the chosen connection, or shows the cached ones when the store
	 * URL is blank or no network is available.
	 */
	public void getUpdateData(){
		
		if (widget_conn_config == 0) return;
		
		String lastOrderId = sharedPreferences.getString("last_order_id", "0");
		HashMap<String, String> storeConfig = null;
		try {
			DBController dbController = new DBController(context);
			dbController.checkOldDB();
			storeConfig = dbController.getConnection(widget_conn_config);
			// An unknown connection id yields an empty map, and the preview is then left as it is.
			if (storeConfig.size() == 0) return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		String serverUrl = storeConfig.get("store_url");
		String serverTitle = storeConfig.get("store_title");
		// A custom title wins; the store title is only the default.
		String widgetTitle = sharedPreferences.getString("widget_title", serverTitle);
		tvConfigName.setText(widgetTitle);
		etWidgetTitle.setText(widgetTitle);

		if (serverUrl.equals("") || serverUrl.equals("http://") || !connectionController.hasConnection()) {
			
			rewriteView();
			ibUpdateWidget.setImageResource(R.drawable.refresh);
			
		} else {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);         
			nameValuePairs.add(new BasicNameValuePair("call_function", "get_store_stats"));
			// The order id saved by the previous rewriteView, 0 before the first response.
			nameValuePairs.add(new BasicNameValuePair("last_order_id", lastOrderId));
			nameValuePairs.add(new BasicNameValuePair("data_for_widget", "1"));
			
			int widget_date_period = sharedPreferences.getInt("widget_date_period", 0);

			WidgetHelper widgetHelper = new WidgetHelper();
			// Converts the saved period position into a date_from/date_to pair.
			HashMap<String, String> date_period = widgetHelper.getDatePeriod(widget_date_period, context);

			nameValuePairs.add(new BasicNameValuePair("stats_from", date_period.get("date_from")));
			nameValuePairs.add(new BasicNameValuePair("stats_to", date_period.get("date_to")));

			String ordersStatuses = sharedPreferences.getString("orders_statuses_"+String.valueOf(widget_conn_config), "");
			// The statuses filter is sent only when one is saved for this connection.
			if (ordersStatuses.length() > 0) nameValuePairs.add(new BasicNameValuePair("statuses", ordersStatuses));
			
			// Drops the call while the previous request is RUNNING, so repeated taps or broadcasts
			// don't start a second task.
			if (asyncGetRequest != null && asyncGetRequest.getStatus().toString().equals("RUNNING")) return; //Nothing to do
			
			connectionController.setCurrentConnection(widget_conn_config);
			
			asyncGetRequest = new PrefDoRequest(context);
			asyncGetRequest.execute(nameValuePairs);
		}
	}
	
	/**
	 * Fills the preview from the cache file, with placeholders for any field it lacks. A missing
	 * file reads as an empty string, which the JSONObject constructor rejects, so jObj stays null
	 * and every placeholder shows.
	 */
	public void rewriteView(){
		
		JSONObject jObj = null;
		
		String count_orders = "-";
		String count_customers = "-";
		String total_sales = "-.--";
		String new_orders = "0";
		
		try {
			jObj = new JSONObject(readFromFile());
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		if (jObj != null) {
		
			try {
				Date date = new Date();
				DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
				DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
				String currentDate = dateFormat.format(date);
				String currentTime = timeFormat.format(date);
				String last_update = currentDate+" "+currentTime;
				// The cached time is when the request started; the current time is used only when
				// the cache has none.
				if (jObj.has("last_update")) last_update = jObj.getString("last_update");
				tvLastUpdate.setText( last_update );
				// Html.fromHtml turns markup or entities in the server's strings into plain text.
				if (jObj.has("count_orders")) count_orders = String.valueOf(Html.fromHtml(jObj.getString("count_orders")));
				if (jObj.has("count_customers")) count_customers = String.valueOf(Html.fromHtml(jObj.getString("count_customers")));
				if (jObj.has("total_sales")) total_sales = String.valueOf(Html.fromHtml(jObj.getString("total_sales")));
				if (jObj.has("new_orders")) new_orders = String.valueOf(Html.fromHtml(jObj.getString("new_orders")));
				String lastOrderId = "0";
				// The newest order id is saved so the next request sends it; an empty value is
				// stored as 0.
				if (jObj.has("last_order_id")){
					lastOrderId = String.valueOf(Html.fromHtml(jObj.getString("last_order_id")));
					if(lastOrderId.equals("")) lastOrderId = "0";
				}
				Editor editor = sharedPreferences.edit();
				editor.putString("last_order_id", lastOrderId);
				editor.commit();
				ibUpdateWidget.setImageResource(R.drawable.refresh);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			ibUpdateWidget.setImageResource(R.drawable.refresh);
		}
		
		tvCountOrders.setText( count_orders );
		tvCountCustomers.setText( count_customers );
		tvTotalSales.setText( total_sales );
		tvNewOrders.setText(context.getString(R.string.wg_new_orders) +": "+ new_orders );
	}
	
	/**
	 * Returns this widget's cached JSON with lines joined without separators, or an empty string
	 * when the file is missing or cannot be read.
	 */
	private String readFromFile() {
		String ret = "";
		try {
			InputStream inputStream = openFileInput(FILENAME + "_" + widgetId);
			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();
				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString);
				}
				inputStream.close();
				ret = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return ret;
	}
	
	/**
	 * Fetches statistics off the UI thread and stores them in the cache file; views are touched
	 * only in onPreExecute and onPostExecute, which run on the UI thread.
	 */
	class PrefDoRequest extends AsyncTask<List<NameValuePair>, Void, Void> {

		public Context mContext;
		String currentDate;

		public PrefDoRequest(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			// Swaps in the animated icon and starts it; rewriteView later sets the static icon
			// back.
			ibUpdateWidget.setImageResource(R.anim.refresh_anim);
			AnimationDrawable ibDrawable = (AnimationDrawable)ibUpdateWidget.getDrawable();
			if (ibDrawable != null) ibDrawable.start();
			
			Date date = new Date();
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
			// Timestamp taken when the request starts, saved as last_update with the response.
			currentDate = dateFormat.format(date) +" "+ timeFormat.format(date);
		}

		@Override
		protected Void doInBackground(List<NameValuePair>... nameValuePairs) {
	
			ConnectionController connectionController = new ConnectionController(2, context);
			// Uses the single parameter list built in getUpdateData.
			JSONObject jObj = connectionController.getJsonObj(nameValuePairs[0]);
						
			// A null response leaves the old cache file, so rewriteView shows the previous
			// figures.
			if (jObj != null) {
				
				try {
					jObj.putOpt("last_update", currentDate);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				try {
					// MODE_PRIVATE replaces the previous cache for this widget.
					OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(FILENAME + "_" + widgetId, Context.MODE_PRIVATE));
					outputStreamWriter.write(jObj.toString());
					outputStreamWriter.close();
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs whether or not the request returned data, so the preview is redrawn from
			// whatever the cache holds.
			rewriteView();
		}
	}

}
