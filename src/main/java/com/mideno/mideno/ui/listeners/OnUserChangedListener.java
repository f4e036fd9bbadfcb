/*
 * Implementations must switch to the main thread before updating views with the new user.
 */
package com.mideno.mideno.ui.listeners;

import com.mideno.mideno.model.User;

/**
 * Tells the open chat that its partner changed. May be called off the main thread.
 */
public interface OnUserChangedListener {

    void onUserChanged(User user);
}
