/*
 * Abstract base activity for the main screen, in which each onCreate stores itself, the fragment
 * manager, a main-thread handler and a hint overlay in static fields for helpers and nested
 * classes to use. It picks the working store connection from preferences, or else from the first
 * database row, and then starts a background bridge version check or asks the user to add a
 * connection. Navigation in the main pane goes through replaceItem, fed by the menu fragment
 * callback, a local "changeFragmentFromDashboard" broadcast and back presses. A context menu on
 * the connection controls adds, edits or deletes connections. Banners load into a WebView through
 * a Timer that posts a download task to the UI thread, with a static per-tag map recording which
 * banners have loaded.
 */
package com.norlaRio.MobileAssistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.norlaRio.MobileAssistant.app_widget.SpinnerData;
import com.norlaRio.MobileAssistant.customers.CustomersListFragment;
import com.norlaRio.MobileAssistant.helpers.ActivityStacker;
import com.norlaRio.MobileAssistant.orders.OrdersListFragment;
import com.norlaRio.MobileAssistant.preferences.PreferencesActivity;
import com.norlaRio.MobileAssistant.products.ProductsListFragment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement getSlidingMenu. Most shared state is static, so each new instance's
 * onCreate overwrites it, and static readers such as getRefreshHintTextLayoutParams and
 * BannerThread always see the newest activity.
 */
public abstract class ParentActivity extends FragmentActivity implements MenuFragment.OnHeadlineSelectedListener {
    /**
     * Intent actions that tell ConnectionConfigActivity whether to add or edit a connection; the
     * edit intent also carries a "currentConnect" extra with the connection id.
     */
    public static final String ACTION_ADD = "add_connection";
    public static final String ACTION_EDIT = "edit_connection";

    //интервал времени для выхода из приложения
    public static final int EXIT_CONFIRMATION_TIMEOUT = 2000;

    /**
     * Tags for findFragmentByTag in replaceItem; rightFragmentTag always holds one of them once a
     * fragment has been shown.
     */
    public static final String MENU_TAG="menuFragment";
    public static final String DASHBOARD_TAG = "dashboardFragment";
    public static final String ORDERS_LIST_TAG = "ordersFragment";
    public static final String CUSTOMERS_LIST_TAG = "customersFragment";
    public static final String PRODUCTS_LIST_TAG = "productsFragment";

    public static final String CUSTOMER_DETAILS_TAG = "CustomerDetails";
    public static final String CUSTOMER_ORDER_DETAILS_TAG = "CustomerOrderDetails";
    public static final String ORDER_DETAILS_TAG = "OrderDetails";
    public static final String ORDER_PRODUCT_DETAILS_TAG = "OrderProductDetails";
    public static final String PRODUCT_DETAILS_TAG = "ProductDetails";

    /**
     * Positions that replaceItem accepts; any other value leaves its fragment null and commits
     * nothing. MENU_FRAGMENT is -1, so both onArticleSelected and the dashboard broadcast receiver
     * filter it out.
     */
    public static final int MENU_FRAGMENT = -1;
    public static final int DASHBOARD_FRAGMENT = 0;
    public static final int ORDERS_LIST_FRAGMENT = 1;
    public static final int CUSTOMERS_LIST_FRAGMENT = 2;
    public static final int PRODUCTS_LIST_FRAGMENT = 3;

    public static final String TABS_TAG_TODAY = "Tag_Today";
    public static final String TABS_TAG_WEEK = "Tag_Week";
    public static final String TABS_TAG_MONTH = "Tag_Month";
    public static final String TABS_TAG_CUSTOM = "Tag_Custom";

    public static final int DSHBRD_DATE_TODAY = 0;
    public static final int DSHBRD_DATE_YESTERDAY = 1;
    public static final int DSHBRD_DATE_THIS_WEEK = 2;
    public static final int DSHBRD_DATE_PREV_WEEK = 3;
    public static final int DSHBRD_DATE_THIS_MONTH = 4;
    public static final int DSHBRD_DATE_PREV_MONTH = 5;
    public static final int DSHBRD_DATE_FULL_PERIOD = 6;
    public static final int DSHBRD_DATE_CUSTOM = 7;

    public static final String DATE_FORMAT_FOR_URL = "MM/dd/yyyy";

    /**
     * Default banner endpoint, used only when the preference stored under BANNER_URL_KEY is an
     * empty string.
     */
    public static final String BANNER_URL = "http://ads.example/www/delivery/afr.php";
    public static final String BANNER_URL_KEY = "banner_url";
    /**
     * In milliseconds, this value serves both as the delay before addBanner checks connectivity
     * and as the repeat period of the banner Timer.
     */
    private static final int BANNER_SCHEDULE_TIME = 4000;
    public static final boolean SHOW_BUNNER = true;

