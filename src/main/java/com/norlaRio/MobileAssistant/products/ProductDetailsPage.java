/*
 * Shows one product's details as a pager page, for the list position given in its arguments. The
 * list the product comes from may not be loaded yet, so loadData starts a timer task. On each tick
 * the task tries, on the UI thread, to read the product id from the current order page or from the
 * products list. While the id is missing, the task once broadcasts a load request to that list and
 * shows the waiting text. Once an id is found the timer stops, and ProductDetailsRequest fetches
 * get_products_info, whose answer setData shows.
 */
package com.norlaRio.MobileAssistant.products;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlaRio.MobileAssistant.ConnectionController;
import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.ParentActivityHelper;
import com.norlaRio.MobileAssistant.R;
import com.norlaRio.MobileAssistant.orders.OrderDetailsActivity;
import com.norlaRio.MobileAssistant.orders.OrderDetailsFragment;
import com.norlaRio.MobileAssistant.orders.OrderDetailsPage;
import com.norlaRio.MobileAssistant.orders.OrderProductModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the product details pager: the product at this pager position of the list it came
 * from (the products list, or the products of the order shown), loaded with get_products_info.
 */
public class ProductDetailsPage extends Fragment {

	public static final String ARG_OBJECT = "object";

	public Context context;
	public View rootView;
	private Activity activity;
	/**
	 * Position in the source list, read from the arguments in onActivityCreated before loadData
	 * needs it.
	 */
	private int index;
	TextView waitingForList;
	View loader;

	/**
	 * Replaced on each loadData; the task itself cancels the timer when it finds the id or gives
	 * up.
	 */
	GetProductIdThread timerTask;
	Timer timer;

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
		// The instance, with its timer and running request, survives a configuration change;
		// onAttach then points it at the new activity.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.product_page, container, false);

