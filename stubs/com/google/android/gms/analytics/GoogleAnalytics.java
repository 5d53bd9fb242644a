// Stand-in for Google Analytics (not served in any registry reached here): only the members the
// app calls, and they do nothing. No data leaves the app.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    /**
     * Empty here, unlike the library, where dry run stops hits being sent.
     */
    public void setDryRun(boolean dryRun) {
    }
}
