package com.syvolin;

/**
 * Google analytics Tracker names.
 */
enum TrackerName {
    /**
     * The only tracker key. AnalyticsManager creates its tracker on first use.
     */
    APP_TRACKER
}
