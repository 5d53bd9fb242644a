/*
 * Shows one torrent's details in five swipeable pages and lets the user edit its settings, file
 * choices and download location. While resumed, a LoadDetailsTask polls the details, binds every
 * registered page to them and to three shared change objects, then schedules the next poll. Saving
 * first asks each page to write its input into those objects. It then runs SaveChangesTask for
 * settings and files, followed by MoveLocationTask for the location, with polling stopped and a
 * progress dialog shown until they end. Menu actions run their tasks and trigger a quick reload,
 * and the back key asks before dropping unsaved edits.
 */
package com.meltelix.torrnado.ui.torrentdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.app.log.Logger;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.bo.TorrentAction;
import com.meltelix.torrnado.bo.TorrentChanges;
import com.meltelix.torrnado.bo.TorrentDetails;
import com.meltelix.torrnado.bo.TorrentFileChanges;
import com.meltelix.torrnado.bo.TorrentLocationChanges;
import com.meltelix.torrnado.bo.TorrentStatus;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;
import com.meltelix.torrnado.task.RemoveTorrentsTask;
import com.meltelix.torrnado.task.SettingTask;
import com.meltelix.torrnado.task.TorrentChangesTask;
import com.meltelix.torrnado.ui.BaseActivity;
import com.meltelix.torrnado.ui.TorrentDeleteDialog;
import com.meltelix.torrnado.ui.ViewState;
import com.meltelix.torrnado.ui.helper.CenteredToast;
import com.meltelix.torrnado.ui.helper.ErrorHandler;
import com.meltelix.torrnado.ui.helper.ViewCrossFader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TorrentDetailsActivity extends BaseActivity {
	/**
	 * Null until the first successful load, and again after a load returns no result; the menu
	 * actions and the settings and location checks do nothing while it is null.
	 */
	private TorrentDetails torrentDetails;
	/**
	 * Taken from the Torrent extra in onCreate and used for every load, save and move.
	 */
	private String torrentId;

	/**
	 * Cancelled by stopRefresh; a cancelled task's handleResult does nothing.
	 */
	private LoadDetailsTask loadTask;

	/**
	 * Which of the four views is shown; getStateView maps it to a view, so it must change together
	 * with each cross-fade.
	 */
	private ViewState state;

	/**
	 * Non-null only between startRefresh and stopRefresh, that is while resumed and no save or
	 * move is running; scheduleRefresh and reloadDetails do nothing while it is null.
	 */
	private Handler refreshHandler;

	/**
	 * Shared by the save and the move, so a move chained after a save reuses the dialog that is
	 * still showing.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Pending edits, passed to every bound page; hasTorrentChanges counts any non-null field here
	 * as an edit.
	 */
	private TorrentChanges torrentChanges = new TorrentChanges();
	/**
	 * A non-null downloadDir marks a pending move; a successful move clears it.
	 */
	private TorrentLocationChanges locationChanges = new TorrentLocationChanges();
	/**
	 * Non-empty means pending file edits; a successful save replaces it with an empty set.
	 */
	private HashSet<TorrentFileChanges> fileChanges = new HashSet<TorrentFileChanges>();

	private TorrentDetailsPagerAdapter pagerAdapter;
	private ViewPager viewPager;

	private View loadingView;
	private View actionBarProgress;
	private ViewGroup errorView;
	private View notFoundView;

	/**
	 * Set after a save, move, action or delete so that the next poll comes after 3000 ms;
	 * scheduleRefresh clears it.
	 */
	private boolean reloadImmediately;

	/**
	 * Pages currently resumed, in the order they registered; loads bind each one and saves call
	 * prepareSave on each one.
	 */
	private List<TorrentDetailPage> pages = new ArrayList<TorrentDetailPage>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_torrent_detail);

		setSupportActionBar(findViewById(R.id.actionbarToolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		initViews();

		// The caller must pass a Torrent under this key; without it, torrent is null and the next
		// line throws.
		Torrent torrent = (Torrent) getIntent().getSerializableExtra("TORRENT_EXTRA_KEY");
		torrentId = torrent.id;

		// Shows the passed name until the first load replaces it with the loaded one.
		getSupportActionBar().setSubtitle(torrent.name);

		state = ViewState.LOADING;
	}

	@Override
	protected void onResume() {
		super.onResume();

		startRefresh();
	}

	@Override
	protected void onPause() {
		stopRefresh();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the edits are kept; the details themselves are reloaded on resume.
		outState.putSerializable("torrentChanges", torrentChanges);
		outState.putSerializable("torrentLocationChanges", locationChanges);
		outState.putSerializable("torrentFileChanges", fileChanges);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Runs before onResume, so the first load binds pages to these restored objects.
		torrentChanges = (TorrentChanges) savedInstanceState.getSerializable("torrentChanges");
		locationChanges = (TorrentLocationChanges) savedInstanceState.getSerializable("torrentLocationChanges");
		fileChanges = (HashSet<TorrentFileChanges>) savedInstanceState.getSerializable("torrentFileChanges");
	}

	private void initViews() {
		viewPager = findViewById(R.id.viewPager);

		loadingView = findViewById(R.id.progressContainer);
		actionBarProgress = findViewById(R.id.actionBarProgressBar);
		errorView = findViewById(R.id.errorContainer);
		notFoundView = findViewById(R.id.notFoundContainer);

		// Starts on the loading view to match the LOADING state set in onCreate.
		loadingView.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		notFoundView.setVisibility(View.GONE);

		pagerAdapter = new TorrentDetailsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// getCount() returns 5, the page count, so every page stays alive and registered. Each page is
		// then bound on every load and reached by prepareSave.
		viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
	}

	/**
	 * Does nothing unless the activity is resumed, because refreshHandler is null otherwise.
	 * Pending polls are dropped so a manual reload adds no second timer, and no new task starts
	 * while one is still running. A cancelled one schedules no poll, so it does not count.
	 */
	private void reloadDetails() {
		if (refreshHandler != null) {
			refreshHandler.removeCallbacksAndMessages(null);
			if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED || loadTask.isCancelled()) {
				loadTask = new LoadDetailsTask(this, torrentId);
				loadTask.executeAsync();
			}
		}
	}

	/**
	 * Called from a page's onResume; a page resuming after a load is bound at once instead of
	 * waiting for the next poll.
	 */
	void registerPage(TorrentDetailPage page) {
		pages.add(page);

		if (torrentDetails != null) {
			page.bindDetails(torrentDetails, torrentChanges, locationChanges, fileChanges);
		}
	}

	void unregisterPage(TorrentDetailPage page) {
		pages.remove(page);
	}

	/**
	 * Each getter returns the current object; a successful save replaces torrentChanges and
	 * fileChanges with new ones.
	 */
	TorrentChanges getTorrentChanges() {
		return torrentChanges;
	}

	TorrentLocationChanges getLocationChanges() {
		return locationChanges;
	}

	HashSet<TorrentFileChanges> getFileChanges() {
		return fileChanges;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.torrent_details, menu);

		MenuItem pauseItem = menu.findItem(R.id.menu_pause);
		MenuItem startItem = menu.findItem(R.id.menu_start);
		MenuItem startNowItem = menu.findItem(R.id.menu_startnow);

		// Before the first load every item stays visible. Paused: Start shows, Pause and Start-now
		// hide. Queued to check, download or seed: Pause and Start-now show, Start hides. Any
		// other status: Pause is the only one of the three shown.
		if (torrentDetails != null) {
			if (TorrentStatus.PAUSED.equals(torrentDetails.status)) {
				pauseItem.setVisible(false);
			} else {
				startItem.setVisible(false);

				if (!TorrentStatus.QUEUED_TO_CHECK.equals(torrentDetails.status)
						&& !TorrentStatus.QUEUED_TO_DOWNLOAD.equals(torrentDetails.status)
						&& !TorrentStatus.QUEUED_TO_SEED.equals(torrentDetails.status)) {
					startNowItem.setVisible(false);
				}
			}

			// The branch above leaves Start-now visible for a paused torrent, so it is hidden
			// here.
			if (TorrentStatus.PAUSED.equals(torrentDetails.status)) {
				startNowItem.setVisible(false);
			}
		}

		return true;
	}

	/**
	 * Returns the view for the current state, which callers fade out; LOADED and any other state
	 * map to the pager.
	 */
	private View getStateView() {
		View view;

		switch (state) {
			case ERROR:
				view = errorView;
				break;
			case LOADING:
				view = loadingView;
				break;
			case NOT_FOUND:
				view = notFoundView;
				break;
			default:
				view = viewPager;
				break;
		}

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();

				return true;
			case R.id.menu_delete: {
				if (torrentDetails == null) {
					return true;
				}

				new TorrentDeleteDialog(this, torrentDetails, new TorrentDeleteDialog.DeleteConfirmListener() {
					@Override
					public void onDeleteConfirmed(Collection<Torrent> torrents, boolean includeFiles) {
						// DeleteTorrentTask closes this screen when the delete succeeds.
						new DeleteTorrentTask(TorrentDetailsActivity.this, torrents, includeFiles).executeAsync();
					}
				}).showDeleteConfirmDialog();

				return true;
			}
			case R.id.menu_save: {
				if (torrentDetails == null) {
					return true;
				}

				// Pages write their pending input into the change objects before the check below
				// reads them.
				for (TorrentDetailPage page : pages) {
					page.prepareSave();
				}

				if (hasUnsavedChanges()) {
					saveChanges(false);
				} else {
					CenteredToast.makeCenteredToast(this, R.string.torrent_detais_save_no_changes, Toast.LENGTH_SHORT)
							.show();
				}

				return true;
			}
			case R.id.menu_reload: {
				reloadDetails();

				return true;
			}
			case R.id.menu_pause: {
				if (torrentDetails == null) {
					return true;
				}

				// Each action triggers a reload soon after it ends, whether or not it succeeded.
				new TorrentActionTask(this, TorrentAction.PAUSE, torrentDetails).executeAsync();

				return true;
			}
			case R.id.menu_start: {
				if (torrentDetails == null) {
					return true;
				}

				new TorrentActionTask(this, TorrentAction.START, torrentDetails).executeAsync();

				return true;
			}
			case R.id.menu_startnow: {
				if (torrentDetails == null) {
					return true;
				}

				new TorrentActionTask(this, TorrentAction.START_NOW, torrentDetails).executeAsync();

				return true;
			}
			case R.id.menu_verify: {
				if (torrentDetails == null) {
					return true;
				}

				new TorrentActionTask(this, TorrentAction.VERIFY, torrentDetails).executeAsync();

				return true;
			}
			case R.id.menu_reannounce: {
				if (torrentDetails == null) {
					return true;
				}

				new TorrentActionTask(this, TorrentAction.REANNOUNCE, torrentDetails).executeAsync();

				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Settings and files go first, and SaveChangesTask starts the move afterwards if one is
	 * pending. With neither, only the move runs; callers reach this only after hasUnsavedChanges,
	 * so a location change exists then. A finish value of true closes the screen after a
	 * successful save.
	 */
	private void saveChanges(boolean finish) {
		if (hasTorrentChanges() || hasFileChanges()) {
			new SaveChangesTask(this, torrentId, torrentChanges, fileChanges, finish).executeAsync();
		} else {
			new MoveLocationTask(this, torrentId, locationChanges.downloadDir, locationChanges.moveFromPreviousDir,
					finish).executeAsync();
		}
	}

	@Override
	public void onBackPressed() {
		// Neutral keeps the screen open, negative discards the edits and closes, and positive
		// saves and closes only if the save succeeds. As for Save, pages first write their
		// pending input into the change objects.
		if (torrentDetails != null) {
			for (TorrentDetailPage page : pages) {
				page.prepareSave();
			}
		}
		if (torrentDetails != null && hasUnsavedChanges()) {
			new AlertDialog.Builder(this).setTitle(R.string.torrent_detais_exit_dialog_titlte)
					.setMessage(R.string.torrent_detais_exit_dialog_message)
					.setNeutralButton(R.string.torrent_detais_exit_dialog_neutral_button, null)
					.setNegativeButton(R.string.torrent_detais_exit_dialog_negative_button,

							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Closes without saving, so the pending edits are dropped with
									// the activity.
									finish();
								}
							})
					.setPositiveButton(R.string.torrent_detais_exit_dialog_positive_button,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveChanges(true);
						}
					}).show();
		} else {
			super.onBackPressed();
		}
	}

	private boolean hasUnsavedChanges() {
		return hasTorrentChanges() || hasLocationChanges() || hasFileChanges();
	}

	/**
	 * Needs loaded details; moveFromPreviousDir alone does not count as a change.
	 */
	private boolean hasLocationChanges() {
		return torrentDetails != null && locationChanges.downloadDir != null;
	}

	/**
	 * Does not depend on torrentDetails, unlike the other two checks.
	 */
	private boolean hasFileChanges() {
		return !fileChanges.isEmpty();
	}

	private boolean hasTorrentChanges() {
		if (torrentDetails == null || torrentChanges == null) {
			return false;
		}

		// Any non-null field counts as a change.
		return torrentChanges.honorSessionLimits != null || torrentChanges.isDownloadLimitActive != null
				|| torrentChanges.isUploadLimitActive != null || torrentChanges.downloadLimitInKbPerSec != null
				|| torrentChanges.uploadLimitInKbPerSec != null || torrentChanges.brandwidthPriority != null
				|| torrentChanges.peerLimit != null || torrentChanges.queuePosition != null
				|| torrentChanges.seedIdleMode != null || torrentChanges.seedIdleLimitInMinutes != null
				|| torrentChanges.seedRatioMode != null || torrentChanges.seedRatioLimit != null;
	}

	private void startRefresh() {
		// A new handler each time, so stopRefresh can drop the old one; reloadDetails needs it
		// non-null.
		refreshHandler = new Handler();
		reloadDetails();
	}

	private void stopRefresh() {
		if (loadTask != null) {
			// true interrupts a running request; its handleResult then skips because isCancelled
			// is true.
			loadTask.cancel(true);
		}

		if (refreshHandler != null) {
			// Removes the pending poll so nothing reloads while paused or saving.
			refreshHandler.removeCallbacksAndMessages(null);
			refreshHandler = null;
		}
	}

	private void scheduleRefresh() {
		if (refreshHandler != null) {
			long interval;

			// After a change the details are reloaded sooner than the configured interval
			if (reloadImmediately) {
				interval = 3000;
				reloadImmediately = false;
			} else {
				// Converts the interval to milliseconds; for example, a value of 10 gives 10000
				// ms.
				interval = AppState.getInstance().getRefreshInterval() * 1000;
			}

			// Each finished load posts one next poll, so loads form a chain rather than a fixed
			// timer.
			refreshHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					reloadDetails();
				}
			}, interval);
		}
	}

	private void showSavingDialog() {
		// A dialog still showing is kept, so a move following a save only changes its message;
		// otherwise a new non-cancelable one is made.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setTitle(R.string.torrent_detais_saving_title);
			progressDialog.show();
		}
	}

	/**
	 * The load starts at once, or in onResume if the screen was left meanwhile, and
	 * reloadImmediately makes the following poll come after 3000 ms instead of the configured
	 * interval.
	 */
	private void finishSaving() {
		reloadImmediately = true;
		if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
			startRefresh();
		// Requires showSavingDialog to have run first, as both save tasks do in onPreExecute.
		progressDialog.dismiss();
	}

	/**
	 * Unlike finishSaving there is no dialog to close; if not resumed, onResume starts the load
	 * and the 3000 ms follow-up poll applies then.
	 */
	void reloadAfterAction() {
		reloadImmediately = true;
		if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
			startRefresh();
	}

	/**
	 * Loads the details for torrentId; its results are ignored once it is cancelled.
	 */
	private class LoadDetailsTask extends com.meltelix.torrnado.task.TorrentDetailsTask {

		public LoadDetailsTask(Activity activity, String torrentId) {
			super(activity, torrentId);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A LOADED screen keeps its content during a background refresh, with only the
			// action-bar spinner shown; error and not-found screens switch back to the loading
			// view.
			if (state == ViewState.ERROR || state == ViewState.NOT_FOUND) {
				ViewCrossFader.crossFade(loadingView, getStateView());
				state = ViewState.LOADING;
			}

			actionBarProgress.setVisibility(View.VISIBLE);
		}

		@Override
		public void handleResult(TorrentDetails result) {
			if (!isCancelled()) {
				try {
					// Any of the four exceptions thrown here goes to showLoadError, leaving
					// torrentDetails as it was.
					throwExceptions();

					torrentDetails = result;

					if (torrentDetails != null) {
						// The extra is replaced with the latest details, so onCreate after
						// recreation starts from the newer data.
						Intent intent = getIntent();
						intent.putExtra("TORRENT_EXTRA_KEY", torrentDetails);
						setIntent(intent);

						getSupportActionBar().setSubtitle(torrentDetails.name);

						// Rebinding on every poll gives the pages fresh data together with the
						// same pending change objects.
						for (TorrentDetailPage page : pages) {
							page.bindDetails(torrentDetails, torrentChanges, locationChanges, fileChanges);
						}

						// Fades in the pager only on the first success or after an error or
						// not-found; later polls just rebind.
						if (state != ViewState.LOADED) {
							ViewCrossFader.crossFade(viewPager, getStateView());
							state = ViewState.LOADED;
						}
					} else {
						// A null result without an exception shows the not-found view.
						ViewCrossFader.crossFade(notFoundView, getStateView());
						state = ViewState.NOT_FOUND;
					}
				} catch (ProcessingException e) {
					showLoadError(e);
				} catch (WrappedException e) {
					showLoadError(e);
				} catch (AuthException e) {
					showLoadError(e);
				} catch (ValidationException e) {
					showLoadError(e);
				}

				actionBarProgress.setVisibility(View.INVISIBLE);

				// Rebuilds the menu so that its items match the new status.
				TorrentDetailsActivity.this.supportInvalidateOptionsMenu();

				// Polling continues after errors and not-found results too.
				scheduleRefresh();
			}
		}

		/**
		 * Retry from the error view reloads at once.
		 */
		private void showLoadError(Exception e) {
			ViewCrossFader.crossFade(errorView, getStateView());
			state = ViewState.ERROR;

			ErrorHandler.handle(TorrentDetailsActivity.this, e, errorView, new ErrorHandler.ErrorRetryListener() {
				@Override
				public void onRetry() {
					reloadDetails();
				}
			});
		}
	}

	private class TorrentActionTask extends com.meltelix.torrnado.task.TorrentActionTask {

		public TorrentActionTask(Activity activity, TorrentAction action, Torrent torrent) {
			super(activity, action, torrent);
		}

		@Override
		public void handleResult(Void result) {
			// Runs before the error check, so the details reload after failed actions as well.
			reloadAfterAction();

			try {
				throwExceptions();
			} catch (ProcessingException e) {
				CenteredToast.makeCenteredToast(TorrentDetailsActivity.this, R.string.torrent_action_failed,
						Toast.LENGTH_SHORT).show();
				Logger.info("Error during torrent action", e);
			} catch (WrappedException e) {
				CenteredToast.makeCenteredToast(TorrentDetailsActivity.this, R.string.torrent_action_failed,
						Toast.LENGTH_SHORT).show();
				Logger.info("Error during torrent action", e);
			} catch (AuthException e) {
				CenteredToast.makeCenteredToast(TorrentDetailsActivity.this, R.string.torrent_action_failed,
						Toast.LENGTH_SHORT).show();
				Logger.info("Error during torrent action", e);
			} catch (ValidationException e) {
				// Validation errors add the exception's message to the toast; the other failures
				// show a generic one.
				CenteredToast.makeCenteredToast(
						TorrentDetailsActivity.this,
						TorrentDetailsActivity.this.getString(R.string.torrent_action_server_error_message)
								+ e.getMessage(), Toast.LENGTH_SHORT).show();
				Logger.info("Error during torrent action", e);
			}
		}
	}

	private class DeleteTorrentTask extends RemoveTorrentsTask {

		public DeleteTorrentTask(Activity activity, Collection<Torrent> torrents, boolean deleteFiles) {
			super(activity, torrents, deleteFiles);
		}

		@Override
		public void handleResult(Void result) {
			// On success the toast shows and the screen closes; on failure the screen stays and
			// reloads.
			reloadAfterAction();

			try {
				throwExceptions();

				CenteredToast.makeCenteredToast(TorrentDetailsActivity.this, R.string.torrent_detais_delete_success,
						Toast.LENGTH_LONG).show();

				TorrentDetailsActivity.this.finish();
			} catch (ProcessingException e) {
				CenteredToast
						.makeCenteredToast(TorrentDetailsActivity.this, R.string.torrent_action_failed,
								Toast.LENGTH_SHORT).show();
				Logger.info("Error during deleting torrent", e);
			} catch (WrappedException e) {
				CenteredToast
						.makeCenteredToast(TorrentDetailsActivity.this, R.string.torrent_action_failed,
								Toast.LENGTH_SHORT).show();
				Logger.info("Error during deleting torrent", e);
			} catch (AuthException e) {
				CenteredToast
						.makeCenteredToast(TorrentDetailsActivity.this, R.string.torrent_action_failed,
								Toast.LENGTH_SHORT).show();
				Logger.info("Error during deleting torrent", e);
			} catch (ValidationException e) {
				CenteredToast.makeCenteredToast(
						TorrentDetailsActivity.this,
						TorrentDetailsActivity.this.getString(R.string.torrent_action_server_error_message)
								+ e.getMessage(), Toast.LENGTH_SHORT).show();
				Logger.info("Error during deleting torrent", e);
			}
		}
	}

	/**
	 * Sends the settings and file edits; on success it clears them and hands off to
	 * MoveLocationTask when a move is pending.
	 */
	private class SaveChangesTask extends TorrentChangesTask {
		private boolean finish;

		public SaveChangesTask(Activity activity, String torrentId, TorrentChanges torrentChanges,
				Set<TorrentFileChanges> fileChanges, boolean finish) {
			super(activity, torrentId, torrentChanges, fileChanges);
			this.finish = finish;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Polling stops so that no load rebinds pages while the edits are in flight;
			// finishSaving restarts it.
			stopRefresh();
			showSavingDialog();
			progressDialog.setMessage(getString(R.string.torrent_detais_saving_message));
		}

		@Override
		public void handleResult(Void result) {
			boolean saved = true;

			try {
				throwExceptions();

				// New empty objects replace the saved edits; pages receive them on the next
				// bindDetails.
				TorrentDetailsActivity.this.torrentChanges = new TorrentChanges();
				TorrentDetailsActivity.this.fileChanges = new HashSet<TorrentFileChanges>();
			} catch (ProcessingException e) {
				showSaveError(e);
				saved = false;
			} catch (WrappedException e) {
				showSaveError(e);
				saved = false;
			} catch (AuthException e) {
				showSaveError(e);
				saved = false;
			} catch (ValidationException e) {
				showSaveError(e);
				saved = false;
			}

			if (!saved) {
				// A failed save keeps the screen open, even if the move then succeeds.
				finish = false;
			}

			// The location is moved in a separate request after the other changes
			if (hasLocationChanges()) {
				// The saving dialog stays up and the move reuses it; the move's finishSaving
				// closes it.
				new MoveLocationTask(TorrentDetailsActivity.this, TorrentDetailsActivity.this.torrentId,
						locationChanges.downloadDir, locationChanges.moveFromPreviousDir, finish).executeAsync();
			} else {
				// Closes the dialog and restarts polling with the 3000 ms follow-up poll.
				finishSaving();
				if (finish && saved) {
					TorrentDetailsActivity.this.finish();
				}
			}
		}

		private void showSaveError(Exception e) {
			Logger.verbose("Failed to save torrent changes", e);

			CenteredToast.makeCenteredToast(TorrentDetailsActivity.this, R.string.torrent_detais_save_failed,
					Toast.LENGTH_LONG).show();

			finishSaving();
		}
	}

	/**
	 * Moves the download location; moveFromPreviousDir is passed as the move flag.
	 */
	private class MoveLocationTask extends SettingTask {
		private boolean finish;

		public MoveLocationTask(Activity activity, String torrentId, String downloadDir, boolean move, boolean finish) {
			super(activity, torrentId, downloadDir, move);
			this.finish = finish;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			stopRefresh();
			showSavingDialog();
			progressDialog.setMessage(getString(R.string.torrent_detais_saving_location_message));
		}

		@Override
		public void handleResult(Void result) {
			boolean saved = true;

			try {
				throwExceptions();

				// Cleared only on success, so a failed move stays pending and the back dialog
				// offers it again. The move flag stays as the "move data" box still shows it.
				locationChanges.downloadDir = null;
			} catch (ProcessingException e) {
				showMoveError(e);
				saved = false;
			} catch (WrappedException e) {
				showMoveError(e);
				saved = false;
			} catch (AuthException e) {
				showMoveError(e);
				saved = false;
			} catch (ValidationException e) {
				showMoveError(e);
				saved = false;
			}

			// Runs on success and failure alike, closing the dialog and restarting polling.
			finishSaving();

			// Closes only when the back dialog asked for it and the move succeeded.
			if (finish && saved) {
				TorrentDetailsActivity.this.finish();
			}
		}

		private void showMoveError(Exception e) {
			Logger.verbose("Failed to move torrent", e);

			CenteredToast.makeCenteredToast(TorrentDetailsActivity.this, R.string.torrent_detais_location_save_failed,
					Toast.LENGTH_LONG).show();
		}
	}
}
