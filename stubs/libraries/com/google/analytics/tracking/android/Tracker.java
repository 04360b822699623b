package com.google.analytics.tracking.android;

import java.util.Map;

/**
 * Stand-in for the Google Analytics v3 tracker: it takes the hits the app sends and drops them.
 */
public class Tracker {
    public void send(Map<String, String> params) {
    }
}
