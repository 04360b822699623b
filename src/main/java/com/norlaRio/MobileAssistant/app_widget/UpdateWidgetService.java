/*
 * Refreshes one home-screen widget for each intent it handles. It reads the widget id and applies
 * the user's saved language, then looks up the store connection saved for that widget and asks the
 * server for store stats. A successful reply is stamped with the local date and time and written
 * to a per-widget file. rewriteView then reads that file back, fills the counters and saves the
 * returned last order id for the next request. While the request runs, a Timer cycles the refresh
 * button's frames every 500 ms, and rewriteView stops it under the instance's lock. The widgetId
 * field is shared by every step, so updateWidget sets it before anything else runs.
 */
package com.norlaRio.MobileAssistant.app_widget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.RemoteViews;

import com.norlaRio.MobileAssistant.ConnectionController;
import com.norlaRio.MobileAssistant.DBController;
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
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateWidgetService extends IntentService {
	
	/**
	 * Maps each widget id to its animation state. updateWidget replaces the entry when a refresh
	 * starts, and the timer task and rewriteView find it through widgetId.
	 */
	private HashMap<Integer, WidgetInstanceContent> m_Instances = new HashMap<Integer, WidgetInstanceContent>();
	private Context context = this;
	/**
	 * Id of the widget being handled. It selects the preferences file, the cache file, the click
	 * intents and the widget that setImage redraws.
	 */
	private int widgetId = 0;
	private Timer timer = null;

    public UpdateWidgetService() {
        super("UpdateWidgetService");
        connectionController = new ConnectionController(3, context);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	try {
    		// A missing extra yields INVALID_APPWIDGET_ID, so updateWidget skips the refresh but
    		// still redraws from the cache file and rebinds the clicks.
    		int widget_id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    		updateWidget(widget_id);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public void updateWidget(int widget_id) {
    	widgetId = widget_id;
    	// This one RemoteViews gets the title here, the counters in rewriteView and the click
    	// handlers in updateOnClick, which pushes it to the widget.
    	RemoteViews rv = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
    	if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			String defaultLang = Resources.getSystem().getConfiguration().locale.getLanguage();
			SharedPreferences mSettings;
			mSettings = PreferenceManager.getDefaultSharedPreferences(this.context);
			// The value "auto_select", which is also the default, means the system language is
			// used. The default locale and this service's resources are switched so that getString
			// in rewriteView returns text in the chosen language.
			String languageToLoad = mSettings.getString("Lang", "auto_select");
			if (languageToLoad.equals("auto_select")) {
				languageToLoad = defaultLang;
			}
			Locale locale = new Locale(languageToLoad);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
			// Per-widget preferences file, for example Widget_Prefs_7 for widget 7.
			// WidgetAddPreferences writes the connection, title and date period to it, and
			// rewriteView writes last_order_id.
			SharedPreferences sp = context.getSharedPreferences("Widget_Prefs_" + String.valueOf(widgetId), Context.MODE_PRIVATE);
			String storeConfigId = sp.getString("widget_conn_config", null);
			// Falls back to "0" until rewriteView has stored an id from a reply. It is sent as the
			// last_order_id parameter.
			String lastOrderId = sp.getString("last_order_id", "0");
			if(storeConfigId != null && !storeConfigId.equals("")) {
				HashMap<String, String> storeConfig = null;
				String serverUrl = "";
				// A non-numeric id, a missing row or a failed lookup is caught here. That leaves
				// serverUrl empty, and the empty URL skips the request below.
				try {
					DBController dbController = new DBController(context);
					dbController.checkOldDB();
					storeConfig = dbController.getConnection(Integer.valueOf(storeConfigId));
					serverUrl = storeConfig.get("store_url");
				} catch(Exception e) {
					e.printStackTrace();
				}
				String store_title = "";
				if(storeConfig != null){
					store_title = storeConfig.get("store_title");
		    	}
		    		    	
				// A saved widget title takes precedence; the store title is only the fallback.
				String widgetTitle = sp.getString("widget_title", store_title);
				rv.setTextViewText(R.id.config_name, widgetTitle);
				
				if(!serverUrl.equals("") && !serverUrl.equals("http://")){
					if(connectionController.hasConnection()) {
						WidgetInstanceContent currentInstance = get_instance();
						// A new refresh starts only when this widget has no animation running.
						if (currentInstance == null || !currentInstance.IsAnimationInProcess) {
							
							// The new instance replaces the stored one before make_widget_action
							// reads it through get_instance.
							WidgetInstanceContent wic = new WidgetInstanceContent(widgetId, context);
							if (wic != null)
								m_Instances.put(widgetId, wic);
							
							make_widget_action();
							
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
							nameValuePairs.add(new BasicNameValuePair("call_function", "get_store_stats"));
							nameValuePairs.add(new BasicNameValuePair("last_order_id", lastOrderId));
							nameValuePairs.add(new BasicNameValuePair("data_for_widget", "1"));
							
							// Stores the position of the date-period spinner in the configuration
							// screen. WidgetHelper turns it into the date_from and date_to values
							// sent to the server.
							int widget_date_period = sp.getInt("widget_date_period", 0);
							WidgetHelper widgetHelper = new WidgetHelper();
							HashMap<String, String> date_period = widgetHelper.getDatePeriod(widget_date_period, context);
							nameValuePairs.add(new BasicNameValuePair("stats_from", date_period.get("date_from")));
							nameValuePairs.add(new BasicNameValuePair("stats_to", date_period.get("date_to")));
							
							// The status filter is saved per connection id. An empty string sends
							// no statuses parameter.
							String ordersStatuses = sp.getString("orders_statuses_" + storeConfigId, "");
							if(ordersStatuses.length() > 0) {
								nameValuePairs.add(new BasicNameValuePair("statuses", ordersStatuses));
							}
							
							// switch to the widget's store connection and fetch the stats from the server
							connectionController.setCurrentConnection(Integer.valueOf(storeConfigId));
							
							Date date = new Date();
							DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
							DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
							String currentDate = dateFormat.format(date);
							String currentTime = timeFormat.format(date);
							
							// A null reply leaves the cache file unchanged, so rewriteView shows
							// the previous values.
							JSONObject jObj = connectionController.getJsonObj(nameValuePairs);
							if(jObj != null) {
								try {
									jObj.putOpt("last_update", currentDate + " " + currentTime);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								OutputStreamWriter outputStreamWriter = null;
								try {
									// The cache file name joins FILENAME and the widget id, for
									// example widget_last_data_7. Each successful reply overwrites
									// it.
									outputStreamWriter = new OutputStreamWriter(openFileOutput(FILENAME+"_"+widgetId, Context.MODE_PRIVATE));
									outputStreamWriter.write(jObj.toString());
									outputStreamWriter.close();
								}
								catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
									try {
										outputStreamWriter.close();
									} catch (IOException ce) {
									}
								}
							}
						}
					}
				}
			}
    	}
		// Runs whether or not a request was made, so the counters are redrawn and any animation is
		// ended in every case.
		rewriteView(rv);
		updateOnClick(rv);
    }
    
    /**
     * Returns null when no refresh has started for the current widget.
     */
    private WidgetInstanceContent get_instance() {
    	return m_Instances.get(widgetId);
    }
    
    /**
     * The caller must have stored an instance for widgetId first. The task starts at once and
     * repeats every 500 ms.
     */
    private void make_widget_action() {
    	WidgetInstanceContent wic = get_instance();
    	if (!wic.IsAnimationInProcess) {
    		wic.IsAnimationInProcess = true;
    		wic.FrameId = 0;
    		AnimationThread animation = new AnimationThread();
    		timer = new Timer();
    		timer.scheduleAtFixedRate(animation, 0, 500);
    	}
    }
    
    /**
     * Each tick runs on the Timer's thread and locks the instance. Once rewriteView has cleared
     * the flag, the next tick draws frame 0 and cancels itself.
     */
    private class AnimationThread extends TimerTask {
		@Override
		public void run() {
			try {
				WidgetInstanceContent wic = get_instance();
				synchronized (wic) {
					if (wic.IsAnimationInProcess) {
						// The frame wraps to 0 at the last index and is then incremented, so frame
						// 0 appears only when idle. With 4 frames the sequence is 1, 2, 3, 1, 2,
						// 3.
						if (wic.FrameId == WidgetInstanceContent.GetCountFrames()-1)
							wic.FrameId = 0;
						wic.FrameId++;
						setImage(wic.FrameId);
					} else {
						setImage(0);
						this.cancel();
					}
				}
			} catch (Exception e)
		    {
				// Any failure in a tick, such as a missing instance, puts the button back on the
				// idle frame.
				setImage(0);
				e.printStackTrace();
		    }
		}
		@Override
		public boolean cancel() {
			return super.cancel();
		}
	}
    
    /**
     * Frame 0 is the idle image and the only frame that leaves the button enabled. While it turns,
     * the button cannot be tapped.
     */
    public void setImage(int frameId) {
    	RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
    	rv.setImageViewResource(R.id.updateWidgetImageButton, WidgetInstanceContent.WHEEL_ANIMATION[frameId]);
        if (frameId == 0) {
        	rv.setBoolean(R.id.updateWidgetImageButton, "setEnabled", true);
         } else {
        	rv.setBoolean(R.id.updateWidgetImageButton, "setEnabled", false);
         }
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rv);
    }
    
    /**
     * Base name of the per-widget cache file. updateWidget writes it and readFromFile reads it.
     */
    final String FILENAME = "widget_last_data";
	private ConnectionController connectionController;
	
    /**
     * The placeholders "-" and "-.--" remain when there is no cache file, the file cannot be
     * parsed, or a key is absent.
     */
    public void rewriteView(RemoteViews rv) {
    	WidgetInstanceContent wic = get_instance();
        String count_orders = "-";
        String count_customers = "-";
        String total_sales = "-.--";
        String new_orders = "-";
        
        JSONObject jObj = null;
        try {
        	// readFromFile returns "" when there is no file. new JSONObject("") then throws, jObj
        	// stays null, and the placeholders are shown.
        	jObj = new JSONObject(readFromFile());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(jObj != null) {
        	try {
	        	Date date = new Date();
	    		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
				DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
				String currentDate = dateFormat.format(date);
				String currentTime = timeFormat.format(date);
	    		String last_update = currentDate + " " + currentTime;
	    			    		
				// If no last_update was stored, the current time is shown instead.
				if(jObj.has("last_update"))
					last_update = jObj.getString("last_update");
				rv.setTextViewText(R.id.last_update, last_update);
        		
				// Server values pass through Html.fromHtml, and the widget shows the resulting
				// plain text.
				if(jObj.has("count_orders"))
	        		count_orders = String.valueOf(Html.fromHtml(jObj.getString("count_orders")));
	        	if(jObj.has("count_customers"))
	        		count_customers = String.valueOf(Html.fromHtml(jObj.getString("count_customers")));
	        	
	        	if(jObj.has("total_sales"))
	        		total_sales = String.valueOf(Html.fromHtml(jObj.getString("total_sales")));
	        	
	        	if(jObj.has("new_orders"))
	        		new_orders = String.valueOf(Html.fromHtml(jObj.getString("new_orders")));
	        	
	        	// The id is written back to the widget's preferences, and the next updateWidget
	        	// sends it as last_order_id. A missing or blank value becomes "0".
	        	String lastOrderId = "0";
	        	if(jObj.has("last_order_id")){
	        		lastOrderId = String.valueOf(Html.fromHtml(jObj.getString("last_order_id")));
	        		if(lastOrderId.equals("")){
	        			lastOrderId = "0"; 
	        		}
	        	}
	        	SharedPreferences sp = context.getSharedPreferences("Widget_Prefs_" + String.valueOf(widgetId), Context.MODE_PRIVATE);
	    		SharedPreferences.Editor editor = sp.edit();
	    		editor.putString("last_order_id", lastOrderId);
	    		editor.commit();
        	} catch(JSONException je) {
        		je.printStackTrace();
        	}
        }
        rv.setTextViewText(R.id.count_orders, count_orders);
        rv.setTextViewText(R.id.count_customers, count_customers);
        rv.setTextViewText(R.id.total_sales, total_sales);
        rv.setTextViewText(R.id.new_orders, context.getString(R.string.wg_new_orders) + ": " + new_orders);
        // wic is null when no refresh ever started for this widget, and then there is no animation
        // to stop.
        if (wic != null) {
        	// Under the instance's lock, so a tick cannot draw a turning frame after the idle one
        	synchronized (wic) {
        		wic.IsAnimationInProcess = false;
        		setImage(0);
        		timer.cancel();
        	}
        }
	}
    
    /**
     * Both PendingIntents use widgetId as the request code, so each widget gets its own. Their
     * different actions keep the refresh and edit intents apart.
     */
    private void updateOnClick(RemoteViews rv) {
    	Intent clickIntent = new Intent(context, MobileAssistantWidget.class);
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		clickIntent.setAction("MobAssistUpdateClick");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, clickIntent, 0);
		rv.setOnClickPendingIntent(R.id.updateWidgetImageButton, pendingIntent);
		
		Intent editIntent = new Intent(context, MobileAssistantWidget.class);
		editIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		editIntent.setAction("MobAssistEditClick");
		PendingIntent editPendingIntent = PendingIntent.getBroadcast(context, widgetId, editIntent, 0);
			    	
		// Every area except the refresh button sends the edit broadcast.
		rv.setOnClickPendingIntent(R.id.salesLayout, editPendingIntent);
		rv.setOnClickPendingIntent(R.id.storeNameLayout, editPendingIntent);
		rv.setOnClickPendingIntent(R.id.orderLayout, editPendingIntent);
		rv.setOnClickPendingIntent(R.id.customerLayout, editPendingIntent);
		rv.setOnClickPendingIntent(R.id.new_orders, editPendingIntent);
		rv.setOnClickPendingIntent(R.id.last_update, editPendingIntent);
		rv.setOnClickPendingIntent(R.id.newOrdersLayout, editPendingIntent);
		rv.setOnClickPendingIntent(R.id.config_name, editPendingIntent);
		rv.setOnClickPendingIntent(R.id.main_numbers, editPendingIntent);
		rv.setOnClickPendingIntent(R.id.count_orders_bag, editPendingIntent);
		rv.setOnClickPendingIntent(R.id.count_orders, editPendingIntent);
		rv.setOnClickPendingIntent(R.id.count_customers_bag, editPendingIntent);
		rv.setOnClickPendingIntent(R.id.count_customers, editPendingIntent);
		rv.setOnClickPendingIntent(R.id.count_sales_icon, editPendingIntent);
		rv.setOnClickPendingIntent(R.id.total_sales, editPendingIntent);

		// This single update pushes the title, counters and click handlers built up on rv.
		AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rv);
	}
    
    /**
     * Lines are joined with no separator, which fits the single-line JSON that updateWidget
     * writes. A missing file or a read error returns "".
     */
    private String readFromFile() {          
	    String ret = "";    	    
	    try {
	        InputStream inputStream = openFileInput(FILENAME+"_"+widgetId);	 	         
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
	    } 
	    catch (IOException e) {
	    }
	    return ret;
    }
    
    @Override
    public void onCreate() {
      super.onCreate();
    }
   
    @Override
    public void onDestroy() {
      super.onDestroy();
    }
   
    @Override
    public IBinder onBind(Intent intent) {
      // Work arrives only as start intents; binding is refused.
      return null;
    }
    
}
