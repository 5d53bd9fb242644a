/*
 * Keeps a RecyclerView adapter's items and a separate hash set of selected items. Every method
 * that changes the selection ends in notifySelectionChanged, which hands the listener the live
 * item list and a fresh copy of the set. Subclasses supply the view holders and the binding.
 */
package com.meltelix.torrnado.ui.helper;

import android.support.v7.widget.RecyclerView;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * RecyclerView counterpart of com.b.a.a.SelectableAdapter: a live list of items with a set of
 * selected ones. Every selection change is reported to the listener; redrawing the rows is left to
 * the subclass and its callers.
 */
public abstract class SelectableListAdapter<E> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the whole list and a copy of the selection after every change.
     */
    public interface SelectionListener<E> {
        void onSelectionChanged(List<E> items, HashSet<E> selectedItems);
    }

    private final List<E> items;
    /**
     * Membership uses the items' equals and hashCode, so equal items share one selection state. An
     * item removed from the list stays selected until it is deselected or the selection is
     * cleared.
     */
    private final HashSet<E> selectedItems = new HashSet<E>();
    /**
     * Optional; with no listener set, changes are kept without being reported.
     */
    private SelectionListener<E> selectionListener;

    /**
     * The list is kept by reference, so changes to it show after the next notifyDataSetChanged.
     */
    public SelectableListAdapter(List<E> items) {
        this.items = items;
    }

    public List<E> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public boolean isItemSelected(E item) {
        return selectedItems.contains(item);
    }

    /**
     * Reports a change even when nothing changed, for example when an already selected item is
     * selected again.
     */
    public void setItemSelected(E item, boolean selected) {
        if (selected) {
            selectedItems.add(item);
        } else {
            selectedItems.remove(item);
        }
        notifySelectionChanged();
    }

    /**
     * Returns a copy, so changes to it do not affect the selection.
     */
    public HashSet<E> getSelectedItems() {
        return new HashSet<E>(selectedItems);
    }

    /**
     * Items that are not in the list can be added too; nothing checks them against items.
     */
    public void updateSelection(Collection<E> itemsToUpdate, boolean selected) {
        if (selected) {
            selectedItems.addAll(itemsToUpdate);
        } else {
            selectedItems.removeAll(itemsToUpdate);
        }
        notifySelectionChanged();
    }

    public void clearSelection() {
        selectedItems.clear();
        notifySelectionChanged();
    }

    public void setSelectionListener(SelectionListener<E> selectionListener) {
        this.selectionListener = selectionListener;
    }

    private void notifySelectionChanged() {
        if (selectionListener != null) {
            // A new copy on every call, so a listener that keeps the set sees no later changes.
            // items is passed as it is.
            selectionListener.onSelectionChanged(items, new HashSet<E>(selectedItems));
        }
    }
}
