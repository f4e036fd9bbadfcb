/*
 * Wraps one Pubnub instance created on first use, whose origin a system property can redirect.
 * subscribeChannel and unSubscribe manage the user's own channel. sendMessage and
 * sendSpecialMessage publish to a recipient's channel in two shapes: chat with push data, or flat
 * control data. getHistoryFromDate fetches what was missed. Push for a channel is switched on and
 * off with the GCM registration id that GcmManager supplies.
 */
package com.mideno.mideno.utils.manager;

import com.mideno.mideno.model.Message;
import com.mideno.mideno.model.User;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one PubNub client. Each user listens on the channel named by User.getChannelName()
 * and a message for a friend is published to the friend's channel. Chat messages carry the
 * pn_gcm block, so PubNub can hand them to GCM for a friend who is not online, and they are read
 * back through Message(Object) in that same shape.
 */
public class PubNubManager {

    private static final String PUBLISH_KEY = "PUBNUB_PUBLISH_KEY";
    private static final String SUBSCRIBE_KEY = "PUBNUB_SUBSCRIBE_KEY";

    /**
     * Setting with the origin ("host:port", reached over plain http) of a server that speaks
     * PubNub's protocol; unset, the client's own PubNub origin is used.
     */
    private static final String ORIGIN_PROPERTY = "mideno.pubnub.origin";

    /**
     * The key under which PubNub looks for a GCM payload; DATA nests the message inside it.
     */
    private static final String PN_GCM = "pn_gcm";
    private static final String DATA = "data";

    private static PubNubManager sInstance;

    private Pubnub mPubnub;

    private PubNubManager() {
        // The anonymous subclass changes only the URL the client talks to; the keys and everything
        // else stay as given.
        mPubnub = new Pubnub(PUBLISH_KEY, SUBSCRIBE_KEY) {
            @Override
            protected String getPubnubUrl() {
                String origin = System.getProperty(ORIGIN_PROPERTY);
                // The property is read on every call, so a change takes effect without rebuilding
                // the client.
                return origin != null ? "http://" + origin : super.getPubnubUrl();
            }
        };
    }

    /**
     * synchronized so that two threads calling for the first time cannot create two clients.
     */
    public static synchronized PubNubManager getInstance() {
        if (sInstance == null) {
            sInstance = new PubNubManager();
        }
        return sInstance;
    }

    /**
     * True while some channel is subscribed; the subscription is made in ContainerActivity's
     * onResume and dropped in its onPause.
     */
    public boolean isSubscribed() {
        // Counts any subscribed channel, not only the current user's.
        return mPubnub.getSubscribedChannelsArray().length > 0;
    }

    /**
     * Listens on the user's own channel; every message, connect, disconnect and reconnect goes to
     * callback.
     */
    public void subscribeChannel(User user, Callback callback) {
        try {
            // A subscribe failure is only printed; the caller is not told.
            mPubnub.subscribe(user.getChannelName(), callback);
        } catch (PubnubException e) {
            e.printStackTrace();
        }
    }

    public void unSubscribe(User user) {
        mPubnub.unsubscribe(user.getChannelName());
    }

    /**
     * Publishes a chat message to message.getToChannelId(), kept in the channel's history, with
     * the message and its summary in the pn_gcm data for push delivery.
     */
    public void sendMessage(Message message, Callback callback) {
        JSONObject json = new JSONObject();
        try {
            JSONObject gcm = new JSONObject();
            gcm.put(DATA, message.toJsonForGcm(message.getSummary()));
            json.put(PN_GCM, gcm);
        } catch (JSONException e) {
            // A JSON error is only printed, and publish still runs with the object as built so
            // far.
            e.printStackTrace();
        }
        mPubnub.publish(message.getToChannelId(), json, callback);
    }

    /**
     * Publishes a control message (seen receipt, clothing change) as a flat message without push
     * data. storeInHistory keeps it in the channel's history, so a partner who was offline still
     * gets it from getHistoryFromDate. The channel and body are read at call time, so the caller
     * may reuse the Message object.
     */
    public void sendSpecialMessage(Message message, boolean storeInHistory, Callback callback) {
        mPubnub.publish(message.getToChannelId(), message.toJsonObject(null), storeInHistory, callback);
    }

    /**
     * Fetches, oldest first, the channel's messages after the given PubNub time token (a time in
     * milliseconds times 10000); the callback gets [messages, first time token, last time token].
     */
    public void getHistoryFromDate(String channelName, long date, Callback callback) {
        // The third argument, true, asks for oldest-first order. Example: 1,500 ms since the epoch
        // is the time token 15,000,000.
        mPubnub.history(channelName, date, true, callback);
    }

    public void disconnectAndResubscribe() {
        mPubnub.disconnectAndResubscribe();
    }

    public void enablePushNotificationsOnChannel(String channelName, String gcmRegistrationId) {
        // Ties the device's registration id to the channel in PubNub's push service, so messages
        // published with pn_gcm reach the device through GCM.
        mPubnub.enablePushNotificationsOnChannel(channelName, gcmRegistrationId);
    }

    public void disablePushNotificationsOnChannel(String channelName, String gcmRegistrationId) {
        mPubnub.disablePushNotificationsOnChannel(channelName, gcmRegistrationId);
    }
}
