package com.b.a.a;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.b.a.ResourceIds;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base custom adapter which provides support to selection.
 * Implementations should be backed by a List and must provide a method for binding data to a view
 * in a similar way to 'getView'. This adapter handles the difference between multiple and single selection modes
 * <p>
 * Refreshes are handle automatically when you set a new selection mode or update the selection.
 *
 */
public abstract class SelectableAdapter<E> extends BaseAdapter {


	/**
	 * Selection is kept by item equality, not position. Equal items in the list share one
	 * selection state, and an item whose hashCode changes after it is selected is no longer found.
	 */
	private Set<E> selectedItems = new HashSet<E>();

	private SelectionMode selectionMode = SelectionMode.NONE;

	private List<E> items;

	private int itemLayoutId;

	private LayoutInflater inflater;

	// Support for checkbox element
	private Integer checkBoxId;

	// Listener
	private SelectionListener<E> selectionListener;

	private HeaderProvider<E> headerProvider;

	/**
	 * Set on the first full bind. Until then, changing the mode or checkbox id does not refresh.
	 */
	private boolean bound;

	private Fragment hostFragment;



	public static class ViewHolder {

		public View headerView;

		public View contentView;

	}

	/**
	 * Defines possible selection modes
	 */
	public enum SelectionMode {

		/**
		 * No selection allowed. This is the default setting
		 */
		NONE,

		/**
		 * Only one selection allowed at a time
		 */
		SINGLE,

		/**
		 * Multiple selection allowed at any given time
		 */
		MULTIPLE;

	}

	/**
	 * Listener interface which handles selection events
	 *
	 */
	public interface SelectionListener<E> {

		/**
		 * Implementations will be notified when a selection occurs
		 * @param selectedItems the set of selected items
		 * @param allItems the entire list of items contained in this adapter
		 */
		void onSelectionChanged(Set<E> selectedItems, List<E> allItems);

	}

	public interface HeaderProvider<E> {

		/**
		 * Returns the layout id for the headers to be shown
		 * @return the layout resource id
		 */
		int getHeaderLayoutId();

		boolean isHeaderVisible(E item, int position);

		void bindHeader(View convertView, E item, int position);

	}

