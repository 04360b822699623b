/*
 * Builds the about screen. onCreate applies the app's chosen locale first, so that onCreateView,
 * which runs later, resolves the name, version label and about text in that language. onCreateView
 * then fills those views, makes the about text clickable and wires three buttons that each hand a
 * fixed web address to whichever app handles ACTION_VIEW.
 */
package com.norlaRio.MobileAssistant.preferences;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlaRio.MobileAssistant.ParentActivityHelper;
import com.norlaRio.MobileAssistant.R;

public class AboutFragment extends Fragment {

	/**
	 * Set to the host activity in onCreate and used there to build the locale helper.
	 */
	Context context; 
	View rootView;
	
	/**
	 * These are the profile pages opened by the three buttons below; each is parsed into a Uri
	 * only when its button is clicked.
	 */
	static final String URL_FACEBOOK = "https://www.facebook.com/examplevendor";
	static final String URL_TWITTER = "https://twitter.com/examplevendor";
	static final String URL_GOOGLE_PLUS = "https://plus.google.com/+examplevendor";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
		parentActivityHelper.setLocale();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		 super.onCreateView(inflater, container, savedInstanceState);
		 rootView = inflater.inflate(
		                R.layout.aboutbox, container, false);
		
		Activity activity = getActivity();
	
		TextView about = (TextView) rootView.findViewById(R.id.aboutText);
		TextView aboutname = (TextView) rootView.findViewById(R.id.aboutName);
		aboutname.setText(activity.getString(R.string.app_name));

		TextView aboutversion = (TextView) rootView
				.findViewById(R.id.aboutVersion);
		// The text reads as the version label, a space, then the package's versionName, e.g. the
		// label followed by 2.1; if the lookup fails, VersionName gives an empty string and the
		// line ends in the space.
		aboutversion.setText(activity.getString(R.string.about_version) + " "
				+ VersionName(activity));

		SpannableString s = new SpannableString(
				activity.getString(R.string.about_text));
		about.setText(s);
		// Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses found
		// in the text clickable.
		Linkify.addLinks(about, Linkify.ALL);
		
		// Facebook btn
		rootView.findViewById(R.id.btn_facebook).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(URL_FACEBOOK);
				Intent goToFacebook = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(goToFacebook);
			}
		});
		// Twitter btn
		rootView.findViewById(R.id.btn_twitter).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse(URL_TWITTER);
						Intent goToTwitter = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(goToTwitter);
					}
				});

		// GooglePlus btn
		rootView.findViewById(R.id.btn_googleplus).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse(URL_GOOGLE_PLUS);
						Intent goToGooglePlus = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(goToGooglePlus);
					}
				});
		return rootView;
	}

	/**
	 * Asks the package manager for this app's own package info with no extra flags; a
	 * NameNotFoundException is swallowed, leaving the empty default as the result.
	 */
	static String VersionName(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}
}
