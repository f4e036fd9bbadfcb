package com.mideno.mideno.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mideno.mideno.R;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.Message;
import com.mideno.mideno.model.User;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.user.CheckUserExistsRequest;
import com.mideno.mideno.rest.requests.user.GetFriendsByPhone;
import com.mideno.mideno.rest.requests.user.UpdateUserRequest;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.utils.EncryptionUtils;
import com.mideno.mideno.utils.GeneralUtils;
import com.mideno.mideno.utils.ListUtils;
import com.mideno.mideno.utils.PhoneNumberUtils;
import com.mideno.mideno.utils.manager.GcmManager;
import com.mideno.mideno.utils.phonenumber.AddressBookManager;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * @A An IntentService that does the processing of syncing the contacts, receiving
 * the result and sending a Broadcast back to the Activity.
 */
public class ContactsSyncService extends IntentService {

    /**
     * Static, so it outlives each service instance. It is set in onHandleIntent and cleared only
     * by the two sendResultBroadcast methods, so every path that ends a sync must reach one of
     * them.
     */
    private static boolean sRunning = false;
    private static final String SERVICE_NAME = "ContactSynService";
    private static final String EXTRA_USER = "UserIntentExtra";
    // The Local Broadcast to send when the sync is finished.
    public static final String CONTACT_SYNC_FINISHED = "ContactSyncFinished";
    // Error message to send back to Activity when sync fails due to
    // invalid existing user, connectivity problems, etc.
    public static final String ERROR_MESSAGE = "SyncServiceErrorMessage";
    // List of User objects to send back to Activity.
    public static final String USER_LIST = "SyncServiceResultUserList";
    // Constants used for authentication.
    public static final String SESSION_EXPIRED = "SessionExpired";
    /**
     * HTTP 401 Unauthorized. handleVolleyError maps it to SESSION_EXPIRED.
     */
    public static final int SESSION_EXPIRED_STATUS = 401;
    public static final String USER_DOESNT_EXIST = "UserDoesntExist";
    // Key is the encrypted phone number
    // and value is the contact name.
    private static HashMap<String, String> sUserContacts;
    /**
     * Fixed id used to find the bot in the DB and to avoid creating it twice.
     */
    public static final int MIME_BOT_ID = -1;
    public static final String MIME_BOT_NAME = "MimeBot";

    /**
     * @param user
     *            The User that is the logged in user receiving the sync results.
     * @A Start the sync service to fetch the new results. This static method
     * should be invoked to perform the sync.
     * @R A {@link com.mideno.mideno.model.User User} object that is the current logged in one.
     * @E It starts the sync service and if an error occurs returns a
     * {@link #ERROR_MESSAGE ERROR_MESSAGE} String containing the error message else a List of
     * {@link com.mideno.mideno.model.User User}s as Parcelable extra with the intent
     * containing the contacts with information loaded.
     */
    public static void startService(User user, Context context) {
        // The User travels as a Parcelable extra. onHandleIntent drops intents whose extra is
        // missing or is not a User.
        Intent intent = new Intent(context, ContactsSyncService.class);
        intent.putExtra(EXTRA_USER, user);
        context.startService(intent);
    }

    public ContactsSyncService() {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Ignore start commands while a sync is still running.
        if (sRunning || intent == null || !intent.hasExtra(EXTRA_USER)
                || !(intent.getParcelableExtra(EXTRA_USER) instanceof User)) {
            return;
        } else {
            // onHandleIntent returns as soon as the first request is queued, while the sync goes
            // on in Volley callbacks and extra threads. This flag, not the IntentService queue, is
            // what keeps two syncs from overlapping.
            sRunning = true;
            final User user = (User) intent.getParcelableExtra(EXTRA_USER);
            // Start the contacts synchronization process.
            syncFromCloud(user);
        }
    }


