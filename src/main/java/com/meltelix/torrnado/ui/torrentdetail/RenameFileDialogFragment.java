package com.meltelix.torrnado.ui.torrentdetail;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.b.q;
import android.support.v4.b.r;
import android.support.v7.app.d;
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

/**
 * Asks for a new name for one file of a torrent and submits the rename.
 */
public class RenameFileDialogFragment extends q {

	private static final String ARG_TORRENT_ID = "ARG_TORRENT_ID";
	private static final String ARG_FILE_PATH = "ARG_FILE_PATH";
	private static final String ARG_FILE_NAME = "ARG_FILE_NAME";

	private String torrentId;
	private String filePath;
	private String fileName;

	private EditText nameEditText;
	private View progressBar;

	private d dialog;


	/**
	 * The three values travel in the arguments Bundle and are read back in a(Bundle).
	 */
	public static RenameFileDialogFragment newInstance(String torrentId,
			String filePath, String fileName) {

		RenameFileDialogFragment fragment = new RenameFileDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TORRENT_ID, torrentId);
		args.putString(ARG_FILE_PATH, filePath);
		args.putString(ARG_FILE_NAME, fileName);
		fragment.g(args);

		return fragment;
	}


	public RenameFileDialogFragment() {
	}



	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);

		Bundle args = i();
		torrentId = args.getString(ARG_TORRENT_ID);
		filePath = args.getString(ARG_FILE_PATH);
		fileName = args.getString(ARG_FILE_NAME);
	}



	@Override
	public Dialog c(Bundle savedInstanceState) {

		d.a_2 builder = new d.a_2(l());
		LayoutInflater inflater = LayoutInflater.from(l());

		View view = inflater.inflate(R.layout.dialog_rename_file, null);
		nameEditText = (EditText) view.findViewById(R.id.editText);
		progressBar = view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);

		nameEditText.setText(fileName);

		// The positive button gets a null listener here; its real listener is set in e().
		builder
		.b(view)
		.a(R.string.torrent_detais_rename_file_dialog_title)
		.a(R.string.torrent_detais_rename_file_dialog_positive_button, null)
		.c(R.string.cancel, null);

		dialog = builder.b();

		return dialog;
	}


	@Override
	public void e() {
		super.e();


		// overwrite the listeners in order to prevent auto dismiss
		Button button = dialog.a(d.BUTTON_POSITIVE);
		// This needs dialog to be already built by c(), or it throws a NullPointerException.
		button.setOnClickListener(positiveButtonListener);
	}


	private OnClickListener positiveButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each click starts a new task with the current text, which is not checked for being
			// empty. The original name is sent with it.
			new RenameFileTask(RenameFileDialogFragment.this, 
					torrentId, filePath, fileName, nameEditText.getText().toString()).executeTask();
		}
	};

	private class RenameFileTask extends UpdateTorrentTask {

		public RenameFileTask(r fragment, String torrentId, String filePath, String oldName, String newName) {
			super(fragment, torrentId, filePath, oldName, newName);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The progress bar takes the edit field's place while the task runs.
			progressBar.setVisibility(View.VISIBLE);
			nameEditText.setVisibility(View.INVISIBLE);
			
			// This stops a second rename from starting before the first finishes.
			dialog.a(d.BUTTON_POSITIVE).setEnabled(false);
			dialog.a(d.BUTTON_NEUTRAL).setEnabled(false);
			
		}
		
		@Override
		public void handleResult(Void result) {
			
			try {
				// This rethrows any failure stored by the task, so the success lines below run
				// only when there is none.
				throwExceptions();

				CenteredToast.makeCenteredToast(RenameFileDialogFragment.this.l(), R.string.torrent_detais_rename_file_success_message, Toast.LENGTH_SHORT).show();
				
				// Success reports RESULT_OK and failure reports RESULT_CANCELED, so every attempt
				// reports exactly one result.
				RenameFileDialogFragment.this.j().a(RenameFileDialogFragment.this.k(), Activity.RESULT_OK, null);

			} catch (ProcessingException | WrappedException | AuthException | ValidationException e) {

				Logger.debug("Falied to rename file", e);
				CenteredToast.makeCenteredToast(RenameFileDialogFragment.this.l(), R.string.torrent_detais_rename_file_fail_message, Toast.LENGTH_SHORT).show();
				RenameFileDialogFragment.this.j().a(RenameFileDialogFragment.this.k(), Activity.RESULT_CANCELED, null);
			}
			
			// This runs after both branches, whatever the outcome.
			RenameFileDialogFragment.this.a();
		}
	};
}
