/*
 * Fragments call these to switch the host's main screen; opening a chat needs the partner user.
 */
package com.mideno.mideno.ui.interfaces;

import com.mideno.mideno.model.User;

/**
 * Navigation between the main screens of the host activity.
 */
public interface MimeUi {

    void showChat(User user);

    void showProfile();

    void showFriends();
}
