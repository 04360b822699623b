/*
 * Configuration screen for a widget. It lists the saved store connections in a spinner and lets
 * the user set a title, a date period and an order-status filter. On confirm it writes these to
 * the widget's own preferences file, broadcasts an update to MobileAssistantWidget, and returns
 * RESULT_OK. Until then the result stays RESULT_CANCELED. With no stored connection, or no widget
 * id in the launch intent, it calls finish(). The file name and keys must match what
 * UpdateWidgetService reads.
 */
package com.norlaRio.MobileAssistant.app_widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.norlaRio.MobileAssistant.DBController;
import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.R;

import java.util.List;
import java.util.Locale;

public class WidgetAddPreferences extends Activity {
	
	EditText widgetTitle;
	Spinner widgetDatePeriod;
	private Context context;
	private DBController dbController;
	/**
	 * Connection id of the spinner item last selected, taken from column 0 of its database row. It
	 * is null until the spinner reports a selection.
	 */
	String pref_conn_config;
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	String dbName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		
		GoogleAnalytics mGa = GoogleAnalytics.getInstance(this);
		Tracker mTracker = mGa.getTracker("UA-XXXXXXXX-X");
		mGa.setDryRun(false);
		mGa.getLogger().setLogLevel(ParentActivity.GA_LOG_VERBOSITY);
		// Sends a screen view named "Add Widget Preferences" to Google Analytics.
		mTracker.send(MapBuilder
				.createAppView()
				.set("&cd", "Add Widget Preferences")
				.build()
		);
		
		dbController = new DBController(context);
		dbController.checkOldDB();
		// Each row holds the connection id in column 0 and its title in column 1. An empty list
		// ends the screen with a toast.
		List<List<String>> connectionsList = dbController.getConnections();
		if (connectionsList.size() <= 0){
			Toast.makeText(getBaseContext(), getString(R.string.wg_err_no_connection), Toast.LENGTH_LONG).show();
			finish();
		} else {
			SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(context);
			String defaultLang = Resources.getSystem().getConfiguration().locale.getLanguage();
			String languageToLoad = mSettings.getString("Lang", "auto_select");
			if (languageToLoad.equals("auto_select")) {
				languageToLoad = defaultLang;
			}
			Locale l = new Locale(languageToLoad);
			Locale.setDefault(l);
			Configuration c = new Configuration();
			c.locale = l;
			context.getResources().updateConfiguration(c, context.getResources().getDisplayMetrics());
			
			Intent intent = getIntent();
			// The result starts as canceled and only the confirm button changes it.
			setResult(RESULT_CANCELED, intent);
			Bundle extras = intent.getExtras();
			
			if (extras != null)
				mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	
			// no valid widget id to configure
			if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
				finish();
			
			setContentView(R.layout.widget_preferences);
			widgetTitle = (EditText) findViewById(R.id.etWidgetTitle);
			widgetDatePeriod = (Spinner) findViewById(R.id.widget_date_period);
			
			List<List<String>> liItems = dbController.getConnections();
			// The array keeps the database order, so a spinner position indexes it directly.
			final SpinnerData[] items = new SpinnerData[liItems.size()];
			int i = 0;
			for(List<String> temp : liItems) {
				items[i] = new SpinnerData(temp.get(1), temp.get(0));
				// The title is prefilled with the first connection's title. Selecting an item
				// replaces it with that item's title.
				if(i == 0)
					widgetTitle.setText(temp.get(1));
				i++;
			}
			
			Spinner spinnerConn = (Spinner) findViewById(R.id.spinnerConn);
			ArrayAdapter<SpinnerData> adapter = new ArrayAdapter<SpinnerData>(this, android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerConn.setAdapter(adapter);
			spinnerConn.setSelection(0);
			spinnerConn.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
	           
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					SpinnerData d = items[position];
					pref_conn_config = d.getValue();
					widgetTitle.setText(d.getSpinnerText());
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) { }
			});
			
			Button btnAddWidget = (Button) findViewById(R.id.add_widget);
			btnAddWidget.setOnClickListener(configOkButtonOnClickListener);
			
			Button btnRefreshStatuses = (Button) findViewById(R.id.btnFilterOrders);
			btnRefreshStatuses.setOnClickListener(filterOrdersOnClickListener);
		}	
	}
	
	private View.OnClickListener filterOrdersOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(context, OrdersStatuses.class);
			// Opens OrdersStatuses for the chosen connection and this widget, with set_all_check
			// set to true.
			intent.putExtra("connection_config", Integer.valueOf(pref_conn_config));
			intent.putExtra("widgetId", mAppWidgetId);
			intent.putExtra("set_all_check", true);
			startActivity(intent);
	    }
	};
	
	private View.OnClickListener configOkButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Context context = WidgetAddPreferences.this;
			
			// The same name pattern UpdateWidgetService reads, for example Widget_Prefs_12.
			SharedPreferences sharedPreferences = context.getSharedPreferences("Widget_Prefs_" + Integer.toString(mAppWidgetId), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			editor.putString("widget_conn_config", pref_conn_config);
			editor.putString("widget_title", widgetTitle.getText().toString());
			// Saves the spinner position, which WidgetHelper.getDatePeriod later maps to dates.
			editor.putInt("widget_date_period", widgetDatePeriod.getSelectedItemPosition());
			// commit() writes synchronously, so the settings are on disk before the broadcast asks
			// for an update.
			editor.commit();

			// Push widget update with the newly saved settings
			Intent intent = new Intent(WidgetAddPreferences.this, MobileAssistantWidget.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			intent.setAction("Update_New_Widget");
			WidgetAddPreferences.this.sendBroadcast(intent);
	        
			// The result carries the same intent, including the widget id, back to the caller.
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Also runs on return from OrdersStatuses. The label is read from btn_orders_statuses_
		// plus the connection id; a missing or empty value shows wg_all.
		SharedPreferences sharedPreferences = context.getSharedPreferences("Widget_Prefs_" + Integer.toString(mAppWidgetId), Context.MODE_PRIVATE);
		String btnOrdersStatuses = sharedPreferences.getString("btn_orders_statuses_"+pref_conn_config, getString(R.string.wg_all));
		if(btnOrdersStatuses.equals("")){
			btnOrdersStatuses = getString(R.string.wg_all);
		}
		Button btn = (Button) findViewById(R.id.btnFilterOrders);
		btn.setText(btnOrdersStatuses);
	}
}
