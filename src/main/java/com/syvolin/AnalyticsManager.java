/*
 * Sends screen views, events and exceptions to Google Analytics through one lazily created
 * Tracker. Each public track method returns at once when ENABLED is false. Otherwise it fetches
 * the tracker through getTracker and sends one hit built with HitBuilders. The tracker map is
 * static, so every instance shares the tracker made by the first call.
 */
package com.syvolin;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsManager {
    private static final boolean ENABLED = true;
    private static final String ANALYTICS_ID = "UA-XXXXXXXX-X";

    /**
     * Static and shared by all instances; holds at most one Tracker per TrackerName, filled lazily
     * by getTracker.
     */
    private static HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    private Context context;
    private String trackingId;

    public AnalyticsManager(Context context) {
        this.context = context;
        if(ENABLED) {
            trackingId = ANALYTICS_ID;
        }
    }

    public void track() {
        if (!ENABLED) {
            return;
        }

        // The screen name is fixed, so every call reports the same screen view.
        final String name = "MainActivity";

        Tracker tracker = getTracker(TrackerName.APP_TRACKER, trackingId);
        tracker.setScreenName(name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void track(String category, String action, String label) {
        if (!ENABLED) {
            return;
        }

        Tracker tracker = getTracker(TrackerName.APP_TRACKER, trackingId);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public void trackException(Throwable t, boolean fatal) {
        if (!ENABLED) {
            return;
        }

        Tracker tracker = getTracker(TrackerName.APP_TRACKER, trackingId);
        tracker.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(composeDescription(t))
                        .setFatal(fatal)
                        .build()
        );
    }

    // Must be no more 150 chars.
    private String composeDescription(final Throwable t) {
        final StringBuilder sb = new StringBuilder();
        // The description is the throwable's toString, a colon, then the top stack frame if there
        // is one; a 200-char result, for example, is cut to its first 150 chars.
        sb.append(t).append(":");

        final StackTraceElement[] elems = t.getStackTrace();
        if (elems != null && elems.length > 0) {
            StackTraceElement element = elems[0];
            sb.append(element);
        }

        return sb.length() > 150 ? sb.substring(0, 150) : sb.toString();
    }

    synchronized private Tracker getTracker(TrackerName trackerName, String trackingId) {
        // Only the first call for a name builds the tracker, so a different trackingId passed
        // later is ignored once one is cached.
        if (!trackers.containsKey(trackerName)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            Tracker t = analytics.newTracker(trackingId);

            trackers.put(trackerName, t);

        }
        return trackers.get(trackerName);
    }
}
