/*
 * Application subclass that starts crash reporting before any activity runs. The annotation tells
 * the reporting library to send reports silently, with no user prompt, to the configured form
 * endpoint. Each report carries the app version code and name, build data, package name, crash
 * date, custom data and stack trace.
 */
package com.norlaRio.MobileAssistant;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
        customReportContent = { ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.BUILD,
                ReportField.PACKAGE_NAME, ReportField.USER_CRASH_DATE, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE },
        mode = ReportingInteractionMode.SILENT, formUri = "http://crash-reports.example/mobile_assistant_crash_reporting/logs_receiver.php?access_key=ACCESS_KEY_PLACEHOLDER")
public class MainApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate, so crashes are reported from application startup onward.
        ACRA.init(this);
    }
}
