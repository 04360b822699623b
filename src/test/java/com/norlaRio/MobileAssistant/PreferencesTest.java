/*
 * Checks the settings pages on their own, with no store setup. The open helper starts
 * PreferencesActivity with EXTRA_SHOW_FRAGMENT naming a page fragment. The shown helper runs
 * pending fragment transactions and returns the first fragment, the page itself. Each test then
 * works the page and checks the effect outside it: the app locale and a widget update service,
 * default shared preferences, the WebView's URL across recreation, and the send intent
 * FeedbackActivity starts.
 */
package com.norlaRio.MobileAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.webkit.WebView;
import android.widget.TextView;

import com.norlaRio.MobileAssistant.app_widget.MobileAssistantWidget;
import com.norlaRio.MobileAssistant.app_widget.UpdateWidgetService;
import com.norlaRio.MobileAssistant.preferences.AboutFragment;
import com.norlaRio.MobileAssistant.preferences.CrashReportFragment;
import com.norlaRio.MobileAssistant.preferences.FeatureRequestFragment;
import com.norlaRio.MobileAssistant.preferences.FeedbackActivity;
import com.norlaRio.MobileAssistant.preferences.LanguageFragment;
import com.norlaRio.MobileAssistant.preferences.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * One application context both builds the intents and is read for the effects: locale, started
     * services, preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens a settings page as its header does. */
    private ActivityController<PreferencesActivity> open(Class<?> fragment) {
        Intent intent = new Intent(app, PreferencesActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        return Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
    }

    private static Object shown(PreferencesActivity activity) {
        // The page fragment is added by a transaction; without executing pending ones the fragment
        // list could still be empty.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().getFragments().get(0);
    }

    @Test
    public void choosingALanguageSetsTheLocaleTitleAndRedrawsWidgets() {
        // A widget is registered first so the language change has one to redraw. Its id is then
        // matched against the started service's extra.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MobileAssistantWidget.class, R.layout.widget_layout);
        ActivityController<PreferencesActivity> controller = open(LanguageFragment.class);
        PreferenceFragment fragment = (PreferenceFragment) shown(controller.get());
        ListPreference language = (ListPreference) fragment.findPreference("Lang");
        assertEquals("Auto", language.getTitle().toString());
        // Clearing started services means the next one read can only come from the language
        // change.
        shadowOf(app).clearStartedServices();

        // The title follows the chosen entry: "Auto" before, "English" after choosing en.
        language.setValue("en");
        assertEquals("English", language.getTitle().toString());
        // The locale is checked only after the activity has been paused and stopped.
        controller.pause().stop();
        assertEquals("en", app.getResources().getConfiguration().locale.toString());
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(UpdateWidgetService.class.getName(), update.getComponent().getClassName());
        // The -1 default makes a missing widget id extra fail the comparison.
        assertEquals(widgetId, update.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void aboutShowsTheVersion() {
        PreferencesActivity activity = open(AboutFragment.class).get();
        TextView version = (TextView) ((AboutFragment) shown(activity)).getView().findViewById(R.id.aboutVersion);
        // The version text is the about_version string, a space, then 1.0.
        assertEquals(app.getString(R.string.about_version) + " 1.0", version.getText().toString());
    }

    @Test
    public void theCrashSwitchKeepsAcrasKey() {
        PreferencesActivity activity = open(CrashReportFragment.class).get();
        // The switch uses ACRA's own enable key and starts checked.
        SwitchPreference crashReports = (SwitchPreference) ((PreferenceFragment) shown(activity)).findPreference("acra.enable");
        assertTrue(crashReports.isChecked());
        crashReports.setChecked(false);
        // Reading with a default of true means only a stored false passes.
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("acra.enable", true));
    }

    @Test
    public void theFeatureRequestPageLoadsItsFormAndKeepsItOnRotation() {
        ActivityController<PreferencesActivity> controller = open(FeatureRequestFragment.class);
        WebView form = (WebView) ((FeatureRequestFragment) shown(controller.get())).getView().findViewById(R.id.webview);
        assertTrue(shadowOf(form).getLastLoadedUrl().startsWith("https://docs.google.com/forms/"));
        // Robolectric's WebView loads nothing: the page goes into its history as a real one's would
        shadowOf(form).pushEntryToHistory(shadowOf(form).getLastLoadedUrl());

        // Recreation yields a new WebView instance, which must still show the same URL as the
        // first.
        controller.recreate();
        WebView rotated = (WebView) ((FeatureRequestFragment) shown(controller.get())).getView().findViewById(R.id.webview);
        assertTrue(rotated != form);
        assertEquals(shadowOf(form).getLastLoadedUrl(), shadowOf(rotated).getLastLoadedUrl());
    }

    @Test
    public void feedbackSendsAMailToTheContactAddress() {
        PreferencesActivity settings = open(AboutFragment.class).get();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        // onBuildHeaders fills the list. The loop keeps the last header that has an intent: if
        // headers 2 and 4 carry intents, it ends with 4's.
        settings.onBuildHeaders(headers);
        Intent feedback = null;
        for (PreferenceActivity.Header header : headers) {
            feedback = header.intent != null ? header.intent : feedback;
        }
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());

        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, feedback).setup().get();
        // FeedbackActivity starts a chooser as soon as it is set up; the actual send intent
        // travels in the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("contact@vendor.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("[Mobile Assistant] Feedback", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