    public static final int ORDERS_DETAILS_FRAGMENT = 11;

    public static final int CUSTOMERS_DETAILS_FRAGMENT = 22;

    public static final int PRODUCTS_DETAILS_FRAGMENT = 33;

    public static final String SHOW_ITEMS = "20";

    public static final String BRIDGE_REVISION_REPLACE = "[bridge_revision]";
    public static final int CHECK_BRIDGE_VERSION_TIMEOUT = 10;
    public static final int MY_BRIDGE_VERSION = 65;
    public static final String MY_BRIDGE_VERSION_REVISION = "$Revision: 65 $";

    public static final int SCHEDULE_TIMER_COUNT = 60;
    public static final int SCHEDULE_TIMER_TIMEOUT = 1000;
    
    
    
    /**
     * On tablets the sliding menu gets a fixed width instead of an offset, and back presses also
     * hide the detail pane through TwoPaneActivity.
     */
    public static boolean isTablet = false;
    /**
     * These point to the latest created instance, so static methods and timer threads can reach
     * resources, the window and runOnUiThread.
     */
    public static Context sContext;
    public static Activity activity;
    /**
     * Only one banner timer is kept; the connectivity receiver cancels the previous timer before
     * it replaces it.
     */
    Timer timerBanner;
    
    
    public Context context;
    /**
     * Id of the selected connection, or -1 when none is stored and the database has no rows. It
     * keys the bridge-check timestamp, fills the edit intent extra and picks the row to delete.
     */
    public static int currentConnect = -1;
    private DBController dbController;
    public PreferenceController prefController;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; it starts at 0, so
     * the first press on the dashboard always shows the toast.
     */
    private long back_pressed;

    /**
     * One instance of each fragment is created per activity and reused; replaceItem adds a
     * fragment only when no fragment with its tag is in the manager yet.
     */
    public MenuFragment menuFragment = new MenuFragment();
    public DashboardFragment dashboardFragment = new DashboardFragment();
    public OrdersListFragment ordersListFragment = new OrdersListFragment();
    public CustomersListFragment customersListFragment = new CustomersListFragment();
    public ProductsListFragment productsListFragment = new ProductsListFragment();