	/**
	 * Creates a new instance
	 * @param context the Android context
	 * @param items the list of items to be shown
	 * @param rowLayoutID the layout resource id for the rows to be shown
	 */
	public SelectableAdapter(Context context, Fragment hostFragment, List<E> items, int rowLayoutID) {
		// The list is kept by reference, so later changes to it show up on the next getCount.
		if (items == null) {
			throw new RuntimeException("The list of items shoul not be null");
		}
		this.items = items;
		this.itemLayoutId = rowLayoutID;
		this.hostFragment = hostFragment;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// ----------------------------------------------------------------------
	// Overriding BaseAdapter
	// ----------------------------------------------------------------------

	@Override
	public final int getItemViewType(int position) {
		// Final, so subclasses cannot add view types. Every recycled row is treated as having the
		// shape this method inflates.
		return super.getItemViewType(position);
	}

	@Override
	public final int getViewTypeCount() {
	    return super.getViewTypeCount();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public E getItem(int position) {
		return items.get(position);
	}

	public List<E> getItems() {
		return items;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		// Views are bound only if there is no host fragment, or if isAdded() holds and neither isRemoving() nor isDetached()
		// does. Otherwise a row is inflated or reused and returned without binding.
		if (hostFragment == null || (hostFragment.isAdded() && !(hostFragment.isRemoving() || hostFragment.isDetached()))) {
			bound = true;
			final E item = getItem(position);
			if (headerProvider == null) {
				if (convertView == null) {
					convertView = inflater.inflate(itemLayoutId, parent, false);
				}
				bindView(convertView, items.get(position), position);
				// Plain rows get an empty holder whose header and content fields stay null.
				if (convertView.getTag() == null) {
					ViewHolder holder = new ViewHolder();
					convertView.setTag(holder);
				}
			} else {
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					// Inflated with no parent, so the root layout parameters from the XML are not
					// applied.
					convertView = inflater.inflate(ResourceIds.LayoutIds.boadapter_list_item_with_header, null, false);

					holder.headerView = inflater.inflate(headerProvider.getHeaderLayoutId(), null, false);
					ViewGroup headerLayout = convertView.findViewById(ResourceIds.ViewIds.boadapter_list_item_header);
					headerLayout.addView(holder.headerView);

					holder.contentView = inflater.inflate(itemLayoutId, null, false);
					bindView(holder.contentView, item, position);
					ViewGroup contentLayout = convertView.findViewById(ResourceIds.ViewIds.boadapter_list_item_content);
					contentLayout.addView(holder.contentView);
					convertView.setTag(holder);
				} else {
					// A reused row must carry the holder set when it was inflated above.
					holder = (ViewHolder) convertView.getTag();
					bindView(holder.contentView, item, position);
				}
				// Visibility is set on every bind because rows are recycled. GONE hides a header
				// left over from an earlier item.
				if (headerProvider.isHeaderVisible(item, position)) {
					holder.headerView.setVisibility(View.VISIBLE);
					headerProvider.bindHeader(holder.headerView, item, position);
				} else {
					holder.headerView.setVisibility(View.GONE);
				}
			}

			CompoundButton checkBox = null;
			if (checkBoxId != null) {
				checkBox = convertView.findViewById(checkBoxId);
				checkBox.setFocusable(false);
				// Cleared before setChecked, so restoring a recycled row's state does not fire the
				// previous row's listener.
				checkBox.setOnCheckedChangeListener(null);
				checkBox.setChecked(selectedItems.contains(item));
			}

			if (selectionMode != SelectionMode.NONE) {
				if (checkBoxId != null) {
					checkBox.setEnabled(true);
					// This listener captures the item of this bind, not the row's earlier item.
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// In SINGLE mode the set is emptied first. Checking leaves only this
							// item selected, and unchecking leaves nothing selected.
							if (selectionMode.equals(SelectionMode.SINGLE)) {
								selectedItems.clear();
							}
							if (isChecked) {
								selectedItems.add(item);
							} else {
								selectedItems.remove(item);
							}
							// Calls refreshView rather than notifyDataSetChanged, because the
							// override would clear the selection just made.
							refreshView();
							if (selectionListener != null) {
								// The listener gets a copy of the selection and the live item
								// list.
								selectionListener.onSelectionChanged(new HashSet<E>(selectedItems), getItems());
							}
						}


					});

				}

			} else if (checkBoxId != null) {
				checkBox.setEnabled(false);
			}


		} else {
			if (convertView == null) {
				convertView = inflater.inflate(itemLayoutId, parent, false);
			}
		}
		return convertView;
	}

	/**
	 * Inheriting classes should provide the data binding for the view based on the given position
	 * @param view the view for filling out the data
	 * @param item the current item
	 * @param position the position of the item
	 */
	protected abstract void bindView(View view, E item, int position);

	// ----------------------------------------------------------------------
	// Public API
	// ----------------------------------------------------------------------

	/**
	 * Selects all items and notifies listeners. Fails silently if there are no listeners
	 */
	public void selectAll() {
		// Items that were already selected stay selected, including any that are no longer in the
		// list.
		selectedItems.addAll(getItems());
		// Calls super directly so the overridden notifyDataSetChanged does not clear the new
		// selection.
		super.notifyDataSetChanged();
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(new HashSet<E>(selectedItems), getItems());
		}
	}

	/**
	 * Clears the selection and notifies listeners. Fails silently if there are no listeners
	 */
	public void clearSelection() {
		selectedItems.clear();
		super.notifyDataSetChanged();
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(new HashSet<E>(selectedItems), getItems());
		}
	}

	/**
	 * Gets all selected items
	 * @return all selected items as a Set. Empty if nothing is selected
	 */
	public Set<E> getSelectedItems() {
		// Returns a copy, so changes to it do not affect the selection.
		return new HashSet<E>(selectedItems);
	}

	/**
	 * Tells whether an item is currently selected or not
	 * @param position the position of the item, as returned by the adapter
	 * @return true if it is selected
	 */
	public boolean isPositionSelected(int position) {
		// An out-of-range position fails inside List.get.
		return selectedItems.contains(getItem(position));
	}

	/**
	 * Tells whether an item is currently selected or not
	 * @param item the item to check
	 * @return true if it is selected
	 */
	public boolean isItemSelected(E item) {
		return selectedItems.contains(item);
	}

	/**
	 * Add or remove an item from the selection and notifies listeners.
	 * @param position the position of the item, as returned by the adapter
	 * @param selected the update state of the item
	 */
	public void setPositionSelected(int position, boolean selected) {
		if (selected) {
			selectedItems.add(getItem(position));
		} else {
			selectedItems.remove(getItem(position));
		}
		super.notifyDataSetChanged();
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(new HashSet<E>(selectedItems), getItems());
		}
	}

	/**
	 * Add or remove the given items to the selection and notifies listeners.
	 * @param itemsToUpdate the set of items to update the selection with
	 * @param selected indicates whether the given items should be added or removed from the existing selection
	 */
	public void updateSelection(Collection<E> itemsToUpdate, boolean selected) {
		if (selected) {
			selectedItems.addAll(itemsToUpdate);
		} else {
			selectedItems.removeAll(itemsToUpdate);
		}
		super.notifyDataSetChanged();
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(new HashSet<E>(selectedItems), getItems());
		}
	}

	/**
	 * Replaces a selection. Notifies listeners
	 * @param itemsToUpdate the set of items to replace the new selection
	 */
	public void replaceSelection(Collection<E> itemsToUpdate) {
		selectedItems.clear();
		selectedItems.addAll(itemsToUpdate);
		super.notifyDataSetChanged();
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(new HashSet<E>(selectedItems), getItems());
		}
	}

	/**
	 * Sets the selection mode and triggers a refresh of the list view once views have been bound
	 * @param selectionMode the new selection mode
	 */
	public void setSelectionMode(SelectionMode selectionMode) {
		this.selectionMode = selectionMode;
		if (bound) {
			super.notifyDataSetChanged();
		}

	}

	/**
	 * Sets the checkbox id
	 * @param checkBoxId the checkbox's id or null if there is no checkbox to support
	 */
	public void setCheckBoxId(Integer checkBoxId) {
		this.checkBoxId = checkBoxId;
		if (bound) {
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Sets the listener for when selections change
	 * @param selectionListener the listener
	 */
	public void setSelectionListener(SelectionListener<E> selectionListener) {
		this.selectionListener = selectionListener;
	}

	// ----------------------------------------------------------------------
	// Privates
	// ----------------------------------------------------------------------

	/**
	 * Override of notifyDataSetChanged which clears the current selection
	 */
	@Override
	public void notifyDataSetChanged() {
		// Any external data refresh drops the whole selection. Listeners hear the empty set before
		// the list redraws.
		selectedItems.clear();
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(new HashSet<E>(selectedItems), getItems());
		}
		super.notifyDataSetChanged();
	}

	/**
	 * Private version of notifyDataSetChanged which does not clear the current
	 * selection but refreshes data in the adapter
	 */
	private void refreshView() {
		// Redraws while keeping the current selection.
		super.notifyDataSetChanged();
	}

}
