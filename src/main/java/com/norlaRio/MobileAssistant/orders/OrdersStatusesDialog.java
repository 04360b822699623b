/*
 * Lets the user choose which order statuses filter the current connection. showDialog checks that
 * the connection exists, shows a progress dialog and starts an AsyncTask that fetches the status
 * list from the server. The result opens a multi-choice dialog whose first checks come from the
 * stored pipe-separated status ids. On dismiss, the choices are written back to the connection row
 * and to a preference, the opener's button text is updated, and the fragment named at construction
 * is refreshed. The shown flag and the dialog reference together keep a second load from starting
 * while one is pending or the dialog is open.
 */
package com.norlaRio.MobileAssistant.orders;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.Button;

import com.google.analytics.tracking.android.MapBuilder;
import com.norlaRio.MobileAssistant.ConnectionController;
import com.norlaRio.MobileAssistant.DBController;
import com.norlaRio.MobileAssistant.DashboardFragment;
import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.PreferenceController;
import com.norlaRio.MobileAssistant.R;
import com.norlaRio.MobileAssistant.helpers.ConnectionErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersStatusesDialog {

    /**
     * True from the start of a load until the task finishes, is cancelled, or the dialog is
     * dismissed.
     */
    boolean shown;
    AlertDialog alertDialog;
    ProgressDialog progress;
    Context context;
    /**
     * Tag of the opening fragment; only "dashboardFragment" and "ordersFragment" cause a refresh
     * on dismiss.
     */
    String myFragment;
    GetStatusesList getStatusesList;
    /**
     * Button whose label mirrors the chosen statuses; it is replaced on every showDialog call.
     */
    Button btnOpenedDialog;

    public OrdersStatusesDialog(Context context, String myFragment){
        this.context = context;
        this.myFragment = myFragment;
    }

    public void showDialog(Button btn){
        btnOpenedDialog = btn;

        DBController cd = new DBController(context);
        HashMap<String, String> currentConnectDetails = cd.getConnection(ParentActivity.currentConnect);
        // Without a stored connection there is no server to query, so an error is shown and
        // nothing is loaded.
        if(currentConnectDetails==null || currentConnectDetails.isEmpty()){
            ConnectionErrors connectionErrors = new ConnectionErrors(context);
            connectionErrors.showError(ConnectionErrors.NO_CONNECTIONS_FOUND);
            return;
        }

        // Skips the request while a load is pending or the statuses dialog is still on screen, so
        // repeated taps do not stack dialogs.
        if(!shown && (alertDialog == null || !alertDialog.isShowing())){
            shown = true;
            progress = new ProgressDialog(context);
            progress.setMessage(context.getResources().getString(R.string.wg_loading));
            progress.show();

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("call_function", "get_orders_statuses"));

            getStatusesList = new GetStatusesList();
            getStatusesList.execute(nameValuePairs);
        }
    }

    private class GetStatusesList
            extends AsyncTask<List<NameValuePair>, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(List<NameValuePair>... params) {
            // Runs off the main thread; the request carries only
            // call_function=get_orders_statuses, and each element of the result is later read for
            // st_id and st_name.
            ConnectionController cc = new ConnectionController(1, context);
            return cc.getJsonArr(params[0]);
        }

        @Override
        protected void onPostExecute(JSONArray jsonArr) {
            if( progress!=null){
                progress.dismiss();
            }
            shown = false;
            // A null or empty result opens no dialog, although the progress dialog has already
            // been dismissed.
            if(jsonArr!=null && jsonArr.length()>0){
                createStatusesDialog(jsonArr);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if( progress!=null){
                progress.dismiss();
            }
            shown = false;
        }
    }

    private void createStatusesDialog(JSONArray jsonArr){
        try {
            ParentActivity.getGaTracker().send(MapBuilder.createEvent("Order's Statuses",
                "Orders Statuses Filter on "+ParentActivity.rightFragmentTag, null, null)
                .build());
        } catch (Exception e) {  }

        final ArrayList<StatusModel> statusList = new ArrayList<StatusModel>();
        // Indexed like the dialog items and statusList; the click listener updates both at the
        // same index.
        final boolean[] selections = new boolean[jsonArr.length()];
        ArrayList<String> names = new ArrayList<String>();

        final DBController dbController = new DBController(context);
        // The stored filter is a pipe-separated list of status ids; an empty value means no
        // filter, so every status starts checked.
        String ordersStatuses = dbController.getValue("order_statuses",
                ParentActivity.currentConnect).trim();

        for(int i=0;i<jsonArr.length();i++)
        {
            try {
                JSONObject elem = jsonArr.getJSONObject(i);
                names.add(elem.getString("st_name"));
                boolean selected = false;
                if (ordersStatuses.equals("")) {
                    selected = true;
                } else if (stringContainsItemFromList(elem.getString("st_id"), ordersStatuses)) {
                    selected = true;
                }
                statusList.add(new StatusModel(elem.getString("st_id"), elem.getString("st_name"), selected));
                selections[i] = selected;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        CharSequence items[] = names.toArray(new CharSequence[names.size()]);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        alertDialog = new AlertDialog.Builder(context).setTitle(context.getResources().
            getString(R.string.title_orders_statuses))
            .setCustomTitle(inflater.inflate(R.layout.list_custom_title, null))
            .setCancelable(true)
            .setMultiChoiceItems(items, selections, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    StatusModel status = statusList.get(which);
                    selections[which] = isChecked;
                    status.setSelected(isChecked);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if(getStatusesList!=null){
                        // cancel(false) does not interrupt a background call that is still
                        // running; onCancelled then dismisses the progress dialog and clears
                        // shown.
                        getStatusesList.cancel(false);
                    }
                }
            }).create();

        alertDialog.setCanceledOnTouchOutside(true);

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Builds both the label and the stored ids from the checked rows; for example,
            // checking ids 1 and 3, named Pending and Shipped, out of three gives "Pending,
            // Shipped" and "1|3".
            public void onDismiss(DialogInterface dialog) {
                shown = false;
                String ordersText = "";
                String ordersStatuses = "";
                boolean isUnCheck = false;
                for (StatusModel status : statusList) {
                    if(status.isSelected()){
                        ordersText += status.getName()+", ";
                        ordersStatuses += status.getCode()+"|";
                    }else{
                        isUnCheck = true;
                    }
                }
                // Drops the trailing pipe here, and the trailing comma and space just below.
                if(ordersStatuses.length()>0){
                    ordersStatuses=ordersStatuses.substring(0, ordersStatuses.length() - 1);
                }
                if(ordersText.length()>0 && isUnCheck){
                    ordersText=ordersText.substring(0,ordersText.length()-2);
                }else if(!isUnCheck){
                    ordersText = "";
                    ordersStatuses = "";
                }

                if(btnOpenedDialog!=null){
                    btnOpenedDialog.setText((ordersText.equals(""))?
                            context.getResources().getString(R.string.str_orders_statuses):ordersText);
                }

                // The label is kept per connection in preferences, while the ids go to the
                // connection row that the next load reads.
                PreferenceController pc = new PreferenceController(context);
                pc.setValue("btn_orders_statuses_"+ParentActivity.currentConnect, ordersText);

                ContentValues cv = new ContentValues();
                cv.put("order_statuses",ordersStatuses);
                dbController.updateConnection(cv,ParentActivity.currentConnect);

                // Only the two known opener tags trigger a refresh; any other tag just saves the
                // choice.
                if(myFragment.equals("dashboardFragment")){
                    DashboardFragment dashboardFragment = (DashboardFragment)
                            ParentActivity.fm.findFragmentByTag("dashboardFragment");
                    dashboardFragment.refreshData();
                }else if(myFragment.equals("ordersFragment")){
                    OrdersListFragment ordersFragment = (OrdersListFragment)
                            ParentActivity.fm.findFragmentByTag("ordersFragment");
                    ordersFragment.changeFilterIcon();
                }
            }
        });

        alertDialog.show();
    }

    private static boolean stringContainsItemFromList(String inputString, String itemsAfterPipe)
    {
        // Splits on a literal pipe and compares whole items, skipping empty ones left by doubled
        // or trailing pipes; an empty list never matches.
        if(!itemsAfterPipe.equals("")){
            String[] items = itemsAfterPipe.split("\\|");
            for(String item:items){
                if(inputString.equals(item) && !item.equals("")){
                    return true;
                }
            }
        }
        return false;
    }
}
