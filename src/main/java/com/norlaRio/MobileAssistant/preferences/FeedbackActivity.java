/*
 * Opens a chooser to send a feedback email to a fixed address with the subject made of the app
 * name in brackets plus the feedback label, then closes itself; if launching throws, it shows a
 * short error toast instead and stays open.
 */
package com.norlaRio.MobileAssistant.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.norlaRio.MobileAssistant.R;

public class FeedbackActivity extends Activity {

	private static final String CONTACT_EMAIL = "contact@vendor.example";
	
	Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		
		String contactEmailSubject = "[" + getString(R.string.app_name) + "] "
				+ getString(R.string.str_feedback);

		try {
			final Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { CONTACT_EMAIL });
			i.putExtra(Intent.EXTRA_SUBJECT, contactEmailSubject);
			startActivity(Intent.createChooser(i,
					getString(R.string.str_send_mail)));
			// Finishing right after the chooser starts leaves no blank activity behind when the
			// user comes back.
			finish();
		} catch (Exception e) {
			Toast.makeText(context, getString(R.string.str_send_mail_error),
					Toast.LENGTH_SHORT).show();
		}
	}

}
