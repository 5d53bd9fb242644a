// Stand-in for Google Analytics' Tracker: only the members the app calls, doing nothing.
package com.google.android.gms.analytics;

public class Tracker {
    /**
     * Installs no uncaught-exception handler, unlike the library.
     */
    public void enableExceptionReporting(boolean enabled) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }
}
