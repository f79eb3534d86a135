/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics), which no package
 * registry here serves. Written from the app's own calls: it holds what the app sets and logs the
 * hits it is sent. It sends nothing; no network.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps its settings and the hits it is sent, and logs each hit.
 */
public class Tracker {
    private static final String TAG = "Tracker";

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private long sessionTimeout;
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    // Keeps a copy of the hit and logs it; nothing leaves the device
    public void send(Map<String, String> hit) {
        hits.add(new HashMap<>(hit));
        Log.i(TAG, trackingId + " " + hit);
    }

    /**
     * The real Tracker has no getHits; this is the live list, so callers also see later hits.
     */
    public List<Map<String, String>> getHits() {
        return hits;
    }

    public String getTrackingId() {
        return trackingId;
    }

    // Seconds
    public void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public void enableExceptionReporting(boolean enable) {
        this.exceptionReporting = enable;
    }

    public boolean isExceptionReporting() {
        return exceptionReporting;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        this.advertisingIdCollection = enable;
    }

    public boolean isAdvertisingIdCollection() {
        return advertisingIdCollection;
    }

    public void enableAutoActivityTracking(boolean enable) {
        this.autoActivityTracking = enable;
    }

    public boolean isAutoActivityTracking() {
        return autoActivityTracking;
    }
}
