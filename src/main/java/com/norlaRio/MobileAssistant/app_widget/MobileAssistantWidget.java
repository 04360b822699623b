/*
 * Turns widget events into starts of UpdateWidgetService, one per widget id. onUpdate covers the
 * periodic update. onReceive handles the new-widget and refresh-click actions the same way and
 * opens WidgetEditPreference on an edit click. It passes every other action to the base class,
 * which dispatches the standard ones such as onUpdate.
 */
package com.norlaRio.MobileAssistant.app_widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widget: the periodic update, a newly configured widget and its refresh button
 * start UpdateWidgetService for the widget; a tap on its body opens WidgetEditPreference.
 */
public class MobileAssistantWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int widgetId : appWidgetIds) {
			updateWidget(context, widgetId);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing id gives INVALID_APPWIDGET_ID, which is passed on unchanged.
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		String action = intent.getAction();
		if ("Update_New_Widget".equals(action) || "MobAssistUpdateClick".equals(action)) {
			updateWidget(context, widgetId);
		} else if ("MobAssistEditClick".equals(action)) {
			Intent editIntent = new Intent(context, WidgetEditPreference.class);
			editIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// Needed because a receiver's context is not an activity.
			editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(editIntent);
		} else {
			super.onReceive(context, intent);
		}
	}

	private void updateWidget(Context context, int widgetId) {
		Intent intent = new Intent(context, UpdateWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		context.startService(intent);
	}
}
