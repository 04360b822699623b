/*
 * Runs the tablet layout, where a left list fragment and a right details fragment sit side by side
 * in one horizontal container, along with a sliding menu and a web banner. onCreate copies the
 * fragment manager and action bar into static fields, so that fragments can call the static
 * methods without holding an activity reference. changeDetailsPage hides the left pane and adds or
 * shows the details fragment chosen by list type. If the left pane is already hidden, it only
 * sends the new position through updatePosition. hideDetails reads the name of the top back stack
 * entry to restore the title, the up button and the list's full width.
 */
package com.norlaRio.MobileAssistant;

import android.animation.LayoutTransition;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.norlaRio.MobileAssistant.customers.CustomerDetailsFragment;
import com.norlaRio.MobileAssistant.orders.OrderDetailsFragment;
import com.norlaRio.MobileAssistant.products.ProductDetailsFragment;
import com.norlaRio.MobileAssistant.widgets.ResizeWidthAnimation;

public class TwoPaneActivity extends ParentActivity {

    /**
     * Static copies set in every onCreate, so a recreated activity overwrites the values of the
     * previous instance.
     */
    private static ActionBar _actionBar;
	private static FragmentManager _fm;
	public static LinearLayout containerLayout;
    SlidingMenu slidingMenu;
    ConnectionController connectionController;
	BroadcastReceiver receiver;
    /**
     * Cleared by changeDetailsPage each time a details page is opened.
     */
    public static boolean isSubview = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	setContentView(R.layout.two_pane);
    	// Inherited flag that marks this activity as the two-pane layout.
    	isTablet = true;
		// The static methods below use this copy, not the inherited field.
		_fm = fm;
		_actionBar = getActionBar();
    	containerLayout = (LinearLayout) findViewById(R.id.container_view_layout);

