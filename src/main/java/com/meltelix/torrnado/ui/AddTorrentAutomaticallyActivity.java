/*
 * Takes a torrent from an incoming intent and adds it to a chosen account. The intent can carry a
 * magnet URI, a bittorrent file URI, or shared text that is turned into a magnet link. onCreate
 * resolves torrentUri and the display name once and wires the buttons. onStart reloads the account
 * list each time the screen becomes visible and fills the spinner, so the click handlers rely on
 * accounts being set by then. Adding runs the nested AddTorrentTask: on success it shows a toast
 * and restarts MainActivity in a fresh task, and errors go to ErrorHandler.
 */
package com.meltelix.torrnado.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.app.log.Logger;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.Location;
import com.meltelix.torrnado.core.AccountManager;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.MagnetLinks;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ConnectionException;
import com.meltelix.torrnado.error.DecodeException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ServerException;
import com.meltelix.torrnado.error.UnsupportedException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;
import com.meltelix.torrnado.ui.account.AccountsActivity;
import com.meltelix.torrnado.ui.helper.DefaultLocationHelper;
import com.meltelix.torrnado.ui.helper.DeleteOptionHelper;
import com.meltelix.torrnado.ui.helper.ErrorHandler;
import com.meltelix.torrnado.ui.helper.FileNameResolver;
import com.meltelix.torrnado.ui.helper.ViewCrossFader;
import com.meltelix.torrnado.ui.main.DrawerSpinnerAdapter;
import com.meltelix.torrnado.ui.main.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddTorrentAutomaticallyActivity extends BaseActivity {

	private View progressView;
	private View contentView;
	/**
	 * Replaced on every onStart; never null after that, and empty when loading fails or no account
	 * exists.
	 */
	private List<Account> accounts;
	private CheckBox startCheckBox;
	private CheckBox deleteCheckBox;
	private Spinner accountSpinner;
	private TextView addAccountButton;
	private EditText downloadLocationEditText;
	private View downloadLocationContainer;
	private DefaultLocationHelper locationHelper;
	/**
	 * Set once in onCreate; for shared text it holds the magnet link built from that text rather
	 * than the intent data.
	 */
	private Uri torrentUri;
	/**
	 * Kept as a field so onRequestPermissionsResult can reuse the location entered before the
	 * permission prompt.
	 */
	private Location location;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		setContentView(R.layout.activity_add_torrent);

		final TextView torrentNameTextView = findViewById(R.id.torrentNameTextView);
		progressView = findViewById(R.id.progressBar);
		contentView = findViewById(R.id.contentContainer);
		progressView.setVisibility(View.GONE);
		startCheckBox = findViewById(R.id.startCheckBox);
		deleteCheckBox = findViewById(R.id.deleteCheckBox);
		accountSpinner = findViewById(R.id.account_spinner);
		addAccountButton = findViewById(R.id.addAccountButton);
		downloadLocationEditText = findViewById(R.id.downLoadLocationEditText);
		downloadLocationContainer = findViewById(R.id.downloadLocationContainer);
		// Created with a null account; the spinner's selection listener supplies one later.
		locationHelper = new DefaultLocationHelper(this, null, downloadLocationEditText).setStatusTextView(findViewById(R.id.defaultLocationStatusTextView)).init();

		String type = getIntent().getType();

		torrentUri = getIntent().getData();

		if (torrentUri != null && "magnet".equalsIgnoreCase(torrentUri.getScheme())) {
			String magnetName = null;
			// The lazy group captures the dn value up to the next & or the end, e.g.
			// "magnet:?xt=x&dn=My%20File&tr=y" yields "My%20File", which decodes to "My File".
			Pattern p = Pattern.compile("dn=(.*?)(&|$)");
			Matcher m = p.matcher(torrentUri.toString());
			if (m.find()) {
				try {
					// A malformed percent escape throws IllegalArgumentException; magnetName then
					// stays null and the raw URI is shown instead.
					magnetName = URLDecoder.decode(m.group(1), "utf8");
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					Logger.info("failed to decode display name from magnet link", e);
				}
			}

			if (magnetName != null) {
				torrentNameTextView.setText(magnetName);
			} else {
				torrentNameTextView.setText(torrentUri.toString());
			}
		} else if (torrentUri != null && type != null && type.equals("application/x-bittorrent")) {
			torrentNameTextView.setText(FileNameResolver.getDisplayName(torrentUri));
		} else {
			// No usable data: build the link from the shared text instead
			String magnet = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			// A missing extra becomes empty text, so toMagnetLink always receives a non-null
			// string.
			magnet = magnet == null ? "" : magnet;
			torrentUri = Uri.parse(MagnetLinks.toMagnetLink(magnet));
			torrentNameTextView.setText(torrentUri.toString());
		}

		// Runs after torrentUri has its final value, so the delete option reflects the URI that
		// will actually be added.
		DeleteOptionHelper.update(deleteCheckBox, torrentUri);

		findViewById(R.id.editAccountsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddTorrentAutomaticallyActivity.this, AccountsActivity.class);
				// The accounts screen opens in its own task and is not kept in history; when this
				// screen shows again, onStart reloads the account list.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// With no accounts yet, the same EXTRA_CREATE_ACCOUNT flag is set that the
				// add-account button always sends.
				if (accounts.size() == 0) {
					intent.putExtra("EXTRA_CREATE_ACCOUNT", true);
				}
				startActivity(intent);
			}
		});

		addAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddTorrentAutomaticallyActivity.this, AccountsActivity.class);
				intent.putExtra("EXTRA_CREATE_ACCOUNT", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			}
		});

		findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (accounts.size() > 0) {
					// Reset on each click so that a cleared field sends no location instead of the
					// previous one.
					location = null;
					String downLoc = downloadLocationEditText.getText().toString().trim();
					if (!TextUtils.isEmpty(downLoc)) {
						location = new Location(downLoc);
					}
					// Magnets are sent as a string without the delete flag; every other URI takes
					// the file path, which first needs storage permission on M and later.
					if (torrentUri.getScheme().equals("magnet")) {
						// The spinner position indexes accounts directly, because the adapter was
						// built from that list in the same order.
						new AddTorrentTask(AddTorrentAutomaticallyActivity.this, accounts.get(accountSpinner.getSelectedItemPosition()), torrentUri.toString(), startCheckBox.isChecked(), location).executeAsync();
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							// The add is started again in onRequestPermissionsResult, using the
							// location saved above.
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
						} else {
							new AddTorrentTask(AddTorrentAutomaticallyActivity.this, accounts.get(accountSpinner.getSelectedItemPosition()), torrentUri, startCheckBox.isChecked(), deleteCheckBox.isChecked(), location).executeAsync();
						}
					}
				} else {
					Logger.verbose("No account when adding torrent");
					new AlertDialog.Builder(AddTorrentAutomaticallyActivity.this).setTitle(R.string.error_dialog_title).setMessage(R.string.error_no_account).setPositiveButton(R.string.error_dialog_close_button, null).show();
				}
			}
		});

		accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Clears the location before refreshing, so a location chosen for the previous
				// account is not carried over.
				locationHelper.setAccount(accounts.get(position)).setLocation(null).refresh();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts from an empty list so a database error leaves accounts empty rather than stale or
		// null.
		accounts = new ArrayList<>();
		try {
			accounts = AccountManager.getInstance().getAccounts();
		} catch (SQLException e) {
			Logger.info("Failed to get accounts when adding torrent", e);
		}
		if (accounts.size() > 0) {
			accountSpinner.setVisibility(View.VISIBLE);
			addAccountButton.setVisibility(View.GONE);
			downloadLocationContainer.setVisibility(View.VISIBLE);
			List<String> items = new ArrayList<>();
			for (Account account : accounts) {
				items.add(account.name);
			}
			DrawerSpinnerAdapter adapter = new DrawerSpinnerAdapter(this, R.string.drawer_account_label, items);
			accountSpinner.setAdapter(adapter);
			Account activeAccount = AppState.getInstance().getActiveAccount();
			// Preselects the app's active account, found in the list through indexOf and equals.
			accountSpinner.setSelection(accounts.indexOf(activeAccount));
			locationHelper.refresh();
		} else {
			// INVISIBLE rather than GONE keeps the spinner's space in the layout while the
			// add-account button is shown.
			accountSpinner.setVisibility(View.INVISIBLE);
			addAccountButton.setVisibility(View.VISIBLE);
			downloadLocationContainer.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper was created in onCreate, so it is non-null here.
		locationHelper.release();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The result codes are not checked; the add starts with the current checkbox states and
		// the location saved when add was clicked.
		new AddTorrentTask(AddTorrentAutomaticallyActivity.this, accounts.get(accountSpinner.getSelectedItemPosition()), torrentUri, startCheckBox.isChecked(), deleteCheckBox.isChecked(), location).executeAsync();
	}

	/**
	 * Adds this screen's UI steps to the shared add task: a progress fade before it runs, and
	 * navigation or error display afterward.
	 */
	private class AddTorrentTask extends com.meltelix.torrnado.task.AddTorrentTask {

		public AddTorrentTask(Activity activity, Account account, Uri uri, boolean start, boolean delete, Location location) {
			super(activity, account, uri, start, delete, location);
		}

		public AddTorrentTask(Activity activity, Account account, String magnet, boolean start, Location location) {
			super(activity, account, magnet, start, location);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Hides the form as INVISIBLE, keeping its layout, while the progress bar fades in.
			ViewCrossFader.crossFade(progressView, contentView, View.INVISIBLE);
		}

		@Override
		public void handleResult(Void result) {
			try {
				// Restores the form before checking for errors, so it is visible whether the add
				// succeeded or failed.
				ViewCrossFader.crossFade(contentView, progressView);
				// Rethrows any failure the task recorded; reaching the next line means the add
				// succeeded.
				throwExceptions();
				Toast.makeText(AddTorrentAutomaticallyActivity.this, R.string.add_torrent_successful, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(AddTorrentAutomaticallyActivity.this, MainActivity.class);
				// CLEAR_TASK with NEW_TASK starts the main screen as the root of a fresh task,
				// dropping earlier screens.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			} catch (WrappedException | AuthException | ProcessingException | ValidationException | ServerException | DecodeException | UnsupportedException | ConnectionException e) {
				ErrorHandler.handle(AddTorrentAutomaticallyActivity.this, e);
			}
		}
	}
}
