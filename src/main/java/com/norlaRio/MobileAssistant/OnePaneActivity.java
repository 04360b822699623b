/*
 * Phone-layout activity that adds a left navigation drawer holding the menu list and a sliding
 * menu, and swaps screens through ParentActivity.replaceItem. The drawer and the sliding menu are
 * kept from being open together. Opening the drawer closes the sliding menu and disables sliding,
 * and closing the drawer enables it again. The static changeDetailsPage methods start details
 * activities through the context saved in onCreate, so an instance must have been created before
 * they are called.
 */
package com.norlaRio.MobileAssistant;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.analytics.tracking.android.MapBuilder;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.norlaRio.MobileAssistant.customers.CustomerDetailsActivity;
import com.norlaRio.MobileAssistant.orders.OrderDetailsActivity;
import com.norlaRio.MobileAssistant.products.ProductDetailsActivity;

public class OnePaneActivity extends ParentActivity{

    private DrawerLayout mDrawerLayout;
    public ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle, mTitle;
    /**
     * Static copy of the inherited context, set in onCreate; it holds the context of the instance
     * created most recently.
     */
    private static Context _context;
    /**
     * Assigned last in onCreate; the drawer callbacks use it without a null check.
     */
    SlidingMenu slidingMenu;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.one_pane);
        _context = context;
        // Marks one-pane mode for the ParentActivity code this class builds on.
        isTablet = false;

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_listView);

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        final ParentActivityHelper parentActivityHelper = new ParentActivityHelper(_context);
        // Uses the same navigation adapter type as MenuFragment's list, built by
        // ParentActivityHelper.
        mDrawerList.setAdapter(parentActivityHelper.getNavAdapter());
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // let the home button open the drawer
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Ties the action bar's home button to the drawer and shows the drawer icon in place of
        // the Up caret.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_navigation_drawer,  /* nav draw image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                slidingMenu.setSlidingEnabled(true);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                // The sliding menu is closed before sliding is disabled, so it cannot stay open
                // while it is locked.
                if(slidingMenu.isMenuShowing())
                    slidingMenu.toggle();
                slidingMenu.setSlidingEnabled(false);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Unlike MenuFragment, which goes through setConfigsRadioGroup, this writes the static
        // field directly.
        ParentActivity.configsRadioGroup = (RadioGroup) findViewById(R.id.configsRadioGroup);
        registerForContextMenu(ParentActivity.configsRadioGroup);
        ImageButton ibConfigMenu = (ImageButton) findViewById(R.id.ibConfigMenu);
        registerForContextMenu(ibConfigMenu);

        // Runs after the radio group is assigned, so the connection list is filled into it.
        parentActivityHelper.resetConnectionsList(false);

        // Loads the dashboard only on a fresh start. On recreation the restored fragment stays,
        // and no second dashboard is added over it.
        if (savedInstanceState == null) {
            replaceItem(DASHBOARD_FRAGMENT);
        }

        WebView webBannerView = (WebView) findViewById(R.id.banner_view);
        // A banner failure is only logged, and the activity still opens.
        try {
            addBanner(webBannerView, "OnePane");
        } catch (Exception e) {
            e.printStackTrace();
        }

        slidingMenu = addSlidingMenu();
    }

    public SlidingMenu getSlidingMenu(){
        return slidingMenu;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void replaceItem(int position) {
        // Checks the item in the drawer list and closes the drawer before the parent swaps the
        // content, so the highlighted item matches the screen shown.
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(Gravity.LEFT);
        super.replaceItem(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home-button taps to open or close the drawer, and every other item
        // goes to the parent.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Uses the same position-to-label mapping as MenuFragment, so analytics events match
            // in both layouts.
            String label = "";
            switch (position){
                case 0:
                    label = "dashboardFragment";
                    break;
                case 1:
                    label = "ordersFragment";
                    break;
                case 2:
                    label = "customersFragment";
                    break;
                case 3:
                    label = "productsFragment";
                    break;
            }
            try {
                ParentActivity.getGaTracker().send(MapBuilder.createEvent("Menu Select Item",
                        label, null, null).build());
            } catch (Exception e) {
            }
            replaceItem(position);
        }
    }

    /**
     * Opens a details screen from a nested list. Order and product details both open product
     * details, customer details opens order details; any other id leaves the intent without a
     * target class.
     */
    public static void changeDetailsPage(int position, int fragmentId, int back_index) {
        Intent intent = new Intent();
        switch (fragmentId) {
            case ORDERS_DETAILS_FRAGMENT:
                intent.setClass(_context, ProductDetailsActivity.class);
                break;
            case CUSTOMERS_DETAILS_FRAGMENT:
                intent.setClass(_context, OrderDetailsActivity.class);
                break;
            case PRODUCTS_DETAILS_FRAGMENT:
                intent.setClass(_context, ProductDetailsActivity.class);
                break;
        }
        // Sends the nested item position as "index" and passes back_index through unchanged to the
        // details activity.
        intent.putExtra("index", position);
        intent.putExtra("fragmentId", fragmentId);
        intent.putExtra("back_index", back_index);
        _context.startActivity(intent);
    }

    /**
     * Opens a details screen from a top-level list; the fragment id matches the menu position.
     */
    public static void changeDetailsPage(int position, int fragmentId) {
        // Unlike the three-argument overload, this one sends no back_index extra.
        Intent intent = new Intent();
        switch (fragmentId) {
            case ORDERS_LIST_FRAGMENT:
                intent.setClass(_context, OrderDetailsActivity.class);
                break;
            case CUSTOMERS_LIST_FRAGMENT:
                intent.setClass(_context, CustomerDetailsActivity.class);
                break;
            case PRODUCTS_LIST_FRAGMENT:
                intent.setClass(_context, ProductDetailsActivity.class);
                break;
        }
        intent.putExtra("fragmentId", fragmentId);
        intent.putExtra("index", position);
        _context.startActivity(intent);
    }
}
