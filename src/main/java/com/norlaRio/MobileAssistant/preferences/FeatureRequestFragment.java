/*
 * Shows a feature request web form inside a WebView. The fragment is retained across configuration
 * changes. On the first view it shows a loading dialog, loads the form with JavaScript on and
 * closes the dialog when the page finishes. Later views restore the page from the state saved in
 * onSaveInstanceState.
 */
package com.norlaRio.MobileAssistant.preferences;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.MapBuilder;
import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.R;

public class FeatureRequestFragment extends Fragment {

	Context context;
	WebView myWebView;
	ProgressDialog progress;

	static final String FEATURE_REQUEST_URL = "https://docs.google.com/forms/d/FEATURE_REQUEST_FORM_ID";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();
		// Retaining the instance keeps the context and progress fields across a rotation instead
		// of recreating the fragment.
		setRetainInstance(true);
		
		// The analytics event is best effort; any exception is ignored so the screen still opens.
		try {
			ParentActivity.getGaTracker().send(MapBuilder.createEvent("Preferences",
					"Open Feature Request From", null, null).build());
		} catch (Exception e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View rootView = inflater.inflate(
				R.layout.feature_request_view, container, false);
		
		myWebView = (WebView) rootView.findViewById(R.id.webview);
		
		
		// Null means a first creation, so the dialog is shown and the form loaded; otherwise the
		// page state that onSaveInstanceState put in the bundle is reused.
		if (savedInstanceState == null) {
			progress = new ProgressDialog(context);
			progress.setMessage(context.getResources().getString(R.string.wg_loading));
			progress.show();
			myWebView.getSettings().setJavaScriptEnabled(true);
			// WebViewClient must be set BEFORE calling loadUrl!
			myWebView.setWebViewClient(new WebViewClient() {
			    @Override
			    public void onPageFinished(WebView view, String url) {
			           if ((progress != null) && progress.isShowing()) {
							progress.dismiss();
						}
			    }
			});
			myWebView.loadUrl(FEATURE_REQUEST_URL);
		} else {
			myWebView.getSettings().setJavaScriptEnabled(true);
			myWebView.restoreState(savedInstanceState);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A page still loading when the screen goes would leave its dialog open
		if ((progress != null) && progress.isShowing()) {
			progress.dismiss();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Stores the WebView's history and page state in the bundle that onCreateView later
	    // receives.
	    myWebView.saveState(outState);
	}
}
