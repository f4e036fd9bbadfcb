/*
 * Fragments use this host-side accessor instead of looking up the user themselves.
 */
package com.mideno.mideno.ui.interfaces;

import com.mideno.mideno.model.User;

/**
 * Gives the signed-in user to fragments of the host activity.
 */
public interface UserProvider {

    User getCurrentUser();
}
