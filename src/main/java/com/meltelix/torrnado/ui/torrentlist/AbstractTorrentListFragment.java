/*
 * Builds the torrent list's options menu across the activity's action-bar toolbar and this
 * fragment's own bottom toolbar, and keeps those items in step with the loaded torrents, speed
 * limits and view state. Subclasses supply data through setTorrents, setSpeedLimits, setState and
 * showSpeedLoading, and each of these ends in refreshUi. refreshUi either updates the already
 * built items in place or asks the activity to rebuild the menu. The search action view writes its
 * text into the shared AppState query and then calls the subclass's filterBySearch. Text typed
 * into an open search survives a configuration change through pendingQuery, and clicks on the
 * bottom toolbar go to the same onOptionsItemSelected as action-bar items.
 */
package com.meltelix.torrnado.ui.torrentlist;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.SpeedLimits;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.ui.ViewState;
import com.meltelix.torrnado.ui.helper.TransferFormatter;
import com.meltelix.torrnado.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

abstract class AbstractTorrentListFragment extends Fragment
{
    /**
     * Starts as LOADING, so updateMenuVisibility hides every item until a subclass calls setState
     * with another value.
     */
    private ViewState state = ViewState.LOADING;
    /**
     * Starts empty so updateTitles can run before the first setTorrents. setTorrents then stores
     * the caller's list reference.
     */
    private List<Torrent> torrents = new ArrayList<Torrent>();
    /**
     * Stays null until setSpeedLimits is called. While it is null, updateAltSpeedIcon leaves the
     * icon as it is, and null is what the title formatters receive.
     */
    private SpeedLimits speedLimits;
    /**
     * Set by showSpeedLoading and cleared by setSpeedLimits. While it is true, the alt-speed item
     * shows a loading layout as its action view.
     */
    private boolean altSpeedLoading;
    /**
     * Never reset to false. Once the menu is built, refreshUi updates the existing items in place
     * instead of calling getActivity().supportInvalidateOptionsMenu().
     */
    private boolean menuCreated;
    /**
     * Written in onConfigurationChanged and read once by the next onCreateOptionsMenu, which sets
     * it back to null.
     */
    private String pendingQuery;
    /**
     * Assigned in onViewCreated. onCreateOptionsMenu reads its menu, so the view must already
     * exist when the menu is built.
     */
    private Toolbar bottomToolbar;
    /**
     * Null when the activity layout has no drawer. The search expand and collapse listeners skip
     * drawer locking in that case.
     */
    private DrawerLayout drawerLayout;
    /**
     * Null unless the active account's client type supports alternative speed, and every use
     * checks for null.
     */
    private MenuItem altSpeedMenuItem;
    private MenuItem speedMenuItem;
    private MenuItem summaryMenuItem;
    private MenuItem refreshMenuItem;
    private MenuItem pauseAllMenuItem;
    private MenuItem startAllMenuItem;
    /**
     * Null until the first menu build, which is why handleBackPress and onConfigurationChanged
     * check it.
     */
    private MenuItem searchMenuItem;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        drawerLayout = getActivity().findViewById(R.id.drawer_layout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        // keep the query so the search can be restored when the menu is rebuilt
        if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            pendingQuery = searchView.getQuery().toString();
        }

        // Makes onCreateOptionsMenu run again, so the items are re-placed for the new
        // screen_is_narrow value and the saved query is reapplied.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment layout must contain a view with id bottomToolbar.
        bottomToolbar = view.findViewById(R.id.bottomToolbar);

