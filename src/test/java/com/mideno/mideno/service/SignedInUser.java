/*
 * Leaves the device in a signed-in state. It builds a User with the hashed number and gender, then
 * either registers it on the MideNoServer, taking the id, channel uuid and token from the server,
 * or gives it a fixed id, channel and token that the server has not registered. Either way, it
 * stores the id, a balance of 100 coins and the user row on the device. hash is public so tests
 * can prepare other users' numbers in the same hashed form.
 */
package com.mideno.mideno.service;

import android.content.Context;

import com.mideno.mideno.model.User;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.utils.EncryptionUtils;
import com.mideno.stubs.server.MideNoServer;

/**
 * The state a finished sign-in leaves on the device: the user's id and token in the preferences
 * and the user in the database, for an account the replacement server holds (or, with
 * registerOnServer false, one it does not know).
 */
public final class SignedInUser {

    private SignedInUser() {
    }

    /** The hashed form the app sends for a number in "+" form, as sign-in stores it. */
    public static String hash(String number) throws Exception {
        return EncryptionUtils.encrypt(number);
    }

    public static User signIn(Context context, MideNoServer server, String number, int gender,
                              boolean registerOnServer) throws Exception {
        User user = new User();
        user.setHashedPhoneNumber(hash(number));
        user.setGender(gender);
        if (registerOnServer) {
            // The server account also starts with 100 coins, matching the balance stored on the
            // device below.
            int id = server.addUser(user.getHashedPhoneNumber(), gender, 100);
            user.setId(id);
            user.setChannelName(server.getUuid(id));
            MideNoApplication.updateToken(server.getToken(id));
        } else {
            // Fixed values that are not registered on the server, so requests made with them are
            // refused as an unknown account.
            user.setId(4242);
            user.setChannelName("unknown-channel");
            MideNoApplication.updateToken("unknown-token");
        }
        SharedPreferencesManager.getInstance(context).storeLoggedInUserId(user.getId());
        // Always 100, whatever registerOnServer is. Tests that need a different device balance set
        // it afterwards.
        SharedPreferencesManager.getInstance(context).setUserCoins(100);
        MideNoApplication.sDatabaseManager.insertOrUpdateUser(user, false);
        return user;
    }
}
