/*
 * Calls come in pairs around each change, with itemWillChange first.
 */
package com.mideno.mideno.ui.listeners;

/**
 * Called just before and just after a list adapter inserts or moves a row.
 */
public interface OnRecyclerViewItemPositionChangedListener {

    void itemWillChange();

    void itemChanged();
}
