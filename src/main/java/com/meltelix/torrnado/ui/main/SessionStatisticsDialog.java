/*
 * Dialog that loads session statistics in the background and shows current and cumulative
 * download, upload, ratio, running time and session count. Three containers (progress, content,
 * error) share one slot, and the state field records which one is visible so every transition can
 * cross-fade from it to the next. Loading starts in onStart and again on the neutral button or an
 * error retry; at most one load task runs at a time.
 */
package com.meltelix.torrnado.ui.main;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.SessionStatistics;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;
import com.meltelix.torrnado.task.SessionStatisticsTask;
import com.meltelix.torrnado.ui.ViewState;
import com.meltelix.torrnado.ui.helper.ErrorHandler;
import com.meltelix.torrnado.ui.helper.TransferFormatter;
import com.meltelix.torrnado.ui.helper.ViewCrossFader;

public class SessionStatisticsDialog extends DialogFragment implements ErrorHandler.ErrorRetryListener {
    private AlertDialog dialog;
    private ViewGroup contentContainer;
    private ViewGroup errorContainer;
    private ViewGroup progressContainer;

    /**
     * Must always match the container that is visible; getCurrentContentView relies on it to
     * choose the view to fade out.
     */
    private ViewState state;
    private StatisticsLoadTask statisticsTask;

