/*
 * Provides two sharing actions that the friends list footer forwards to its host.
 */
package com.mideno.mideno.ui.interfaces;

/**
 * Implemented by the activity that hosts the friends list, whose invite footer calls it.
 */
public interface SocialInviteActionHandler {

    void inviteFriends();

    void spreadTheWord();
}