		waitingForList = (TextView) rootView.findViewById(R.id.waiting_for_list);
		loader = rootView.findViewById(R.id.loader);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		index = getArguments().getInt(ARG_OBJECT);
		loadData();
	}

	public void refreshData() {
		// Shows the loader again before a new poll; the new task starts with fresh waiting and
		// loading flags.
		loader.setVisibility(View.VISIBLE);
		loadData();
	}

	public void loadData() {
		// Cancels the previous timer so that only one poll runs per page.
		if (timer != null) {
			timer.cancel();
		}
		timerTask = new GetProductIdThread();
		timer = new Timer();
		// The first tick runs at once, then every SCHEDULE_TIMER_TIMEOUT milliseconds.
		timer.scheduleAtFixedRate(timerTask, 0, ParentActivity.SCHEDULE_TIMER_TIMEOUT);
	}

	// The order page whose products this pager shows, or null when the products list is the source
	private OrderDetailsPage getOrderDetailsPage() {
		HashMap<String, String> tags = new ParentActivityHelper(context).getLeftFragmentsTags();
		// The left pane's first tag picks the source: products list or product details mean the
		// products list, as does an empty map. Any other tag means the page of the order shown.
		if (tags.isEmpty() || tags.get("left_1").equals("productsFragment") || tags.get("left_1").equals("ProductDetails")) {
			return null;
		}
		ViewPager pager = OrderDetailsActivity.mViewPager;
		// On tablets the order pager belongs to the OrderDetails fragment instead of the
		// activity's static field.
		if (ParentActivity.isTablet) {
			pager = ((OrderDetailsFragment) ParentActivity.fm.findFragmentByTag("OrderDetails")).mViewPager;
		}
		FragmentStatePagerAdapter pagerAdapter = (FragmentStatePagerAdapter) pager.getAdapter();
		return (OrderDetailsPage) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
	}

	/**
	 * Returns null while the list it came from has no row at this page's index yet.
	 */
	private String getProductId() {
		OrderDetailsPage orderDetailsPage = getOrderDetailsPage();
		if (orderDetailsPage != null) {
			// An order page with no adapter yet counts as not loaded.
			OrderProductModel orderProductModel = orderDetailsPage.orderProductsListAdapter == null ? null
					: orderDetailsPage.orderProductsListAdapter.getItem(index);
			return orderProductModel == null ? null : orderProductModel.getProduct_id();
		}
		ProductsListFragment productsListFragment = (ProductsListFragment) ParentActivity.fm.findFragmentByTag("productsFragment");
		// A missing list or too few rows means not loaded yet; for example index 5 needs at least
		// 6 rows.
		if (productsListFragment == null || productsListFragment.productsListAdapter.getCount() <= index) {
			return null;
		}
		return productsListFragment.productsListAdapter.getItem(index).getProduct_id();
	}

	private void sendBroadcastLoadProducts() {
		OrderDetailsPage orderDetailsPage = getOrderDetailsPage();
		// Defaults to the products list with this page's index. For an order, the receiver is the
		// order page, named by that page's own position.
		Intent intent = new Intent("ProductsListFragment.loadData");
		intent.putExtra("receiverIndex", index);
		if (orderDetailsPage != null) {
			intent = new Intent("OrderDetailsPage.loadData");
			intent.putExtra("receiverIndex", orderDetailsPage.getArguments().getInt(OrderDetailsPage.ARG_OBJECT));
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private void makeRequest(String productId) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("call_function", "get_products_info"));
		nameValuePairs.add(new BasicNameValuePair("product_id", productId));

		new ProductDetailsRequest().execute(nameValuePairs);
	}

	/**
	 * A missing key clears the field; values are rendered as HTML.
	 */
	private void setText(int id, JSONObject product, String key) throws JSONException {
		((TextView) rootView.findViewById(id)).setText(product.has(key) ? Html.fromHtml(product.getString(key)) : "");
	}

	private void setData(JSONObject product) {
		loader.setVisibility(View.GONE);
		// A null answer, already reported, and an empty object both show the not-found view.
		boolean found = product != null && product.length() > 0;
		rootView.findViewById(R.id.product_not_found).setVisibility(found ? View.GONE : View.VISIBLE);
		rootView.findViewById(R.id.product_short_details).setVisibility(found ? View.VISIBLE : View.GONE);
		if (!found) {
			return;
		}
		try {
			setText(R.id.product_name, product, "name");
			setText(R.id.product_sku, product, "sku");
			setText(R.id.product_price, product, "price");
			setText(R.id.product_wholesale_price, product, "wholesale_price");
			setText(R.id.product_quantity, product, "quantity");
			setText(R.id.product_ordered, product, "total_ordered");
			setText(R.id.textViewProductsDescriptionText, product, "description");
			((TextView) rootView.findViewById(R.id.product_status)).setText(
					product.optString("status").equals("1") ? R.string.str_enabled : R.string.str_disabled);

			// The wholesale price row shows only when the answer has that key.
			rootView.findViewById(R.id.relativeLayoutWholesalePrice).setVisibility(
					product.has("wholesale_price") ? View.VISIBLE : View.GONE);
			// A description of only whitespace counts as none.
			boolean hasDescription = product.optString("description").trim().length() > 0;
			rootView.findViewById(R.id.textViewProductsDescriptionText).setVisibility(hasDescription ? View.VISIBLE : View.GONE);
			rootView.findViewById(R.id.textViewProductsDescriptionEmpty).setVisibility(hasDescription ? View.GONE : View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops polling so no tick runs against a destroyed page.
		if (timer != null) {
			timer.cancel();
		}
	}

	private class ProductDetailsRequest extends AsyncTask<List<NameValuePair>, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(List<NameValuePair>... nameValuePairs) {
			// The instance has no store set, so mode 1 sends to the app's current store and shows
			// failures.
			ConnectionController connectionController = new ConnectionController(1, context);
			return connectionController.getJsonObj(nameValuePairs[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (rootView != null) {
				setData(result);
			}
		}
	}

	// Polls every second until the list it came from can supply the product id, then requests the details
	private class GetProductIdThread extends TimerTask {
		/**
		 * Ticks so far. With SCHEDULE_TIMER_COUNT at 3, three ticks look up the id and the fourth
		 * cancels the timer.
		 */
		int counter = 0;
		/**
		 * waiting lets the load broadcast go out only once. loading makes ticks after the request
		 * skip the lookup.
		 */
		boolean waiting = false;
		boolean loading = false;

		@Override
		public void run() {
			if (counter++ >= ParentActivity.SCHEDULE_TIMER_COUNT) {
				// Gives up and leaves the waiting text as it is.
				timer.cancel();
				return;
			}
			// Fragment and view lookups run on the UI thread; the timer thread only counts ticks.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A tick queued before the cancel may still run; loading makes it do nothing.
					String productId = loading ? null : getProductId();
					if (productId != null) {
						loading = true;
						timer.cancel();
						waitingForList.setVisibility(View.GONE);
						makeRequest(productId);
					} else if (!waiting && !loading) {
						waiting = true;
						waitingForList.setVisibility(View.VISIBLE);
						sendBroadcastLoadProducts();
					}
				}
			});
		}
	}
}