    //переключение фрагмента по сообщению с дашборда
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default of -1 and the > -1 test drop broadcasts without a position, and also
            // MENU_FRAGMENT.
            int fragmentPosition = intent.getIntExtra("fragmentPosition", -1);
            intent.removeExtra("fragmentPosition");
            if (fragmentPosition > -1) {
                replaceItem(fragmentPosition);
            }
        }
    };

    //текущий фрагмент левой части
    public static String leftFragmentTag;
    //текущий фрагмент правой/навной части
    public static String rightFragmentTag = DASHBOARD_TAG;

    public static FragmentManager fm;
    /**
     * Created in onCreate on the main thread; HintText posts its delayed state changes here.
     */
    public static Handler handler;
    public static ActivityStacker activityStacker = new ActivityStacker();

    float density;

    public static RadioGroup configsRadioGroup;
    ParentActivityHelper parentActivityHelper;
    public static HintText mHintText;
    /**
     * Set before addView and never reset in this class, so only the first attempt in the process
     * adds an overlay, even if that attempt throws.
     */
    public static boolean mHasHintTextViewBeenAdded = false;
    WebView webBannerView;

    public static boolean fromDashboard = false;

    /**
     * Emptied on every onDestroy.
     */
    public static HashMap<String, Integer> loggedConnections = new HashMap<String, Integer>();
    /**
     * Per-tag flag: false until a banner for that tag loads, true afterwards, which stops further
     * requests for that tag.
     */
    public static HashMap<String, Boolean> bannerChecker = new HashMap<String, Boolean>();
    
    public static boolean ordersStatusesTips_was_shown = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, which is why this comes ahead
        // of super.onCreate.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);
        // context, sContext and activity all refer to this instance; the statics are overwritten
        // by the next instance created.
        context = this;
        sContext = this;
        activity = this;

        // Get the GA tracker, which is an object used to send the data
        initializeGa();

        ParentActivity.this.setProgressBarIndeterminate(true);
        // The action bar feature requested here is what getActionBar relies on a few lines below.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        fm = getSupportFragmentManager();

        //проверка старой БД
        dbController = new DBController(context);
        // The old database is checked before getConnections is read below and in
        // checkConnectionBridge.
        dbController.checkOldDB();
        prefController = new PreferenceController(context);

        handler = new Handler();
        mHintText = new HintText(context);

        activity.getActionBar().setDisplayShowCustomEnabled(true);

        density = getResources().getDisplayMetrics().density;

        // Unregistered in onDestroy with the same receiver object, so registration and removal
        // stay paired.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
                new IntentFilter("changeFragmentFromDashboard"));

        // A stored preference wins. Otherwise the loop keeps only the first row's column 0: rows
        // [["5",…],["8",…]] give currentConnect 5. With no rows currentConnect keeps its static
        // value. A non-numeric stored value makes Integer.valueOf throw NumberFormatException.
        String selectedConn = prefController.getValue("current_connection");
        if(selectedConn != null && !selectedConn.equals("")){
            currentConnect = Integer.valueOf(selectedConn);
        }
        else {
            List<List<String>> liItems = dbController.getConnections();
            int i = 0;
            if (!liItems.isEmpty()) {
                for (List<String> temp : liItems) {
                    if (i == 0) {
                        currentConnect = Integer.valueOf(temp.get(0));
                    }
                    i++;
                }
            }
        }

        parentActivityHelper = new ParentActivityHelper(context);
        // The locale is applied before any dialogs from checkConnectionBridge can show text.
        parentActivityHelper.setLocale();

        // Starts the asynchronous version check when any connection exists; otherwise it shows the
        // dialog for adding a connection.
        checkConnectionBridge();

    }

    /**
     * May return null; onBackPressed checks for null, but the show_filter menu item calls toggle
     * on the result directly.
     */
    public abstract SlidingMenu getSlidingMenu();

    /**
     * Builds a right-side menu attached to the content with touch sliding disabled, so it opens
     * and closes only through toggle(). Tablets get a fixed behind width and phones a behind
     * offset, both from dimension resources.
     */
    public SlidingMenu addSlidingMenu(){

        SlidingMenu slidingMenu = new SlidingMenu(context);
        slidingMenu.setMode(SlidingMenu.RIGHT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadowright);
        slidingMenu.setFadeDegree(0.20f);
        slidingMenu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setSlidingEnabled(false);
        if (isTablet) {
            slidingMenu.setBehindWidthRes(R.dimen.slidingMenuBehindWidth);
        } else {
            slidingMenu.setBehindOffsetRes(R.dimen.slidingMenu_offset);
        }
        // On close, this sends an "Apply filter" event labelled with the current main-pane tag.
        // After 150 ms it refreshes the current fragment with true. The empty catch keeps a null
        // or failing tracker from blocking the refresh.
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

            @Override
            public void onClosed() {
                try {
                    ParentActivity.getGaTracker().send(MapBuilder.createEvent(ParentActivity.rightFragmentTag,
                            "Apply filter", null, null).build());
                } catch (Exception e) {
                }

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        parentActivityHelper.refreshCurrentFragment(true);
                    }

                }, 150);

            }

        });
        return slidingMenu;
    }

    //ловим изменение локали(языка) и перечитываем
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Reapplies the app locale after a configuration change so newly loaded strings use it.
        parentActivityHelper.setLocale();//перечитываем локали
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Besides the local receiver, the connectivity receiver that addBanner may have registered
        // is removed here, when it is non-null.
        loggedConnections = new HashMap<String, Integer>();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * The null and empty checks route to the no-connections dialog, so the version request is only
     * sent when at least one connection exists.
     */
    public void checkConnectionBridge(){
        //проверяем наличие коннекторов и версию бриджа для теста
        List<List<String>> connections = dbController.getConnections();
        if(connections != null && !connections.isEmpty()){
            new GetBridgeVerion().execute();
        }
        else {
            checkExistConnections();
        }
    }

    /**
     * Sends call_function=test_config through ConnectionController and handles the JSON reply on
     * the UI thread.
     */
    private class GetBridgeVerion extends AsyncTask<Void, Void, JSONObject> {

        List<NameValuePair> nameValuePairs = new ArrayList<>(1);

        @Override
        protected void onPreExecute() {
            // The parameter is added on the UI thread before doInBackground reads the list, so the
            // background thread sees a complete list.
            nameValuePairs.add(new BasicNameValuePair("call_function", "test_config"));
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            ConnectionController connectionController = new ConnectionController(3, context);
            // Network work runs here off the UI thread; a null result skips all of onPostExecute.
            return connectionController.getJsonObj(nameValuePairs);
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            if(result!=null){
                try
                {
                    // A reply without "bridge_version" passes an empty string to both
                    // saveBridgeVersion and compareBridgeVersion.
                    String bridgeVersion = "";
                    if(result.has("bridge_version"))
                        bridgeVersion = result.getString("bridge_version");

                    ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
                    parentActivityHelper.saveBridgeVersion(bridgeVersion);

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());

                    long nowMs = cal.getTimeInMillis();

                    PreferenceController prefController = new PreferenceController(context);
                    // The check time is stored per connection, for example under
                    // "last_bridge_version_check_5" for connection 5.
                    prefController.setValue("last_bridge_version_check_" + currentConnect, nowMs);

                    // When the comparison fails, the prompt is shown at most once. The
                    // "updateBridgeMessage" flag in default preferences is set to true before
                    // showing it and is not cleared here, so later failed checks stay silent.
                    if (!parentActivityHelper.compareBridgeVersion(bridgeVersion)) {
                        SharedPreferences mSettings  = PreferenceManager.getDefaultSharedPreferences(context);
                        boolean updateBridgeMessageShowed = mSettings.getBoolean("updateBridgeMessage", false);
                        if(!updateBridgeMessageShowed){
                            SharedPreferences.Editor editor = mSettings.edit();
                            editor.putBoolean("updateBridgeMessage", true);
                            // commit writes synchronously, so the flag is persisted before the
                            // dialog opens.
                            editor.commit();

                            //показываем сообщение, что необходимо отправить на емэйл
                            parentActivityHelper.showSendBridgeToEmail(null,
                                    R.string.update_bridge_message_general);
                        }
                    }
                }
                catch (JSONException je){je.printStackTrace();}
            }
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The overlay is added only after attach, because its layout params read the decor view's
        // visible frame.
        addHintTextViewIfNecessary();
    }

    //плашка с подсказкой
    public void addHintTextViewIfNecessary() {

        if (!mHasHintTextViewBeenAdded) {
            try {
                mHasHintTextViewBeenAdded = true;

                WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                mWindowManager.addView(mHintText, getRefreshHintTextLayoutParams());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Full-width panel with the theme's action bar height (0 if unresolved), placed at the top of
     * the visible frame. For a frame top of 50 px and an action bar of 112 px, that gives y = 50
     * and height = 112. FLAG_NOT_FOCUSABLE leaves key input with the activity window.
     */
    private static WindowManager.LayoutParams getRefreshHintTextLayoutParams() {
        Rect visibleFrame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        int top = visibleFrame.top;

        TypedArray typedArray = activity.obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        int actionBarHeight = typedArray.getDimensionPixelSize(0, 0);
        // TypedArray is a pooled resource and must be recycled after use.
        typedArray.recycle();

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                actionBarHeight, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = top;
        return layoutParams;
    }

    /**
     * The group is stored statically, so onCreateContextMenu reads whichever group was set last;
     * it must be set before any context menu opens.
     */
    public void setConfigsRadioGroup(RadioGroup configsRadioGroup) {
        ParentActivity.configsRadioGroup = configsRadioGroup;
    }

    public static RadioGroup getConfigsRadioGroup(){
        return configsRadioGroup;
    }

    /**
     * The positive button opens ConnectionConfigActivity in add mode; the negative button only
     * dismisses the dialog.
     */
    public void checkExistConnections(){
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle(getResources().getString(R.string.app_name));
        ad.setMessage(getResources().getString(R.string.conn_error_no_connections));
        ad.setPositiveButton(getResources().getString(R.string.add_new_connection), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int arg1) {
                Intent intent=new Intent();
                intent.setClass(context, ConnectionConfigActivity.class);
                intent.setAction(ACTION_ADD);
                startActivity(intent);
            }
        });
        ad.setNegativeButton(getResources().getString(R.string.negative_button), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int arg1) {

            }
        });
        ad.setCancelable(true);
        ad.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        String connectionName = "";
        boolean hasConnections = false;

        // The checked button's child index is used as the index into getConfigsList, so the radio
        // buttons must be built in the same order as that list.
        if(configsRadioGroup.getChildCount() > 0) {
            hasConnections = true;
            View radioButton = configsRadioGroup.findViewById(configsRadioGroup.getCheckedRadioButtonId());
            int idx = configsRadioGroup.indexOfChild(radioButton);
            SpinnerData spinnerData = (SpinnerData) parentActivityHelper.getConfigsList().get(idx);
            connectionName = spinnerData.getSpinnerText();
        }

        // The config button menu offers add plus edit and delete. The radio group menu offers only
        // edit and delete. Edit and delete appear only when connections exist, and other views go
        // to the default handler.
        switch (v.getId()){

            case R.id.ibConfigMenu:

                menu.setHeaderTitle(getResources().getString(R.string.store_connection_options));

                menu.add(0, R.id.add_new_connect, 0, getResources().getString(R.string.add_new_connection));

                if(hasConnections){
                    menu.add(0, R.id.edit_connect, 0, getResources().getString(
                            R.string.action_edit_conn) + " \"" + connectionName +"\"");
                    menu.add(0, R.id.delete_connect, 1, getResources().getString(
                            R.string.delete_connection) + " \"" + connectionName +"\"");
                }
                break;
            case R.id.configsRadioGroup:

                menu.setHeaderTitle(getResources().getString(R.string.store_connection_options));

                if(hasConnections) {
                    menu.add(0, R.id.edit_connect, 0, getResources().getString(R.string.action_edit_conn) +
                            " \"" + connectionName + "\"");
                    menu.add(0, R.id.delete_connect, 1, getResources().getString(R.string.delete_connection) +
                            " \"" + connectionName + "\"");
                }
                break;
            default:

                super.onCreateContextMenu(menu, v, menuInfo);
                break;
        }
    }

    //click menu context
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Edit and delete both act on currentConnect, whatever name the menu label showed. Every
        // item returns true, so the event counts as consumed even for unknown ids.
        Intent intent = new Intent();
        switch (item.getItemId()) {

            case R.id.add_new_connect:
                intent.setClass(context, ConnectionConfigActivity.class);
                intent.setAction(ACTION_ADD);
                startActivity(intent);
                break;
            case R.id.edit_connect:

                intent.setClass(context, ConnectionConfigActivity.class);
                intent.putExtra("currentConnect", currentConnect);
                intent.setAction(ACTION_EDIT);
                startActivity(intent);
                break;
            case R.id.delete_connect:
                deleteConnection();
                break;

            default:
                break;
        }
        return true;
    }

    // callback-функция, вызыающаяся из фрагмента MenuFragment
    @Override
    public void onArticleSelected(int position) {
        // -1 means no item, so MENU_FRAGMENT is never shown through this callback.
        if(position != -1) {
            // Переключаем фрагмент
            replaceItem(position);
        }
    }

    /**
     * Opens the context menu built in onCreateContextMenu when the view is the config button; any
     * other view is ignored.
     */
    public void selectMenuBarItem(View view) {

        switch (view.getId()) {

            case R.id.ibConfigMenu:
                activity.openContextMenu(view);
                break;
            default:
                break;
        }
    }

    /**
     * Only the add-connection id is handled, and it starts the configuration screen in add mode.
     */
    public void selectMenuItem(int resId) {

        Intent intent = new Intent();
        switch (resId) {

            case R.id.add_new_connect:
                intent.setClass(ParentActivity.this, ConnectionConfigActivity.class);
                intent.setAction(ACTION_ADD);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Example: from the dashboard, position 1 hides the dashboard fragment and sets the tag to
     * ordersFragment. It then either adds ordersListFragment to the container or shows the
     * existing one. The transaction is not put on the back stack, so onBackPressed returns to the
     * dashboard itself. An unknown position keeps rightFragmentTag and commits nothing.
     */
    public void replaceItem(int position){
        Fragment fragment = null;

        FragmentTransaction ft = fm.beginTransaction();

        // The old tag is captured before the branches below overwrite rightFragmentTag.
        String oldFragmentTag = rightFragmentTag;

        if(position == MENU_FRAGMENT){
            fragment = menuFragment;
            rightFragmentTag = MENU_TAG;
            // Only the menu position sets a slide animation, and it leaves the title unchanged.
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        else if(position == DASHBOARD_FRAGMENT){
            fragment = dashboardFragment;
            rightFragmentTag = DASHBOARD_TAG;
            setTitle(getResources().getString(R.string.title_dashboard));
        }
        else if(position == ORDERS_LIST_FRAGMENT){
            fragment = ordersListFragment;
            rightFragmentTag = ORDERS_LIST_TAG;
            setTitle(getResources().getString(R.string.title_orders));
        }
        else if(position == CUSTOMERS_LIST_FRAGMENT){
            fragment = customersListFragment;
            rightFragmentTag = CUSTOMERS_LIST_TAG;
            setTitle(getResources().getString(R.string.title_customers));
        }
        else if(position == PRODUCTS_LIST_FRAGMENT){
            fragment = productsListFragment;
            rightFragmentTag =  PRODUCTS_LIST_TAG;
            setTitle(getResources().getString(R.string.title_products));
        }

        if(fragment != null) {

            //скрываем предыдущий fragment
            if(!oldFragmentTag.equals(rightFragmentTag)){
                Fragment oldFragment = fm.findFragmentByTag(oldFragmentTag);
                if(oldFragment != null) {
                    ft.hide(oldFragment);
                }
            }

            Bundle data = new Bundle();

            //если фрагмент ещё не добавлен - добавляем, иначе показываем
            Fragment currentFragment = fm.findFragmentByTag(rightFragmentTag);
            if(currentFragment == null) {
                // Arguments are set only on the first add, because they cannot be replaced once
                // the fragment is active.
                fragment.setArguments(data);
                ft.add(R.id.container_view_layout, fragment, rightFragmentTag);
            }
            else{
                ft.show(currentFragment);
            }

            ft.commit();
        }
    }
    
    @Override
    public void onBackPressed() {
        
        // Back-stack entries, which this class never adds, are popped first; on tablets the
        // details pane is hidden before the pop.
        if(fm.getBackStackEntryCount() > 0){
            if(isTablet){
                TwoPaneActivity.hideDetails();
            }
            super.onBackPressed();
        }
        else {
            SlidingMenu slidingMenu = getSlidingMenu();
            // An open filter menu closes on back before any navigation happens.
            if(slidingMenu != null && slidingMenu.getSecondaryMenu()!=null
                    && slidingMenu.getSecondaryMenu().isShown()) {
                slidingMenu.toggle();
                return;
            }
            else{
                // Any list screen returns to the dashboard, and on tablets the menu marks the
                // dashboard as checked.
                if(!rightFragmentTag.equals(DASHBOARD_TAG)){
                    if(isTablet){
                        MenuFragment.itemChecked(DASHBOARD_FRAGMENT);
                    }
                    replaceItem(DASHBOARD_FRAGMENT);
                    return;
                }
            }

            // A second press within 2000 ms exits. Example: a toast at t = 10000 and a press at
            // 11500 gives 12000 > 11500, so the app exits. A press at 12500 shows the toast again
            // and restarts the window.
            if (back_pressed + EXIT_CONFIRMATION_TIMEOUT > System.currentTimeMillis()){
                //выходим
                System.exit(0);
                finish();
                moveTaskToBack(true);
            }
            else {
                //show message
                Toast.makeText(context, getResources().getString(R.string.press_to_exit),
                        Toast.LENGTH_SHORT).show();

                back_pressed = System.currentTimeMillis();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {

        // The home button behaves like back.
        case android.R.id.home:
            onBackPressed();
            break;
        case R.id.add_new_connect:
            selectMenuItem(R.id.add_new_connect);
            break;
        case R.id.refresh_list:
            // A manual refresh passes false, while closing the filter menu passes true.
            parentActivityHelper.refreshCurrentFragment(false);

            break;
        case R.id.app_settings:
            Intent intent = new Intent();
            intent.setClass(context, PreferencesActivity.class);
            startActivity(intent);
            break;
        case R.id.show_filter:
            SlidingMenu slidingMenu = getSlidingMenu();
            // Assumes getSlidingMenu returns non-null whenever the filter item is present.
            slidingMenu.toggle();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    /**
     * Depth-first recursion over all descendants; the group passed in is not itself enabled or
     * disabled.
     */
    public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) view, enabled);
            }
        }
    }

    //удаление подключения
    public void deleteConnection() {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle(getResources().getString(R.string.str_confirmation));
        ad.setMessage(getResources().getString(R.string.del_confirmation_text));
        ad.setPositiveButton(getResources().getString(R.string.positive_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int arg1) {

                        // Deletes the row for currentConnect. The list is rebuilt only when the
                        // returned count is above 0, and currentConnect is not changed here.
                        int idx = dbController.deleteConnection(currentConnect);
                        if(idx > 0 ) {
                            parentActivityHelper.resetConnectionsList(true);
                        }
                    }
                });
        ad.setNegativeButton(getResources().getString(R.string.negative_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int arg1) {
                    }
                });
        ad.setCancelable(true);
        ad.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the WebView and snapshots the tag's loaded flag. After BANNER_SCHEDULE_TIME ms, if
     * online and not yet loaded, it starts a timer at 1 ms repeating every 4000 ms. Otherwise it
     * registers a connectivity receiver that starts the timer when the network changes and the
     * same checks pass. Exceptions are swallowed.
     */
    public void addBanner(WebView bannerView, final String tag){
        try {
            this.webBannerView=bannerView;
            webBannerView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        ParentActivity.getGaTracker().send(MapBuilder.createEvent(ParentActivity.rightFragmentTag,
                                "Click Banner", null, null).build());
                    } catch (Exception e) {}

                }
            });

            // Puts the tag in the map before any timer runs, so BannerThread's lookup finds a
            // value.
            if(!bannerChecker.containsKey(tag)){
                bannerChecker.put(tag, false);
            }

            // The flag is copied when addBanner is called, so the runnable and receiver below do
            // not see a later load.
            final boolean bannerExist = bannerChecker.get(tag);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    ConnectionController connectionController = new ConnectionController(3, context);
                    if (connectionController.hasConnection() && !bannerExist) {
                        BannerThread at = new BannerThread(tag);
                        timerBanner = new Timer();
                        timerBanner.scheduleAtFixedRate(at, 1, BANNER_SCHEDULE_TIME);
                    } else {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                        // Only one connectivity receiver is kept: the previous one is unregistered
                        // before the new one is registered, and onDestroy removes the last.
                        if (receiver != null) {
                            unregisterReceiver(receiver);
                        }
                        receiver = new BroadcastReceiver() {

                            @Override
                            public void onReceive(Context context, Intent intent) {
                                ConnectionController connectionController = new ConnectionController(3, context);
                                if (connectionController.hasConnection() && !bannerExist) {
                                    BannerThread at = new BannerThread(tag);
                                    // The previous timer is cancelled so that only one keeps
                                    // firing.
                                    if (timerBanner != null) {
                                        timerBanner.cancel();
                                    }
                                    timerBanner = new Timer();
                                    timerBanner.scheduleAtFixedRate(at, 1, BANNER_SCHEDULE_TIME);
                                }
                            }
                        };
                        registerReceiver(receiver, filter);
                    }
                }
            }, BANNER_SCHEDULE_TIME);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the request URL on the UI thread, fetches the HTML in the background and loads it
     * into the stored WebView on the UI thread.
     */
    class getBanner extends AsyncTask<String, Void, String> {

        String adURLString;
        String tag;

        public getBanner(String tag) {
            this.tag = tag;
        }

        @Override
        protected void onPreExecute() {
            try {
                String openXParameters;
                // Cache-buster from the current time in hex, cut to its last six digits. For
                // example, 1000000000000 ms is e8d4a51000, which gives "a51000"; the same id fills
                // both cb and n.
                String newCallbackId = Long.toString(System.currentTimeMillis() , 16);
                if (newCallbackId.length() > 6) {
                    newCallbackId = newCallbackId.substring(newCallbackId.length() - 6);
                }
                openXParameters = "zoneid="+getResources().getInteger(R.integer.banner_zone_id)+"&cb=" + newCallbackId + "&n=ad" + newCallbackId;

                // A non-empty stored URL replaces the default. Any exception here is swallowed,
                // which leaves adURLString unset, and the background request then fails and
                // returns null.
                String bannerUrl = prefController.getValue(BANNER_URL_KEY);
                adURLString =(bannerUrl.equals("") ? BANNER_URL : bannerUrl)+ "?" + openXParameters;
            } catch (Exception e) {
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String s = null;
            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Connection and read timeouts share one integer resource, read as milliseconds.
                HttpConnectionParams.setConnectionTimeout(httpParameters, getResources().getInteger(R.integer.connection_timeout));
                HttpConnectionParams.setSoTimeout(httpParameters, getResources().getInteger(R.integer.connection_timeout));
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                HttpGet request = new HttpGet(adURLString);
                HttpResponse response = client.execute(request);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                s = convertStreamToString(is);
            } catch (Exception e) {
            }
            // Returns null on any failure, which onPostExecute treats as no banner.
            return (s);
        }

        @Override
        protected void onPostExecute(String result) {
            // The timer is cancelled whether or not a banner came back.
            if(timerBanner != null){
                timerBanner.cancel();
            }
            // No answer leaves the banner unloaded, so a later addBanner asks again
            if (result == null) {
                return;
            }
            try {
                // On success the tag is marked true, which stops BannerThread from requesting it
                // again.
                webBannerView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
                webBannerView.setVisibility(View.VISIBLE);
                bannerChecker.remove(tag);
                bannerChecker.put(tag, true);

            } catch (Exception e) {}
        }
    }

    /**
     * Joins lines using an 8192-char buffer and the platform default charset, dropping line
     * breaks: "a\nb\n" becomes "ab". The stream is closed even when reading throws.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is),8192);
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            is.close();
        }
        return sb.toString();
    }

    /**
     * Timer task for one tag that posts a getBanner to the UI thread while the tag's banner has
     * not loaded. The finally block cancels the task after its first run in every case, so each
     * scheduled timer issues at most one request.
     */
    private class BannerThread extends TimerTask{
        String tag;
        public BannerThread(String tag){
            this.tag = tag;
        }
        public void run(){
            try{

                // Recreates the shared map if it is null, so the lookup below cannot fail on a
                // null map.
                if (bannerChecker == null) {
                    bannerChecker = new HashMap<String, Boolean>();
                }

                if(tag != null && !bannerChecker.get(tag)){
                    // AsyncTask must be started on the UI thread, which is why execution is posted
                    // there instead of run on the timer thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                new getBanner(tag).execute();
                            } catch (Exception e) {
                            }
                        }
                    });
                }
                else {
                    cancel();
                }
            }
            catch(Exception ex){
                cancel();
            }
            finally{
                cancel();
            }
        }
        public boolean cancel(){
            return super.cancel();
        }
    }

    /**
     * Connectivity receiver from addBanner; it is null until addBanner registers one.
     */
    BroadcastReceiver receiver;

    /*********************************************************************************/

    private static GoogleAnalytics mGa;
    private static Tracker mTracker;

    public static final boolean GA_IS_DRY_RUN = false;
    public static final String GA_PROPERTY_ID = "UA-XXXXXXXX-X";
    public static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.ERROR;

    /**
     * Called in onCreate before anything sends events. With dry run off, hits are really sent, and
     * only errors are logged.
     */
    private void initializeGa() {
        mGa = GoogleAnalytics.getInstance(this);
        mTracker = mGa.getTracker(GA_PROPERTY_ID);

        mGa.setDryRun(GA_IS_DRY_RUN);
        mGa.getLogger().setLogLevel(GA_LOG_VERBOSITY);
    }

    /**
     * Простой синглтон
     */
    public static Tracker getGaTracker() {
        // null until initializeGa has run in some onCreate, which is why senders wrap their calls
        // in try/catch.
        return mTracker;
    }

    /**
     * Простой синглтон
     */
    public static GoogleAnalytics getGaInstance() {
        return mGa;
    }

    /*********************************************************************************/

    public class HintText extends FrameLayout {
        /**
         * mDisplay is 0 when hidden, 1 while the swipe prompt is up and 2 while the refreshing
         * text shows; hide acts only in state 1.
         */
        private Interpolator mAccelerateInterpolator = new AccelerateInterpolator(1.5F);
        private Interpolator mDecelerateInterpolator = new DecelerateInterpolator(1.5F);
        private int mDisplay;
        private TextView mTextView;

        public HintText(Context context) {
            this(context, null);
        }

        public HintText(Context context, AttributeSet attrs) {
            // All constructors end in the three-argument form with defStyle -1.
            this(context, attrs, -1);
        }

        public HintText(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            // Inflates the layout directly into this FrameLayout, then starts hidden in state 0.
            View hintView = LayoutInflater.from(context).inflate(R.layout.swipe_to_refresh, this);
            mTextView = (TextView) findViewById(R.id.swipe_text);
            mDisplay = 0;
            setVisibility(GONE);

            TypedValue actionBarStyle = new TypedValue();
            // Copies the action bar style's background so the strip matches the action bar; this
            // runs only when the style resolves to a resource reference.
            if (context.getTheme().resolveAttribute(android.R.attr.actionBarStyle, actionBarStyle, true) && actionBarStyle.type == TypedValue.TYPE_REFERENCE)
            {
                TypedValue background = new TypedValue();
                TypedArray typedArray = context.obtainStyledAttributes(actionBarStyle.resourceId, new int[] { android.R.attr.background });
                typedArray.getValue(0, background);
                setBackgroundResource(background.resourceId);
                typedArray.recycle();
            }

            hintView.setBackgroundColor(getResources().getColor(android.R.color.background_light));
        }

        /**
         * Timeline: the text shows at t = 0 in state 2. At 800 ms the state becomes 1 and hide
         * starts its 200 ms animations, and the view goes GONE at about 1100 ms.
         */
        public void displayRefreshingAndHideAfterDelay()
        {
            mTextView.setText(getResources().getText(R.string.swipe_down_refreshing));
            setVisibility(VISIBLE);
            mDisplay = 2;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDisplay = 1;
                    hide();
                }
            }, 800L);
        }

        public void displaySwipeToRefresh()
        {
            // Only state 1 returns early, so a repeated call does not restart the slide-in, while
            // the refreshing text from state 2 is replaced.
            if (mDisplay == 1) {
                return;
            }

            mTextView.setText(getResources().getText(R.string.swipe_down_to_refresh));
            setVisibility(VISIBLE);
            // Alpha is restored because hide fades the whole view to 0.
            setAlpha(1.0F);
            // The text starts one height above its place and slides to 0 over 200 ms with
            // deceleration.
            mTextView.setY(-mTextView.getHeight());
            mTextView.animate().y(0.0F).setInterpolator(mDecelerateInterpolator).setDuration(200L);

            mDisplay = 1;
        }

        public void hide()
        {
            // The state drops to 0 at once, while GONE is applied after 300 ms so that the 200 ms
            // slide and fade can finish.
            if (mDisplay == 1) {
                mTextView.animate().y(-mTextView.getHeight()).setInterpolator(mAccelerateInterpolator).setDuration(200L).start();
                animate().alpha(0.0F).setDuration(200L);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(GONE);
                    }
                }, 300L);
                mDisplay = 0;
            }
        }
    }

}
