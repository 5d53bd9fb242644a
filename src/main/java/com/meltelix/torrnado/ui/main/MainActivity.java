/*
 * Hosts the main screen: a navigation drawer whose spinners and buttons drive shared AppState
 * settings, and a fragment container that shows either the torrent list or a no-accounts screen.
 * onCreate builds the drawer and its controls once, while onResume picks the fragment from the
 * active account and re-adds the purchase listener that onPause removes. Drawer selections write
 * filter, sort and layout choices into AppState and then ask the current TorrentListFragment to
 * re-filter. In the other direction, the fragment pushes torrents and free space back through
 * updateFilterCounts and updateFreeSpace, which rebuild the spinner entries and their counts.
 */
package com.meltelix.torrnado.ui.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Spinner;

import com.meltelix.torrnado.AppConfig;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.Filter;
import com.meltelix.torrnado.bo.SortingDirection;
import com.meltelix.torrnado.bo.SortingOrder;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.core.AccountManager;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.PurchaseManager;
import com.meltelix.torrnado.core.RefreshTracker;
import com.meltelix.torrnado.core.TorrentUtils;
import com.meltelix.torrnado.ui.PathUtils;
import com.meltelix.torrnado.ui.account.AccountsActivity;
import com.meltelix.torrnado.ui.appsettings.AppSettingsActivity;
import com.meltelix.torrnado.ui.helper.TransferFormatter;
import com.meltelix.torrnado.ui.serversettings.ServerSettingsActivity;
import com.meltelix.torrnado.ui.torrentlist.TorrentListFragment;
import com.app.log.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.hockeyapp.android.CrashManagerListener;

public class MainActivity extends com.meltelix.torrnado.ui.BaseActivity {

    /**
     * Static, so a request made through resetFragmentOnResume is kept even when no MainActivity
     * instance is live. onResume clears it and builds a fresh TorrentListFragment.
     */
    private static boolean fragmentResetRequested = false;

    private DrawerLayout drawerLayout;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    /**
     * Shared AppState singleton: drawer listeners write into it, and the torrent list is
     * re-filtered after each change through refreshTorrentList.
     */
    private AppState settings;
    /**
     * Null until onResume finds an active account; refreshTorrentList and onBackPressed both allow
     * for that.
     */
    private TorrentListFragment torrentListFragment;

    private Button buyProButton;
    private Button freeSpaceButton;

    private Spinner accountSpinner;
    private DrawerSpinnerAdapter filterAdapter;
    private DrawerSpinnerAdapter trackerAdapter;
    /**
     * Raw tracker host names with the "all" entry at position 0. The tracker listener maps a
     * spinner position straight to an entry here, so updateTrackerSpinner rebuilds this list in
     * place rather than replacing it.
     */
    private List<String> trackerNames;
    private DrawerSpinnerAdapter locationAdapter;
    /**
     * Full download directory paths used as filter values. They line up by position with
     * locationDisplayNames, which holds the labels the spinner shows.
     */
    private List<String> locationNames;
    private List<String> locationDisplayNames;

    /**
     * When true, the drawer toggle never sees menu item presses, so the home button falls through
     * to the base activity.
     */
    private boolean menuBlocked;

    private PurchaseManager.PurchaseListener billingListener;
    /**
     * Last state applied by updateProButton; it starts null, meaning nothing has been applied yet.
     */
    private Boolean lastProState;