    private TextView currentDownloadedView;
    private TextView currentUploadedView;
    private TextView currentRatioView;
    private TextView currentRunningTimeView;
    private TextView totalDownloadedView;
    private TextView totalUploadedView;
    private TextView totalRatioView;
    private TextView totalRunningTimeView;
    private TextView totalStartedView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_session_statistics, null);
        bindViews(view);
        // LOADING matches the visibilities set in bindViews, where only the progress container is
        // visible.
        state = ViewState.LOADING;

        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.session_statistics_title)
                .setPositiveButton(R.string.session_statistics_positive_button, null)
                .setNeutralButton(R.string.session_statistics_neutral_button, null)
                .setCancelable(true)
                .setView(view)
                .create();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // AlertDialog buttons can only be fetched after the dialog is shown, hence onStart rather
        // than onCreateDialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadStatistics();
            }
        });
        // Runs on every onStart, so the statistics reload each time the dialog returns to the
        // foreground.
        loadStatistics();
    }

    private void bindViews(View view) {
        contentContainer = view.findViewById(R.id.contentContainer);
        errorContainer = view.findViewById(R.id.errorContainer);
        progressContainer = view.findViewById(R.id.progressContainer);

        contentContainer.setVisibility(View.INVISIBLE);
        errorContainer.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);

        currentDownloadedView = view.findViewById(R.id.sessionStatisticsCurrentDownloadedTextView);
        currentUploadedView = view.findViewById(R.id.sessionStatisticsCurrentUploadedTextView);
        currentRatioView = view.findViewById(R.id.sessionStatisticsCurrentRatioTextView);
        currentRunningTimeView = view.findViewById(R.id.sessionStatisticsCurrentRunningTimeTextView);
        totalDownloadedView = view.findViewById(R.id.sessionStatisticsTotalDownloadedTextView);
        totalUploadedView = view.findViewById(R.id.sessionStatisticsTotalUploadedTextView);
        totalRatioView = view.findViewById(R.id.sessionStatisticsTotalRatioTextView);
        totalRunningTimeView = view.findViewById(R.id.sessionStatisticsTotalRunningTimeTextView);
        totalStartedView = view.findViewById(R.id.sessionStatisticsTotalStartedTextView);
    }

    private void loadStatistics() {
        // Starts a new task only if none exists or the last one finished; taps while a load is
        // still running are ignored.
        if (statisticsTask == null || statisticsTask.getStatus() == AsyncTask.Status.FINISHED) {
            statisticsTask = (StatisticsLoadTask) new StatisticsLoadTask().executeAsync();
        }
    }

    private void showStatistics(SessionStatistics statistics) {
        currentDownloadedView.setText(TransferFormatter.formatSize(statistics.currentStats.downloadedBytes, false) + " " + TransferFormatter.sizeUnit(statistics.currentStats.downloadedBytes));
        currentUploadedView.setText(TransferFormatter.formatSize(statistics.currentStats.uploadedBytes, false) + " " + TransferFormatter.sizeUnit(statistics.currentStats.uploadedBytes));
        // Ratio is uploaded divided by downloaded as a double, e.g. 3 GiB up over 2 GiB down gives
        // 1.5; with zero downloaded, the division yields Infinity, or NaN when both are zero, and
        // that value goes to formatNumber.
        currentRatioView.setText(TransferFormatter.formatNumber(((double) statistics.currentStats.uploadedBytes) / statistics.currentStats.downloadedBytes, true));
        currentRunningTimeView.setText(TransferFormatter.formatEta(statistics.currentStats.secondsActive));
        totalDownloadedView.setText(TransferFormatter.formatSize(statistics.cumulativeStats.downloadedBytes, false) + " " + TransferFormatter.sizeUnit(statistics.cumulativeStats.downloadedBytes));
        totalUploadedView.setText(TransferFormatter.formatSize(statistics.cumulativeStats.uploadedBytes, false) + " " + TransferFormatter.sizeUnit(statistics.cumulativeStats.uploadedBytes));
        totalRatioView.setText(TransferFormatter.formatNumber(((double) statistics.cumulativeStats.uploadedBytes) / statistics.cumulativeStats.downloadedBytes, true));
        totalRunningTimeView.setText(TransferFormatter.formatEta(statistics.cumulativeStats.secondsActive));
        // The session count is inserted into the session_statistics_started_value format string.
        totalStartedView.setText(String.format(getString(R.string.session_statistics_started_value), statistics.cumulativeStats.sessionCount));
    }

    private View getCurrentContentView() {
        switch (state) {
            case LOADING: {
                return progressContainer;
            }
            case LOADED: {
                return contentContainer;
            }
            case ERROR: {
                return errorContainer;
            }
            // Unreachable for the three shown states; a null result would mean there is no view to
            // fade out.
            default: {
                return null;
            }
        }
    }

    private void showError(Exception error) {
        // ErrorHandler fills errorContainer and takes this dialog as the retry listener, which
        // leads back to onRetry.
        ErrorHandler.handle(getActivity(), error, errorContainer, this);
        // getCurrentContentView is called before state changes, so it returns the old container to
        // fade out; reversing the two lines would fade the error view against itself.
        ViewCrossFader.crossFade(errorContainer, getCurrentContentView(), View.INVISIBLE);
        state = ViewState.ERROR;
    }

    @Override
    public void onRetry() {
        loadStatistics();
    }

    private class StatisticsLoadTask extends SessionStatisticsTask {
        public StatisticsLoadTask() {
            super(SessionStatisticsDialog.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Skips the fade when already loading, e.g. on first open; on refresh from LOADED or
            // retry from ERROR, it fades the progress container in over the current one.
            if (!state.equals(ViewState.LOADING)) {
                ViewCrossFader.crossFade(progressContainer, getCurrentContentView(), View.INVISIBLE);
                state = ViewState.LOADING;
            }
        }

        @Override
        public void handleResult(SessionStatistics result) {
            try {
                // throwExceptions rethrows any failure the base task recorded; every listed type
                // goes to showError, and result is used only when none was thrown.
                throwExceptions();
                showStatistics(result);
                // Same ordering as showError: fade from the old container before setting the state
                // to LOADED.
                ViewCrossFader.crossFade(contentContainer, getCurrentContentView(), View.INVISIBLE);
                state = ViewState.LOADED;
            } catch (ProcessingException e) {
                showError(e);
            } catch (WrappedException e) {
                showError(e);
            } catch (AuthException e) {
                showError(e);
            } catch (ValidationException e) {
                showError(e);
            }
        }
    }
}
