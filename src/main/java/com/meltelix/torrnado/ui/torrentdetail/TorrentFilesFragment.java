/*
 * Lists a torrent's files and lets the user stage edits: wanted or unwanted through the row
 * checkbox, and through a contextual action mode opened by selecting rows, "do not download", low,
 * normal or high priority, select all, or rename a single file. Edits are not sent anywhere here.
 * They are recorded as TorrentFileChanges entries in a set that first comes from the activity and
 * is then replaced by each bindDetails call. pruneChanges removes entries that match the file's
 * current state, so the set keeps only real differences, and rows that have an entry are drawn in
 * the changed colour. The adapter is created in onCreateView, and until then the edit helpers do
 * nothing.
 */
package com.meltelix.torrnado.ui.torrentdetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.TorrentChanges;
import com.meltelix.torrnado.bo.TorrentDetails;
import com.meltelix.torrnado.bo.TorrentFile;
import com.meltelix.torrnado.bo.TorrentFileChanges;
import com.meltelix.torrnado.bo.TorrentLocationChanges;
import com.meltelix.torrnado.ui.helper.DividerItemDecoration;
import com.meltelix.torrnado.ui.helper.SelectableListAdapter;
import com.meltelix.torrnado.ui.helper.TransferFormatter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class TorrentFilesFragment extends TorrentDetailPage implements ActionMode.Callback,
		SelectableListAdapter.SelectionListener<TorrentFile> {

	private RecyclerView recyclerView;
	/**
	 * Copy of the adapter selection taken in onHide() and reapplied in onShow().
	 */
	private HashSet<TorrentFile> selectedFiles;
	/**
	 * This list object lives as long as the fragment and is shared with the adapter, so
	 * bindDetails refills it in place rather than replacing it.
	 */
	private List<TorrentFile> files;
	private FileListAdapter fileAdapter;
	private TorrentDetails details;
	/**
	 * Obtained from the activity in onActivityCreated() and replaced on every bindDetails. This fragment adds and
	 * removes entries in place.
	 */
	private HashSet<TorrentFileChanges> fileChanges;
	/**
	 * Non-null only while the contextual bar is shown; onDestroyActionMode sets it back to null.
	 */
	private ActionMode actionMode;

	public TorrentFilesFragment() {
		this.files = new ArrayList<TorrentFile>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here, before any view exists, so onHide and onShow always have a set to work
		// with.
		selectedFiles = new HashSet<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_torrent_details_files, container, false);

		recyclerView = view.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(
				getActivity()));

		fileAdapter = new FileListAdapter(files);
		fileAdapter.setSelectionListener(this);
		recyclerView.addItemDecoration(new DividerItemDecoration(
				getActivity(), null));
		recyclerView.setAdapter(fileAdapter);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be a TorrentDetailsActivity, or this cast throws.
		fileChanges = ((TorrentDetailsActivity) getActivity())
				.getFileChanges();
	}

	@Override
	public void bindDetails(TorrentDetails details,
			TorrentChanges torrentChanges,
			TorrentLocationChanges locationChanges, HashSet<TorrentFileChanges> fileChanges) {
		this.files.clear();
		this.files.addAll((details.files));

		// Files and details are updated before pruning, so entries that the refreshed file state
		// has caught up with are dropped.
		this.fileChanges = fileChanges;
		this.details = details;
		pruneChanges();

		// The redraw comes after pruning, so row colours reflect only the entries that remain.
		fileAdapter.notifyDataSetChanged();
	}

	private void setFilesWanted(HashSet<TorrentFile> files, boolean wanted) {
		// Before onCreateView there is no adapter, and the call does nothing.
		if (fileAdapter == null) {
			return;
		}
		for (TorrentFile file : files) {
			// Fully downloaded files (downloaded equals size) are skipped, which matches their
			// checkbox being disabled.
			if (file.downloadedBytes != file.sizeInBytes) {
				// An existing entry is reused, so each file id has at most one entry.
				TorrentFileChanges fileChange = findChanges(file);
				if (fileChange == null) {
					fileChange = new TorrentFileChanges();
					fileChange.id = file.id;
					fileChanges.add(fileChange);
				}
				fileChange.isWanted = wanted;
			}
		}

		pruneChanges();
	}

	private void setFilesPriority(HashSet<TorrentFile> files,
			TorrentFile.Priority priority) {
		if (fileAdapter == null) {
			return;
		}
		for (TorrentFile file : files) {
			if (file.downloadedBytes != file.sizeInBytes) {
				TorrentFileChanges fileChange = findChanges(file);
				if (fileChange == null) {
					fileChange = new TorrentFileChanges();
					fileChange.id = file.id;
					fileChanges.add(fileChange);
				}
				// Choosing a priority also marks the file wanted: a file that is unwanted at
				// NORMAL, when set to HIGH, gets isWanted=true and priority=HIGH.
				fileChange.isWanted = true;
				fileChange.priority = priority;
			}
		}

		// If the chosen priority equals the file's current one and the file is already wanted, the
		// new entry matches the file and is removed here.
		pruneChanges();
	}

	/**
	 * A linear scan by id over the change set, returning null when the file has no entry.
	 */
	private TorrentFileChanges findChanges(TorrentFile file) {
		for (TorrentFileChanges fileChange : fileChanges) {
			if (fileChange.id.equals(file.id)) {
				return fileChange;
			}
		}
		return null;
	}

	// Drops pending changes that no longer differ from the file's current state
	private void pruneChanges() {
		for (Iterator<TorrentFileChanges> it = fileChanges.iterator(); it
				.hasNext();) {
			TorrentFileChanges fileChange = it.next();
			TorrentFile file = findFile(fileChange.id);
			// An entry is kept if any non-null field differs from the file. Example:
			// isWanted=false on a wanted file keeps it. isWanted=true on a wanted file with
			// priority null removes it. An entry with both fields null is always removed.
			if (fileChange.isWanted != null && fileChange.isWanted != file.isWanted
					|| fileChange.priority != null
					&& fileChange.priority != file.priority) {
				continue;
			}
			it.remove();
		}
	}

	private TorrentFile findFile(String id) {
		// A linear scan by id over the current files, returning null when no file matches.
		for (TorrentFile file : files) {
			if (file.id.equals(id)) {
				return file;
			}
		}
		return null;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		getActivity().getMenuInflater().inflate(
				R.menu.torrent_details_files_actionmode, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Rename is offered only when exactly one file is selected.
		MenuItem rename = menu.findItem(R.id.menu_rename);
		if(fileAdapter.getSelectedItems().size() == 1) {
			rename.setVisible(true);
		} else {
			rename.setVisible(false);
		}
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.menu_select_all:
			// Every item is marked selected, then the list is redrawn so all the indicators
			// update.
			fileAdapter.updateSelection(
					fileAdapter.getItems(), true);
			fileAdapter.notifyDataSetChanged();
			result = true;
			break;
		case R.id.menu_rename:
            // The rename item is visible only with exactly one selection, so the iterator's first
            // element is that selected file.
            TorrentFile file = fileAdapter.getSelectedItems().iterator().next();
            RenameFileDialogFragment renameDialog = RenameFileDialogFragment.newInstance(details.id, file.path, file.name);
            // Request code 1 must match the check in onActivityResult(int, int, Intent).
            renameDialog.setTargetFragment(this, 1);
            renameDialog.show(getFragmentManager(), null);
            result = true;
            break;
		case R.id.menu_files_do_not_download:
			// Each staging action applies to the selection, then clears it and redraws so the rows
			// show the new pending state.
			setFilesWanted(
					fileAdapter.getSelectedItems(), false);
			fileAdapter.clearSelection();
			fileAdapter.notifyDataSetChanged();
			result = true;
			break;
		case R.id.menu_files_low_prio:
			setFilesPriority(fileAdapter.getSelectedItems(),
					TorrentFile.Priority.LOW);
			fileAdapter.clearSelection();
			fileAdapter.notifyDataSetChanged();
			result = true;
			break;
		case R.id.menu_files_normal_prio:
			setFilesPriority(fileAdapter.getSelectedItems(),
					TorrentFile.Priority.NORMAL);
			fileAdapter.clearSelection();
			fileAdapter.notifyDataSetChanged();
			result = true;
			break;
		case R.id.menu_files_high_prio:
			setFilesPriority(fileAdapter.getSelectedItems(),
					TorrentFile.Priority.HIGH);
			fileAdapter.clearSelection();
			fileAdapter.notifyDataSetChanged();
			result = true;
			break;
		default:
			result = false;
		}
		return result;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful rename from request code 1 reloads the torrent and drops the
        // selection.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            ((TorrentDetailsActivity) getActivity()).reloadAfterAction();
            fileAdapter.clearSelection();
        }
    }

    @Override
	public void onDestroyActionMode(ActionMode mode) {
		// Resetting the field lets the next selection start a fresh action mode.
		actionMode = null;
		fileAdapter.clearSelection();
		fileAdapter.notifyDataSetChanged();
	}

	@Override
	public void onHide() {
		// Snapshot of the selection, restored by onShow() below.
		selectedFiles.clear();
		selectedFiles.addAll(fileAdapter
				.getSelectedItems());
		// Finishing the action mode runs onDestroyActionMode, which clears the adapter's
		// selection, so the snapshot above has to be taken first.
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	@Override
	public void onShow() {
		// An empty snapshot is not reapplied, which avoids a needless redraw.
		if (selectedFiles != null && selectedFiles.size() > 0) {
			fileAdapter.updateSelection(selectedFiles,
					true);
			fileAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSelectionChanged(List<TorrentFile> items,
			HashSet<TorrentFile> selectedItems) {
		// An action mode exists only while something is selected. It is obtained from the activity
		// on the first selection, and finish() is called on it when the selection empties. The field is
		// reset in onDestroyActionMode.
		if (selectedItems.size() == 0 && actionMode != null) {
			actionMode.finish();
		}
		if (selectedItems.size() > 0 && actionMode == null) {
			// The host must be an AppCompatActivity for the support action mode.
			actionMode = ((android.support.v7.app.AppCompatActivity) getActivity()).startSupportActionMode(this);
		}
		if (selectedItems.size() > 0) {
			// The title shows the selection count. invalidate re-runs onPrepareActionMode, so
			// rename's visibility follows the count.
			actionMode.setTitle(String.valueOf(selectedItems.size()));
			actionMode.invalidate();
		}
	}

	/**
	 * An inner, non-static class, so binding can read the fragment's fileChanges, recyclerView and
	 * resources.
	 */
	class FileListAdapter extends SelectableListAdapter<TorrentFile> {
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindFileViewHolder((FileViewHolder) holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createFileViewHolder(parent, viewType);
		}

		FileListAdapter(List<TorrentFile> data) {
			super(data);
		}

		public FileViewHolder createFileViewHolder(ViewGroup parent,
				int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_file, parent, false);
			return new FileViewHolder(view);
		}

		public void bindFileViewHolder(final FileViewHolder holder,
				final int position) {

			final TorrentFile file = getItems().get(position);

			if (isItemSelected(file)) {
				holder.selectionIndicator.setBackgroundColor(AppObj.context.getResources()
						.getColor(R.color.item_selected));
			} else {
				holder.selectionIndicator.setBackgroundColor(AppObj.context.getResources()
						.getColor(R.color.transparent));
			}

			// A pending entry turns the name, path, size and priority texts all to the changed
			// colour. Without an entry they reset to the primary text colour, so recycled rows
			// don't keep an old tint.
			TorrentFileChanges changes = findChanges(file);
			if (changes != null) {
				holder.fileNameView.setTextColor(TorrentFilesFragment.this.getResources()
						.getColor(R.color.valueChangedNormal));
				holder.filePathView.setTextColor(TorrentFilesFragment.this.getResources()
						.getColor(R.color.valueChangedNormal));
				holder.sizeView.setTextColor(TorrentFilesFragment.this.getResources()
						.getColor(R.color.valueChangedNormal));
				holder.priorityView.setTextColor(TorrentFilesFragment.this.getResources()
						.getColor(R.color.valueChangedNormal));
			} else {
				holder.fileNameView.setTextColor(
						TorrentFilesFragment.this.getResources().getColorStateList(R.color.text_primary));
				holder.filePathView.setTextColor(
						TorrentFilesFragment.this.getResources().getColorStateList(R.color.text_primary));
				holder.sizeView.setTextColor(
						TorrentFilesFragment.this.getResources().getColorStateList(R.color.text_primary));
				holder.priorityView.setTextColor(
						TorrentFilesFragment.this.getResources().getColorStateList(R.color.text_primary));
			}

			holder.fileNameView.setText(file.name);
			// The fraction is downloaded divided by total as a double, e.g. 50 of 200 bytes gives
			// 0.25; the cast makes the division floating-point.
			holder.sizeView.setText(String
					.format(TorrentFilesFragment.this.getString(R.string.torrent_detais_file_size),
							TransferFormatter
									.formatSize(file.downloadedBytes, false),
							TransferFormatter.sizeUnit(file.downloadedBytes),
							TransferFormatter.formatSize(file.sizeInBytes,
									false),
							TransferFormatter.sizeUnit(file.sizeInBytes),
							TransferFormatter.formatPercentRange(
									(double) file.downloadedBytes
											/ file.sizeInBytes, 0, 1)));

			if (file.path != null) {
				holder.filePathView.setVisibility(View.VISIBLE);
				holder.filePathView.setText(file.path);
			} else {
				holder.filePathView.setVisibility(View.GONE);
			}

			// A pending isWanted overrides the file's own flag in the checkbox.
			boolean isChecked = file.isWanted;
			if (changes != null && changes.isWanted != null) {
				isChecked = changes.isWanted;
			}

			// The old listener is removed before setChecked, so setting a recycled row's state
			// doesn't fire the previous binding's listener and record a false change.
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(isChecked);
			holder.checkBox.setEnabled(file.downloadedBytes != file.sizeInBytes);
			holder.checkBox
					.setOnCheckedChangeListener((compoundButton, checked) -> {
                        TorrentFileChanges fileChange = findChanges(file);
                        if (fileChange == null) {
                            fileChange = new TorrentFileChanges();
                            fileChange.id = file.id;
                            fileChanges.add(fileChange);
                        }
                        fileChange.isWanted = checked;

                        // Unchecking and then rechecking returns to the file's own state, so
                        // pruning removes the entry, and the full redraw restores the normal
                        // colours.
                        pruneChanges();
                        FileListAdapter.this.notifyDataSetChanged();
                    });

			// A pending priority overrides the file's own priority in the display.
			TorrentFile.Priority priority = file.priority;
			if (changes != null && changes.priority != null) {
				priority = changes.priority;
			}

			switch (priority) {
			case HIGH:
				holder.priorityView.setVisibility(View.VISIBLE);
				holder.priorityView.setText("\u21e1");
				break;
			case LOW:
				holder.priorityView.setVisibility(View.VISIBLE);
				holder.priorityView.setText("\u21e3");
				break;
			// NORMAL and any other priority hide the glyph with INVISIBLE, which keeps its space
			// so the row layout doesn't shift.
			default:
				holder.priorityView.setVisibility(View.INVISIBLE);
				break;
			}
		}

		class FileViewHolder extends RecyclerView.ViewHolder implements
				View.OnClickListener {

			private View selectionIndicator;
			private TextView fileNameView;
			private TextView filePathView;
			private TextView sizeView;
			private TextView priorityView;
			private CheckBox checkBox;

			public FileViewHolder(View itemView) {
				super(itemView);
				// A tap anywhere on the row toggles that file's selection.
				itemView.setOnClickListener(this);
				selectionIndicator = itemView
						.findViewById(R.id.selectionIndicator);
				fileNameView = (TextView) itemView
						.findViewById(R.id.fileNameTextView);
				filePathView = (TextView) itemView
						.findViewById(R.id.filePathTextView);
				sizeView = (TextView) itemView
						.findViewById(R.id.sizeTextView);
				priorityView = (TextView) itemView
						.findViewById(R.id.priorityTextView);
				checkBox = itemView.findViewById(R.id.checkBox);
			}

			@Override
			public void onClick(View view) {
				// NO_POSITION means the row no longer maps to an adapter item, so the tap is
				// ignored.
				final int position = recyclerView.getChildAdapterPosition(view);
				if (position == RecyclerView.NO_POSITION) {
					return;
				}

				final TorrentFile file = getItems().get(position);
				boolean selected = !isItemSelected(file);
				FileListAdapter.this.setItemSelected(file, selected);

				// Only the indicator colour is updated here, not the whole row, so the rest of the
				// row keeps its current state.
				if (selected) {
					selectionIndicator.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(TorrentFilesFragment.this.getActivity(),
							R.color.item_selected));
				} else {
					selectionIndicator.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(TorrentFilesFragment.this.getActivity(),
							R.color.transparent));
				}

			}

		}
	}

}
