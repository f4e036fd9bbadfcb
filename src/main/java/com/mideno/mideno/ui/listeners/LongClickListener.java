/*
 * Callback for long presses on list rows; callers map the adapter position back to their own data.
 */
package com.mideno.mideno.ui.listeners;

import android.view.View;

/**
 * Reports a long press on a list row. The position is the holder's adapter position, which
 * includes the list footer.
 */
public interface LongClickListener {

    void onLongClick(View v, int adapterPosition);
}
