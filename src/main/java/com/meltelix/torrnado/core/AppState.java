/*
 * Keeps app-wide state: the active account, the locale, and in-memory tracker, location and search
 * filters. Sorting, layout, filter and refresh settings pass straight through to AppPreferences.
 * The active account is loaded lazily through AccountManager, and its id is written to preferences
 * whenever it changes, so the choice survives restarts. The tracker, location and search filters
 * last only while this singleton lives. initialize runs at start and resets preferences that
 * shouldn't carry over.
 */
package com.meltelix.torrnado.core;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.app.log.Logger;
import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.Filter;
import com.meltelix.torrnado.bo.SortingDirection;
import com.meltelix.torrnado.bo.SortingOrder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds current app state info
 *
 */
public class AppState {

    private static AppState instance;
    private AppPreferences preferences;
    private Account activeAccount;
    private String trackerFilter;
    private String locationFilter;
    private String searchQuery;
    /**
     * Static and set only on the first setLocale call, so it keeps the locale the process started
     * with even after later overrides.
     */
    private static Locale defaultLocale;

    private AppState() {
        preferences = AppPreferences.getInstance();
    }

    /**
     * @return The singleton instance
     */
    synchronized public static AppState getInstance() {
        if (instance == null)
            instance = new AppState();
        return instance;
    }

    /**
     * Initialize app state and settings on start
     */
    public void initialize() {
        // Unless the user chose to remember it, the filter goes back to ALL on every start.
        if (!preferences.isRememberFilter() )
            preferences.setFilter(Filter.ALL);

        // Only an explicit Boolean.FALSE resets the defaults; a null result leaves the refresh
        // interval alone.
        if (Boolean.FALSE.equals(PurchaseManager.isPurchased()))
            resetDefaults();
    }

    public void resetDefaults() {
        preferences.setRefreshInterval(3);
    }

    public Account getActiveAccount() {
        // Tries the stored account id first. If that fails, it falls back to the first account in
        // the database and stores that choice through setActiveAccount. With no accounts the field
        // stays null, and the lookup is retried on the next call.
        if (activeAccount == null) {
            try {
                activeAccount = AccountManager.getInstance().getAccount(preferences.getAccountId());
            }
            catch (SQLException e) {
                Logger.verbose("Failed to get active account from db", e);
            }
            try {
                if (activeAccount == null) {
                    List<Account> accountList = AccountManager.getInstance().getAccounts();
                    if (accountList.size() > 0)
                        setActiveAccount(accountList.get(0));
                }
            }
            catch (SQLException e) {
                Logger.verbose("Failed to get active account from db", e);
            }
        }
        return activeAccount;
    }

    public Filter getFilter() {
        return preferences.getFilter();
    }

    public String getLanguageOverride() {
        return preferences.getLanguageOverride();
    }


    /**
     * Sets the app locale to the given language, or back to the original default locale if empty
     *
     * @param language
     */
    @SuppressWarnings("deprecation")
    public void setLocale(String language) {
        if (defaultLocale == null) {
            defaultLocale = Locale.getDefault();
        }

        Locale locale;
        if (!TextUtils.isEmpty(language))
            locale = new Locale(language);
        else
            locale = defaultLocale;

        Locale.setDefault(locale);
        Resources resources = AppObj.context.getResources();
        Configuration config = resources.getConfiguration();
        // From API level N the locale list is set. Older versions use the deprecated single locale
        // field, hence the suppressed warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            config.setLocales(new LocaleList(locale));
        } else{
            config.locale = locale;
        }
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public int getTorrentListLayout() {
        return preferences.getTorrentListLayout();
    }

    public SortingOrder getSortingOrder() {
        return preferences.getSortingOrder();
    }

    public SortingDirection getSortingDirection() {
        return preferences.getSortingDirection();
    }

    public int getRefreshInterval() {
        int refreshInterval = preferences.getRefreshInterval();
        // A stored 0 means no automatic refresh; 86400 is returned in its place so callers always
        // get a usable number.
        if (refreshInterval == 0)
            return 86400; //Return 24 hours interval (practically no refresh)
        return refreshInterval;
    }

    public String getRefreshIntervalSummary() {
        int refreshInterval = getRefreshInterval();

        // Any interval above 9999 counts as no automatic refresh, which catches the 86400 from
        // getRefreshInterval. A value of 5, for example, is formatted into the regular summary
        // string.
        if (refreshInterval > 9999)
            return AppObj.context.getString(R.string.app_settings_refresh_interval_summary_no_auto_refresh);
        else
            return String.format(AppObj.context.getString(R.string.app_settings_refresh_interval_summary), refreshInterval);
    }

    public String getTrackerFilter() {
        return trackerFilter;
    }

    public String getLocationFilter() {
        return locationFilter;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setActiveAccount(Account account) {
        // Null means pick a fallback: the first account from the database, or none, in which case
        // -1 is stored as the id. A database error is printed and treated as an empty account
        // list.
        if (account == null) {
            List<Account> accountList = new ArrayList<>();
            try {
                accountList = AccountManager.getInstance().getAccounts();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (accountList.size() > 0) {
                activeAccount = accountList.get(0);
                preferences.setAccountId(activeAccount.id);

            }
            else {
                activeAccount = null;
                preferences.setAccountId(-1);

            }
        }
        else {
            preferences.setAccountId(account.id);
            activeAccount = account;
        }
    }

    public void setFilter(Filter filter) {
        preferences.setFilter(filter);
    }

    public void setTrackerFilter(String trackerFilter) {
        this.trackerFilter = trackerFilter;
    }

    public void setLocationFilter(String locationFilter) {
        this.locationFilter = locationFilter;
    }

    public void setSearchQuery(String searchQuery) {
        if (searchQuery != null) {
            // Normalizes the query: "  Movie " becomes "movie", and a blank query becomes null,
            // the same as no query.
            searchQuery = searchQuery.toLowerCase().trim();
            if (searchQuery.equals(""))
                searchQuery = null;
        }
        this.searchQuery = searchQuery;
    }

    public void setSortingOrder(SortingOrder sortingOrder) {
        preferences.setSortingOrder(sortingOrder);
    }

    public void setSortingDirection(SortingDirection sortingDirection) {
        preferences.setSortingDirection(sortingDirection);
    }

    public void setTorrentListLayout(int layout) {
        preferences.setTorrentListLayout(layout);
    }
}
