/*
 * Stand-in for Google Analytics' Tracker: send() logs the tracking id and the hit's fields (tag
 * "Analytics") instead of sending them.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        // Keys are sorted so the logged line has a fixed order.
        Map<String, String> fields = new TreeMap<String, String>(hit);
        if (screenName != null) {
            fields.put("screenName", screenName);
        }
        Log.i("Analytics", trackingId + " " + fields);
    }
}
