/*
 * Shows the crash report settings loaded from an XML resource, after applying the app's locale,
 * and, when told of a preference change, rewrites the two crash-reporting keys so that only one of
 * them remains.
 */
package com.norlaRio.MobileAssistant.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.norlaRio.MobileAssistant.ParentActivityHelper;
import com.norlaRio.MobileAssistant.R;

public class CrashReportFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
		parentActivityHelper.setLocale();
		addPreferencesFromResource(R.xml.pref_crash_report_fragment);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// keep only one of acra.enable / acra.disable stored
		if (key.equals("acra.disable")) {
			editor.putString("acra.disable", "false");
			editor.remove("acra.enable");
		}
		else {
			editor.putString("acra.enable", "true");
	    	editor.remove("acra.disable");
		}
		editor.commit();
	}
}
