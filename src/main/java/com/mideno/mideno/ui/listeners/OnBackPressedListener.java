/*
 * Implemented by fragments whose host forwards the Back key to them.
 */
package com.mideno.mideno.ui.listeners;

/**
 * Lets the fragment on screen take over Back from its host activity.
 */
public interface OnBackPressedListener {

    void onBackPressed();
}
