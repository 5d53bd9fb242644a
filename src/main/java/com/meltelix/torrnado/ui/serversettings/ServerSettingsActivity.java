/*
 * Lists the active account's server settings, lets the user edit them one at a time through
 * EditSettingDialog, and sends only the edited ones back to the server. Loading and saving run in
 * LoadSettingsTask and SaveSettingsTask, whose results arrive in handleResult. The adapter's
 * selection doubles as the set of changed settings: applySettingChange adds or removes entries by
 * comparing against savedSettings, and save, reload and back all consult it. viewState records
 * which of the list, error or progress views is showing, and every transition crossfades from
 * currentStateView() before updating it.
 */
package com.meltelix.torrnado.ui.serversettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.TorrentClient;
import com.meltelix.torrnado.bo.ServerSetting;
import com.meltelix.torrnado.bo.ServerSettings;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;
import com.meltelix.torrnado.task.ServerSettingsTask;
import com.meltelix.torrnado.task.SaveServerSettingsTask;
import com.meltelix.torrnado.ui.BaseActivity;
import com.meltelix.torrnado.ui.ViewState;
import com.meltelix.torrnado.ui.helper.CenteredToast;
import com.meltelix.torrnado.ui.helper.ErrorHandler;
import com.meltelix.torrnado.ui.helper.ViewCrossFader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServerSettingsActivity extends BaseActivity {

    private ListView listView;

    private ViewGroup errorContainer;

    private View progressContainer;

    /**
     * The same list instance is handed to the adapter in setupList and refilled in place by
     * onSettingsLoaded.
     */
    private List<ServerSetting> settings = new ArrayList<>();

    // Copies of the loaded settings, used to tell which ones were changed
    private List<ServerSetting> savedSettings;

    private ServerSettingAdapter settingsAdapter;

    /**
     * Records which of listView, errorContainer or progressContainer is on screen; it must change
     * only after the crossfade that reads it.
     */
    private ViewState viewState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an active account there is nothing to load, so the activity closes before any
        // layout is set.
        if (AppState.getInstance().getActiveAccount() == null){
            finish();
            return;
        }

        setContentView(R.layout.activity_server_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set to LOADING before the first task starts, so LoadSettingsTask.onPreExecute does not
        // crossfade the progress view into itself.
        viewState = ViewState.LOADING;
        initData();
        findViews();
        setupList();
        new LoadSettingsTask(this).executeAsync();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The account is rechecked on every resume, not only in onCreate.
        if (AppState.getInstance().getActiveAccount() == null) {
            finish();
        } else {
            // The title is the account name followed by the resource suffix.
            String title = AppState.getInstance().getActiveAccount().name;
            title += getString(R.string.server_settings_title);

            getSupportActionBar().setTitle(title);
            // A failed load is retried automatically when the user returns; the crossfade reads
            // viewState while it is still ERROR, and only then does the state move to LOADING.
            if (viewState == ViewState.ERROR) {
                ViewCrossFader.crossFade(progressContainer, currentStateView());
                viewState = ViewState.LOADING;
                new LoadSettingsTask(this).executeAsync();
            }
        }
    }


    private void initData() {

    }

    private void findViews() {
        listView = findViewById(R.id.listView);
        errorContainer = findViewById(R.id.errorContainer);
        progressContainer = findViewById(R.id.progressContainer);
    }

    private void setupList() {
        settingsAdapter = new ServerSettingAdapter(this, null, settings);
        listView.setAdapter(settingsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Editable settings with a key open the edit dialog, editable rows without a key
                // are ignored, and non-editable ones get a toast.
                ServerSetting item = settingsAdapter.getItem(position);
                if (item.isEditable) {
                    if (item.key != null) {
                        EditSettingDialog dialog = new EditSettingDialog(item);
                        dialog.show(getSupportFragmentManager(), null);
                    }
                } else {
                    CenteredToast.makeCenteredToast(ServerSettingsActivity.this, R.string.server_setting_not_editable_message, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.server_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed, so unsaved changes get the same confirmation.
                onBackPressed();
                break;
            case R.id.menu_save:
                saveSettings();
                break;
            case R.id.menu_reload:
                reloadSettings();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Maps viewState to the view currently on screen; LOADING and any other state fall back to the
     * progress view.
     */
    private View currentStateView() {
        View target;
        switch (viewState) {
            case LOADED:
                target = listView;
                break;
            case ERROR:
                target = errorContainer;
                break;
            case LOADING:
            default:
                target = progressContainer;
        }
        return target;
    }

    private void reloadSettings() {
        // Reloading replaces edited values with the server's, so the user is asked first whenever
        // any setting is marked changed.
        if (!settingsAdapter.getSelectedItems().isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.server_setting_reload_dialog_title)
                    .setMessage(R.string.server_setting_reload_dialog_message)
                    .setNegativeButton(R.string.server_setting_reload_dialog_negative_button, null)
                    .setPositiveButton(R.string.server_setting_reload_dialog_positive_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            new LoadSettingsTask(ServerSettingsActivity.this).executeAsync();
                        }
                    })
                    .show();
        } else {
            new LoadSettingsTask(this).executeAsync();
        }
    }

    private void saveSettings() {
        // Only settings marked changed are sent, because the adapter selection is the single
        // record of what was edited.
        Set<ServerSetting> changed = settingsAdapter.getSelectedItems();
        if (changed.isEmpty()) {
            CenteredToast.makeCenteredToast(this, R.string.server_settings_nothing_to_save, Toast.LENGTH_SHORT).show();
        } else {
            new SaveSettingsTask(this, changed).executeAsync();
        }
    }

    @Override
    public void onBackPressed() {
        // With changes pending, neutral keeps the user here, negative discards them by finishing,
        // and positive saves; the save task finishes the activity on success.
        if (!settingsAdapter.getSelectedItems().isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.server_setting_cancel_dialog_title)
                    .setMessage(R.string.server_setting_cancel_dialog_message)
                    .setNeutralButton(R.string.server_setting_cancel_dialog_neutral_button, null)
                    .setNegativeButton(R.string.server_setting_cancel_dialog_negative_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.server_setting_cancel_dialog_positive_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            saveSettings();
                        }
                    })
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    private void onSettingsLoaded(List<ServerSetting> settings) {
        // The crossfade comes first, while currentStateView still returns the previous view, and
        // LOADED is recorded after it.
        ViewCrossFader.crossFade(listView, currentStateView());
        viewState = ViewState.LOADED;
        this.settings.clear();
        this.settings.addAll(settings);
        // The baseline is rebuilt on every load, so applySettingChange always compares against the
        // most recent server values.
        savedSettings = new ArrayList<>();
        for (ServerSetting setting : this.settings) {
            savedSettings.add((ServerSetting)setting.clone());
        }
        settingsAdapter.notifyDataSetChanged();
    }

    void applySettingChange(ServerSetting changedSetting) {
        // indexOf matches by ServerSetting.equals, so the edited setting must compare equal to its
        // entry in savedSettings.
        ServerSetting origSetting = savedSettings.get(savedSettings.indexOf(changedSetting));
        // The selection is copied into a new set, and the full replacement is passed to
        // updateSelection.
        Set<ServerSetting> newSelectedSettings = new HashSet<>();
        newSelectedSettings.addAll(settingsAdapter.getSelectedItems());

        // A setting set back to its loaded value no longer counts as changed
        if (origSetting.value.equals(changedSetting.value)){
            // For example, a setting loaded as 10 and edited to 20 is added; editing it back to 10
            // later removes it, leaving nothing to save.
            newSelectedSettings.remove(changedSetting);
        } else {
            newSelectedSettings.add(changedSetting);
        }
        // The row text is refreshed whether or not the setting stays marked.
        settingsAdapter.notifyDataSetChanged();
        settingsAdapter.updateSelection(newSelectedSettings, true);
    }

    private void showError(Exception e) {
        // The retry listener reloads from scratch; the crossfade then shows the error view, and
        // only after that does viewState become ERROR.
        ErrorHandler.handle(ServerSettingsActivity.this, e, errorContainer, new ErrorHandler.ErrorRetryListener() {
            @Override
            public void onRetry() {
                new LoadSettingsTask(ServerSettingsActivity.this).executeAsync();
            }
        });
        ViewCrossFader.crossFade(errorContainer, currentStateView());
        viewState = ViewState.ERROR;
    }

    private class LoadSettingsTask extends ServerSettingsTask {
        public LoadSettingsTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            // The crossfade is skipped when a caller has already switched to the progress view, as
            // onCreate and onResume do.
            if (viewState != ViewState.LOADING) {
                ViewCrossFader.crossFade(progressContainer, currentStateView());
                viewState = ViewState.LOADING;
            }
        }

        @Override
        public void handleResult(ServerSettings result) {
            try {
                // throwExceptions runs first, so onSettingsLoaded is reached only when none of the
                // four caught exception types is raised; each of those leads to the error view
                // instead.
                throwExceptions();
                onSettingsLoaded(result.allSettings);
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

    private class SaveSettingsTask extends SaveServerSettingsTask {

        /**
         * Covers the screen from onPreExecute until handleResult dismisses it, on the success path
         * and the error path alike.
         */
        private ProgressDialog progressDialog;

        public SaveSettingsTask(Activity activity, Collection<ServerSetting> settings) {
            super(activity, settings);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ServerSettingsActivity.this);
            // The dialog is not cancelable, so the user cannot edit or leave while the save is
            // running.
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.server_settings_save_dialog_title);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.server_settings_save_dialog_message));
            progressDialog.show();
        }

        @Override
        public void handleResult(Void result) {
            try {
                throwExceptions();
                // On success, the TorrentClient settings cache is cleared before the activity
                // closes.
                TorrentClient.clearSettingsCache();
                progressDialog.dismiss();
                CenteredToast.makeCenteredToast(ServerSettingsActivity.this, R.string.server_settings_saved, Toast.LENGTH_SHORT).show();
                finish();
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

        /**
         * Save errors only dismiss the progress dialog and report through ErrorHandler, so the
         * list and its marked changes stay and the user can save again. This method shadows the
         * activity's showError, which would switch to the error view.
         */
        private void showError(Exception exception) {
            progressDialog.dismiss();
            ErrorHandler.handle(ServerSettingsActivity.this, exception);
        }
    }
}
