/*
 * Wires an EditText to a popup of saved download locations and loads the server's default dir in
 * the background. The constructor routes taps on the field to showLocations. The fluent setters
 * configure the helper, init hides the status view, and refresh starts a DefaultLocationTask. That
 * task's handleResult stores defaultLocation and writes the status. showLocations reads
 * defaultLocation, so the default is offered only after a load has succeeded. release cancels the
 * load and closes the popup.
 */
package com.meltelix.torrnado.ui.helper;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.app.log.Logger;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.Location;
import com.meltelix.torrnado.bo.ServerSettings;
import com.meltelix.torrnado.core.AccountManager;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;
import com.meltelix.torrnado.task.ServerSettingsTask;
import com.meltelix.torrnado.ui.torrentdetail.LocationAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Binds a download-location field to the account's saved locations: a tap on the field lists them,
 * a tap on a row puts its path into the field and a long press deletes it. refresh() shows the
 * server's default download dir in the status view. The account is the active one unless
 * setAccount gives another.
 */
public class DefaultLocationHelper {
    private Activity activity;
    private Fragment fragment;
    private EditText locationEditText;
    private TextView statusTextView;
    /**
     * Null means the active account, which getAccount looks up again on every use.
     */
    private Account account;
    /**
     * The location the list starts from; it never changes the field.
     */
    private Location location;
    /**
     * Whether the server's default dir, once loaded, is offered as the first choice.
     */
    private boolean offerDefaultLocation = true;
    /**
     * Set only by a successful load and cleared by refresh, so while a load is running or after it
     * fails, no default is offered.
     */
    private String defaultLocation;
    /**
     * The latest load; refresh cancels it before replacing it.
     */
    private DefaultLocationTask task;
    /**
     * The open list, if any. Each new list dismisses and replaces the previous one.
     */
    private ListPopupWindow popup;

    /**
     * The fragment may be null; the task then lives as long as the activity.
     */
    public DefaultLocationHelper(Activity activity, Fragment fragment, EditText locationEditText) {
        this.activity = activity;
        this.fragment = fragment;
        this.locationEditText = locationEditText;

        // Clicks, not focus changes, open the list.
        locationEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocations();
            }
        });
    }

    public DefaultLocationHelper setStatusTextView(TextView statusTextView) {
        this.statusTextView = statusTextView;
        return this;
    }

    public DefaultLocationHelper setAccount(Account account) {
        this.account = account;
        return this;
    }

    public DefaultLocationHelper setLocation(Location location) {
        this.location = location;
        return this;
    }

    public DefaultLocationHelper setOfferDefaultLocation(boolean offerDefaultLocation) {
        this.offerDefaultLocation = offerDefaultLocation;
        return this;
    }

    /**
     * Hides the status view until refresh() brings the default dir.
     */
    public DefaultLocationHelper init() {
        if (statusTextView != null) {
            statusTextView.setText(null);
            statusTextView.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Fetches the server's settings for the account and shows the default download dir. A load
     * still running is cancelled.
     */
    public DefaultLocationHelper refresh() {
        if (task != null) {
            task.cancel(false);
        }
        // Cleared first so the list stops offering a default that may belong to another account
        // until the new load returns.
        defaultLocation = null;
        task = fragment != null ? new DefaultLocationTask(fragment) : new DefaultLocationTask(activity);
        // Passes the field as it is set, null included; the fallback to the active account in
        // getAccount is not applied here.
        task.setAccount(account);
        task.executeAsync();
        return this;
    }

    /**
     * Cancels the load and closes the popup so that neither outlives the screen. Both fields are
     * set to null, so a second call does nothing.
     */
    public void release() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    private Account getAccount() {
        return account != null ? account : AppState.getInstance().getActiveAccount();
    }

    /**
     * Builds the list anew on every tap: the saved locations in Location's own ordering, then the
     * default dir in front if it is offered, loaded and not already among them. The contains check
     * uses Location.equals, so a saved location equal to new Location(defaultLocation) prevents a
     * duplicate entry.
     */
    private void showLocations() {
        // A copy, so sorting it and adding the default never change the account's own list.
        final List<Location> locations = new ArrayList<Location>();
        Account currentAccount = getAccount();
        if (currentAccount != null) {
            locations.addAll(currentAccount.downloadLocations);
            Collections.sort(locations);
        }
        if (offerDefaultLocation && defaultLocation != null && !locations.contains(new Location(defaultLocation))) {
            locations.add(0, new Location(defaultLocation));
        }
        // With nothing saved and no default, no popup opens at all.
        if (locations.isEmpty()) {
            return;
        }

        LocationAdapter adapter = new LocationAdapter(activity, locations);
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is captured as final, so a position maps to the same item the adapter
                // shows.
                locationEditText.setText(locations.get(position).path);
                // Puts the cursor after the path so that typing continues at its end.
                locationEditText.setSelection(locationEditText.length());
                if (popup != null) {
                    popup.dismiss();
                }
            }
        });
        adapter.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Location deleted = locations.get(position);
                // The offered default dir is not a saved location
                if (deleted.id == null) {
                    return false;
                }
                try {
                    // The location is deleted from storage first, and the account's in-memory list
                    // is trimmed only if that succeeds, so the two stay in step.
                    AccountManager.getInstance().deleteLocation(deleted);
                    getAccount().downloadLocations.remove(deleted);
                } catch (SQLException e) {
                    // A failure is only logged; the popup still closes, and the location appears
                    // again on the next tap.
                    Logger.info("Failed to delete location", e);
                }
                // The list closes; the next tap lists what is left.
                if (popup != null) {
                    popup.dismiss();
                }
                // Returning true consumes the long press so it does not also count as a click.
                return true;
            }
        });

        // Dismisses a list left open by an earlier tap before the reference is replaced.
        if (popup != null) {
            popup.dismiss();
        }
        popup = new ListPopupWindow(activity);
        popup.setAnchorView(locationEditText);
        // Modal, so a tap outside closes the list instead of reaching the screen below.
        popup.setModal(true);
        popup.setAdapter(adapter);
        popup.show();
        // The selection is set after show(), once the popup's list exists. indexOf uses equals, so
        // an equal location is highlighted even if it is not the same object.
        if (location != null && locations.indexOf(location) >= 0) {
            popup.setSelection(locations.indexOf(location));
        }
    }

    /**
     * Makes the status view visible, since init hides it, whenever a result or an error arrives;
     * does nothing if no status view was set.
     */
    private void showStatus(String text) {
        if (statusTextView != null) {
            statusTextView.setText(text);
            statusTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the server settings for the account given by setAccount. As an inner class, it writes
     * the helper's defaultLocation and status view directly.
     */
    private class DefaultLocationTask extends ServerSettingsTask {

        DefaultLocationTask(Activity activity) {
            super(activity);
        }

        DefaultLocationTask(Fragment fragment) {
            super(fragment);
        }

        @Override
        public void handleResult(ServerSettings result) {
            try {
                // Turns a failed load into one of the exceptions caught below before the result is
                // read.
                throwExceptions();
                defaultLocation = result.defaultDownloadLocation;
                showStatus(activity.getString(R.string.default_location_status, defaultLocation));
            } catch (AuthException | WrappedException | ProcessingException | ValidationException e) {
                Logger.info("Failed to load the default download location", e);
                // On failure defaultLocation stays null, because refresh cleared it, so the list
                // offers no default.
                showStatus(activity.getString(R.string.default_location_status_error));
            }
        }
    }
}
