/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics), which no package
 * registry here serves. Written from the app's own calls: it holds what the app sets and logs the
 * hits it is sent. It sends nothing; no network.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the hits a Tracker is sent.
 */
public class HitBuilders {
    /**
     * Builds an event hit as a map of fields.
     */
    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<>();

        // Marks the hit as the start of a new session
        public EventBuilder setNewSession() {
            fields.put("session", "start");
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }
}