    /**
     * @param currentUser The currently logged in user.
     * @A First check with the Server if the current user is actually registered
     * to the Server and if successful, collect the local contacts from Phone and
     * fetch friends from Server.
     * @R Non-null User currentUser
     * @U The Volley request manager needs to be initialized.
     * @E Sends the result back to the Activity who initiated this request.
     */
    private void syncFromCloud(final User currentUser) {
        // A missing user or hash is reported as an error broadcast, which also clears sRunning.
        if (currentUser == null || currentUser.getHashedPhoneNumber() == null) {
            handleVolleyError(new VolleyError(getString(R.string.something_went_wrong)));
            return;
        }
        // Make sure, the current user is still
        // registered on Server before continuing
        // with the requests.
        VolleyRequestManager.getRequestQueue().add(
                new CheckUserExistsRequest(
                        currentUser.getHashedPhoneNumber(),
                        new Response.Listener<Boolean>() {
                            @Override
                            public void onResponse(Boolean response) {
                                if (!response) {
                                    // Sent as the ERROR_MESSAGE extra. Receivers tell this case,
                                    // SESSION_EXPIRED and real messages apart by comparing the
                                    // string.
                                    sendResultBroadcast(USER_DOESNT_EXIST);
                                } else {
                                    // Get the results in a new thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Volley delivers responses on the main thread, so the
                                            // address book and DB reads in getFriends run on this
                                            // thread instead.
                                            getFriends(currentUser);
                                        }
                                    }).start();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                handleVolleyError(error);
                            }
                        }
                )
        );
    }

    /**
     * @param currentUser The currently logged in user.
     * @A After the successful
     * {@link com.mideno.mideno.rest.requests.user.CheckUserExistsRequest check}
     * for the existence of the user, collect contact information from Phone and
     * ask Server for further contact information. The Response of both Request
     * is then combined and sent back to Activity.
     * @R Non-null User currentUser
     * @U Init Volley request manager is necessary, the currently logged in user should
     * be non-null and a check for this user's existence should have been called previously.
     * @E The received results are merged and sent back as a BroadCast to the Activity.
     */
    private void getFriends(final User currentUser) {
        // Only refresh the contacts from the Address Book
        // if the Address book was changed or the contacts were
        // not yet loaded, i.e. null.
        if (sUserContacts == null || MideNoApplication.sAddressBookChanged) {
            MideNoApplication.sAddressBookChanged = false;
            // Get the local contacts.
            sUserContacts = AddressBookManager.getContacts(currentUser, getApplicationContext());
            // Puts the current user's own hash into the request so the server also returns the
            // current user. That record drives the coin and clothes sync below and is then dropped
            // from the list.
            if (!sUserContacts.containsKey(currentUser.getHashedPhoneNumber())) {
                sUserContacts.put(currentUser.getHashedPhoneNumber(), "Me");
            }
        }
        // Get saved User contacts from DB.
        final List<User> allUsers = MideNoApplication.sDatabaseManager.getUsers();
        // Update UserContacts map with contacts from db.
        if (allUsers != null) {
            // DB users only fill gaps, so a name already taken from the address book for the same
            // key is kept. If encryption fails, that user is skipped and the loop continues.
            for (User user : allUsers) {
                // Only users whose name is in phone number format are added to the contacts map.
                if (PhoneNumberUtils.isPhoneNumberFormat(user.getUserName())) {
                    try {
                        String encryptedPhoneNumber = EncryptionUtils.encrypt(user.getPhoneNumber());
                        if (!sUserContacts.containsKey(encryptedPhoneNumber)) {
                            sUserContacts.put(encryptedPhoneNumber, user.getUserName());
                        }
                    } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException |
                            UnsupportedEncodingException | InvalidAlgorithmParameterException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Get friends who also use the app and are
        // also registered to Backend.
        VolleyRequestManager.getRequestQueue().add(
                new GetFriendsByPhone(
                        sUserContacts,
                        new Response.Listener<Set<User>>() {
                            @Override
                            public void onResponse(final Set<User> response) {
                                // Process the fetched contacts in a background thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Server entries come first, so for users in both lists
                                        // the server copy is the one kept. contains and indexOf
                                        // rely on User.equals.
                                        List<User> newUserList = new ArrayList<>();
                                        newUserList.addAll(response);
                                        // Re-read the saved users from DB to merge them with the response.
                                        List<User> allUsers = MideNoApplication.sDatabaseManager.getUsers();
                                        // Now we do a merging of the two user lists.
                                        if (!ListUtils.isEmpty(allUsers)) {
                                            for (User oldUser : allUsers) {
                                                // Keep saved users that the server didn't return.
                                                if (!newUserList.contains(oldUser)) {
                                                    newUserList.add(oldUser);
                                                } else {
                                                    // Message fields are copied only when the saved user
                                                    // has a non-empty last message. Otherwise the server
                                                    // entry keeps its own values.
                                                    if (!TextUtils.isEmpty(oldUser.getLastMessage())) {
                                                        // Copy over all the message specific information for the
                                                        // corresponding user.
                                                        int index = newUserList.indexOf(oldUser);
                                                        newUserList.get(index).setLastMessage(oldUser.getLastMessage());
                                                        newUserList.get(index).setLastMessageDate(oldUser.getLastMessageDate());
                                                        newUserList.get(index).setNrOfUnreadMessages(oldUser.getNrOfUnreadMessages());
                                                        newUserList.get(index).setNotificationName(oldUser.getNotificationName());
                                                        newUserList.get(index).setLastMessageSeenDate(oldUser.getLastMessageSeenDate());
                                                    }
                                                }
                                            }
                                        }
                                        // Remove the current user from this newly constructed list,
                                        // since we never want the current user to show up in the contacts list.
                                        if (newUserList.contains(currentUser)) {
                                            // Sync the Backend data of the current user.
                                            int index = newUserList.indexOf(currentUser);
                                            // The backend sync needs a channel name because
                                            // updateCurrentUser looks the DB user up by it. The
                                            // current user is removed from the list either way.
                                            if (newUserList.get(index) != null &&
                                                    !TextUtils.isEmpty(newUserList.get(index).getChannelName())) {
                                                // Always get latest received number of coins from backend.
                                                SharedPreferencesManager.getInstance(getApplicationContext())
                                                        .setUserCoins(newUserList.get(index).getCoins());
                                                // Also validate owned clothes etc.
                                                updateCurrentUser(newUserList.get(index));
                                            }
                                            // Now remove current user from this contact list.
                                            newUserList.remove(index);
                                        }

                                        // Add the MimeBot as a new contact if it is not added yet.
                                        User mimeBot = MideNoApplication.sDatabaseManager.getUserById(MIME_BOT_ID);
                                        // The bot and its welcome message are created only when no
                                        // user with MIME_BOT_ID is stored. Once it has been saved,
                                        // later syncs reuse it and insert no second message.
                                        if (mimeBot == null) {
                                            // MimeBot is considered a user like any other.
                                            mimeBot = new User();
                                            mimeBot.setSkinColor(
                                                    MideNoApplication.sDatabaseManager.getSkinColorByShortId(1));
                                            mimeBot.setUserName(MIME_BOT_NAME);
                                            mimeBot.setChannelName(MIME_BOT_NAME);
                                            mimeBot.setId(MIME_BOT_ID);

                                            // The bot gets the other gender than the current user.
                                            if (currentUser.getGenderIndex() == 0) {
                                                mimeBot.setGender(1);
                                            } else {
                                                mimeBot.setGender(0);
                                            }

                                            mimeBot.setLastMessage(getString(R.string.mime_bot_msg_1));
                                            mimeBot.setLastMessageDate(System.currentTimeMillis());
                                            // One unread message, which matches the single unread
                                            // message inserted below.
                                            mimeBot.setNrOfUnreadMessages(1);

                                            Message welcomeMessage = new Message(getString(R.string.mime_bot_msg_1), currentUser, mimeBot);
                                            welcomeMessage.setStatus(Message.STATUS_UNREAD);
                                            welcomeMessage.setOwnMessage(false);
                                            MideNoApplication.sDatabaseManager.insertOrUpdateMessage(welcomeMessage);
                                        }

                                        // Always add it to the user list.
                                        if (!newUserList.contains(mimeBot)) {
                                            // When the bot was already stored, it usually arrived
                                            // through the DB merge above. This check keeps it from
                                            // being added twice, so the list always holds at least
                                            // the bot.
                                            newUserList.add(mimeBot);
                                        }


                                        // Sort the list by name or last message.
                                        Collections.sort(newUserList, User.sSortByNameOrLastMessage);
                                        // Store the merged users in DB.
                                        MideNoApplication.sDatabaseManager.insertOrUpdateUsers(newUserList, true);
                                        // Clears sRunning and hands the merged list to the
                                        // receiver.
                                        sendResultBroadcast(newUserList);
                                    }
                                }).start();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Send the error message as a broadcast.
                                handleVolleyError(error);
                            }
                        }
                )
        );
    }

    /**
     * Validates error and sends correct broadcast to Activity.
     * @param error The error of the failed request.
     */
    private void handleVolleyError(VolleyError error) {
        // Checks run in order: a NetworkError becomes the no-connection text, then 401 becomes
        // SESSION_EXPIRED, then the raw response body, then the error's own message.
        error.printStackTrace();
        MideNoApplication.log("ContactsSyncService.handleVolleyError: " + error.getMessage());
        if (error instanceof NetworkError) {
            sendResultBroadcast(getString(R.string.no_internet_connection_error));
        } else if (error.networkResponse != null) {
            // If the user's session has expired or has been
            // invalidated, then send a broadcast saying so.
            if (error.networkResponse.statusCode == SESSION_EXPIRED_STATUS) {
                sendResultBroadcast(SESSION_EXPIRED);
            } else if (error.networkResponse.data != null) {
                // Send the server's message back.
                sendResultBroadcast(new String(error.networkResponse.data));
            } else {
                // getMessage may be null. The broadcast then carries neither an error nor a list.
                sendResultBroadcast(error.getMessage());
            }
        } else {
            sendResultBroadcast(error.getMessage());
        }
    }

    /**
     * The currently logged in user might be out of sync between DB data and
     * data from Backend, so local changes are sent to Backend.
     * @param currentBackendUser User with fields loaded from Backend
     */
    private void updateCurrentUser(final User currentBackendUser) {
        // Relies on the non-empty channel name checked by the caller.
        User currentDbUser = MideNoApplication.sDatabaseManager.getUserByChannelName(currentBackendUser.getChannelName());

        List<Cloth> clothesToSync = null;
        // Local clothes win. They are sent whenever the two lists differ by equals.
        if (!currentDbUser.getUserClothes().equals(currentBackendUser.getUserClothes())) {
            // Send the clothes from DB to Backend.
            clothesToSync = currentDbUser.getUserClothes();
        }
        // Also check out if coin packages need to be synced in regards with the backend.
        List<Integer> coinPackageIdsToSync = SharedPreferencesManager.getInstance(getApplicationContext())
                .getUnSyncedCoinPackageIds();
        // Check, if we should also update the app version.
        String appVersion = null;
        String currentAppVersion = GeneralUtils.getAppVersionName(getApplicationContext());
        // The version is sent only when the backend already holds a non-empty value that differs
        // from the installed one.
        if (!TextUtils.isEmpty(currentBackendUser.getAppVersion()) &&
                !currentBackendUser.getAppVersion().equals(currentAppVersion)) {
            appVersion = currentAppVersion;
        }

        // -1 means "skin colour unchanged" for UpdateUserRequest.
        int skinColorId = -1;
        if (currentDbUser.getSkinColorId() != currentBackendUser.getSkinColorId()) {
            skinColorId = currentDbUser.getSkinColorId();
        }

        // Only do the update, if we have new information to sync to Backend.
        if (clothesToSync != null || coinPackageIdsToSync != null || appVersion != null || skinColorId != -1) {
            // A non-null coin package list triggers the request even when it is empty.
            VolleyRequestManager.getRequestQueue().add(
                    new UpdateUserRequest(
                            clothesToSync,
                            coinPackageIdsToSync,
                            appVersion,
                            skinColorId,
                            null,
                            GcmManager.getInstance(getApplicationContext()).getRegistrationId(getApplicationContext()),
                            new Response.Listener<User>() {
                                // Unsynced coin package ids are cleared only on success. After a
                                // failure they stay and are sent again on the next sync.
                                @Override
                                public void onResponse(User response) {
                                    // Remove the synced coin package ids from the shared prefs.
                                    SharedPreferencesManager.getInstance(getApplicationContext())
                                            .removeUnSyncedPackageIds();
                                    // Always get latest received number of coins from backend.
                                    SharedPreferencesManager.getInstance(getApplicationContext())
                                            .setUserCoins(response.getCoins());

                                    // A DB failure here is only printed, so the response callback
                                    // does not crash the app.
                                    try {
                                        // Insert/update the current user with response data.
                                        MideNoApplication.sDatabaseManager.insertOrUpdateUser(response, true);
                                    } catch (SQLiteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A failed update is only logged. It does not affect the
                                    // contacts broadcast, which is sent independently.
                                    error.printStackTrace();
                                    MideNoApplication.log("ContactsSyncService.UpdateUserRequest: "+
                                            error.getMessage());
                                }
                            }
                    )
            );
        }
    }

    /**
     * Sends a Broadcast containing an error message to the sending Activity.
     * @param errorMessage The message to send back.
     */
    private void sendResultBroadcast(String errorMessage) {
        // Both result methods clear the running flag, whatever the outcome.
        sRunning = false;
        Intent broadcastIntent = new Intent(CONTACT_SYNC_FINISHED);
        // First check if there was an error.
        if (errorMessage != null) {
            // A null message leaves the intent with no extras at all.
            broadcastIntent.putExtra(ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a Broadcast containing a list of {@link User User}s as Parcelable
     * extras to the sending Activity.
     * @param userList List of {@link User User}s to be sent back.
     */
    private void sendResultBroadcast(List<User> userList) {
        // This is the other place sRunning is cleared.
        sRunning = false;
        Intent broadcastIntent = new Intent(CONTACT_SYNC_FINISHED);
        // Then check if we received a new list.
        if (!ListUtils.isEmpty(userList)) {
            // putParcelableArrayListExtra requires an ArrayList, hence the copy. An empty or null
            // list sends the broadcast without USER_LIST.
            broadcastIntent.putParcelableArrayListExtra(
                    USER_LIST,
                    new ArrayList<>(userList)
            );
        }
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(broadcastIntent);
    }
}
