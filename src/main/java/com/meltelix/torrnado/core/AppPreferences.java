/*
 * Wraps the app's default SharedPreferences in a lazily created singleton with typed getters and
 * setters for the account, list filter, sorting, refresh interval, layout, language override and
 * app-start and nag-dialog bookkeeping. The private constructor resolves every key from string
 * resources through AppObj.context and opens the preferences, so AppObj.context must be set before
 * the first getInstance call. Every accessor synchronizes on the one instance, and each setter
 * writes through commit(), so the value is persisted before the call returns. Enums are stored as
 * their toString text and read back with valueOf, and every getter supplies a default when its key
 * is absent.
 */
package com.meltelix.torrnado.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.app.log.Logger;
import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.Filter;
import com.meltelix.torrnado.bo.SortingDirection;
import com.meltelix.torrnado.bo.SortingOrder;

class AppPreferences {

    /**
     * Shared by the whole process but assigned only in the constructor, so it stays null until
     * getInstance has run once.
     */
    private static SharedPreferences preferences;
    private static AppPreferences instance;

    /**
     * The keys are filled here, not at their declarations, because reading the resource strings
     * needs AppObj.context.
     */
    private AppPreferences() {
        accountKey = AppObj.context.getString(R.string.preference_key_account);
        filterKey = AppObj.context.getString(R.string.preference_key_filter);
        orderKey = AppObj.context.getString(R.string.preference_key_order);
        directionKey = AppObj.context.getString(R.string.preference_key_direction);
        refreshIntervalKey = AppObj.context.getString(R.string.preference_key_refresh_interval);
        rememberFilterKey = AppObj.context.getString(R.string.preference_key_remember_filter);

        appStartCountKey = AppObj.context.getString(R.string.preference_key_app_start_count);
        appRatedKey = AppObj.context.getString(R.string.preference_key_app_rated);
        firstAppStartTimeKey = AppObj.context.getString(R.string.preference_key_first_app_start_time);
        previousAppStartTimeKey = AppObj.context.getString(R.string.preference_key_previous_app_start_time);
        currentAppStartTimeKey = AppObj.context.getString(R.string.preference_key_current_app_start_time);
        lastNagDialogDisplayTimeKey = AppObj.context.getString(R.string.preference_key_last_nag_dialog_display_time);

        torrentListLayoutKey = AppObj.context.getString(R.string.preference_key_torrent_list_layout);
        languageOverrideKey = AppObj.context.getString(R.string.preference_key_language_override);

        preferences = PreferenceManager.getDefaultSharedPreferences(AppObj.context);
    }

    /**
     * Synchronized on the class so two threads cannot both see null and build separate instances;
     * every later call returns the same object.
     */
    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    public synchronized void setAccountId(int id) {
        preferences.edit().putInt(accountKey, id).commit();
    }

    public synchronized void setFilter(Filter filter) {
        // Stores filter.toString(), which getFilter hands to Filter.valueOf, so the round trip
        // works only while toString returns the constant's name; a null filter throws before
        // anything is written.
        preferences.edit().putString(filterKey, filter.toString()).commit();
    }

    public synchronized void setAppRated(Boolean flag) {
        preferences.edit().putBoolean(appRatedKey, flag).commit();
    }

    public synchronized void setSortingOrder(SortingOrder order) {
        preferences.edit().putString(orderKey, order.toString()).commit();
    }

    public synchronized void setSortingDirection(SortingDirection direction) {
        preferences.edit().putString(directionKey, direction.toString()).commit();
    }

    public synchronized void setRefreshInterval(int interval) {
        // Saved as text and parsed back in getRefreshInterval, so an interval of 5 is stored as
        // "5".
        preferences.edit().putString(refreshIntervalKey, String.valueOf(interval)).commit();
    }

    public synchronized void setTorrentListLayout(int layout) {
        preferences.edit().putInt(torrentListLayoutKey, layout).commit();
    }

    public synchronized void setFirstAppStartTime(long time) {
        preferences.edit().putLong(firstAppStartTimeKey, time).commit();
    }

    public synchronized void setPreviousAppStartTime(long time) {
        preferences.edit().putLong(previousAppStartTimeKey, time).commit();
    }

    public synchronized void setCurrentAppStartTime(long time) {
        preferences.edit().putLong(currentAppStartTimeKey, time).commit();
    }

    public synchronized void setLastNagDialogDisplayTime(long time) {
        preferences.edit().putLong(lastNagDialogDisplayTimeKey, time).commit();
    }

    public synchronized void setAppStartCount(long appStartCount) {
        preferences.edit().putLong(appStartCountKey, appStartCount).commit();
    }

    public synchronized int getAccountId() {
        // Returns -1 when no account id has ever been saved.
        return preferences.getInt(accountKey, -1);
    }

    public synchronized Filter getFilter() {
        // A missing key falls back to ALL, but a stored string that matches no constant makes
        // valueOf throw IllegalArgumentException.
        return Filter.valueOf(preferences.getString(filterKey, Filter.ALL.toString()));
    }

    public synchronized SortingOrder getSortingOrder() {
        // Defaults to AGE when no order is stored; the same valueOf rule as getFilter applies.
        return SortingOrder.valueOf(preferences.getString(orderKey, SortingOrder.AGE.toString()));
    }

    public synchronized SortingDirection getSortingDirection() {
        return SortingDirection.valueOf(preferences.getString(directionKey, SortingDirection.ASC.toString()));
    }

    public synchronized int getRefreshInterval() {
        // The value 3 serves as the default for a missing key and also when the stored text is not
        // a number, for example "abc" is logged at debug level and 3 is returned.
        int interval = 3;
        try {
            interval = Integer.parseInt(
                    preferences.getString(refreshIntervalKey, String.valueOf(interval)));
        } catch (NumberFormatException e) {
            Logger.debug("Failed to parse refresh interval as an integer from preferences", e);
        }
        return interval;
    }

    public synchronized boolean isAppRated() {
        return preferences.getBoolean(appRatedKey, false);
    }

    public synchronized int getTorrentListLayout() {
        return preferences.getInt(torrentListLayoutKey, 0);
    }

    public synchronized long getFirstAppStartTime() {
        // The start-time getters return 0 until the matching setter has run.
        return preferences.getLong(firstAppStartTimeKey, 0);
    }

    public synchronized long getCurrentAppStartTime() {
        return preferences.getLong(currentAppStartTimeKey, 0);
    }

    public synchronized long getLastNagDialogDisplayTime() {
        return preferences.getLong(lastNagDialogDisplayTimeKey, 0);
    }

    public synchronized long getAppStartCount() {
        return preferences.getLong(appStartCountKey, 0);
    }

    public synchronized boolean isRememberFilter() {
        // This class has no setter for this key, so it reads whatever other code wrote under the
        // same key, and returns false when nothing is stored.
        return preferences.getBoolean(rememberFilterKey, false);
    }

    public synchronized String getLanguageOverride() {
        return preferences.getString(languageOverrideKey, "");
    }

    // Preference keys

    private static String accountKey;
    /**
     * These are static but written by the private constructor, so they are null until getInstance
     * has run.
     */
    private static String filterKey;
    private static String orderKey;
    private static String directionKey;
    private static String refreshIntervalKey;
    private static String rememberFilterKey;

    private static String firstAppStartTimeKey;
    private static String previousAppStartTimeKey;
    private static String currentAppStartTimeKey;
    private static String appStartCountKey;

    private static String appRatedKey;
    private static String lastNagDialogDisplayTimeKey;
    private static String torrentListLayoutKey;
    private static String languageOverrideKey;

}
