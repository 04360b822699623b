/*
 * Hosts the settings headers read from an XML resource and records a screen view for analytics on
 * creation, ignoring any failure there.
 */
package com.norlaRio.MobileAssistant.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.google.analytics.tracking.android.MapBuilder;
import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.R;

import java.util.List;

public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			ParentActivity.getGaTracker().send(
					MapBuilder.createAppView()
							.set("&cd", "Preferences Activity")
							.build());
		} catch (Exception e) {
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.pref_head, target);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// On KitKat and later, PreferenceActivity refuses any fragment for which this returns
		// false; only the four preference fragments of this package are accepted, compared by full
		// class name.
		return LanguageFragment.class.getName().equals(fragmentName) 
				|| AboutFragment.class.getName().equals(fragmentName)
				|| CrashReportFragment.class.getName().equals(fragmentName)
				|| FeatureRequestFragment.class.getName().equals(fragmentName);
	}
}
