/*
 * Dialog for adding a torrent to the active account, either from a picked file or from text typed
 * into the magnet field. The two sources exclude each other: typing clears the picked file, and
 * picking a file clears the text. The add button is wired in onStart so the dialog stays open
 * while DialogAddTorrentTask runs; the task swaps content and progress views and closes the dialog
 * only on success. On Android M and later, adding a file first requests storage permission, and
 * the task is then started from the permission callback with the options saved at click time.
 */
package com.meltelix.torrnado.ui.main;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.MagnetLinks;
import com.meltelix.torrnado.bo.Location;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ConnectionException;
import com.meltelix.torrnado.error.DecodeException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ServerException;
import com.meltelix.torrnado.error.UnsupportedException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;
import com.meltelix.torrnado.ui.helper.CenteredToast;
import com.meltelix.torrnado.ui.helper.DefaultLocationHelper;
import com.meltelix.torrnado.ui.helper.DeleteOptionHelper;
import com.meltelix.torrnado.ui.helper.ErrorHandler;
import com.meltelix.torrnado.ui.helper.FileNameResolver;
import com.meltelix.torrnado.ui.helper.ViewCrossFader;
import com.meltelix.torrnado.ui.torrentlist.TorrentListFragment;

public class TorrentAddDialog extends DialogFragment {
    private TextView selectedFileView;
    /**
     * Non-null only while a picked file is the active source; it decides whether a click adds a
     * file or a magnet link.
     */
    private Uri selectedFileUri;
    private EditText magnetLinkEditText;
    private EditText downloadLocationEditText;
    private View progressBar;
    private View contentContainer;
    private Button addButton;
    private CheckBox startCheckBox;
    private CheckBox deleteCheckBox;
    /**
     * startTorrent and location are stored in fields, not locals, so onRequestPermissionsResult
     * can reuse the values taken when the button was clicked.
     */
    private boolean startTorrent;
    private Location location;
    private DefaultLocationHelper defaultLocationHelper;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_add_torrent, null);
        selectedFileView = view.findViewById(R.id.selectedFileTextView);
        builder.setView(view);
        builder.setTitle(R.string.add_torrent_manual_title);
        // Null listener here; the real one is set in onStart so a click does not dismiss the
        // dialog automatically.
        builder.setPositiveButton(R.string.add_torrent_manual_add, null);
        builder.setNegativeButton(R.string.add_torrent_cancel, null);

        progressBar = view.findViewById(R.id.progressBar);
        contentContainer = view.findViewById(R.id.contentContainer);
        magnetLinkEditText = view.findViewById(R.id.magnetLinkEditText);
        downloadLocationEditText = view.findViewById(R.id.downLoadLocationEditText);
        startCheckBox = view.findViewById(R.id.startCheckBox);
        deleteCheckBox = view.findViewById(R.id.deleteCheckBox);
        // Fills the location field and status text; it is released in onDismiss.
        defaultLocationHelper = new DefaultLocationHelper(getActivity(), this, downloadLocationEditText)
                .setStatusTextView(view.findViewById(R.id.defaultLocationStatusTextView))
                .init().refresh();
        magnetLinkEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit drops the picked file, including the setText("") in onActivityResult,
                // which is why that method clears the text before storing the new URI.
                selectedFileUri = null;
                selectedFileView.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Null until onStart fetches the button; text changes before that are covered by
                // the check in onStart.
                if (addButton != null) {
                    addButton.setEnabled(editable.length() > 0);
                }
                // Recomputed after each edit so the delete option follows the current file
                // selection, which is null after typing.
                DeleteOptionHelper.update(deleteCheckBox, selectedFileUri);
            }
        });

        view.findViewById(R.id.pickFileButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("file/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                Intent chooser = Intent.createChooser(intent, getString(R.string.add_torrent_pick_app));
                // Request code 0; onActivityResult checks only the result code, not this code.
                startActivityForResult(chooser, 0);
            }
        });

        progressBar.setVisibility(View.GONE);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The positive button exists only once the dialog is shown, so it is looked up here.
        addButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);

        // Disabled only when neither a file nor any text is present, e.g. on first open.
        if (selectedFileUri == null && magnetLinkEditText.getText().length() == 0) {
            addButton.setEnabled(false);
        }
        DeleteOptionHelper.update(deleteCheckBox, selectedFileUri);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTorrent = startCheckBox.isChecked();
                location = null;
                String desiredLocation = downloadLocationEditText.getText().toString().trim();
                // A blank or all-whitespace field leaves location null rather than creating an
                // empty Location.
                if (!TextUtils.isEmpty(desiredLocation)) {
                    location = new Location(desiredLocation);
                }
                if (selectedFileUri != null) {
                    // On M and later without storage permission, only the request is made here;
                    // the file task is started from onRequestPermissionsResult.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    } else {
                        new DialogAddTorrentTask(TorrentAddDialog.this, selectedFileUri, startTorrent, deleteCheckBox.isChecked(), location).executeAsync();
                    }
                } else {
                    // The text is normalised by MagnetLinks.toMagnetLink and written back to the
                    // field before the task reads it; this setText also triggers the watcher,
                    // which keeps the add button enabled.
                    magnetLinkEditText.setText(MagnetLinks.toMagnetLink(magnetLinkEditText.getText().toString()));
                    new DialogAddTorrentTask(TorrentAddDialog.this, magnetLinkEditText.getText().toString(), startTorrent, location).executeAsync();
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        defaultLocationHelper.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the file task with the saved options, whatever grantResults holds.
        new DialogAddTorrentTask(this, selectedFileUri, startTorrent, deleteCheckBox.isChecked(), location).executeAsync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks leave the current inputs untouched; on success the file replaces any
        // typed text and enables the add button.
        if (resultCode == android.app.Activity.RESULT_OK) {
            magnetLinkEditText.setText("");
            selectedFileUri = data.getData();
            selectedFileView.setVisibility(View.VISIBLE);
            selectedFileView.setText(FileNameResolver.getDisplayName(selectedFileUri));
            addButton.setEnabled(true);
            DeleteOptionHelper.update(deleteCheckBox, selectedFileUri);
        }
    }

    private class DialogAddTorrentTask extends com.meltelix.torrnado.task.AddTorrentTask {
        public DialogAddTorrentTask(Fragment fragment, Uri path, boolean start, boolean deleteAfter, Location location) {
            // The active account is read when the task is constructed, i.e. at click time.
            super(fragment, AppState.getInstance().getActiveAccount(), path, start, deleteAfter, location);
        }

        public DialogAddTorrentTask(Fragment fragment, String url, boolean start, Location location) {
            super(fragment, AppState.getInstance().getActiveAccount(), url, start, location);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar replaces the form while the task runs.
            ViewCrossFader.crossFade(progressBar, contentContainer, View.INVISIBLE);
        }

        @Override
        public void handleResult(Void result) {
            try {
                // The form is restored before throwExceptions, so after an error it is visible
                // again and the dialog stays open for another try.
                ViewCrossFader.crossFade(contentContainer, progressBar);
                throwExceptions();
                // Reached only when no exception was rethrown: the dialog closes, then a success
                // toast is shown.
                getDialog().dismiss();
                CenteredToast.makeCenteredToast(getActivity(), R.string.add_torrent_successful, Toast.LENGTH_SHORT).show();

                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_container);
                // The torrents are reloaded only when the torrent list is the fragment
                // currently in the main container.
                if (fragment instanceof TorrentListFragment) {
                    ((TorrentListFragment) fragment).forceRefreshTorrents();
                }
            } catch (WrappedException | ServerException | AuthException | ProcessingException | ValidationException | DecodeException | UnsupportedException | ConnectionException e) {
                ErrorHandler.handle(getActivity(), e);
            }
        }
    }
}
