/*
 * Shows a message as a long toast centred on screen, built either from a numeric code or from raw
 * text, and first records the code or text as custom data for ACRA crash reports. Integer codes go
 * through getErrorText, which picks a string resource. Codes it does not match, including any
 * other HTTP status, fall back to a generic connection error message. Display happens in
 * mShowError on the UI thread of the static ParentActivity.activity. The context given to the
 * constructor supplies both the resources and the toast.
 */
package com.norlaRio.MobileAssistant.helpers;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.widget.Toast;

import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.R;

import org.acra.ACRA;

public class ConnectionErrors {
	/**
	 * The same code set carries success outcomes as well as failures, so showError also displays
	 * the success messages.
	 */
	public static final int EMPTY_URL = 555551;
	public static final int NO_INTERNET = 555550;
	public static final int NO_RESPONSE = 555552;
	public static final int EMPTY_RESPONSE = 555553;
	public static final int OLD_BRIDGE = 555554;
	public static final int AUTH_ERROR = 555555;
	public static final int DB_CONNECTION_ERROR = 555556;
	public static final int UNKNOWN_CART_ERROR = 555557;
	public static final int BRIDGE_TEST_SUCCESSFUL = 555558;
	public static final int LOGIN_SUCCESS = 555559;
	public static final int INCORRECT_LOGIN = 555560;
	public static final int NO_CONNECTIONS_FOUND = 555561;
	public static final int BRIDGE_SEND_SUCCESSFUL = 555562;
	public static final int WRONG_EMAIL = 555563;
	/**
	 * Used to read the message strings and to create the toast.
	 */
	Context context;


	public ConnectionErrors(Context c){
		context = c;
	}
	
	public void showError(int errorCode) {

		final String finalErrorText = getErrorText(errorCode);
		
		// A failure while adding report data is ignored, so the message is still shown.
		try{
			ACRA.getErrorReporter().putCustomData("Mobile_Assistant", "errorCode: " + errorCode);
			
		} catch(Exception e){}
		
		mShowError(finalErrorText);
	}
	
	public void showError(String errorText) {
		
		try{
			ACRA.getErrorReporter().putCustomData("Mobile_Assistant", "errorText: " + errorText);
		} catch(Exception e){}
		
		// String.valueOf turns a null text into the word "null" rather than passing null on.
		mShowError(String.valueOf(errorText));
	}
	
	/**
	 * Nothing is shown when ParentActivity.activity is null. The toast is posted with
	 * runOnUiThread so showError can be called from a background thread.
	 */
	private void mShowError(final String errorText) {
		if (ParentActivity.activity != null)
			ParentActivity.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Html.fromHtml renders any HTML markup in the message text, so the string
				// resources may contain formatting tags.
				Toast errorToast = Toast.makeText(
						context,
						Html.fromHtml(errorText), Toast.LENGTH_LONG);
				errorToast.setGravity(Gravity.CENTER, 0, 0);
				errorToast.show();
			}
			});
	}
	
	private String getErrorText(int errorCode){
		String errorText;
		switch(errorCode){
		case NO_INTERNET:
			errorText = context.getResources().getString(R.string.conn_error_no_internet);
			break;
		case NO_CONNECTIONS_FOUND:
			errorText = context.getResources().getString(R.string.conn_error_no_connections);
			break;
		case EMPTY_URL:
			errorText = context.getResources().getString(R.string.conn_error_empty_url);
			break;
		case NO_RESPONSE:
			errorText = context.getResources().getString(R.string.conn_error_no_response);
			break;
		case EMPTY_RESPONSE:
			errorText = context.getResources().getString(R.string.conn_error_empty_response);
			break;
		case OLD_BRIDGE:
			errorText = context.getResources().getString(R.string.conn_error_old_bridge);
			break;
		case AUTH_ERROR:
			errorText = context.getResources().getString(R.string.conn_error_auth_error);
			break;
		case DB_CONNECTION_ERROR:
			errorText = context.getResources().getString(R.string.conn_error_db_connection_error);
			break;
		case INCORRECT_LOGIN:
			errorText = context.getResources().getString(R.string.conn_error_incorrect_login);
			break;
		case WRONG_EMAIL:
			errorText = context.getResources().getString(R.string.conn_error_wrong_email);
			break;	
		case UNKNOWN_CART_ERROR:
			errorText = context.getResources().getString(R.string.conn_error_unknown_cart_type);
			break;
		case BRIDGE_TEST_SUCCESSFUL:
			errorText = context.getResources().getString(R.string.conn_error_bridge_test_success);
			break;
		case LOGIN_SUCCESS:
			errorText = context.getResources().getString(R.string.conn_error_login_success);
			break;
		case BRIDGE_SEND_SUCCESSFUL:
			errorText = context.getResources().getString(R.string.conn_error_bridge_sent_success);
			break;	
		// The plain codes 404 and 500 get their own messages, next to the app's own codes in the
		// 5555xx range.
		case 404:
			errorText = context.getResources().getString(R.string.conn_error_404);
			break;
		case 500:
			errorText = context.getResources().getString(R.string.conn_error_500);
			break;	
		// Any code not matched above, for example 401, shows the unknown connection error text.
		default:
			errorText = context.getResources().getString(R.string.conn_error_unknown_connection_error);
			break;
		}
		
		return errorText;
	}
}