        // disable the appearing/disappearing animations of fragments
        LayoutTransition lt = containerLayout.getLayoutTransition();
        lt.setAnimator(LayoutTransition.APPEARING, null);
        lt.setAnimator(LayoutTransition.DISAPPEARING, null);
        // Zero start delays let siblings reflow at once when a pane is hidden or added.
        lt.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);

        slidingMenu = addSlidingMenu();

        // Only on a fresh start; after recreation the fragment manager restores its fragments, and
        // adding them again would duplicate the panes.
        if (savedInstanceState == null) {
            replaceItem(MENU_FRAGMENT);
            // changeDetailsPage looks up the left pane by this tag.
            leftFragmentTag = "menuFragment";
            replaceItem(DASHBOARD_FRAGMENT);
		}

    	connectionController = new ConnectionController(1, context);

        WebView webBannerView = (WebView)findViewById(R.id.banner_view);
        // A banner failure is only logged and does not stop the activity from being created.
        try {
            addBanner(webBannerView, "TwoPane");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
            }
        };
        handler.postDelayed(r, 500);
	}

    @Override
    public SlidingMenu getSlidingMenu(){
        return slidingMenu;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // the call is guarded.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Restores the title and the list state for the fragment on top of the back stack.
     */
    public static void hideDetails()
    {
    	// Index count-1 is the top entry, so at least one back stack entry must exist, or
    	// getBackStackEntryAt throws.
    	FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1); 
    	String backFragmentTag = backEntry.getName();
    	Fragment listFragment = fm.findFragmentByTag(backFragmentTag);
    	if (backFragmentTag!=null) {
			// Details tags only change the title; list tags also turn off the up button, because
			// the list is then the top level.
			if (backFragmentTag.equals("OrderDetails")) {
				activity.setTitle(sContext.getResources().getString(R.string.title_order_details));
			} else if (backFragmentTag.equals("ordersFragment")) {
                activity.getActionBar().setDisplayHomeAsUpEnabled(false);
                // setHomeButtonEnabled exists only from API 14 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    activity.getActionBar().setHomeButtonEnabled(false);
                }
				activity.setTitle(sContext.getResources().getString(R.string.title_orders));
			} else if (backFragmentTag.equals("CustomerDetails")) {
				activity.setTitle(sContext.getResources().getString(R.string.title_customer_details));
			} else if (backFragmentTag.equals("customersFragment")) {
                activity.getActionBar().setDisplayHomeAsUpEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    activity.getActionBar().setHomeButtonEnabled(false);
                }
				activity.setTitle(sContext.getResources().getString(R.string.title_customers));
			} else if (backFragmentTag.equals("productsFragment")) {
                activity.getActionBar().setDisplayHomeAsUpEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    activity.getActionBar().setHomeButtonEnabled(false);
                }
				activity.setTitle(sContext.getResources().getString(R.string.title_products));
			}
		}
    	// The fragment is found under the same back stack name, so list state is reset only when
    	// that name is also a fragment tag.
    	if (listFragment != null) {
    		// clear selected choices in listView
			View ordersListView = listFragment.getView();
        	ListView listView = (ListView) ordersListView.findViewById(android.R.id.list);
        	if (listView != null) {
                listView.clearChoices();
            }
        	// animate list width
    		ResizeWidthAnimation resizeAnimation = new ResizeWidthAnimation(ordersListView, ViewGroup.LayoutParams.MATCH_PARENT);
    		resizeAnimation.setDuration(0);
    		ordersListView.startAnimation(resizeAnimation);
		}
    }
    /**
     * Shows the details for a list position; fragmentId is the list's menu position.
     */
    public static void changeDetailsPage(int position, int fragmentId){
        isSubview = false;
    	FragmentTransaction ft = _fm.beginTransaction();
        // Enter, exit, pop-enter and pop-exit animations, so going back slides the panes the
        // opposite way.
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_out_right, R.anim.slide_in_left);
    	Fragment newFragment = null;
    	Fragment leftFragment = _fm.findFragmentByTag(leftFragmentTag);
        // A visible left pane means no details are shown yet; otherwise the details pane already
        // exists and only its position changes.
        if (leftFragment.isVisible()){
            ft.hide(leftFragment);
            Fragment rightFragment = _fm.findFragmentByTag(rightFragmentTag);

            // Any fragmentId other than the three lists leaves newFragment null, and the next
            // isAdded call throws.
            if (fragmentId == ORDERS_LIST_FRAGMENT){
                rightFragmentTag = "OrderDetails";
                newFragment = new OrderDetailsFragment();
            }
            else if (fragmentId == CUSTOMERS_LIST_FRAGMENT){
                rightFragmentTag = "CustomerDetails";
                newFragment = new CustomerDetailsFragment();
            }
            else if (fragmentId == PRODUCTS_LIST_FRAGMENT){
                rightFragmentTag = "ProductDetails";
                newFragment = new ProductDetailsFragment();
            }

            if (!newFragment.isAdded()){
                // The details fragment reads the list position from the "index" argument.
                Bundle args = new Bundle();
                args.putInt("index", position);
                if (newFragment != null) {
                    // Set arguments for its index
                    newFragment.setArguments(args);
                }
                // Add new fragment
                ft.add(R.id.container_view_layout, newFragment, rightFragmentTag);
                ft.show(newFragment);
            }
            else {
                // Update the shown details
                updatePosition(position, rightFragmentTag);
                // rightFragment was looked up under the old tag, before rightFragmentTag was
                // reassigned above.
                ft.show(rightFragment);
            }
            ft.commit();
            // Enables the up button so the user can leave the details page.
            _actionBar.setDisplayHomeAsUpEnabled(true);
        }
        else {
            // Update the shown details
            updatePosition(position, rightFragmentTag);
        }
    }
    /**
     * Sends a new position to the details fragment registered under fragmentTag; the cast must
     * match the type added under that tag. Example: tag "OrderDetails", position 3 calls
     * updateDetailsView(3, 0, false).
     */
    public static void updatePosition(int position, String fragmentTag){

        if (fragmentTag.equals("OrderDetails")) {
            OrderDetailsFragment details_fragment = (OrderDetailsFragment) _fm.findFragmentByTag(fragmentTag);
            details_fragment.updateDetailsView(position, 0, false);
        }
        else if (fragmentTag.equals("CustomerDetails")){
            CustomerDetailsFragment details_fragment = (CustomerDetailsFragment)_fm.findFragmentByTag(fragmentTag);
            details_fragment.updateDetailsView(position);
        }
        else if (fragmentTag.equals("ProductDetails")){
            ProductDetailsFragment fragment = (ProductDetailsFragment)_fm.findFragmentByTag(fragmentTag);

        }
    }
}