    /**
     * Crash reports upload automatically only when AppConfig.debuggable is false. setupSpinners
     * must run before updateProButton, because setupSpinners is where buyProButton is looked up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        net.hockeyapp.android.CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID", new CrashManagerListener() {
            @Override
            public boolean shouldAutoUploadCrashes() {
                return !AppConfig.debuggable;
            }
        });

        Logger.debug("savedInstanceState null " + (savedInstanceState == null));
        setContentView(R.layout.activity_main);

        settings = AppState.getInstance();
        Toolbar toolbar = findViewById(R.id.actionbarToolbar);
        setSupportActionBar(toolbar);

        // Start the refresh only on initial creation, ignore rotations etc.
        Set<String> categories = getIntent().getCategories();
        if ((savedInstanceState == null) && (categories != null) &&
                categories.contains(Intent.CATEGORY_LAUNCHER)) {
            settings.initialize();
            RefreshTracker.getInstance().recordRefresh();
        }

        setupDrawer();
        setupSpinners();

        // Binding here pairs with the unbind in onDestroy. The first updateProButton call uses
        // whatever PurchaseManager.isPurchased reports now, and the listener added in onResume
        // updates the button later.
        PurchaseManager.forActivity(this).bindBillingService(this);
        updateProButton(PurchaseManager.isPurchased());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PurchaseManager.forActivity(this).unbindBillingService(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also forwarded to PurchaseManager after the base class handles it.
        PurchaseManager.forActivity(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The marker entry keeps the saved bundle from being empty. onCreate treats a non-null
        // bundle as a recreation and skips the launch-time AppState reset and refresh recording.
        outState.putBoolean("state", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    protected void onPause() {
        super.onPause();

        PurchaseManager.forActivity(this).removePurchaseListener(billingListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // With no active account, NoAccountsFragment is added only if it is not already shown, so
        // repeated resumes do not replace it, and the drawer is locked.
        if (settings.getActiveAccount() == null) {
            if (!(fragmentManager.findFragmentById(R.id.main_activity_fragment_container) instanceof NoAccountsFragment)) {
                fragmentManager.beginTransaction().replace(R.id.main_activity_fragment_container, new NoAccountsFragment()).commit();
            }
            setDrawerEnabled(false);
        } else {
            // An existing TorrentListFragment, such as one restored after rotation, is reused
            // unless resetFragmentOnResume was called. Otherwise a new one replaces whatever the
            // container holds. The account spinner is rebuilt on every resume so it reflects the
            // current account list.
            if ((fragmentManager.findFragmentById(R.id.main_activity_fragment_container) instanceof TorrentListFragment)
                    && !fragmentResetRequested) {
                torrentListFragment = (TorrentListFragment) fragmentManager.findFragmentById(R.id.main_activity_fragment_container);
            } else {
                fragmentResetRequested = false;
                torrentListFragment = new TorrentListFragment();
                fragmentManager.beginTransaction().replace(R.id.main_activity_fragment_container, torrentListFragment).commit();
            }
            setupAccountSpinner();
            setDrawerEnabled(true);
        }

        // The listener is created once per activity instance and added on each resume, matching
        // its removal in onPause. Its callback ignores results that arrive while the activity is
        // finishing.
        if (billingListener == null) {
            billingListener = new PurchaseManager.PurchaseListener(this, null) {
                @Override
                public void onResult(Boolean isPurchased) {
                    if (isFinishing())
                        return;
                    updateProButton(isPurchased);
                    PurchaseManager.forActivity(MainActivity.this).maybeShowNag(getSupportFragmentManager());
                }
            };
        }
        PurchaseManager.forActivity(this).addPurchaseListener(billingListener);
        PurchaseManager.forActivity(this).onBillingConnected();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!menuBlocked && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A false return from handleBackPress means the fragment consumed the press. Otherwise an open
     * drawer is closed first, and the activity goes back only when the drawer is already closed.
     */
    @Override
    public void onBackPressed() {
        if ((torrentListFragment == null) || torrentListFragment.handleBackPress()) {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawers();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Rebuilds the account spinner from AccountManager and selects the active account. Clearing
     * the tag first makes the listener skip the selection callback that setting the adapter and
     * selection fires, so only a later pick switches accounts. If the account query throws
     * SQLException, the failure is logged and the spinner keeps its previous adapter and listener.
     */
    private void setupAccountSpinner() {
        accountSpinner.setTag(null);
        try {
            final List<Account> accounts = AccountManager.getInstance().getAccounts();
            List<String> accountStrings = new ArrayList<String>();
            for (Account account : accounts) {
                accountStrings.add(account.name);
            }
            DrawerSpinnerAdapter adapter =
                    new DrawerSpinnerAdapter(this, R.string.drawer_account_label, accountStrings);
            accountSpinner.setAdapter(adapter);
            Account activeAccount = AppState.getInstance().getActiveAccount();
            accountSpinner.setSelection(accounts.indexOf(activeAccount));
            accountSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (isFinishing())
                        return;
                    // Ignore the first selection, happens at startup and would cause an pointless restart of the main
                    // fragment.
                    if (accountSpinner.getTag() != null) {
                        // Switching accounts removes the old list fragment and commits a new one,
                        // so the list is built afresh for the newly active account; the drawer
                        // then closes.
                        AppState.getInstance().setActiveAccount(accounts.get(position));
                        getSupportFragmentManager().beginTransaction().remove(torrentListFragment).commit();
                        torrentListFragment = new TorrentListFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.main_activity_fragment_container, torrentListFragment).commit();
                        drawerLayout.closeDrawers();
                    } else {
                        accountSpinner.setTag(true);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } catch (SQLException exception) {
            Logger.info("Failed to get the account list for the account selection spinner", exception);
        }
    }

    /**
     * When disabled, the drawer is locked closed and the indicator and home button are turned off,
     * so neither a swipe nor a tap can open it.
     */
    private void setDrawerEnabled(boolean enabled) {
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.setDrawerIndicatorEnabled(enabled);
        getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        getSupportActionBar().setHomeButtonEnabled(enabled);
    }

    public void setMenuBlocked(boolean menuBlocked) {
        this.menuBlocked = menuBlocked;
    }

    /**
     * Wires every drawer control and runs once, from onCreate. The spinner listeners share one tag
     * scheme: the first callback, fired by the initial adapter and selection, only sets the tag.
     * Each later callback writes the choice into AppState, re-filters the list and closes the
     * drawer.
     */
    private void setupSpinners() {
        accountSpinner = findViewById(R.id.account_spinner);

        Spinner trackerSpinner = findViewById(R.id.tracker_spinner);
        // Until updateFilterCounts supplies torrents, this list holds only the "all" entry. A
        // saved tracker filter that is not in the list, or a null one, gives indexOf -1 and falls
        // back to position 0.
        if (trackerNames == null) {
            trackerNames = new ArrayList<String>();
            trackerNames.add(getString(R.string.drawer_spinner_tracker_all));
        }
        trackerAdapter = new DrawerSpinnerAdapter(this, R.string.drawer_tracker_label, trackerNames);
        trackerSpinner.setAdapter(trackerAdapter);
        int trackerPosition = trackerNames.indexOf(settings.getTrackerFilter());
        trackerSpinner.setSelection((trackerPosition < 0) ? 0 : trackerPosition);
        trackerSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignore the selections during the drawer setup, which would cause an pointless refresh of the list.
                if (parent.getTag() != null) {
                    // Position 0 is the "all" entry and clears the filter to null; any other
                    // position is a host name from trackerNames.
                    if (position == 0) {
                        settings.setTrackerFilter(null);
                    } else {
                        settings.setTrackerFilter(trackerNames.get(position));
                    }
                    refreshTorrentList(false);
                    drawerLayout.closeDrawers();
                } else {
                    parent.setTag(true);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Spinner locationSpinner = findViewById(R.id.location_spinner);
        if (locationNames == null) {
            locationNames = new ArrayList<String>();
            locationNames.add(getString(R.string.drawer_spinner_location_all));
            locationDisplayNames = new ArrayList<String>();
            locationDisplayNames.add(getString(R.string.drawer_spinner_location_all));
        }
        // The adapter shows the display names, and middle ellipsizing keeps both the start and the
        // end of a long path visible.
        locationAdapter = new DrawerSpinnerAdapter(this, R.string.drawer_location_label, locationDisplayNames);
        locationAdapter.setEllipsizeMode(TextUtils.TruncateAt.MIDDLE);
        locationSpinner.setAdapter(locationAdapter);
        // The saved filter is matched against the full paths in locationNames, not the display
        // names. A miss, including a null filter, selects "all".
        int locationPosition = locationNames.indexOf(settings.getLocationFilter());
        locationSpinner.setSelection((locationPosition < 0) ? 0 : locationPosition);
        locationSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getTag() != null) {
                    if (position == 0) {
                        settings.setLocationFilter(null);
                    } else {
                        settings.setLocationFilter(locationNames.get(position));
                    }
                    refreshTorrentList(false);
                    drawerLayout.closeDrawers();
                } else {
                    parent.setTag(true);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Spinner filterSpinner = findViewById(R.id.filter_spinner);
        // Positions are used as Filter ordinals in both directions, so the entries of
        // R.array.filter_array must follow Filter.values() order.
        filterAdapter = new DrawerSpinnerAdapter(this, R.string.drawer_filter_label, R.array.filter_array);
        filterSpinner.setAdapter(filterAdapter);
        filterSpinner.setOnItemSelectedListener(null);
        filterSpinner.setSelection(Arrays.asList(Filter.values()).indexOf(settings.getFilter()));
        filterSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getTag() != null) {
                    settings.setFilter(Filter.values()[position]);
                    refreshTorrentList(false);
                    drawerLayout.closeDrawers();
                } else {
                    parent.setTag(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Spinner layoutSpinner = findViewById(R.id.layout_spinner);
        layoutSpinner.setAdapter(
                new DrawerSpinnerAdapter(this, R.string.drawer_layout_label, R.array.layout_array));
        layoutSpinner.setOnItemSelectedListener(null);
        // The stored layout value is used directly as the spinner position, so it must be a valid
        // index into R.array.layout_array.
        layoutSpinner.setSelection(settings.getTorrentListLayout());
        layoutSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getTag() != null) {
                    settings.setTorrentListLayout(position);
                    // Only this change passes true, telling the fragment that the row layout
                    // changed.
                    refreshTorrentList(true);
                    drawerLayout.closeDrawers();
                } else {
                    parent.setTag(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Spinner sortSpinner = findViewById(R.id.order_spinner);
        sortSpinner.setAdapter(
                new DrawerSpinnerAdapter(this, R.string.drawer_order_label, R.array.order_array));
        sortSpinner.setOnItemSelectedListener(null);
        // Selection uses SortingOrder.getValue(), while the listener uses
        // SortingOrder.values()[position]. Each constant's getValue must therefore equal its
        // position in values() and in R.array.order_array.
        sortSpinner.setSelection(settings.getSortingOrder().getValue());
        sortSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getTag() != null) {
                    settings.setSortingOrder(SortingOrder.values()[position]);
                    refreshTorrentList(false);
                    drawerLayout.closeDrawers();
                } else {
                    parent.setTag(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Toggles the direction: ASC becomes DESC, and any other value becomes ASC.
        findViewById(R.id.orderDirectionButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.setSortingDirection(settings.getSortingDirection() == SortingDirection.ASC ? SortingDirection.DESC : SortingDirection.ASC);
                refreshTorrentList(false);
                drawerLayout.closeDrawers();
            }
        });

        findViewById(R.id.drawer_add_torrent_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new TorrentAddDialog().show(getSupportFragmentManager(), null);
                drawerLayout.closeDrawers();
            }
        });

        findViewById(R.id.drawer_server_settings_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ServerSettingsActivity.class));
                drawerLayout.closeDrawers();
            }
        });

        findViewById(R.id.drawer_edit_accounts_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AccountsActivity.class));
                drawerLayout.closeDrawers();
            }
        });

        findViewById(R.id.drawer_appsettings_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AppSettingsActivity.class));
                drawerLayout.closeDrawers();
            }
        });

        // Two lines at 80% and 50% of the button's text size. The button starts hidden, and only
        // updateProButton makes it visible.
        buyProButton = (Button) findViewById(R.id.buyProButton);
        String firstLine = getString(R.string.drawer_buy_button_line1);
        String secondLine = getString(R.string.drawer_buy_button_line2);
        SpannableString firstSpan = new SpannableString(firstLine);
        firstSpan.setSpan(new RelativeSizeSpan(0.8f), 0, firstLine.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        SpannableString secondSpan = new SpannableString(secondLine);
        secondSpan.setSpan(new RelativeSizeSpan(0.5f), 0, secondLine.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        buyProButton.setText(TextUtils.concat(firstSpan, "\n", secondSpan));
        buyProButton.setVisibility(View.GONE);
        buyProButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseManager.forActivity(MainActivity.this).startPurchase(MainActivity.this);
                drawerLayout.closeDrawers();
            }
        });

        // Starts blank until updateFreeSpace receives a value.
        freeSpaceButton = findViewById(R.id.freeSpaceButton);
        freeSpaceButton.setText("");
        freeSpaceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new SessionStatisticsDialog().show(getSupportFragmentManager(), null);
                drawerLayout.closeDrawers();
            }
        });
    }

    /**
     * layoutChanged is true only from the layout spinner. With no active account there is no list
     * fragment, and the call does nothing.
     */
    private void refreshTorrentList(boolean layoutChanged) {
        if (torrentListFragment != null) {
            torrentListFragment.filterBySearch(layoutChanged);
        }
    }

    /**
     * Both description resource ids are 0, and the open and closed callbacks are overridden to do
     * nothing. The toggle is still registered as the drawer listener and handles the home button
     * in onOptionsItemSelected.
     */
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Both drawer callbacks are overridden to do nothing.
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
            @Override
            public void onDrawerClosed(View view) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Returns early when the state is unchanged. Example: null (state not yet known) hides the
     * button, false shows it and true hides it.
     */
    private void updateProButton(Boolean isPurchased) {
        if (lastProState == isPurchased)
            return;
        lastProState = isPurchased;
        if ((lastProState != null) && !lastProState) {
            buyProButton.setVisibility(View.VISIBLE);
        } else {
            buyProButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called with the fragment's current torrents, or with null to clear the counts. Each helper
     * rebuilds its entries and calls notifyDataSetChanged.
     */
    public void updateFilterCounts(List<Torrent> torrents) {
        updateFilterSpinner(torrents);
        updateTrackerSpinner(torrents);
        updateLocationSpinner(torrents);
    }

    /**
     * Null clears the label. Otherwise the size and its unit from TransferFormatter fill the
     * drawer_free_space_prefix format string.
     */
    public void updateFreeSpace(Long freeSpace) {
        if (freeSpace != null) {
            freeSpaceButton.setText(
                    String.format(getString(R.string.drawer_free_space_prefix),
                            TransferFormatter.formatSize(freeSpace, true)+" "+ TransferFormatter.sizeUnit(freeSpace)));
        } else {
            freeSpaceButton.setText("");
        }
    }

    /**
     * Each Filter gets its own copy of the torrents, and its count is the copy's size after
     * filterByState. Counts follow Filter.values() order, matching the spinner positions, and null
     * torrents leave the counts null.
     */
    private void updateFilterSpinner(List<Torrent> torrents) {
        List<Integer> filterCounts = null;
        if (torrents != null) {
            filterCounts = new ArrayList<Integer>();
            for (Filter filter : Filter.values()) {
                List<Torrent> filteredTorrents = new ArrayList<Torrent>(torrents);
                TorrentUtils.getInstance().filterByState(filteredTorrents, filter);
                filterCounts.add(filteredTorrents.size());
            }
        }
        filterAdapter.setNumbers(filterCounts);
        filterAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds trackerNames in place. Example: three torrents yielding hosts [a, b] give names
     * [all, a, b] and counts [3, torrents on a, torrents on b], so the first count is always the
     * whole list. With null torrents only the "all" entry remains and the counts are null.
     */
    private void updateTrackerSpinner(List<Torrent> torrents) {
        trackerNames.clear();
        trackerNames.add(getString(R.string.drawer_spinner_tracker_all));
        List<Integer> trackerCounts = null;
        if (torrents != null) {
            List<String> trackerHosts = TorrentUtils.getInstance().getAllTrackerHosts(torrents);
            trackerNames.addAll(trackerHosts);

            trackerCounts = new ArrayList<Integer>();
            trackerCounts.add(torrents.size());
            for (String trackerHost : trackerHosts) {
                List<Torrent> filteredTorrents = new ArrayList<Torrent>(torrents);
                TorrentUtils.getInstance().filterByTracker(filteredTorrents, trackerHost);
                trackerCounts.add(filteredTorrents.size());
            }
        }
        trackerAdapter.setNumbers(trackerCounts);
        trackerAdapter.notifyDataSetChanged();
    }

    /**
     * Works like the tracker update, with full directory paths as names and the whole-list count
     * first. The display names are then recomputed by PathUtils.stripCommonPrefix over all of
     * locationNames, including the "all" entry. The listener still reads the full path at the same
     * position.
     */
    private void updateLocationSpinner(List<Torrent> torrents) {
        locationNames.clear();
        locationNames.add(getString(R.string.drawer_spinner_location_all));
        List<Integer> locationCounts = null;
        if (torrents != null) {
            List<String> locations = TorrentUtils.getInstance().getDownloadDirs(torrents);
            locationNames.addAll(locations);

            locationCounts = new ArrayList<Integer>();
            locationCounts.add(torrents.size());
            for (String location : locations) {
                List<Torrent> filteredTorrents = new ArrayList<Torrent>(torrents);
                TorrentUtils.getInstance().filterByDownloadDir(filteredTorrents, location);
                locationCounts.add(filteredTorrents.size());
            }
        }
        locationDisplayNames.clear();
        locationDisplayNames.addAll(PathUtils.stripCommonPrefix(locationNames));
        locationAdapter.setNumbers(locationCounts);
        locationAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the static flag so that the next onResume of a MainActivity with an active account
     * replaces the list fragment with a new one.
     */
    public static void resetFragmentOnResume() {
        fragmentResetRequested = true;
    }
}
