/*
 * Turns the widget's saved period position into two formatted dates, keyed date_from and date_to,
 * for the statistics request. Positions 0 to 5 are passed to ParentActivityHelper as its period
 * constants together with a formatter built from ParentActivity.DATE_FORMAT_FOR_URL, and its map
 * supplies both dates.
 */
package com.norlaRio.MobileAssistant.app_widget;

import android.content.Context;

import com.norlaRio.MobileAssistant.ParentActivity;
import com.norlaRio.MobileAssistant.ParentActivityHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class WidgetHelper {	
	
	public HashMap<String, String> getDatePeriod(int date_period, Context context) {
		HashMap<String, String> dp = new HashMap<String, String>();
		SimpleDateFormat formatter = new SimpleDateFormat(ParentActivity.DATE_FORMAT_FOR_URL);
		String todayTime = formatter.format(new Date());
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		String date_from = "";
		String date_to = todayTime;
		HashMap<String, String> periodFromHelper = null;
		ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
		switch (date_period) {

			case 0: // Today
				periodFromHelper = parentActivityHelper.getDatePeriod(ParentActivityHelper.DATE_TODAY, formatter);
				break;
			case 1: // 3 days
				periodFromHelper = parentActivityHelper.getDatePeriod(ParentActivityHelper.DATE_3_DAYS, formatter);
				break;		
			case 2: // This week
				periodFromHelper = parentActivityHelper.getDatePeriod(ParentActivityHelper.DATE_THIS_WEEK, formatter);
				break;
			case 3: // This month
				periodFromHelper = parentActivityHelper.getDatePeriod(ParentActivityHelper.DATE_THIS_MONTH, formatter);
				break;
			case 4: // This quarter
				periodFromHelper = parentActivityHelper.getDatePeriod(ParentActivityHelper.DATE_THIS_QUARTER, formatter);
				break;
			case 5: // This year
				periodFromHelper = parentActivityHelper.getDatePeriod(ParentActivityHelper.DATE_THIS_YEAR, formatter);
				break;
				
			// Any other position, for example 9, gives a one-day range where both dates are
			// today's date in the URL format.
			default:
				date_from = todayTime;
				break;
		}
		
		// Only a delegated case sets periodFromHelper, so otherwise the default dates are kept.
		if (periodFromHelper != null){
			date_from = periodFromHelper.get("date_from");
			date_to = periodFromHelper.get("date_to");
		}
		
		dp.put("date_from", date_from);
		dp.put("date_to", date_to);
		
		return dp;
	}
}
