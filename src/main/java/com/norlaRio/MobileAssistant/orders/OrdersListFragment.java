/*
 * Shows a paged list of orders fetched from the current connection, with a filter panel in the
 * sliding menu's secondary pane and a pull-down gesture that reloads from the first page. Filter
 * state (order id, date period, custom dates, sort order) is kept in preferences under a key
 * prefix built from the current connection id, and loadData turns it into request parameters for a
 * GetOrdersList background task. Each finished task appends parsed OrderModel rows to sOrdersList
 * and the adapter, updates the count and total labels, and notifies the details pagers.
 * refreshData restarts at page zero and either loads or asks for a login, while scrolling to the
 * end loads the next page as long as sLoadingMore is false.
 */
package com.norlaRio.MobileAssistant.orders;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.norlaRio.MobileAssistant.ConnectionConfigActivity;
import com.norlaRio.MobileAssistant.ConnectionController;
import com.norlaRio.MobileAssistant.DBController;
import com.norlaRio.MobileAssistant.MenuFragment;
import com.norlaRio.MobileAssistant.OnePaneActivity;
import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.ParentActivityHelper;
import com.norlaRio.MobileAssistant.PreferenceController;
import com.norlaRio.MobileAssistant.R;
import com.norlaRio.MobileAssistant.helpers.ConnectionErrors;
import com.norlaRio.MobileAssistant.widgets.ResizeWidthAnimation;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTouchListener so that both the root view and the list feed their touch events into
 * the pull-to-refresh handling in onTouch.
 */
public class OrdersListFragment extends Fragment implements View.OnTouchListener {

	private static final String GA_MY_NAME = "Orders List Fragment";

	public View sView;
	/**
	 * An AsyncTask can execute only once, so loadData and refreshData swap in a new instance when
	 * this one has finished or been cancelled.
	 */
	GetOrdersList getOrdersListTask;

	/**
	 * Last requested page: refreshData sets it to 0 and loadData increments it before sending, so
	 * the first request after a refresh asks for page 1.
	 */
	public int sPage = 0;
	/**
	 * True while a page is being fetched or a login is pending; createList sets it back to false
	 * only when a page brought at least one order, so an empty page stops further scroll-triggered
	 * loads.
	 */
	public boolean sLoadingMore = false;
	public Button sBtnCheckStatuses;
	/**
	 * Every parsed order goes into both this list and the adapter, and clearData empties both
	 * together.
	 */
	public ArrayList<OrderModel> sOrdersList;
	public OrdersListAdapter sOrdersListAdapter;
	private ParentActivity.HintText mHintText;

	Activity activity;
	Spinner datesSpinner;
	EditText etOrderId;
	final private String CURRENT_TAG = "ordersFragment";
	/**
	 * Months here follow Calendar and DatePicker, counting from zero; these values are overwritten
	 * from the field text each time a picker is opened.
	 */
	int mYearFrom = 2025, mMonthFrom = 1, mDayFrom = 1;
	int mYearTo = 2025, mMonthTo = 1, mDayTo = 1;
	EditText mEtDateFrom, mEtDateTo;

	DBController mDbController;

	TextView tvFilterDate;
	int mOrdersCount = 0;

	OrdersStatusesDialog ordersStatusesDialog;
	public FragmentActivity sFragmentActivity;
	public Context sContext;

	private View mRefreshBar;
	private WindowManager mWindowManager;
	/**
	 * Zero means no pull gesture is in progress; onTouchCancel resets it, and the move check
	 * requires it to be above zero.
	 */
	private float mScrollStartY = 0;
	private Interpolator mAccelerateInterpolator = new AccelerateInterpolator(1.5f);
	/**
	 * Pull distance in dp needed to trigger a refresh, recomputed from the screen height on each
	 * ACTION_DOWN.
	 */
	private float mDistanceToTriggerSyncDp = 150;
	/**
	 * Set once the threshold is crossed so that further moves in the same gesture do not trigger
	 * again; cleared on up or cancel.
	 */
	private boolean mRefreshing = false;
	SlidingMenu slidingMenu;
	boolean wasOpened = false;
	/**
	 * Connection the displayed list belongs to; onHiddenChanged compares it with the current
	 * connection to reload after a switch.
	 */
	private int myConnectId = -1;

	private Menu menu;

