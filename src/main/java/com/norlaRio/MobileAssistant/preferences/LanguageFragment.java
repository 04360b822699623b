/*
 * Lets the user pick the app language from a list preference titled with the chosen entry. While
 * resumed it listens for preference changes, and a language change updates the title and sets a
 * flag. Each onResume, and each onStop once the flag is set, reapplies the locale and asks
 * UpdateWidgetService to redraw every home screen widget of this app.
 */
package com.norlaRio.MobileAssistant.preferences;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.norlaRio.MobileAssistant.ParentActivityHelper;
import com.norlaRio.MobileAssistant.R;
import com.norlaRio.MobileAssistant.app_widget.MobileAssistantWidget;
import com.norlaRio.MobileAssistant.app_widget.UpdateWidgetService;

public class LanguageFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String KEY_LANGUAGE_PREFERENCE = "Lang";

	Context context;
	/**
	 * Set by onSharedPreferenceChanged; makes onStop reapply the locale and refresh the widgets.
	 */
	boolean localeHasChanged = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();
		ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
		parentActivityHelper.setLocale();
		addPreferencesFromResource(R.xml.pref_lang_fragment);
		
		ListPreference   lastListPref=(ListPreference)findPreference(KEY_LANGUAGE_PREFERENCE);
		// Titles the preference with the entry label of its current value rather than a fixed
		// title.
		findPreference(KEY_LANGUAGE_PREFERENCE).setTitle(lastListPref.getEntry());
	}
	
	@Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        updatePreference(KEY_LANGUAGE_PREFERENCE);
    }
 
    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here pairs with the registration in onResume, so changes made while the
        // screen is stopped are not observed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (localeHasChanged) {
        	updatePreference(KEY_LANGUAGE_PREFERENCE);
        }  
    }
 
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	if (key.equals(KEY_LANGUAGE_PREFERENCE)) {
    		localeHasChanged = true;
    		ListPreference   lPref=(ListPreference)findPreference(key);
	        findPreference(key).setTitle(lPref.getEntry());
    	}
    }
   
    /**
     * Only the language key does anything. Each widget id gets its own service start with
     * EXTRA_APPWIDGET_ID set, so with no widgets placed the loop starts nothing.
     */
    private void updatePreference(String key) {
    	if (key.equals(KEY_LANGUAGE_PREFERENCE)) {
			ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
			parentActivityHelper.setLocale();
        	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, MobileAssistantWidget.class);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            // ask the update service to redraw every widget in the new locale
            for (int widgetId : allWidgetIds) {
            	Intent i = new Intent(context, UpdateWidgetService.class);
    			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    			context.startService(i);
            }
    	}
    }
}
