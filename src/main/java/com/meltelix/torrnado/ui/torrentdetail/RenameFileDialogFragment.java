/*
 * Asks for a new name for one file of a torrent and performs the rename in the background.
 * onCreateDialog builds an AlertDialog with the current name prefilled, and onStart replaces the
 * positive button's click handling so that a click starts a RenameFileTask without closing the
 * dialog. While the task runs it shows a progress bar and locks both buttons. It then toasts the
 * outcome, reports RESULT_OK or RESULT_CANCELED to the target fragment and dismisses the dialog.
 */
package com.meltelix.torrnado.ui.torrentdetail;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.app.log.Logger;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;
import com.meltelix.torrnado.task.UpdateTorrentTask;
import com.meltelix.torrnado.ui.helper.CenteredToast;

public class RenameFileDialogFragment extends DialogFragment {

	private static final String ARG_TORRENT_ID = "ARG_TORRENT_ID";
	private static final String ARG_FILE_PATH = "ARG_FILE_PATH";
	private static final String ARG_FILE_NAME = "ARG_FILE_NAME";

	private String torrentId;
	private String filePath;
	private String fileName;

	private EditText nameEditText;
	private View progressBar;

	private AlertDialog dialog;


	/**
	 * The three values travel in the arguments Bundle and are read back in onCreate(Bundle).
	 */
	public static RenameFileDialogFragment newInstance(String torrentId,
			String filePath, String fileName) {

		RenameFileDialogFragment fragment = new RenameFileDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TORRENT_ID, torrentId);
		args.putString(ARG_FILE_PATH, filePath);
		args.putString(ARG_FILE_NAME, fileName);
		fragment.setArguments(args);

		return fragment;
	}


	/**
	 * The framework recreates fragments through this no-argument constructor, which is why all
	 * state comes from the arguments.
	 */
	public RenameFileDialogFragment() {
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assumes the fragment came from newInstance: with no arguments set, getArguments()
		// returns null and this throws.
		Bundle args = getArguments();
		torrentId = args.getString(ARG_TORRENT_ID);
		filePath = args.getString(ARG_FILE_PATH);
		fileName = args.getString(ARG_FILE_NAME);
	}



	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		View view = inflater.inflate(R.layout.dialog_rename_file, null);
		nameEditText = view.findViewById(R.id.editText);
		progressBar = view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);

		nameEditText.setText(fileName);

		// The positive button gets a null listener here; its real listener is set in onStart().
		builder
		.setView(view)
		.setTitle(R.string.torrent_detais_rename_file_dialog_title)
		.setPositiveButton(R.string.torrent_detais_rename_file_dialog_positive_button, null)
		.setNeutralButton(R.string.cancel, null);

		dialog = builder.create();

		return dialog;
	}


	@Override
	public void onStart() {
		// DialogFragment shows the dialog inside super.onStart(), and the buttons exist only once
		// it is shown, so the lookup below must come after this call.
		super.onStart();


		// overwrite the listeners in order to prevent auto dismiss
		Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// This needs dialog to be already built by onCreateDialog(), or it throws a NullPointerException.
		button.setOnClickListener(positiveButtonListener);
	}


	private OnClickListener positiveButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the field at click time and pairs it with the original fileName as the old
			// name.
			new RenameFileTask(RenameFileDialogFragment.this, 
					torrentId, filePath, fileName, nameEditText.getText().toString()).executeAsync();
		}
	};

	private class RenameFileTask extends UpdateTorrentTask {

		public RenameFileTask(Fragment fragment, String torrentId, String filePath, String oldName, String newName) {
			super(fragment, torrentId, filePath, oldName, newName);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressBar.setVisibility(View.VISIBLE);
			nameEditText.setVisibility(View.INVISIBLE);
			
			// Locking both buttons stops a second rename or a cancel while this one runs; they
			// stay disabled because the dialog is dismissed when the task ends.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
			
		}
		
		@Override
		public void handleResult(Void result) {
			
			try {
				// Any of the four caught exception types thrown here skips the success toast and
				// takes the RESULT_CANCELED path instead.
				throwExceptions();

				CenteredToast.makeCenteredToast(RenameFileDialogFragment.this.getActivity(), R.string.torrent_detais_rename_file_success_message, Toast.LENGTH_SHORT).show();
				
				// Needs a target fragment set by the caller, or getTargetFragment() returns null;
				// the result carries the caller's request code and no Intent.
				RenameFileDialogFragment.this.getTargetFragment().onActivityResult(RenameFileDialogFragment.this.getTargetRequestCode(), Activity.RESULT_OK, null);

			} catch (ProcessingException | WrappedException | AuthException | ValidationException e) {

				Logger.debug("Falied to rename file", e);
				CenteredToast.makeCenteredToast(RenameFileDialogFragment.this.getActivity(), R.string.torrent_detais_rename_file_fail_message, Toast.LENGTH_SHORT).show();
				RenameFileDialogFragment.this.getTargetFragment().onActivityResult(RenameFileDialogFragment.this.getTargetRequestCode(), Activity.RESULT_CANCELED, null);
			}
			
			// Runs after either outcome and closes the dialog, which the positive button itself no
			// longer does.
			RenameFileDialogFragment.this.dismiss();
		}
	};
}
