/*
 * Counts app starts and keeps the first, previous and current start times in AppPreferences.
 * recordRefresh updates all of them together, and the getters read them back.
 */
package com.meltelix.torrnado.core;

/**
 * Keeps track of refreshes to determine progress in app startups
 *
 */
public class RefreshTracker {

    private static RefreshTracker instance;
    private AppPreferences preferences;

    private RefreshTracker() {
        preferences = AppPreferences.getInstance();
    }

    synchronized public static RefreshTracker getInstance() {
        if (instance == null) {
            instance = new RefreshTracker();
        }
        return instance;
    }

    public long getRefreshCount() {
        return preferences.getAppStartCount();
    }

    /**
     * Synchronized so that concurrent calls can't lose an increment or mix up the previous and
     * current times.
     */
    synchronized public void recordRefresh() {
        preferences.setAppStartCount(preferences.getAppStartCount() + 1);
        long currentTime = System.currentTimeMillis();
        preferences.setPreviousAppStartTime(preferences.getCurrentAppStartTime());
        preferences.setCurrentAppStartTime(currentTime);

        // A first start time of 0 means unset, so it is written only once.
        if (preferences.getFirstAppStartTime() == 0) {
            preferences.setFirstAppStartTime(currentTime);
        }
    }

    public long getRefreshInterval() {
        // Returns the timestamp stored by the latest recordRefresh, in milliseconds.
        return preferences.getCurrentAppStartTime();
    }
}