        // Clicks on bottom toolbar items are passed to this fragment's onOptionsItemSelected(MenuItem).
        bottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return AbstractTorrentListFragment.this.onOptionsItemSelected(item);
            }
        });
    }

    @Override
    public final void onCreateOptionsMenu(Menu ignored, MenuInflater inflater) {
        super.onCreateOptionsMenu(ignored, inflater);

        Menu menu = ((Toolbar) getActivity().findViewById(R.id.actionbarToolbar)).getMenu();
        Menu compactMenu = bottomToolbar.getMenu();

        // On a narrow screen, only the bottom toolbar menu is cleared. Alt speed, speed, summary
        // and search then go there, while refresh, pause all and start all go to the action bar.
        // On a wide screen, all of them go to the action bar.
        if (getResources().getBoolean(R.bool.screen_is_narrow)) {
            compactMenu.clear();
            bottomToolbar.setVisibility(View.VISIBLE);
        } else {
            bottomToolbar.setVisibility(View.GONE);
            // without the bottom toolbar these items go to the action bar
            compactMenu = menu;
        }

        // Expects an active account to be set in AppState.
        Account account = AppState.getInstance().getActiveAccount();
        if (account.clientType.supportsAlternativeSpeed) {
            altSpeedMenuItem = compactMenu.add(Menu.NONE, 0, Menu.NONE,
                    R.string.menu_alt_speed).setIcon(R.drawable.ic_action_alt_speed_off);
            MenuItemCompat.setShowAsAction(altSpeedMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // Orders 1, 2 and 3 place speed before summary before search. The alt-speed item uses
        // Menu.NONE, so it comes first. The titles start empty and are filled in by updateTitles.
        speedMenuItem = compactMenu.add(Menu.NONE, 2, 1, "");
        MenuItemCompat.setShowAsAction(speedMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        summaryMenuItem = compactMenu.add(Menu.NONE, 1, 2, "");
        MenuItemCompat.setShowAsAction(summaryMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        // COLLAPSE_ACTION_VIEW lets the item expand into its search view, and that expansion fires
        // the expand and collapse listener below.
        searchMenuItem = compactMenu.add(Menu.NONE, 3, 3, R.string.menu_search).setIcon(R.drawable.ic_action_search);
        MenuItemCompat.setShowAsAction(searchMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        ContextThemeWrapper searchViewContextWrapper = new ContextThemeWrapper(getActivity(), R.style.SearchViewThemeContextWrapper);
        final SearchView searchView = new SearchView(searchViewContextWrapper);
        searchView.setQueryHint(getText(R.string.search_hint));
        MenuItemCompat.setActionView(searchMenuItem, searchView);

        // these items always stay in the action bar
        refreshMenuItem = menu.add(Menu.NONE, 4, account.clientType.supportsAlternativeSpeed ? 4 : Menu.NONE, R.string.menu_refresh)
                .setIcon(R.drawable.ic_action_synch);
        // With alt speed supported, refresh goes to the overflow at order 4. Otherwise it is shown
        // in the bar if there is room.
        MenuItemCompat.setShowAsAction(refreshMenuItem, account.clientType.supportsAlternativeSpeed ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        pauseAllMenuItem = menu.add(Menu.NONE, 5, 5, R.string.menu_pause_all);
        MenuItemCompat.setShowAsAction(pauseAllMenuItem, MenuItem.SHOW_AS_ACTION_NEVER);
        startAllMenuItem = menu.add(Menu.NONE, 6, 6, R.string.menu_start_all);
        MenuItemCompat.setShowAsAction(startAllMenuItem, MenuItem.SHOW_AS_ACTION_NEVER);

        // On losing focus, MenuItemCompat.collapseActionView is called only when AppState holds no query, so a search with text
        // is left as it is.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (AppState.getInstance().getSearchQuery() == null) {
                        MenuItemCompat.collapseActionView(searchMenuItem);
                    }
                }
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // the search view is expanded: hide the other items
                speedMenuItem.setVisible(false);
                summaryMenuItem.setVisible(false);
                if (altSpeedMenuItem != null) {
                    altSpeedMenuItem.setVisible(false);
                }
                refreshMenuItem.setVisible(false);
                pauseAllMenuItem.setVisible(false);
                startAllMenuItem.setVisible(false);

                // While searching, the drawer is locked closed and the activity's menu is blocked.
                // The collapse listener undoes both.
                if (drawerLayout != null) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    ((MainActivity)getActivity()).setMenuBlocked(true);
                }

                // Returning true lets the expansion go ahead.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // In ERROR state the items stay hidden after collapse, matching
                // updateMenuVisibility.
                if (state != ViewState.ERROR) {
                    setMenuItemsVisible(true);
                }

                if (drawerLayout != null) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    ((MainActivity)getActivity()).setMenuBlocked(false);
                }

                // clear the search and show the whole list again
                AppState.getInstance().setSearchQuery(null);
                filterBySearch(false);
                return true;
            }

        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // we don't use this, but we need to satisfy the interface
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Runs on every text change. Clearing the field stores an empty string, not null,
                // so the focus listener will still not collapse the view. For example, typing "ub"
                // and then deleting it leaves "" in AppState.
                AppState.getInstance().setSearchQuery(query);
                filterBySearch(false);
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });

        // Expanding first attaches the search view and lets the expand listener hide the other
        // items. setQuery then fires onQueryTextChange, which stores the query and filters the
        // list. clearFocus triggers the focus listener, but the stored query is not null, so the
        // view stays open.
        if (pendingQuery != null) {
            MenuItemCompat.expandActionView(searchMenuItem);
            searchView.setQuery(pendingQuery, true);
            searchView.clearFocus();
            pendingQuery = null;
        }

        // Applies the current field values to the freshly added items. menuCreated is set only
        // after this, so later refreshUi calls update these items in place.
        updateTitles();
        updateMenuVisibility();
        updateAltSpeedIcon();
        menuCreated = true;
    }

    /**
     * Only the alt-speed item is null-checked; the others must already have been created by
     * onCreateOptionsMenu.
     */
    private void setMenuItemsVisible(boolean visible) {
        searchMenuItem.setVisible(visible);
        speedMenuItem.setVisible(visible);
        summaryMenuItem.setVisible(visible);
        if (altSpeedMenuItem != null) {
            altSpeedMenuItem.setVisible(visible);
        }
        refreshMenuItem.setVisible(visible);
        pauseAllMenuItem.setVisible(visible);
        startAllMenuItem.setVisible(visible);
    }

    /**
     * Collapses the search view if it is expanded.
     * @return true if the back press was not handled here
     */
    public boolean handleBackPress() {
        // collapse the search view if it is open
        if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
            // Collapsing fires onMenuItemActionCollapse, which clears the query and refilters the
            // list.
            MenuItemCompat.collapseActionView(searchMenuItem);
            return false;
        } else {
            return true;
        }
    }

    /**
     * The icon changes only once limits are known. setActionView with null removes the loading
     * layout so the icon shows again.
     */
    private void updateAltSpeedIcon() {
        if (altSpeedMenuItem != null) {
            if (speedLimits != null) {
                if (speedLimits.isAlternativeLimitActive) {
                    altSpeedMenuItem.setIcon(R.drawable.ic_action_alt_speed_on);
                } else {
                    altSpeedMenuItem.setIcon(R.drawable.ic_action_alt_speed_off);
                }
            }

            if (altSpeedLoading) {
                MenuItemCompat.setActionView(altSpeedMenuItem, R.layout.layout_alt_speed_menu_loading);
            } else {
                MenuItemCompat.setActionView(altSpeedMenuItem, null);
            }
        }
    }

    private void updateTitles() {
        // The summary item gets the upload figures and the speed item gets the download figures.
        summaryMenuItem.setTitle(TransferFormatter.uploadSummary(torrents, speedLimits));
        speedMenuItem.setTitle(TransferFormatter.downloadSummary(torrents, speedLimits));
    }

    private void updateMenuVisibility() {
        // Three cases: LOADING or ERROR hides everything, an expanded search keeps only the search
        // item, and any other state shows all items.
        if (state == ViewState.ERROR || state == ViewState.LOADING) {
            setMenuItemsVisible(false);
        } else if (MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
            searchMenuItem.setVisible(true);
            speedMenuItem.setVisible(false);
            summaryMenuItem.setVisible(false);
            if (altSpeedMenuItem != null) {
                altSpeedMenuItem.setVisible(false);
            }
            refreshMenuItem.setVisible(false);
            pauseAllMenuItem.setVisible(false);
            startAllMenuItem.setVisible(false);
        } else {
            setMenuItemsVisible(true);
        }

        // Blanks the titles so stale figures are gone until the next updateTitles call.
        if (state == ViewState.ERROR) {
            speedMenuItem.setTitle("");
            summaryMenuItem.setTitle("");
        }
    }

    /**
     * Called after each query change and on search collapse. This class always passes false.
     */
    public abstract void filterBySearch(boolean invalidating);

    protected void showSpeedLoading() {
        altSpeedLoading = true;
        refreshUi();
    }

    protected void setTorrents(List<Torrent> torrents) {
        this.torrents = torrents;
        refreshUi();
    }

    protected void setSpeedLimits(SpeedLimits speedLimits) {
        this.speedLimits = speedLimits;
        altSpeedLoading = false;
        refreshUi();
    }

    protected void setState(ViewState state) {
        // Setting the same state twice does nothing.
        if (this.state != state) {
            this.state = state;
            refreshUi();
        }
    }

    /**
     * Before the menu exists, getActivity().supportInvalidateOptionsMenu() is called instead. The new field values are applied when the
     * menu callback runs.
     */
    private void refreshUi() {
        // After the first build, these three steps run in the same order as at the end of
        // onCreateOptionsMenu.
        if (menuCreated) {
            updateTitles();
            updateMenuVisibility();
            updateAltSpeedIcon();
        } else {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    protected ViewState getState() {
        return state;
    }
}
