/*
 * Receives the row view and its adapter position, which RecyclerView reports as NO_POSITION while
 * the row is being removed.
 */
package com.mideno.mideno.ui.listeners;

import android.view.View;

/**
 * Reports a tap on a list row, as found by RecyclerItemClickListener.
 */
public interface OnItemClickListener {

    void onItemClick(View view, int position);
}
