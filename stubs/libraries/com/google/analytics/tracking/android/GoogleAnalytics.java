package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for the Google Analytics v3 SDK, which no registry serves: an analytics service that is
 * not rebuilt. It hands out one tracker; nothing leaves the device.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Tracker tracker = new Tracker();
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * One tracker comes back for every id, unlike the SDK.
     */
    public Tracker getTracker(String trackingId) {
        return tracker;
    }

    public void setDryRun(boolean dryRun) {
    }

    public Logger getLogger() {
        return logger;
    }
}
