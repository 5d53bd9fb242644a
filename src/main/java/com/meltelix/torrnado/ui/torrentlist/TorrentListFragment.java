/*
 * Shows the torrents of the active account in a list and keeps it current by polling the server on
 * three separate Handler loops: one for the torrent list, one for speed limits and one for free
 * space. The loops live only between onResume and onPause. In each loop, a refresh method starts a
 * task if none is running, and the task's handleResult updates the UI and calls a schedule method,
 * which posts the next refresh after the configured interval, or after 3000 ms following a forced
 * refresh. torrents holds the full server list, and updateListContents filters and sorts it into
 * displayedTorrents, which the adapter shows. The ViewState decides which of the list, progress,
 * empty or error views is visible. Long-press selection opens a contextual action mode whose items
 * start action or delete tasks, and each of those tasks forces an immediate refresh.
 */
package com.meltelix.torrnado.ui.torrentlist;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.b.a.a.SelectableAdapter;
import com.app.log.Logger;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.Filter;
import com.meltelix.torrnado.bo.ServerSettings;
import com.meltelix.torrnado.bo.SortingDirection;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.bo.TorrentAction;
import com.meltelix.torrnado.bo.TorrentStatus;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.TorrentUtils;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;
import com.meltelix.torrnado.task.AlternativeSpeedTask;
import com.meltelix.torrnado.task.FetchLongTask;
import com.meltelix.torrnado.task.ListTorrentsTask;
import com.meltelix.torrnado.task.RemoveTorrentsTask;
import com.meltelix.torrnado.task.ServerSettingsTask;
import com.meltelix.torrnado.task.TorrentActionTask;
import com.meltelix.torrnado.ui.TorrentDeleteDialog;
import com.meltelix.torrnado.ui.ViewState;
import com.meltelix.torrnado.ui.helper.CenteredToast;
import com.meltelix.torrnado.ui.helper.ErrorHandler;
import com.meltelix.torrnado.ui.helper.ViewCrossFader;
import com.meltelix.torrnado.ui.main.MainActivity;
import com.meltelix.torrnado.ui.torrentdetail.TorrentDetailsActivity;
import com.meltelix.torrnado.ui.torrentlist.a.CompactTorrentAdapter;
import com.meltelix.torrnado.ui.torrentlist.a.DetailedTorrentAdapter;
import com.meltelix.torrnado.ui.torrentlist.a.ColorblindTorrentAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class TorrentListFragment extends AbstractTorrentListFragment implements ActionMode.Callback, SelectableAdapter.SelectionListener<Torrent> {

    /**
     * Null whenever the fragment is paused; the refresh and schedule methods check this to decide
     * whether to do anything, and the same holds for the other two handlers.
     */
    private Handler torrentHandler;
    /**
     * Non-null only while the contextual selection menu is open; item clicks toggle selection
     * instead of opening details while it is set.
     */
    private ActionMode actionMode;
    /**
     * Set by a forced refresh and consumed by the next scheduleTorrentRefresh, which then waits
     * 3000 ms instead of the configured interval.
     */
    private boolean fastTorrentRefresh;
    private boolean fastSpeedLimitsRefresh;
    private FreeSpaceTask freeSpaceTask;
    private Handler freeSpaceHandler;
    private SpeedLimitsTask speedLimitsTask;
    private Handler speedLimitsHandler;
    private TorrentsLoadTask torrentsTask;
    private SelectableAdapter<Torrent> adapter;

    private ListView listView;

    private View progressView;
    private View noItemsView;
    private ViewGroup errorView;

    private View actionBarProgressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place
     * rather than replaced; replacing it would leave the adapter showing the old list.
     */
    private List<Torrent> displayedTorrents;
    /**
     * Full list from the last successful load, before any filter or search; reset to an empty list
     * on a load error.
     */
    private List<Torrent> torrents;

    /**
     * Initializes the views and the subtitle, and adds an onRefresh listener to the SwipeRefreshLayout
     *
     * @param inflater  LayoutInflater to inflate
     * @param container container ViewGroup
     * @param savedInfo Previously saved info
     * @return View to display
     */
    @Override
    public synchronized View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInfo) {
        View view = inflater.inflate(R.layout.fragment_torrent_list, container, false);
        // initViews must run first: it sets the LOADING state, so updateSubtitle clears the
        // subtitle, and it creates the lists and the swipe layout used afterwards.
        initViews(view);
        updateSubtitle();
        setupSwipeRefresh();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInfo) {
        super.onActivityCreated(savedInfo);

        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).updateFilterCounts(torrents);
        actionBarProgressBar = getActivity().findViewById(R.id.actionBarProgressBar);
    }

    private void initViews(View view) {
        setState(ViewState.LOADING);
        listView = view.findViewById(R.id.listView);
        listView.setVisibility(View.GONE);
        progressView = view.findViewById(R.id.progressContainer);
        progressView.setVisibility(View.VISIBLE);
        noItemsView = view.findViewById(R.id.noItemsContainer);
        noItemsView.setVisibility(View.GONE);
        errorView = view.findViewById(R.id.errorContainer);
        errorView.setVisibility(View.GONE);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        torrents = new ArrayList<>();
        displayedTorrents = new ArrayList<>();
        setupAdapter();

        // Positions index displayedTorrents because the adapter is built on that list, so the
        // clicked row maps directly to the torrent passed to the details screen.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (actionMode != null) {
                    adapter.setPositionSelected(position, !adapter.isPositionSelected(position));
                } else {
                    Intent i = new Intent(getActivity(), TorrentDetailsActivity.class);
                    i.putExtra("TORRENT_EXTRA_KEY", displayedTorrents.get(position));
                    ActivityOptionsCompat options =
                            ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivity(getActivity(), i, options.toBundle());
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A long press only toggles selection; opening the action mode happens in
                // onSelectionChanged when the selection becomes non-empty.
                adapter.setPositionSelected(position, !adapter.isPositionSelected(position));
                return true;
            }
        });
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAll();
            }
        });
    }

    private void setupAdapter() {
        // The torrent list layout picks the row layout: 0 is standard, 1 compact, 2 detailed. All
        // three adapters share displayedTorrents.
        switch (AppState.getInstance().getTorrentListLayout()) {
            case 0:
                adapter = new ColorblindTorrentAdapter(displayedTorrents, this);
                break;
            case 1:
                adapter = new CompactTorrentAdapter(displayedTorrents, this);
                break;
            case 2:
                adapter = new DetailedTorrentAdapter(displayedTorrents, this);
                break;
            default:
                break;
        }
        // The fragment is both the adapter's selection listener and its second constructor
        // argument, so selection changes come back to onSelectionChanged.
        adapter.setSelectionListener(this);
        listView.setAdapter(adapter);
    }

    public void refreshAll() {
        // Nothing is fetched without an active account, which also keeps the three loops idle
        // until one exists.
        AppState state = AppState.getInstance();
        if (state.getActiveAccount() != null) {
            refreshSpeedLimits();
            refreshTorrents();
            refreshFreeSpace();
        }
    }

    private void refreshFreeSpace() {
        // Removing the pending callbacks drops any scheduled run so that loops are never doubled.
        // If a task is still running, no new one starts; that task's handleResult will schedule
        // the next run.
        if (freeSpaceHandler != null) {
            freeSpaceHandler.removeCallbacksAndMessages(null);
            if (freeSpaceTask == null || freeSpaceTask.getStatus() == AsyncTask.Status.FINISHED) {
                freeSpaceTask = (FreeSpaceTask) new FreeSpaceTask(this).executeAsync();
            }
        }
    }

    private void refreshTorrents() {
        if (torrentHandler != null) {
            torrentHandler.removeCallbacksAndMessages(null);
            if (torrentsTask == null || torrentsTask.getStatus() == AsyncTask.Status.FINISHED) {
                torrentsTask = (TorrentsLoadTask) new TorrentsLoadTask(this).executeAsync();
            }
        }
    }

    /**
     * Unlike refreshTorrents, this cancels a running load instead of waiting for it; the cancelled
     * task skips its handleResult body, so only the new task reschedules.
     */
    public void forceRefreshTorrents() {
        if (torrentHandler != null) {
            torrentHandler.removeCallbacksAndMessages(null);
            fastTorrentRefresh = true;

            if (torrentsTask != null) {
                torrentsTask.cancel(true);
            }

            torrentsTask = (TorrentsLoadTask) new TorrentsLoadTask(this).executeAsync();
        }
    }

    private void refreshSpeedLimits() {
        if (speedLimitsHandler != null) {
            speedLimitsHandler.removeCallbacksAndMessages(null);
            if (speedLimitsTask == null || speedLimitsTask.getStatus() == AsyncTask.Status.FINISHED) {
                speedLimitsTask = (SpeedLimitsTask) new SpeedLimitsTask(this).executeAsync();
            }
        }
    }

    /**
     * This does the same for speed limits as forceRefreshTorrents does for torrents: it cancels any
     * running task, starts a new one and arms the 3000 ms follow-up.
     */
    public void forceRefreshSpeedLimits() {
        if (speedLimitsHandler != null) {
            speedLimitsHandler.removeCallbacksAndMessages(null);
            fastSpeedLimitsRefresh = true;
            if (speedLimitsTask != null) {
                speedLimitsTask.cancel(true);
            }
            speedLimitsTask = (SpeedLimitsTask) new SpeedLimitsTask(this).executeAsync();
        }
    }

    /**
     * With an interval of 10, for example, the next load is posted 10 * 1000 = 10000 ms later;
     * after a forced refresh it is 3000 ms once, then back to the interval.
     */
    private void scheduleTorrentRefresh() {
        if (torrentHandler != null) {
            long delay;
            if (fastTorrentRefresh) {
                delay = 3000;
                fastTorrentRefresh = false;
            } else {
                delay = AppState.getInstance().getRefreshInterval() * 1000;
            }

            torrentHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshTorrents();
                }
            }, delay);
        }
    }

    private void scheduleSpeedLimitsRefresh() {
        // Here the fast flag is consumed before the handler is checked, so it is cleared even
        // while paused, whereas the torrent version keeps the flag in that case.
        long delay;
        if (fastSpeedLimitsRefresh) {
            delay = 3000;
            fastSpeedLimitsRefresh = false;
        } else {
            delay = AppState.getInstance().getRefreshInterval() * 1000;
        }
        if (speedLimitsHandler != null) {
            speedLimitsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshSpeedLimits();
                }
            }, delay);
        }
    }

    /**
     * Free space has no forced mode, so it always waits the configured interval.
     */
    private void scheduleFreeSpaceRefresh() {
        long delay = AppState.getInstance().getRefreshInterval() * 1000;
        if (freeSpaceHandler != null) {
            freeSpaceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshFreeSpace();
                }
            }, delay);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The handlers are recreated on each resume, on the main thread, because onPause discards
        // them; refreshAll then restarts all three loops.
        torrentHandler = new Handler();
        speedLimitsHandler = new Handler();
        freeSpaceHandler = new Handler();
        refreshAll();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling and nulling each task makes its handleResult skip rescheduling, and the null
        // lets the next refresh start a fresh task.
        if (torrentsTask != null) {
            torrentsTask.cancel(true);
            torrentsTask = null;
        }
        if (speedLimitsTask != null) {
            speedLimitsTask.cancel(true);
            speedLimitsTask = null;
        }
        if (freeSpaceTask != null) {
            freeSpaceTask.cancel(true);
            freeSpaceTask = null;
        }
        swipeRefreshLayout.setRefreshing(false);

        // Pending posts are removed before the handlers are nulled; afterwards any late refresh or
        // schedule call sees a null handler and does nothing.
        torrentHandler.removeCallbacksAndMessages(null);
        speedLimitsHandler.removeCallbacksAndMessages(null);
        freeSpaceHandler.removeCallbacksAndMessages(null);
        torrentHandler = null;
        speedLimitsHandler = null;
        freeSpaceHandler = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;

        switch (item.getItemId()) {
            // Case 0 toggles alternative speed on the server; its task shows the speed loading
            // state and forces a speed and torrent refresh when done.
            case 0:
                new ToggleAltSpeedTask().executeAsync();
                processed = true;
                break;
            case 1:
            case 2:
                new SpeedSettingsDialogFragment().show(getActivity().getSupportFragmentManager(), null);
                processed = true;
                break;
            case 4:
                refreshAll();
                processed = true;
                break;
            case 5:
                // The pause action is given null instead of a torrent collection.
                new RunTorrentActionTask(this, TorrentAction.PAUSE, null).executeAsync();
                processed = true;
                break;
            case 6:
                // Paused torrents are collected from the full list, not the displayed one, so
                // current filters and search do not narrow this start; with none paused, an empty
                // list is passed.
                List<Torrent> inactiveTorrents = new ArrayList<Torrent>();
                for (Torrent t : torrents) {
                    if (t.status == TorrentStatus.PAUSED) {
                        inactiveTorrents.add(t);
                    }
                }
                new RunTorrentActionTask(this, TorrentAction.START, inactiveTorrents).executeAsync();
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    // action mode

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getActivity().getMenuInflater().inflate(R.menu.torrentlist_select_actionmode, menu);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework that the menu was not changed here.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                // For delete, the action mode stays open until the user confirms in the dialog;
                // cancelling the dialog keeps the selection.
                new TorrentDeleteDialog(getActivity(), adapter.getSelectedItems(), new TorrentDeleteDialog.DeleteConfirmListener() {
                    @Override
                    public void onDeleteConfirmed(Collection<Torrent> torrents, boolean deleteLocalData) {
                        new DeleteTorrentsTask(TorrentListFragment.this, torrents, deleteLocalData).executeAsync();
                        finishActionMode();
                    }
                }).showDeleteConfirmDialog();
                break;
            case R.id.menu_pause:
                // The selected items are read before finishActionMode, because finishing the mode
                // clears the adapter's selection through onDestroyActionMode.
                new RunTorrentActionTask(this, TorrentAction.PAUSE, adapter.getSelectedItems()).executeAsync();
                finishActionMode();
                break;
            case R.id.menu_start:
                new RunTorrentActionTask(this, TorrentAction.START, adapter.getSelectedItems()).executeAsync();
                finishActionMode();
                break;
            case R.id.menu_startnow:
                new RunTorrentActionTask(this, TorrentAction.START_NOW, adapter.getSelectedItems()).executeAsync();
                finishActionMode();
                break;
            case R.id.menu_verify:
                new RunTorrentActionTask(this, TorrentAction.VERIFY, adapter.getSelectedItems()).executeAsync();
                finishActionMode();
                break;
            case R.id.menu_reannounce:
                new RunTorrentActionTask(this, TorrentAction.REANNOUNCE, adapter.getSelectedItems()).executeAsync();
                finishActionMode();
                break;
            case R.id.menu_select_all:
                // Select all keeps the action mode open; the adapter reports the larger selection
                // through onSelectionChanged, which updates the title.
                adapter.selectAll();
                break;
        }
        // Every item, including unknown ones, is reported as handled.
        return true;
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // actionMode is cleared before clearSelection, so if the listener then fires with an empty
        // set, finishActionMode finds no mode and does not finish it twice.
        if (actionMode != null) {
            actionMode = null;
            adapter.clearSelection();
        }
    }

    // selection

    @Override
    public void onSelectionChanged(Set<Torrent> selectedTorrents, List<Torrent> allItems) {
        // An empty selection closes the mode. Otherwise the mode is started lazily on the first
        // selection and titled with the count, for example "3" for three selected torrents.
        if (selectedTorrents.size() == 0) {
            finishActionMode();
        } else {
            if (actionMode == null) {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
            }
            actionMode.setTitle(String.valueOf(selectedTorrents.size()));
        }
    }

    @Override
    public synchronized void filterBySearch(boolean forceUpdate) {
        // The adapter is null before the views exist, so a search or filter change arriving that
        // early is ignored.
        if (adapter == null) {
            return;
        }

        updateListContents();
        updateSubtitle();
        if (forceUpdate) {
            // A forced update rebuilds the adapter, which also picks up a changed list layout;
            // otherwise the list just scrolls back to the top.
            setupAdapter();
        } else {
            listView.setSelection(0);
        }
        // Only the EMPTY and LOADED views are swapped here; in LOADING or ERROR the visible view
        // is left to the load task.
        if (getState() == ViewState.EMPTY && displayedTorrents.size() > 0) {
            ViewCrossFader.crossFade(listView, noItemsView);
            setState(ViewState.LOADED);
        } else if (getState() == ViewState.LOADED && displayedTorrents.size() == 0) {
            ViewCrossFader.crossFade(noItemsView, listView);
            setState(ViewState.EMPTY);
        }
    }

    private void updateListContents() {
        // The selection is captured before the list is rebuilt so that it can be restored
        // afterwards.
        Set<Torrent> selection = adapter.getSelectedItems();

        displayedTorrents.clear();
        displayedTorrents.addAll(torrents);

        AppState appState = AppState.getInstance();

        // While a search query is set, the state, tracker and location filters are skipped, so the
        // search covers all torrents; the name filter and sorting run in both cases.
        if (appState.getSearchQuery() == null) {
            TorrentUtils.getInstance().filterByState(displayedTorrents, appState.getFilter());
            TorrentUtils.getInstance().filterByTracker(displayedTorrents, appState.getTrackerFilter());
            TorrentUtils.getInstance().filterByDownloadDir(displayedTorrents, appState.getLocationFilter());
        }
        TorrentUtils.getInstance().filterByName(displayedTorrents, appState.getSearchQuery());
        TorrentUtils.getInstance().sortTorrents(displayedTorrents, appState.getSortingOrder(), appState.getSortingDirection());

        // Selected torrents that are no longer displayed are dropped; for example, with A and B
        // selected and B filtered out, the selection becomes just A.
        selection.retainAll(displayedTorrents);
        adapter.replaceSelection(selection);
    }

    private void updateSubtitle() {
        AppState state = AppState.getInstance();
        Account account = state.getActiveAccount();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The active account is dereferenced without a check, so this runs only where an account
        // is expected to exist.
        actionBar.setTitle(account.name);

        if (getState() == ViewState.LOADING || getState() == ViewState.ERROR) {
            actionBar.setSubtitle("");
        } else if (state.getSearchQuery() != null) {
            // In search mode the title carries the total count, for example "Home - 42", while the
            // subtitle shows how many matched.
            actionBar.setTitle(account.name + " - " + torrents.size());
            actionBar.setSubtitle(
                    String.format(getString(R.string.subtitle_text_search), displayedTorrents.size()));
        } else if (state.getTrackerFilter() != null || state.getLocationFilter() != null
                || state.getFilter() != Filter.ALL) {
            // The sort order label is taken from order_array at the index given by the sorting
            // order's value, followed by the direction label.
            actionBar.setSubtitle(String.format(getString(R.string.subtitle_with_filter),
                    displayedTorrents.size(), getResources().getStringArray(R.array.order_array)[state.getSortingOrder()
                            .getValue()],
                    state.getSortingDirection() == SortingDirection.ASC ? getString(R.string.direction_asc)
                            : getString(R.string.direction_desc)));
        } else {
            actionBar.setSubtitle(String.format(getString(R.string.subtitle), displayedTorrents.size(),
                    getResources().getStringArray(R.array.order_array)[state.getSortingOrder().getValue()],
                    state.getSortingDirection() == SortingDirection.ASC ? getString(R.string.direction_asc)
                            : getString(R.string.direction_desc)));
        }
    }

    /**
     * Returns the view shown for the current state, used as the second argument when cross-fading
     * to the view of a new state.
     */
    private View currentStateView() {
        View currentStateView = null;

        switch (getState()) {
            case LOADED:
                currentStateView = listView;
                break;
            case ERROR:
                currentStateView = errorView;
                break;
            case LOADING:
                currentStateView = progressView;
                break;
            case EMPTY:
                currentStateView = noItemsView;
                break;
        }
        return currentStateView;
    }

    // background tasks

    /**
     * Gets current free space within a separate background thread
     *
     */
    private class FreeSpaceTask extends FetchLongTask {

        public FreeSpaceTask(Fragment fragment) {
            super(fragment);
        }

        @Override
        public void handleResult(Long freeSpace) {
            // A cancelled task does nothing, not even reschedule, which is how onPause and forced
            // refreshes stop its loop.
            if (!isCancelled()) {
                try {
                    // Rethrows any failure recorded during the background work, so the UI update
                    // below runs only on success.
                    throwExceptions();
                    ((MainActivity) getActivity()).updateFreeSpace(freeSpace);
                } catch (ProcessingException | WrappedException | AuthException | ValidationException e) {
                    handleFreeSpaceError(e);
                }
                // Scheduling runs after both success and failure, so polling continues after an
                // error.
                scheduleFreeSpaceRefresh();
            }
        }

        private void handleFreeSpaceError(final Exception e) {
            Logger.verbose("Error during getting free space", e);
            ((MainActivity) getActivity()).updateFreeSpace(null);
        }
    }

    /**
     * Gets speed limits in a separate background thread
     *
     */
    private class SpeedLimitsTask extends ServerSettingsTask {

        public SpeedLimitsTask(Fragment fragment) {
            super(fragment);
        }

        @Override
        public void handleResult(ServerSettings serverSettings) {
            if (!isCancelled()) {
                try {
                    throwExceptions();
                    setSpeedLimits(serverSettings.speedLimits);
                } catch (ProcessingException | WrappedException | AuthException | ValidationException e) {
                    handleSpeedLimitsError(e);
                }
                // As with free space, the next speed limit poll is scheduled whether or not this
                // one failed.
                scheduleSpeedLimitsRefresh();
            }
        }

        private void handleSpeedLimitsError(final Exception e) {
            // Passing null clears the shown speed limits when they could not be read.
            setSpeedLimits(null);
            Logger.verbose("Error during getting speedLimits", e);
        }
    }

    /**
     * Loads torrents in a separate background thread
     *
     */
    private class TorrentsLoadTask extends ListTorrentsTask implements ErrorHandler.ErrorRetryListener {

        public TorrentsLoadTask(Fragment fragment) {
            super(fragment);
        }

        @Override
        protected void onPreExecute() {
            // The action bar spinner shows on every load. Only when coming from ERROR is the
            // progress view faded in, so the list stays visible during normal polls.
            actionBarProgressBar.setVisibility(View.VISIBLE);
            if (getState() == ViewState.ERROR && getState() != ViewState.LOADING) {
                ViewCrossFader.crossFade(progressView, currentStateView());
                setState(ViewState.LOADING);
            }
        }

        @Override
        public void handleResult(List<Torrent> result) {
            if (!isCancelled()) {
                try {
                    throwExceptions();
                    // The new list replaces the field, the filter counts and the parent's copy
                    // before updateListContents derives the displayed list from it.
                    torrents = result;
                    ((MainActivity) getActivity()).updateFilterCounts(torrents);
                    setTorrents(torrents);
                    updateListContents();
                    // For example, a first load in LOADING that yields torrents, all hidden by the
                    // current filter, moves to EMPTY and shows the no-items view.
                    if (getState() != ViewState.LOADED && displayedTorrents.size() > 0) {
                        ViewCrossFader.crossFade(listView, currentStateView());
                        setState(ViewState.LOADED);
                    } else if (getState() != ViewState.EMPTY && displayedTorrents.size() == 0) {
                        ViewCrossFader.crossFade(noItemsView, currentStateView());
                        setState(ViewState.EMPTY);
                    }
                } catch (ValidationException e) {
                    handleTorrentsError(e);
                } catch (WrappedException e) {
                    handleTorrentsError(e);
                } catch (ProcessingException e) {
                    handleTorrentsError(e);
                } catch (AuthException e) {
                    handleTorrentsError(e);
                }
                // This runs after both success and error: the subtitle reflects the new state,
                // both spinners stop and the next poll is scheduled, so a failed load retries on
                // its own.
                updateSubtitle();
                actionBarProgressBar.setVisibility(View.INVISIBLE);
                swipeRefreshLayout.setRefreshing(false);
                scheduleTorrentRefresh();
            }
        }

        private void handleTorrentsError(final Exception e) {
            // The selection refers to the list being discarded, so the action mode is closed
            // first.
            finishActionMode();
            ViewCrossFader.crossFade(errorView, currentStateView());
            setState(ViewState.ERROR);
            // The full list is emptied, but displayedTorrents keeps its contents; the ERROR state
            // keeps it hidden and makes updateSubtitle clear the subtitle.
            torrents = new ArrayList<Torrent>();
            // This task is given as the retry listener, so a retry from the error view goes to
            // onRetry.
            ErrorHandler.handle(getActivity(), e, errorView, this);
            ((MainActivity) getActivity()).updateFilterCounts(null);
        }

        @Override
        public void onRetry() {
            // Retry reloads speed limits and free space along with the torrents.
            refreshAll();
        }
    }

    /**
     * Performs torrent action in a separate background thread
     *
     */
    private class RunTorrentActionTask extends TorrentActionTask {

        public RunTorrentActionTask(Fragment fragment, TorrentAction action, Collection<Torrent> torrents) {
            super(fragment, action, torrents);
        }

        @Override
        public void handleResult(Void result) {
            // Both refreshes are forced before the result is checked, so the list and speeds
            // reload even when the action failed, and the next polls follow 3000 ms later.
            forceRefreshSpeedLimits();
            forceRefreshTorrents();

            try {
                throwExceptions();
            } catch (ProcessingException e) {
                CenteredToast.makeCenteredToast(getActivity(), R.string.torrent_action_failed, Toast.LENGTH_SHORT).show();
                Logger.info("Error during torrent action", e);
            } catch (WrappedException e) {
                CenteredToast.makeCenteredToast(getActivity(), R.string.torrent_action_failed, Toast.LENGTH_SHORT).show();
                Logger.info("Error during torrent action", e);
            } catch (AuthException e) {
                CenteredToast.makeCenteredToast(getActivity(), R.string.torrent_action_failed, Toast.LENGTH_SHORT).show();
                Logger.info("Error during torrent action", e);
            } catch (ValidationException e) {
                // Validation errors append the server's message to the shown text; the other error
                // types show only the generic failure text.
                CenteredToast.makeCenteredToast(getActivity(),
                        getString(R.string.torrent_action_server_error_message) + e.getMessage(), Toast.LENGTH_SHORT)
                        .show();
                Logger.info("Error during torrent action", e);
            }
        }
    }

    /**
     * Deletes torrents in a separate background thread
     *
     */
    private class DeleteTorrentsTask extends RemoveTorrentsTask {

        public DeleteTorrentsTask(Fragment fragment, Collection<Torrent> torrents,
                                  boolean deleteLocalData) {
            super(fragment, torrents, deleteLocalData);
        }

        @Override
        public void handleResult(Void result) {
            // As with torrent actions, both refreshes are forced whether or not the deletion
            // succeeded.
            forceRefreshSpeedLimits();
            forceRefreshTorrents();

            try {
                throwExceptions();
            } catch (ProcessingException e) {
                CenteredToast.makeCenteredToast(getActivity(), R.string.torrent_action_failed, Toast.LENGTH_SHORT).show();
                Logger.info("Error during deleting torrent", e);
            } catch (WrappedException e) {
                CenteredToast.makeCenteredToast(getActivity(), R.string.torrent_action_failed, Toast.LENGTH_SHORT).show();
                Logger.info("Error during deleting torrent", e);
            } catch (AuthException e) {
                CenteredToast.makeCenteredToast(getActivity(), R.string.torrent_action_failed, Toast.LENGTH_SHORT).show();
                Logger.info("Error during deleting torrent", e);
            } catch (ValidationException e) {
                CenteredToast.makeCenteredToast(getActivity(),
                        getString(R.string.torrent_action_server_error_message) + e.getMessage(), Toast.LENGTH_SHORT)
                        .show();
                Logger.info("Error during deleting torrent", e);
            }
        }
    }

    /**
     * Toggles alternative speed for this fragment and then reloads speeds and torrents.
     */
    private class ToggleAltSpeedTask extends AlternativeSpeedTask {

        public ToggleAltSpeedTask() {
            super(TorrentListFragment.this);
        }

        @Override
        protected void onPreExecute() {
            // The parent's preparation runs first, then the speed display switches to its loading
            // state until the forced speed refresh replaces it.
            super.onPreExecute();
            showSpeedLoading();
        }

        @Override
        public void handleResult(Void result) {
            // Refreshes are forced before errors are examined, so the speed display leaves its
            // loading state even when the toggle failed.
            forceRefreshSpeedLimits();
            forceRefreshTorrents();
            try {
                throwExceptions();
            } catch (ProcessingException e) {
                CenteredToast.makeCenteredToast(getActivity(), R.string.torrent_action_failed, Toast.LENGTH_SHORT).show();
                Logger.info("Error during switching alternative speed enabled", e);
            } catch (WrappedException e) {
                CenteredToast.makeCenteredToast(getActivity(), R.string.torrent_action_failed, Toast.LENGTH_SHORT).show();
                Logger.info("Error during switching alternative speed enabled", e);
            } catch (AuthException e) {
                CenteredToast.makeCenteredToast(getActivity(), R.string.torrent_action_failed, Toast.LENGTH_SHORT).show();
                Logger.info("Error during switching alternative speed enabled", e);
            } catch (ValidationException e) {
                CenteredToast.makeCenteredToast(getActivity(),
                        getString(R.string.torrent_action_server_error_message) + e.getMessage(), Toast.LENGTH_SHORT)
                        .show();
                Logger.info("Error during switching alternative speed enabled", e);
            }
        }
    }
}
