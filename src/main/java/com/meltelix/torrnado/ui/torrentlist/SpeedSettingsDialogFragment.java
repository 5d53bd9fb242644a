/*
 * A dialog that loads, shows, edits and saves the speed limits of the active account's torrent
 * client. The form holds three panels (progress, content and error), and viewState records which
 * one is showing so that each crossfade starts from the visible one. onStart wires the buttons
 * after the dialog exists and then fills the form, either from the client's cached settings or
 * through LoadSpeedLimitsTask. The positive button sends the form through SetSpeedLimitsTask. The
 * neutral button and the error panel's retry both reload the settings. Each inner task changes
 * panels in onPreExecute, and in handleResult it fills the form, shows an error, or closes the
 * dialog.
 */
package com.meltelix.torrnado.ui.torrentlist;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.TorrentClient;
import com.meltelix.torrnado.bo.ServerSettings;
import com.meltelix.torrnado.bo.SpeedLimits;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.WrappedException;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.task.ServerSettingsTask;
import com.meltelix.torrnado.task.SpeedLimitsTask;
import com.meltelix.torrnado.ui.ViewState;
import com.meltelix.torrnado.ui.helper.CenteredToast;
import com.meltelix.torrnado.ui.helper.ErrorHandler;
import com.meltelix.torrnado.ui.helper.ViewCrossFader;
import com.app.log.Logger;

public class SpeedSettingsDialogFragment extends DialogFragment implements ErrorHandler.ErrorRetryListener {
    /**
     * This is true only until the first onStart; every later start reloads the settings from the
     * server.
     */
    private boolean firstLoad;
    /**
     * The most recent load task, kept so that loadSettings can tell whether a load is still
     * pending or running.
     */
    private LoadSpeedLimitsTask loadTask;

    private CheckBox downLimitEnabledBox;
    private EditText downLimitField;
    private CheckBox upLimitEnabledBox;
    private EditText upLimitField;
    private CheckBox altLimitEnabledBox;
    private EditText altDownLimitField;
    private EditText altUpLimitField;

    private Button positiveButton;
    private Button neutralButton;

    /**
     * The panel now shown: LOADING is progressView, LOADED is contentView and ERROR is errorView.
     * currentContentView turns it back into the view to fade out.
     */
    private ViewState viewState;
    private ViewGroup errorView;
    private ViewGroup contentView;
    private ViewGroup progressView;
    private AlertDialog dialog;

    public SpeedSettingsDialogFragment() {
        firstLoad = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_speed_settings_speeds, null);

        bindViews(view);
        viewState = ViewState.LOADING;

        // The positive and neutral listeners are null here and are set on the buttons in onStart.
        // With the buttons' own click listeners those clicks don't dismiss the dialog. The
        // negative button keeps the default dismiss.
        dialog = builder.setTitle(R.string.speed_settings_title)
                .setView(view)
                .setPositiveButton(R.string.speed_settings_positive_button, null)
                .setNeutralButton(R.string.speed_settings_neutral_button, null)
                .setNegativeButton(R.string.speed_settings_negative_button, null)
                .create();

        // Only the alternative-speed rows are hidden; their fields are still bound and still read
        // when saving.
        if (!AppState.getInstance().getActiveAccount().clientType.supportsAlternativeSpeed) {
            view.findViewById(R.id.speed_settings_alt_speed_row1).setVisibility(View.GONE);
            view.findViewById(R.id.speed_settings_alt_speed_row2).setVisibility(View.GONE);
            view.findViewById(R.id.speed_settings_alt_speed_row3).setVisibility(View.GONE);
            view.findViewById(R.id.speed_settings_alt_speed_row4).setVisibility(View.GONE);
        }

