package com.welnelor.c3mobile.analytics;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.welnelor.c3mobile.R;

/**
 * Holds the one Tracker that every screen logs its clicks to.
 */
public class AnalyticsApplication extends Application {

    private Tracker tracker;

    /**
     * Synchronized so screens asking at once share one Tracker; it is created on first use and
     * named after the app.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.app_name));
        }
        return tracker;
    }
}
