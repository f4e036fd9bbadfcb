/*
 * Offers two registration points on the host: one for friend list updates and one tied to a single
 * chat channel.
 */
package com.mideno.mideno.ui.interfaces;

import com.pubnub.api.Callback;

/**
 * Implemented by the host activity that holds the PubNub subscription. Fragments register here to
 * get the events meant for them: the friends list gets a User, the open chat a Message of its channel.
 */
public interface PubNubCallbackProvider {

    /**
     * Takes a PubNub Callback, whose success method receives the incoming message.
     */
    void setFriendsCallback(Callback friendsCallback);

    /**
     * Relies on channelName being the open chat partner's channel; null for both clears it.
     */
    void setChatCallback(Callback chatCallback, String channelName);
}