	/**
	 * Carried from refreshData to createList, which then selects the first row and refreshes the
	 * details fragment once the data arrives.
	 */
	private boolean refreshRightFragment;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Taken on every attach: a retained instance outlives the activity it was created in
		sContext = activity;
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps the list, adapter and running task across activity
		// recreation, and onCreate runs once for it, so the adapter is built only once.
		setRetainInstance(true);
		setHasOptionsMenu(true);
        myConnectId = ParentActivity.currentConnect;
        mHintText = ParentActivity.mHintText;

		sOrdersList = new ArrayList<OrderModel>();
		// Uses the context taken in onAttach, which runs before onCreate.
		sOrdersListAdapter = new OrdersListAdapter(sContext, R.layout.order_list_row, sOrdersList);
		// Registered once for the retained instance, as onDestroy unregisters it
		LocalBroadcastManager.getInstance(this.sContext).registerReceiver(mMessageReceiver,
				new IntentFilter("OrdersListFragment.loadData"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		sView = inflater.inflate(R.layout.order_list_fragment, container, false);
		// Listening on the root as well lets the pull gesture work when the list is empty and the
		// empty view is shown.
		sView.setOnTouchListener(this);
		mRefreshBar = sView.findViewById(R.id.refresh_bar);

		tvFilterDate = (TextView) sView.findViewById(R.id.tvFilterDate);
		sListView = (ListView) sView.findViewById(android.R.id.list);
		sListView.setEmptyView(sView.findViewById(android.R.id.empty));

		// The filter layout has to be placed in the secondary menu before resetFilterElements
		// looks up its widgets there.
		slidingMenu = ((ParentActivity) ParentActivity.sContext).getSlidingMenu();
		slidingMenu.setSecondaryMenu(R.layout.orders_filter);

		// Re-evaluated on every layout pass: sliding is disabled while a visible OrderDetails
		// fragment is present and enabled otherwise.
		sView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				OrderDetailsFragment orderDetailsFragment = (OrderDetailsFragment) ParentActivity.fm.findFragmentByTag("OrderDetails");
				if (orderDetailsFragment != null && orderDetailsFragment.isVisible()) {
					slidingMenu.setSlidingEnabled(false);
				}
				else {
					slidingMenu.setSlidingEnabled(true);
				}
			}

		});

		// Passing true clears any saved order id search, so a newly created view starts without
		// it.
		resetFilterElements(true);
		return sView;
	}

	/**
	 * Binds the filter widgets in the sliding menu and restores their state from the
	 * per-connection preferences; the date spinner falls back to item 0 when the saved choice is
	 * below zero.
	 */
	private void resetFilterElements(boolean onCreate) {
		final String prefNamePrefix = ParentActivity.currentConnect + "_ordersFragment_";
		PreferenceController prefController = new PreferenceController(sContext);

		etOrderId = (EditText) slidingMenu.findViewById(R.id.etOrderId);
		etOrderId.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Saves each edit under the current connection's prefix, so loadData and later
				// resets read the same value; setText below also fires this watcher and stores the
				// value again.
				PreferenceController prefController = new PreferenceController(sContext);
				prefController.setValue(prefNamePrefix + "search_order_id", String.valueOf(s));

				changeFilterIcon();
			}
		});
		if(onCreate)
			prefController.setValue(prefNamePrefix + "search_order_id", "");
		etOrderId.setText(prefController.getValue(prefNamePrefix + "search_order_id"));

		datesSpinner = (Spinner) slidingMenu.findViewById(R.id.dates_spinner);
		ArrayAdapter adapter = ArrayAdapter.createFromResource(this.sContext, R.array.dates_filter, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		datesSpinner.setAdapter(adapter);
		datesSpinner.setOnItemSelectedListener(onDatesSpinnerClickListener);
		mEtDateFrom = (EditText) slidingMenu.findViewById(R.id.etDateFrom);
		mEtDateTo = (EditText) slidingMenu.findViewById(R.id.etDateTo);

		createDateDialogs();

		final int savedDateItem = prefController.getValueInt(prefNamePrefix + "date_filter");
		if (savedDateItem > -1) {
			datesSpinner.setSelection(savedDateItem);
			setDate(savedDateItem);
			// For the custom item setDate leaves the date fields untouched, so the saved from and
			// to texts are restored here instead.
			if (savedDateItem == ParentActivity.DSHBRD_DATE_CUSTOM) {
				mEtDateFrom.setText(prefController.getValue(prefNamePrefix + "date_filter_from"));
				mEtDateTo.setText(prefController.getValue(prefNamePrefix + "date_filter_to"));
			}
		} else {
			datesSpinner.setSelection(0);
			setDate(0);
		}

		sBtnCheckStatuses = (Button) slidingMenu.findViewById(R.id.btnCheckStatuses);
		sBtnCheckStatuses.setOnClickListener(btnCheckStatusesListener);
		// The caption is stored per connection with the connection id appended; an empty value
		// falls back to the default label.
		String btn_orders_statuses_name = prefController.getValue("btn_orders_statuses_" + String.valueOf(ParentActivity.currentConnect));
		sBtnCheckStatuses.setText((btn_orders_statuses_name.equals("")) ?
				getResources().getString(R.string.str_orders_statuses)
				: btn_orders_statuses_name);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		sFragmentActivity = getActivity();
		mDbController = new DBController(this.sContext);
		// Created here because the task constructor looks up the progress bar in sView, which
		// exists only after onCreateView.
		getOrdersListTask = new GetOrdersList(this.sContext);

		sListView.setOnTouchListener(this);
		sListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		LayoutInflater inflater = (LayoutInflater) sContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The load-more footer is added before setAdapter; onPostExecute removes it after each
		// page and loadData adds it back.
		sLoadMoreView = inflater.inflate(R.layout.loadmore, null, false);
		sListView.addFooterView(sLoadMoreView);
		sListView.setAdapter(sOrdersListAdapter);
		sListView.setTextFilterEnabled(true);
		sListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					ParentActivity.getGaTracker().send(MapBuilder.createEvent(CURRENT_TAG, "OrdersList ItemClick", null, null).build());
				} catch (Exception ex) {
				}

				sListView.setItemChecked(position, true);
				// On tablets the details fragment is shown beside the list, otherwise the one-pane
				// activity switches to the details page for that position.
				if (ParentActivity.isTablet)
					resetViewsOrders(position);
				else
					OnePaneActivity.changeDetailsPage(position, ParentActivity.ORDERS_LIST_FRAGMENT);
			}
		});

		sListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: with the first visible item at 10 and 8 items visible, lastInScreen is
				// 18, and when the adapter total (footer included) is also 18 the next page is
				// requested.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if ((visibleItemCount > 0) && (lastInScreen == totalItemCount) && !sLoadingMore) {
					loadData();
				}
			}
		});

		// False keeps the details fragment as it is after this first load.
		refreshData(false);
	}

	/**
	 * Consumes the event only on the move that crosses the threshold, so ordinary scrolling still
	 * reaches the list.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if(onTouchRefresh(event)){
			refreshData(true);
			return true;
		}

		return false;
	}


	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			try {
				ParentActivity.getGaTracker().send(MapBuilder.createAppView().set("&cd", GA_MY_NAME).build());
			} catch (Exception ex) {
			}

			slidingMenu.setSecondaryMenu(R.layout.orders_filter);
			resetFilterElements(false);

			// The dashboard flag is consumed once here so the next show does not reload again.
			if (ParentActivity.fromDashboard) {
				ParentActivity.fromDashboard = false;
				refreshData(false);
			}

			// When the connection changed while hidden, the list is reloaded and the details
			// fragment reset to the first row.
			if (myConnectId != ParentActivity.currentConnect) {
				myConnectId = ParentActivity.currentConnect;
				refreshData(true);
			}
		}
	}

	/**
	 * Tracks a downward pull starting at the top of the list, scales the refresh bar with its
	 * progress and returns true only on the move that passes the trigger distance.
	 */
	public boolean onTouchRefresh(MotionEvent event) {
		float mScrollCurrentY = event.getY();
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		float mDensity = displayMetrics.density;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mRefreshBar.setScaleX(0);
				mScrollStartY = event.getY(0);
				// Screen height in dp divided by 2.5, clamped to 150..300; for example 1920 px at
				// density 3 is 640 dp, giving 256 dp.
				mDistanceToTriggerSyncDp = Math.max(Math.min(displayMetrics.heightPixels / mDensity / 2.5f, 300), 150);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				onTouchCancel();
				break;
			case MotionEvent.ACTION_MOVE:
				// Pulling only counts while moving down from a recorded start, before a trigger,
				// and with the list at its top (no children or the first child's top at 0);
				// anything else cancels the gesture.
				if (mScrollCurrentY > mScrollStartY && mScrollStartY > 0 && !mRefreshing && (sListView.getChildCount() == 0 || sListView.getChildAt(0).getTop() == 0)) {
					// Converted to dp; for example a 300 px drag at density 2 is 150 dp.
					final float pullDistance = (mScrollCurrentY - mScrollStartY) / mDensity;
					mRefreshBar.setVisibility(View.VISIBLE);
					if (pullDistance > mDistanceToTriggerSyncDp) {
						this.mRefreshing = true;
						if (mHintText != null)
							mHintText.displayRefreshingAndHideAfterDelay();

						// mRefreshing stays true until up or cancel, so the rest of this gesture
						// cannot trigger again.
						return true;
					} else {
						if (mHintText != null && mHintText.getVisibility() == View.GONE)
							mHintText.displaySwipeToRefresh();
						// The bar width follows the pull fraction through an accelerate
						// interpolator with factor 1.5, which gives the fraction cubed; half the
						// distance scales the bar to 0.125.
						mRefreshBar.setScaleX(mAccelerateInterpolator.getInterpolation(pullDistance / mDistanceToTriggerSyncDp));
					}
					break;
				}
				else
					onTouchCancel();
				break;
		}

		return false;
	}

	/**
	 * Resets the gesture state and hides the bar and hint, ready for the next ACTION_DOWN.
	 */
	private void onTouchCancel() {
		if (mHintText != null)
			mHintText.hide();
		mRefreshBar.setScaleX(0);
		mScrollStartY = 0;
		mRefreshing = false;
		mRefreshBar.setVisibility(View.GONE);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The hint view flag is shared through ParentActivity and is cleared here whether or not
		// the view could be removed.
		if (ParentActivity.mHasHintTextViewBeenAdded) {
			if (mWindowManager != null && mHintText != null)
				mWindowManager.removeView(mHintText);
			ParentActivity.mHasHintTextViewBeenAdded = false;
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate, which also runs once per retained instance.
		LocalBroadcastManager.getInstance(this.sContext).unregisterReceiver(mMessageReceiver);
		super.onDestroy();

		// Pops the last entry of the shared activityStacker as this fragment is destroyed.
		ParentActivity.activityStacker.removeLast();
	}

	/**
	 * Switches the filter action icon between its active and plain forms; it returns early until
	 * onCreateOptionsMenu has stored a menu containing the filter item.
	 */
	public void changeFilterIcon() {
		if (menu == null || menu.size() == 0 || menu.findItem(R.id.show_filter) == null)
			return;

		boolean changeIcon = false;
		if (slidingMenu != null) {
			etOrderId = (EditText) slidingMenu.findViewById(R.id.etOrderId);
			if (etOrderId != null) {
				if (etOrderId.getText().toString().length() > 0)
					changeIcon = true;
				else
					changeIcon = false;
			}

			if (!changeIcon) {
				datesSpinner = (Spinner) slidingMenu.findViewById(R.id.dates_spinner);
				if (datesSpinner != null) {

					// The filter icon shows as active when an order id is entered, the date
					// spinner is on any item other than the full period, or the connection has
					// saved order statuses.
					if ((int) datesSpinner.getSelectedItemId() != ParentActivity.DSHBRD_DATE_FULL_PERIOD)
						changeIcon = true;
					else
						changeIcon = false;
				}
			}
		}

		if (!changeIcon) {
			// The saved order statuses of the connection are checked last; an exception here, for
			// example from a missing connection map, leaves the icon inactive.
			DBController dbController = new DBController(sContext);
			HashMap<String, String> currentConnectDetails = dbController.getConnection(ParentActivity.currentConnect);
			try {
				if (currentConnectDetails.get("order_statuses") != null) {
					if (currentConnectDetails.get("order_statuses").length() > 0)
						changeIcon = true;
					else
						changeIcon = false;
				}
			} catch (Exception ex) {
			}
		}

		if (changeIcon)
			menu.findItem(R.id.show_filter).setIcon(getResources().getDrawable(R.drawable.ic_action_filtered));
		else
			menu.findItem(R.id.show_filter).setIcon(getResources().getDrawable(R.drawable.ic_action_filter));
	}

	/**
	 * Fills the date fields for preset periods and saves the choice, but does not reload the list
	 * itself.
	 */
	AdapterView.OnItemSelectedListener onDatesSpinnerClickListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			setDate(position);
			saveDateFilter();

			changeFilterIcon();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * The statuses dialog is created on first click and reused afterwards.
	 */
	View.OnClickListener btnCheckStatusesListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (ordersStatusesDialog == null)
				ordersStatusesDialog = new OrdersStatusesDialog(sContext, "ordersFragment");
			ordersStatusesDialog.showDialog(sBtnCheckStatuses);
		}
	};

	/**
	 * Formats the picked date in the device's short date format; a date that differs from the
	 * field's text moves the spinner to the custom item before the text is set.
	 */
	DatePickerDialog.OnDateSetListener dateFromCallBack = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			mYearFrom = year;
			mMonthFrom = month;
			mDayFrom = day;

			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(sContext);
			Date date = (new GregorianCalendar(year, month, day)).getTime();
			String selectedDate = dateFormat.format(date);

			if (!mEtDateFrom.getText().toString().equals(selectedDate))
				datesSpinner.setSelection(ParentActivity.DSHBRD_DATE_CUSTOM);

			mEtDateFrom.setText(selectedDate);
			// The summary label mirrors the spinner's current label.
			tvFilterDate.setText(datesSpinner.getSelectedItem().toString());
			saveDateFilter();
		}
	};

	DatePickerDialog.OnDateSetListener dateToCallBack = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			mYearTo = year;
			mMonthTo = month;
			mDayTo = day;

			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(sContext);
			Date date = (new GregorianCalendar(year, month, day)).getTime();
			String selectedDate = dateFormat.format(date);

			if (!mEtDateTo.getText().toString().equals(selectedDate))
				datesSpinner.setSelection(ParentActivity.DSHBRD_DATE_CUSTOM);

			mEtDateTo.setText(selectedDate);
			tvFilterDate.setText(datesSpinner.getSelectedItem().toString());
			saveDateFilter();
		}
	};

	/**
	 * Each field opens a picker seeded with the date in its own text; empty or unparseable text
	 * leaves the parse result at the current date.
	 */
	private void createDateDialogs() {

		mEtDateFrom.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String dateFrom = mEtDateFrom.getText().toString();

						DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(sContext);
						Calendar calendar = new GregorianCalendar();
						Date date = new Date();
						try {
							date = dateFormat.parse(dateFrom);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						calendar.setTime(date);

						mYearFrom = calendar.get(Calendar.YEAR);
						mMonthFrom = calendar.get(Calendar.MONTH);
						mDayFrom = calendar.get(Calendar.DAY_OF_MONTH);

						DatePickerDialog dialog = new DatePickerDialog(sContext, dateFromCallBack, mYearFrom,
								mMonthFrom, mDayFrom);

						dialog.show();
					}
				});

		mEtDateTo.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String dateTo = mEtDateTo.getText().toString();

						DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(sContext);
						Calendar calendar = new GregorianCalendar();
						Date date = new Date();
						try {
							date = dateFormat.parse(dateTo);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						calendar.setTime(date);

						mYearTo = calendar.get(Calendar.YEAR);
						mMonthTo = calendar.get(Calendar.MONTH);
						mDayTo = calendar.get(Calendar.DAY_OF_MONTH);

						DatePickerDialog dialog = new DatePickerDialog(sContext, dateToCallBack, mYearTo,
								mMonthTo, mDayTo);

						dialog.show();
					}
				});
	}

	/**
	 * Asks ParentActivityHelper for the from and to strings of the period at this spinner
	 * position; a null result yields empty strings, which clear the fields for preset items.
	 */
	private void setDate(int position) {
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(sContext);
		String date_from = "";
		String date_to = "";

		ParentActivityHelper parentActivityHelper = new ParentActivityHelper(sContext);
		HashMap<String, String> datePeriod = parentActivityHelper.getDatePeriodFilter(position, dateFormat);
		if (datePeriod != null) {
			date_from = datePeriod.get("date_from");
			date_to = datePeriod.get("date_to");
		}

		if (position != ParentActivity.DSHBRD_DATE_CUSTOM) {
			mEtDateFrom.setText(date_from);
			mEtDateTo.setText(date_to);
		}

		tvFilterDate.setText(datesSpinner.getSelectedItem().toString());
	}

	/**
	 * Lets other screens keep the list selection in step with the details page they show.
	 */
	public void changeItemChecked(int position) {
		if (sListView != null) {
			sListView.setItemChecked(position, true);
			sListView.smoothScrollToPosition(position);
		}
	}

	public ListView sListView;
	public View sLoadMoreView;

	/**
	 * Restarts the list from page zero for the current connection, dropping any page still in
	 * flight.
	 */
	public void refreshData(boolean refreshRightFrag) {
		refreshRightFragment = refreshRightFrag;
		myConnectId = ParentActivity.currentConnect;
		sPage = 0;
		// A page still loading belongs to the list being replaced, so its answer is dropped
		if (getOrdersListTask != null && getOrdersListTask.getStatus() == AsyncTask.Status.RUNNING) {
			getOrdersListTask.cancel(true);
			getOrdersListTask = new GetOrdersList(sContext);
		}

		DBController dbController = new DBController(sContext);
	    HashMap<String, String> currentConnectDetails = dbController.getConnection(ParentActivity.currentConnect);
		if(currentConnectDetails != null && !currentConnectDetails.isEmpty()){
			// A connection with ask_pass set to 1 that is absent from loggedConnections or mapped
			// to 0 gets an empty list and the login screen instead of a request.
			if (Integer.valueOf(currentConnectDetails.get("ask_pass")) == 1 && (!ParentActivity.loggedConnections.containsKey(String.valueOf(ParentActivity.currentConnect)) || ParentActivity.loggedConnections.get(String.valueOf(ParentActivity.currentConnect)) == 0)) {
				clearData();
				// Keeps the scroll callback from loading pages before the login
				sLoadingMore = true;
				ParentActivityHelper parentActivityHelper = new ParentActivityHelper(sContext);
				parentActivityHelper.showLogin();
			} else
				loadData();
		}else {
			// With no stored connection the list is cleared and an error is shown.
			clearData();
			new ConnectionErrors(sContext).showError(ConnectionErrors.NO_CONNECTIONS_FOUND);
		}
	}

	/**
	 * Recreates the list and adapter if they are null, then empties both and resets the count and
	 * total labels.
	 */
	public void clearData() {
		if (sOrdersList == null) {
			sOrdersList = new ArrayList<OrderModel>();
		}
		if (sOrdersListAdapter == null) {
			sOrdersListAdapter = new OrdersListAdapter(sContext, R.layout.order_list_row, sOrdersList);
		}
		sOrdersList.clear();
		sOrdersListAdapter.clear();
		sOrdersListAdapter.notifyDataSetChanged();

		((TextView) sView.findViewById(R.id.tvOrdersCount)).setText("0");
		((TextView) sView.findViewById(R.id.tvTotalsSum)).setText("0.00");
	}

	/**
	 * At most one request runs at a time: while the task is running this call does nothing, and a
	 * finished task is replaced before use.
	 */
	public void loadData() {
		if (getOrdersListTask == null)
			getOrdersListTask = new GetOrdersList(sContext);
		if (getOrdersListTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (getOrdersListTask.getStatus() == AsyncTask.Status.FINISHED)
				getOrdersListTask = new GetOrdersList(sContext);
			if (sListView.getFooterViewsCount() <= 0)
				sListView.addFooterView(sLoadMoreView);
			// Incremented before the request is built, so the first call after refreshData sends
			// page 1.
			sPage++;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("call_function", "get_orders"));
			nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(sPage)));
			nameValuePairs.add(new BasicNameValuePair("show", ParentActivity.SHOW_ITEMS));

			// Statuses are sent only when the stored value is non-empty and not the text null.
			String ordersStatuses = mDbController.getValue("order_statuses", ParentActivity.currentConnect).trim();
			if (ordersStatuses.length() > 0 && ordersStatuses != null && !ordersStatuses.equals("null"))
				nameValuePairs.add(new BasicNameValuePair("statuses", ordersStatuses));

			if (mEtDateFrom.getText().length() > 0) {
				// Field text is in the device date format and is converted by ParentActivityHelper
				// before sending.
				String dateString = ParentActivityHelper.convertDate(sContext, String.valueOf(mEtDateFrom.getText()));
				nameValuePairs.add(new BasicNameValuePair("orders_from", dateString));
			}

			if (mEtDateTo.getText().length() > 0) {
				String dateString = ParentActivityHelper.convertDate(sContext, String.valueOf(mEtDateTo.getText()));
				nameValuePairs.add(new BasicNameValuePair("orders_to", dateString));
			}

			if (etOrderId.getText().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("search_order_id", String.valueOf(etOrderId.getText())));
			}

			PreferenceController prefController = new PreferenceController(sContext);
			String prefNamePrefix = ParentActivity.currentConnect + "_ordersFragment_";
			// sort_by is always sent; onCreateOptionsMenu stores id when no known value is saved.
			nameValuePairs.add(new BasicNameValuePair("sort_by", prefController.getValue(prefNamePrefix + "sort_by")));

			// The list is passed as the single varargs element that doInBackground reads as
			// params[0].
			getOrdersListTask.execute(nameValuePairs);
		}
	}

	/**
	 * Shows the order at this position in the tablet details pane, adding the details fragment or
	 * updating the existing one.
	 */
	public void resetViewsOrders(int position) {
		final FragmentTransaction ft = ParentActivity.fm.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

		String tag = "OrderDetails";
		OrderDetailsFragment detailsFragment = (OrderDetailsFragment) ParentActivity.fm.findFragmentByTag(tag);
		// A new details fragment gets the position as its index argument and a back stack entry,
		// so back removes it again.
		if (detailsFragment == null) {
			OrderDetailsFragment newFragment = new OrderDetailsFragment();

			Bundle args = new Bundle();
			args.putInt("index", position);
			newFragment.setArguments(args);
			ft.add(R.id.container_view_layout, newFragment, tag);
			ft.addToBackStack(CURRENT_TAG);

		} else {
			if (detailsFragment.isHidden()) {
				ft.show(detailsFragment);
			}
			// An existing fragment is shown if hidden and updated in place, without a new back
			// stack entry.
			detailsFragment.updateDetailsView(position, 0, false);
		}

		MenuFragment menuFragment = (MenuFragment) ParentActivity.fm.findFragmentByTag("menuFragment");
		if (menuFragment.isVisible()) {
			ft.hide(menuFragment);

			// The list's parent is resized to the menu list's width by a zero-length animation,
			// and the transaction commits only when that animation ends.
			final int fragmentWidth = getActivity().findViewById(R.id.menu_list_fragment).getWidth();
			final FrameLayout viewParent = (FrameLayout) sView.getParent();
			ResizeWidthAnimation resizeAnim = new ResizeWidthAnimation(viewParent, fragmentWidth);
			resizeAnim.setDuration(0);
			resizeAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ft.commit();
				}
			});
			viewParent.startAnimation(resizeAnim);

		} else {
			ft.commit();
		}

	}

	/**
	 * Fetches one page of orders on a background thread and merges it into the list on the UI
	 * thread.
	 */
	private class GetOrdersList extends AsyncTask<List<NameValuePair>, Void, JSONObject> {

		public Context mContext;
		JSONObject json = null;
		private View sProgressBar;

		public GetOrdersList(Context context) {
			mContext = context;
			try {
				// Any failure here, such as sView not yet existing, leaves the progress bar null,
				// which the later checks allow for.
				sProgressBar = sView.findViewById(R.id.progressBar);
			} catch (Exception ex) {
			}
		}

		@Override
		protected void onPreExecute() {
			// The full progress bar appears only for the first page; later pages rely on the list
			// footer.
			if (sPage == 1 && sProgressBar != null)
				sProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(List<NameValuePair>... params) {
			sLoadingMore = true;
			ConnectionController connectionController = new ConnectionController(1, sContext);
			return connectionController.getJsonObj(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Clearing happens only once the first page's answer arrives, so the old rows stay
			// visible while it loads.
			if (sPage <= 1)
				clearData();
			if (result != null) {
				createList(result);
			}
			// The footer is removed after every page; loadData adds it back before the next
			// request.
			if (sListView.getFooterViewsCount() > 0) {
				sListView.removeFooterView(sLoadMoreView);
			}
			if (sProgressBar != null && sProgressBar.getVisibility() == View.VISIBLE) {
				sProgressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads the count and total, falling back to 0 and 0.00 when a key is missing or blank or when
	 * reading the orders array fails, then appends each order parsed with Gson.
	 */
	private void createList(JSONObject result) {
		String ordersCount = "0", ordersTotal = "0.00";
		JSONArray orderList = null;
		try {
			orderList = result.getJSONArray("orders");
			if (result.has("orders_count")) {
				if (!result.getString("orders_count").trim().equals(""))
					ordersCount = result.getString("orders_count");
			}
			if (result.has("orders_total")) {
				if (!result.getString("orders_total").trim().equals(""))
					ordersTotal = result.getString("orders_total");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mOrdersCount = Integer.valueOf(ordersCount);
		((TextView) sView.findViewById(R.id.tvOrdersCount)).setText(ordersCount);
		((TextView) sView.findViewById(R.id.tvTotalsSum)).setText(String.valueOf(Html.fromHtml(ordersTotal)));

		if (orderList != null && orderList.length() > 0) {
			Gson gson = new Gson();
			for (int i = 0; i < orderList.length(); i++) {
				try {
					String orderInfo = orderList.getJSONObject(i).toString();
					OrderModel orderModel = gson.fromJson(orderInfo, OrderModel.class);
					sOrdersList.add(orderModel);
					sOrdersListAdapter.add(orderModel);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reached only for a non-empty page; an empty page leaves sLoadingMore true, so the
			// scroll listener stops asking for more.
			sLoadingMore = false;
		}

		sOrdersListAdapter.notifyDataSetChanged();

		OrderDetailsFragment orderDetailsFragment = (OrderDetailsFragment) ParentActivity.fm.findFragmentByTag("OrderDetails");
		// The details pager reads the same orders, so it is notified; after a refresh the first
		// row is also selected and refreshForSort(0) called.
		if (orderDetailsFragment != null && orderDetailsFragment.ordersPagerAdapter != null) {
			orderDetailsFragment.ordersPagerAdapter.notifyDataSetChanged();
			if (refreshRightFragment) {
				refreshRightFragment = false;
				sListView.setItemChecked(0, true);
				sListView.smoothScrollToPosition(0);
				orderDetailsFragment.refreshForSort(0);
			}
		}

		// The one-pane details activity keeps its own pager adapter, which is notified as well.
		if (OrderDetailsActivity.ordersPagerAdapter != null)
			OrderDetailsActivity.ordersPagerAdapter.notifyDataSetChanged();

	}

	/**
	 * Returns the count reported by the server with the last page, not the number of rows loaded.
	 */
	public int getOrdersCount() {
		return mOrdersCount;
	}

	/**
	 * Stores the spinner's item id (for an ArrayAdapter it equals the position); for the custom
	 * item the field texts are stored too.
	 */
	private void saveDateFilter() {
		final int currentItemId = (int) datesSpinner.getSelectedItemId();
		PreferenceController prefController = new PreferenceController(sContext);
		final String prefNamePrefix = ParentActivity.currentConnect + "_ordersFragment_";
		prefController.setValue(prefNamePrefix + "date_filter", currentItemId);
		if (currentItemId == ParentActivity.DSHBRD_DATE_CUSTOM) {
			prefController.setValue(prefNamePrefix + "date_filter_from", mEtDateFrom.getText().toString());
			prefController.setValue(prefNamePrefix + "date_filter_to", mEtDateTo.getText().toString());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;

		// Clearing first leaves only this fragment's menu before the checked sort item is
		// restored; an unknown or empty saved sort is replaced by id.
		menu.clear();
		inflater.inflate(R.menu.main_w_filter, menu);
		PreferenceController prefController = new PreferenceController(sContext);
		final String prefNamePrefix = ParentActivity.currentConnect + "_ordersFragment_";
		String sortBy = prefController.getValue(prefNamePrefix + "sort_by");
		if (sortBy.equals("name"))
			menu.findItem(R.id.sort_by_name).setChecked(true);
		else if (sortBy.equals("date"))
			menu.findItem(R.id.sort_by_date).setChecked(true);
		else {
			menu.findItem(R.id.sort_by_id).setChecked(true);
			prefController.setValue(prefNamePrefix + "sort_by", "id");
		}
		super.onCreateOptionsMenu(menu, inflater);

		// The filter icon can only be set once the menu exists, so it is refreshed here.
		changeFilterIcon();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final String prefNamePrefix = ParentActivity.currentConnect + "_ordersFragment_";
		final String sortName = prefNamePrefix + "sort_by";
		PreferenceController prefController = new PreferenceController(sContext);
		ParentActivityHelper parentActivityHelper = new ParentActivityHelper(sContext);

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.add_new_connect:
				Intent intent = new Intent();
				intent.setClass(sContext, ConnectionConfigActivity.class);
				intent.setAction(ParentActivity.ACTION_ADD);
				startActivity(intent);
				return true;
			// Each sort item saves its key for the current connection and asks
			// ParentActivityHelper to refresh the current fragment with that setting.
			case R.id.sort_by_id:
				item.setChecked(true);
				prefController.setValue(sortName, "id");
				parentActivityHelper.refreshCurrentFragment(true);
				return true;
			case R.id.sort_by_date:
				item.setChecked(true);
				prefController.setValue(sortName, "date");
				parentActivityHelper.refreshCurrentFragment(true);
				return true;
			case R.id.sort_by_name:
				item.setChecked(true);
				prefController.setValue(sortName, "name");
				parentActivityHelper.refreshCurrentFragment(true);
				return true;
			case R.id.sort_by:
				try {
					ParentActivity.getGaTracker().send(MapBuilder.createEvent(CURRENT_TAG, "Apply Sorting", null, null).build());
				} catch (Exception ex) {
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A broadcast on OrdersListFragment.loadData requests the next page only when it carries a
	 * receiverIndex of zero or more; a missing extra reads as -1 and is ignored.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int receiverIndex = intent.getIntExtra("receiverIndex", -1);
			if (receiverIndex > -1)
				loadData();
		}
	};
}
