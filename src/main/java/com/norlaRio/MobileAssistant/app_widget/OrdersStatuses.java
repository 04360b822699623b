/*
 * Lets the user choose which order statuses a home-screen widget tracks for one store connection.
 * onCreate reads the connection and widget ids from the intent and opens that widget's
 * preferences. getStatuses looks up the store URL with DBController and runs PrefDoRequest, which
 * fetches a JSON status array in the background and hands it to setStatus on the UI thread.
 * convertStatuses marks each status checked from the saved codes. The adapter's checkboxes change
 * the shared StatusModel objects, and saveStatuses writes the checked codes and names back,
 * optionally broadcasting a widget update.
 */
package com.norlaRio.MobileAssistant.app_widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.norlaRio.MobileAssistant.ConnectionController;
import com.norlaRio.MobileAssistant.DBController;
import com.norlaRio.MobileAssistant.R;
import com.norlaRio.MobileAssistant.orders.StatusModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersStatuses extends Activity {

	Context context = null;
	Intent intent;
	int connection_config = 0;
	int widgetId = 0;
	private StatusesListAdapter dataAdapter = null;
	private SharedPreferences sharedPreferences = null;
	TextView textNotFound;
	TextView textNotFound2;
    boolean fromEditPref = false;
	private ConnectionController connectionController;
    ArrayList<StatusModel> statusList =null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getApplicationContext();

        connectionController = new ConnectionController(2, context);
		setContentView(R.layout.order_statuses);
		
		intent = getIntent();
		connection_config = intent.getIntExtra("connection_config", 0);
		widgetId = intent.getIntExtra("widgetId", 0);

		// One preferences file per widget; for example, widgetId 7 uses "Widget_Prefs_7".
		sharedPreferences = context.getSharedPreferences("Widget_Prefs_" + Integer.toString(widgetId), Activity.MODE_PRIVATE);

		textNotFound = (TextView)findViewById(R.id.textNotFound);
		textNotFound2 = (TextView)findViewById(R.id.textNotFound2);

        // Set when the activity is opened from widget preference editing; saveStatuses then asks
        // the widget to rebuild.
        if (intent.getBooleanExtra("from_edit_pref", false)) { fromEditPref = true; }

		Button btnRefreshStatuses = (Button) findViewById(R.id.btnRefreshStatuses);
		btnRefreshStatuses.setOnClickListener(refreshStatusesOnClick);
		Button btnSaveStatuses = (Button) findViewById(R.id.btnSaveStatuses);
		btnSaveStatuses.setOnClickListener(saveStatusesOnClick);

		getStatuses();
	}
	
	
	public View.OnClickListener refreshStatusesOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getStatuses();
		}
	};
	
	
	private View.OnClickListener saveStatusesOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			saveStatuses();
			// Saving happens before finish so the preferences are written while the activity still
			// exists.
			finish();
		}
	};


    /**
     * On a JSONException statusList keeps its previous value, null on first load, and the list is
     * not rebuilt; otherwise convertStatuses returns a list that is never null, but may be empty.
     */
    public void setStatus(JSONArray result){
		try {
			statusList = convertStatuses(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        if (statusList != null){
			//create an adapter from the status list
			dataAdapter = new StatusesListAdapter(this, R.layout.order_statuses, statusList);
			ListView listView = (ListView) findViewById(R.id.statuses_list);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			// Assign adapter to ListView
			listView.setAdapter(dataAdapter);
			listView.setClickable(false);
			// With the set_all_check extra, the selection just computed is saved immediately,
			// without waiting for the save button.
			if (intent.getBooleanExtra("set_all_check", false)){
				saveStatuses();
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// When clicked, toggle the status selection
					StatusModel status = (StatusModel) parent.getItemAtPosition(position);
					status.setSelected(!status.isSelected());
				}
			});
		}
    }


	public void saveStatuses(){

        String ordersStatuses = "";
        String ordersText = "";
        boolean isUnCheck = false;
        // get all статусы that is checked
        if (connectionController.hasConnection() && statusList != null && statusList.size() > 0) {

            // Example: A(code 1, checked), B(2, unchecked), C(3, checked) yield "1|3|" and "A, C,
            // ", trimmed below to "1|3" and "A, C". With every status checked, the codes are kept
            // but the text becomes "".
            for (int i = 0; i < statusList.size(); i++) {

                StatusModel status = statusList.get(i);
                if (status.isSelected()) {
                    ordersText += status.getName() + ", ";
                    ordersStatuses += status.getCode() + "|";
                } else { isUnCheck = true; }
            }
            // delete last "|"
            if (ordersStatuses.length() > 0) {
                ordersStatuses = ordersStatuses.substring(0, ordersStatuses.length()-1);
            }
            // When none are checked, both strings stay "", and convertStatuses reads an empty
            // saved string back as every status checked.
            if (ordersText.length() > 0 && isUnCheck) {
                // delete last ", "
                ordersText = ordersText.substring(0, ordersText.length()-2);
            } else if (!isUnCheck) {
                ordersText = "";
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Keys carry the connection id, so each connection of the widget keeps its own
            // selection.
            editor.putString("orders_statuses_"+String.valueOf(connection_config), ordersStatuses);
            editor.putString("btn_orders_statuses_"+String.valueOf(connection_config), ordersText);
            // commit writes synchronously, so the values are stored before the broadcast and
            // finish.
            editor.commit();
        }

        // if from editPref - buildUpdate widget
        if (fromEditPref){
            Intent intent = new Intent("update_widget_on_edit_pref");
            // A local broadcast reaches only receivers inside this app's process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
	}


	public void getStatuses(){

        // Both messages are hidden before each load; the one that applies is shown again later.
        textNotFound.setVisibility(View.INVISIBLE);
        textNotFound2.setVisibility(View.INVISIBLE);

		DBController dbController = null;
    	HashMap<String, String> storeConfig;

    	try {
			dbController = new DBController(context);
            dbController.checkOldDB();
            storeConfig = dbController.getConnection(connection_config);
            // An unknown connection yields an empty map, and the method returns without showing
            // any message.
            if (storeConfig.size() == 0){
                return;
            }
		} catch (Exception e) {
			e.printStackTrace();
			return;
    	}

    	String serverUrl = storeConfig.get("store_url");
    	if (!serverUrl.equals("") && !serverUrl.equals("http://") && connectionController.hasConnection()){
			// HTTP Request
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("call_function", "get_orders_statuses"));
			PrefDoRequest asyncGetRequest = new PrefDoRequest(context);
	    	if (!asyncGetRequest.getStatus().toString().equals("RUNNING")){

	    		// Selects this connection on the controller before the request is sent.
	    		connectionController.setCurrentConnection(connection_config);
	    		// The activity is passed as the context because a ProgressDialog needs an activity
	    		// window; the application context cannot show one.
	    		new PrefDoRequest(this).execute(nameValuePairs);
	    	}

		} else {
			// Shown when there is no usable URL or no connection.
			textNotFound2.setVisibility(View.VISIBLE);
        }
	}



	public ArrayList<StatusModel> convertStatuses(JSONArray jArr) throws JSONException {

		ArrayList<StatusModel> statusList = new ArrayList<StatusModel>();
        // Saved pipe-joined codes for this connection; "" means nothing is saved, so every status
        // starts checked.
        String ordersStatuses = sharedPreferences.getString("orders_statuses_"+String.valueOf(connection_config), "");

        if (jArr != null && jArr.length() > 0){
        	for (int i=0; i < jArr.length(); i++) {
        		JSONObject json_data = jArr.getJSONObject(i);
                boolean checked = false;

                if ("".equals(ordersStatuses)){
                    checked = true;
                } else {
                    if (stringContainsItemFromList(json_data.getString("st_id"), ordersStatuses.trim())){
                        checked = true;
                    }
        		}
    			StatusModel status = new StatusModel(json_data.getString("st_id"), json_data.getString("st_name"), checked);
				statusList.add(status);
        	}
        } else {
        	// A null or empty array shows the not-found text and returns an empty list.
        	textNotFound.setVisibility(View.VISIBLE);
        }
		return statusList;
	}

    /**
     * Uses exact matching on the pipe-separated items, not a substring search: "12" in "1|12" is
     * true, but "1" in "12|3" is false.
     */
    private static boolean stringContainsItemFromList(String inputString, String items)
    {
        // return true if inputString equals one of the items
        // inputString should be---> st_id
        // items should be---> number_status|number_status|number_status
        if (!"".equals(items)){
            // The pipe is escaped because split takes a regex, where | means alternation.
            String[] itemsArr = items.split("\\|");
            for (String item : itemsArr) {
                if (inputString.equals(item) && !item.equals("")) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
	
	
	/**
	 * Binds each StatusModel to a checkbox row.
	 */
	private class StatusesListAdapter extends ArrayAdapter<StatusModel> {

	    private ArrayList<StatusModel> statusList = new ArrayList<StatusModel>();

	    public StatusesListAdapter(Context context, int textViewResourceId, ArrayList<StatusModel> statusList) {
	        super(context, textViewResourceId, statusList);
	        // The adapter keeps its own list, but the StatusModel objects are shared, so checkbox
	        // changes reach the list that saveStatuses reads.
	        this.statusList.addAll(statusList);
	    }

	    private class ViewHolder {
	        CheckBox name;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	 
	        ViewHolder holder = null;
	 
	        if (convertView == null) {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = vi.inflate(R.layout.status_info, null);
	 
	            holder = new ViewHolder();
	            holder.name = (CheckBox) convertView.findViewById(R.id.checkBox1);
	            convertView.setTag(holder);
	            
	            // The listener is added only when a row view is first built; it finds its StatusModel
	            // through the tag set below, so it keeps working when the row is reused.
	            holder.name.setOnClickListener( new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                      CheckBox cb = (CheckBox) v ;
	                      StatusModel status = (StatusModel) cb.getTag();
	                      status.setSelected(cb.isChecked());
	                }
	            });
	        }
	        else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	 
	        // Indexes the adapter's own copy, which holds the same elements in the same order as
	        // the list passed in.
	        StatusModel status = statusList.get(position);
	        holder.name.setText(status.getName());
	        holder.name.setChecked(status.isSelected());
	        // The tag is reset on every bind so a reused row updates the StatusModel now shown in it.
	        holder.name.setTag(status);
	        
	        return convertView;
	 
	    }
	 
	}

	

    /**
     * Runs the status request off the UI thread and shows a progress dialog while it runs.
     */
    class PrefDoRequest extends AsyncTask<List<NameValuePair>, Integer, JSONArray> {

        public Context mContext;
    	public ProgressDialog mProgressDialog;
        JSONArray json = null;

        public PrefDoRequest(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage(getString(R.string.wg_loading));
            mProgressDialog.show();
        }


    	@Override
    	protected JSONArray doInBackground(List<NameValuePair>... params) {
    		// params[0] is the single parameter list passed to execute.
    		json = connectionController.getJsonArr(params[0]);
            return json;
    	}


    	@Override
    	protected void onPostExecute(JSONArray result) {
    		// The dialog is closed and cleared before setStatus builds the list, on the UI thread.
    		if (mProgressDialog != null) { mProgressDialog.dismiss(); }
            mProgressDialog = null;
			setStatus(result);
    	}
    }
}
