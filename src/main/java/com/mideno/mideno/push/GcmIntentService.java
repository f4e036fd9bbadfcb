/*
 * Turns a push payload into a stored message, an updated conversation user and a notification.
 * onHandleIntent runs on the service's worker thread, passes the extras to sendNotification, and
 * then releases the wake lock taken by GcmBroadcastReceiver. sendNotification parses the message
 * JSON and then does one of two things: it turns off push on another user's channel, or it
 * resolves the publisher locally or through a Volley request. When the publisher is resolved,
 * saveUserAndMessage writes both records and posts the notification. The Volley callbacks run
 * after onHandleIntent has returned, so the wake lock is already released by the time they finish.
 */
package com.mideno.mideno.push;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mideno.mideno.R;
import com.mideno.mideno.model.Message;
import com.mideno.mideno.model.User;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.user.GetUserByIdRequest;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.utils.MessageUtils;
import com.mideno.mideno.utils.NotificationUtils;
import com.mideno.mideno.utils.manager.PubNubManager;
import com.mideno.mideno.utils.phonenumber.AddressBookManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@link IntentService} receives the GCM notification broadcasted by the
 * {@link GcmBroadcastReceiver}
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        // IntentService uses this name for its worker thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            // Intents with no extras go straight to releasing the wake lock.
            sendNotification(extras);
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    /**
     * Create the notification bundle
     * @param bundle data sent from GCM service
     */
    private void sendNotification(Bundle bundle) {
        final SharedPreferencesManager preferencesManager = SharedPreferencesManager.getInstance(this);
        int loggedInUserId = preferencesManager.getLoggedInUserId();
        if ((loggedInUserId >= 0) && (bundle.get("message") != null)) {
            // A negative logged in user id means that no user is logged in,
            // so the push notification is not handled in that case.
            JSONObject messageJsonObject;
            Message message = null;

            try {
                // The message extra is itself a JSON string; if it does not parse, nothing is
                // stored or shown.
                messageJsonObject = new JSONObject(bundle.get("message").toString());
            } catch (JSONException e) {
                e.printStackTrace();
                MideNoApplication.log("GcmIntentService: Failed to get JsonObject from GCM message: " + bundle.get("message").toString());
                return;
            }
            try {
                // If the Message cannot be built, message stays null and control falls through to
                // the publisher-id log below rather than returning.
                message = new Message(messageJsonObject);
            } catch (JSONException e) {
                MideNoApplication.log("GcmIntentService: Failed to create Message object: " + messageJsonObject.toString());
                e.printStackTrace();
            }


            if (message != null && message.getPublisherId() != null) {

                // A friend id that differs from the logged-in user means the push is not handled
                // as an incoming chat message; its only effect is turning off push delivery on
                // that friend's channel for this device's registration id.
                if(message.getFriendId() != null && !message.getFriendId().equals(loggedInUserId)){
                    // Disable the Push Notification on the channel of the user with message.getFriendId() Id
                    User user = MideNoApplication.sDatabaseManager.getUserById(message.getFriendId());
                    // The channel is looked up in the local database first; a network request is
                    // made only when the user or its channel name is missing there.
                    if(user != null && user.getChannelName() != null &&!TextUtils.isEmpty(user.getChannelName())) {
                        PubNubManager.getInstance().disablePushNotificationsOnChannel(user.getChannelName(), preferencesManager.getRegistrationId());
                    }else{

                        Response.Listener<User> userListener = new Response.Listener<User>() {
                            @Override
                            public void onResponse(final User user) {
                                if(user != null && user.getChannelName() != null &&!TextUtils.isEmpty(user.getChannelName())) {
                                    PubNubManager.getInstance().disablePushNotificationsOnChannel(user.getChannelName(),
                                            SharedPreferencesManager.getInstance(GcmIntentService.this.getApplicationContext()).getRegistrationId());
                                }
                            }
                        };
                        // No error listener is given, so a failed lookup leaves push enabled on
                        // that channel.
                        GetUserByIdRequest request = new GetUserByIdRequest(message.getFriendId(), userListener, null);
                        VolleyRequestManager.getRequestQueue().add(request);
                    }

                }else{
                    // When the friend id is absent or equals the logged-in user, the publisher is
                    // the conversation partner and must be resolved before the message can be
                    // saved.
                    User user = MideNoApplication.sDatabaseManager.getUserById(message.getPublisherId());
                    if (user == null) {
                        // The publisher is not stored locally, so fetch it from the server
                        final Message finalMessage = message;
                        Response.Listener<User> userListener = new Response.Listener<User>() {
                            @Override
                            public void onResponse(final User user) {
                                if (user != null) {
                                    // The server copy's phone number becomes its user name, which
                                    // the photo notification text in saveUserAndMessage later
                                    // reads.
                                    user.setUserName(user.getPhoneNumber());

                                    saveUserAndMessage(finalMessage, bundle, user, true);

                                } else {
                                    MideNoApplication.log("GcmIntentService: Getting null instead of a user - not sending the notification ");
                                }
                            }
                        };

                        // Request a user from the server
                        GetUserByIdRequest getUserByIdRequest = new GetUserByIdRequest(message.getPublisherId(),
                                userListener, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                                // On failure nothing is saved and no notification is shown.
                                MideNoApplication.log("GcmIntentService: Failed to get the user from backend, not sending the notification: " + error.getMessage());
                            }
                        });

                        VolleyRequestManager.getRequestQueue().add(getUserByIdRequest);
                    } else {
                        // false because this user came from the local database, not the server.
                        saveUserAndMessage(message, bundle, user, false);
                    }
                }
            } else {
                MideNoApplication.log("GcmIntentService: message.getPublisherId() == null: " + messageJsonObject.toString());
            }
        }
    }

    /**
     * Saves the user and message in database.
     * <p/>
     * @param message The message which has been received by GCM
     * @param bundle The bundle containing the GCM data.
     * @param user The user to which the message belongs.
     * @param needsServerPull True if the user was fetched from the server.
     */
    private void saveUserAndMessage(Message message, Bundle bundle, User user, boolean needsServerPull) {

        // The summary inside the message JSON wins; the top-level summary extra of the push is
        // only a fallback.
        if (TextUtils.isEmpty(message.getSummary())) {
            message.setSummary(bundle.getString("summary"));
        }

        // A message with no summary from either source is logged and dropped: it is not saved, the
        // user is left untouched and no notification appears.
        if (TextUtils.isEmpty(message.getSummary())) {
            MideNoApplication.log("GcmIntentService: No summary: " + message.getText());
        } else {

            // Use the publisher id as the friend id
            message.setFriendId(message.getPublisherId());
            // Incoming pushes are always stored as unread messages from the other side, and each
            // one raises the user's unread counter by one.
            message.setOwnMessage(false);
            message.setStatus(Message.STATUS_UNREAD);
            user.increaseNrOfUnreadMessages();

            // Content types other than text and image leave the last-message preview unchanged,
            // though the date is still updated.
            if (message.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_TEXT) {
                user.setLastMessage(message.getText());
            } else if (message.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE){
                // Photo messages show a localized sentence containing the sender's user name
                // instead of the message text.
                user.setLastMessage(getApplicationContext().getString(R.string.friend_sent_photo, user.getUserName()));
            }

            user.setLastMessageDate(message.getTimeStamp());
            user.setNotificationName(message.getNotificationName());

            // Search in AddressBook and set name and phone number
            message = AddressBookManager.setMessageSenderName(message, this);

            // The message is written before the user. A SQLiteException while saving the user is
            // caught, so the message stays saved and the notification is still posted.
            MideNoApplication.sDatabaseManager.insertOrUpdateMessage(message);
            try {
                MideNoApplication.sDatabaseManager.insertOrUpdateUser(user, needsServerPull);
            } catch (SQLiteException e) {
                MideNoApplication.log("GcmIntentService: Exception trying to save the user: " + e.getMessage());
                e.printStackTrace();
            }

            // ownMessage was set to false above, so the else branch is reached only if the Message
            // returned by setMessageSenderName is marked as own.
            if (!message.isOwnMessage()) {
                NotificationUtils.createNotificationFromMessage(this, message);
            } else {
                MideNoApplication.log("GcmIntentService: Do not send notification for own message: " + message.getText());
            }
        }
    }
}
