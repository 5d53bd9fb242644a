/*
 * Confirmation dialog for deleting one or more torrents. It shows a singular or counted message.
 * When the user confirms, it passes the same torrent collection and the state of the delete-data
 * checkbox to the caller's DeleteConfirmListener. Cancel calls nothing.
 */
package com.meltelix.torrnado.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.Torrent;

import java.util.ArrayList;
import java.util.Collection;

public class TorrentDeleteDialog {

	private DeleteConfirmListener listener;
	private Context context;
	private Collection<Torrent> torrents;

	public TorrentDeleteDialog(Context context, Collection<Torrent> torrents, DeleteConfirmListener listener) {
		this.context = context;
		this.torrents = torrents;
		this.listener = listener;
	}

	/**
	 * Wraps the single torrent in a new list so both constructors feed the same collection-based
	 * dialog.
	 */
	public TorrentDeleteDialog(Context context, Torrent torrent, DeleteConfirmListener listener) {
		this.context = context;
		torrents = new ArrayList<>();
		torrents.add(torrent);
		this.listener = listener;
	}

	public void showDeleteConfirmDialog() {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.dialog_delete_confirm, null);
		// Exactly one torrent uses the fixed message; any other count, zero included, is formatted
		// into the plural string.
		String message = torrents.size() == 1 ?
				context.getString(R.string.torrent_delete_confirm_message_one) : String.format(context.getString(R.string.torrent_delete_confirm_message_multiple), torrents.size());
		TextView messageTextView = view.findViewById(R.id.deleteConfirmMessage);
		messageTextView.setText(message);

		builder.setTitle(R.string.torrent_delete_confirm_title)
				.setView(view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.torrent_delete_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int id) {
						// The checkbox is read only at confirm time, from the inflated view
						// captured as final.
						CheckBox deleteDataCheckBox = view.findViewById(R.id.deleteDataCheckBox);
						listener.onDeleteConfirmed(torrents, deleteDataCheckBox.isChecked());
					}
				}).show();
	}

	/**
	 * Implemented by callers to perform the deletion; deleteData carries the checkbox state.
	 */
	public interface DeleteConfirmListener {
		public void onDeleteConfirmed(Collection<Torrent> torrents, boolean deleteData);
	}
}