        return dialog;
    }

    private void bindViews(View view) {
        contentView = view.findViewById(R.id.speed_settings_content);
        errorView = view.findViewById(R.id.speed_settings_error);
        progressView = view.findViewById(R.id.speed_settings_progress);

        // The starting panels match viewState LOADING. The content panel is INVISIBLE, so it still
        // takes up layout space.
        contentView.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);

        downLimitEnabledBox = view.findViewById(R.id.speed_settings_down_speed_limit_enabled);
        downLimitField = view.findViewById(R.id.speed_settings_down_speed_limit);
        upLimitEnabledBox = view.findViewById(R.id.speed_settings_up_speed_limit_enabled);
        upLimitField = view.findViewById(R.id.speed_settings_up_speed_limit);
        altLimitEnabledBox = view.findViewById(R.id.speed_settings_alt_speed_enabled);
        altDownLimitField = view.findViewById(R.id.speed_settings_alt_down_speed_limit);
        altUpLimitField = view.findViewById(R.id.speed_settings_alt_up_speed_limit);
    }

    @Override
    public void onStart() {
        super.onStart();

        // AlertDialog buttons exist only once the dialog is shown, and super.onStart shows it for
        // a DialogFragment, so this can't move to onCreateDialog.
        positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A field that doesn't parse as an int, such as "" or "12.5", throws
                // NumberFormatException, which is swallowed. That limit keeps the value a new
                // SpeedLimits starts with.
                SpeedLimits limits = new SpeedLimits();
                limits.isDownloadLimitActive = downLimitEnabledBox.isChecked();
                try {
                    limits.downloadLimitInKbPerSec = Integer.parseInt(downLimitField.getText().toString());
                } catch (NumberFormatException e) {
                }

                limits.isUploadLimitActive = upLimitEnabledBox.isChecked();
                try {
                    limits.uploadLimitInKbPerSec = Integer.parseInt(upLimitField.getText().toString());
                } catch (NumberFormatException e) {
                }

                limits.isAlternativeLimitActive = altLimitEnabledBox.isChecked();
                try {
                    limits.alternativeDownloadLimitInKbPerSec = Integer.parseInt(altDownLimitField.getText().toString());
                } catch (NumberFormatException e) {
                }
                try {
                    limits.alternativeUploadLimitInKbPerSec = Integer.parseInt(altUpLimitField.getText().toString());
                } catch (NumberFormatException e) {
                }

                // The save runs asynchronously. The dialog stays open until
                // SetSpeedLimitsTask.handleResult decides whether to dismiss it.
                new SetSpeedLimitsTask(SpeedSettingsDialogFragment.this, limits).executeAsync();
            }
        });

        neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSettings();
            }
        });

        // On the first start use the cached server settings if there are any; otherwise reload them.
        if (firstLoad) {
            firstLoad = false;
            ServerSettings settings = TorrentClient.getInstance(AppState.getInstance().getActiveAccount()).getCachedSettings();
            if (settings != null) {
                // The panels are switched directly here, with no crossfade, before the form is
                // filled.
                contentView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                showSpeedLimits(settings.speedLimits);
            } else {
                loadSettings();
            }
        } else {
            loadSettings();
        }
    }

    private void loadSettings() {
        // A load that is pending or running makes this call do nothing, so repeated neutral taps
        // or retries don't stack requests.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = (LoadSpeedLimitsTask) new LoadSpeedLimitsTask().executeAsync();
        }
    }

    @Override
    public void onRetry() {
        loadSettings();
    }

    /**
     * Only the neutral and positive buttons change; the negative button always stays usable to
     * close the dialog.
     */
    private void setButtonsEnabled(boolean enabled) {
        neutralButton.setEnabled(enabled);
        positiveButton.setEnabled(enabled);
    }

    /**
     * oldView fades out in favour of the error panel. The handler gets this fragment as its retry
     * listener, so a retry comes back through onRetry to loadSettings.
     */
    private void showError(View oldView, Exception exception) {
        setButtonsEnabled(false);
        viewState = ViewState.ERROR;
        ViewCrossFader.crossFade(errorView, oldView);
        ErrorHandler.handle(getActivity(), exception, errorView, this);
    }

    /**
     * This sets viewState to LOADED but does not fade the content panel in. Callers either
     * crossfade first (the load task) or set the visibility themselves (the cache path).
     */
    private void showSpeedLimits(SpeedLimits limits) {
        errorView.setVisibility(View.GONE);
        viewState = ViewState.LOADED;
        setButtonsEnabled(true);

        downLimitEnabledBox.setChecked(limits.isDownloadLimitActive);
        downLimitField.setText(String.valueOf(limits.downloadLimitInKbPerSec));

        upLimitEnabledBox.setChecked(limits.isUploadLimitActive);
        upLimitField.setText(String.valueOf(limits.uploadLimitInKbPerSec));

        altLimitEnabledBox.setChecked(limits.isAlternativeLimitActive);
        altDownLimitField.setText(String.valueOf(limits.alternativeDownloadLimitInKbPerSec));
        altUpLimitField.setText(String.valueOf(limits.alternativeUploadLimitInKbPerSec));
    }

    /**
     * Any viewState other than these three returns null.
     */
    private View currentContentView() {
        View view = null;
        switch (viewState) {
            case LOADED:
                view = contentView;
                break;
            case ERROR:
                view = errorView;
                break;
            case LOADING:
                view = progressView;
                break;
        }
        return view;
    }


    /**
     * As an inner class it reads and changes the fragment's panels, fields and dialog directly.
     */
    private class SetSpeedLimitsTask extends SpeedLimitsTask {

        public SetSpeedLimitsTask(Fragment fragment, SpeedLimits speedLimits) {
            super(fragment, speedLimits);
        }

        @Override
        protected void onPreExecute() {
            // The fade must happen before viewState changes, because currentContentView still has
            // to return the panel that was showing. That panel becomes INVISIBLE.
            ViewCrossFader.crossFade(progressView, currentContentView(), View.INVISIBLE);
            viewState = ViewState.LOADING;
            setButtonsEnabled(false);
        }

        @Override
        public void handleResult(Void aVoid) {
            // The form comes back before the result is checked, so after a failure the user's
            // input stays on screen to edit, alongside a toast. viewState is still LOADING here,
            // so the fade starts from the progress panel.
            errorView.setVisibility(View.GONE);
            ViewCrossFader.crossFade(contentView, currentContentView());
            setButtonsEnabled(true);

            try {
                // This rethrows any error the background work captured. Dismissing, the toast and
                // the refresh happen only when it throws nothing.
                throwExceptions();
                dialog.dismiss();
                TorrentClient.clearSettingsCache();
                Toast.makeText(getActivity(), R.string.speed_settings_saved, Toast.LENGTH_SHORT).show();

                // The torrent list, if it is the fragment shown, reloads its speed limits and torrents
                // after the save.
                Fragment torrentsFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_container);
                // Only a TorrentListFragment in the main container is refreshed; any other
                // fragment there is left alone.
                if (torrentsFragment != null && torrentsFragment instanceof TorrentListFragment) {
                    ((TorrentListFragment) torrentsFragment).forceRefreshSpeedLimits();
                    ((TorrentListFragment) torrentsFragment).forceRefreshTorrents();
                }
            } catch (ProcessingException e) {
                // Processing, wrapped and auth errors all get the same generic failure toast and a
                // log entry.
                CenteredToast.makeCenteredToast(getActivity(), R.string.torrent_action_failed, Toast.LENGTH_SHORT).show();
                Logger.info("Error while setting speed limits", e);
            } catch (WrappedException e) {
                CenteredToast.makeCenteredToast(getActivity(), R.string.torrent_action_failed, Toast.LENGTH_SHORT).show();
                Logger.info("Error while setting speed limits", e);
            } catch (AuthException e) {
                CenteredToast.makeCenteredToast(getActivity(), R.string.torrent_action_failed, Toast.LENGTH_SHORT).show();
                Logger.info("Error while setting speed limits", e);
            } catch (ValidationException e) {
                // For a validation error, the exception message is appended directly after the
                // resource text.
                CenteredToast.makeCenteredToast(getActivity(), getString(R.string.torrent_action_server_error_message) + e.getMessage(), Toast.LENGTH_SHORT).show();
                Logger.info("Error while setting speed limits", e);
            }
        }
    }

    private class LoadSpeedLimitsTask extends ServerSettingsTask {
        public LoadSpeedLimitsTask() {
            super(SpeedSettingsDialogFragment.this);
        }

        @Override
        protected void onPreExecute() {
            // Same order as in SetSpeedLimitsTask: fade from the current panel first, then mark
            // LOADING.
            ViewCrossFader.crossFade(progressView, currentContentView(), View.INVISIBLE);
            viewState = ViewState.LOADING;
            setButtonsEnabled(false);
        }

        @Override
        public void handleResult(ServerSettings serverSettings) {
            try {
                // serverSettings is used only after this returns normally. If any of the four
                // exceptions is thrown, the progress panel fades to the error panel and the
                // buttons stay disabled.
                throwExceptions();
                errorView.setVisibility(View.GONE);
                ViewCrossFader.crossFade(contentView, currentContentView());
                showSpeedLimits(serverSettings.speedLimits);
            } catch (ProcessingException e) {
                showError(currentContentView(), e);
            } catch (WrappedException e) {
                showError(currentContentView(), e);
            } catch (AuthException e) {
                showError(currentContentView(), e);
            } catch (ValidationException e) {
                showError(currentContentView(), e);
            }
        }
    }
}
