/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics), which no package
 * registry here serves. Written from the app's own calls: it holds what the app sets and logs the
 * hits it is sent. It sends nothing; no network.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Entry point that hands out trackers. One instance per process.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    // The context is not needed by the stand-in
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    // A new tracker for the given tracking id
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
