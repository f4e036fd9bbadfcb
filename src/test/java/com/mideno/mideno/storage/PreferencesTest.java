/*
 * Checks that the coin balance is stored under a key that includes the signed-in user's id. The
 * value is written encrypted with EncryptionUtils and read back decrypted. A balance that is
 * missing or cannot be decrypted reads as -1. mRaw opens the same preference file directly, so the
 * tests can see the stored form.
 */
package com.mideno.mideno.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.utils.EncryptionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The coin balance kept encrypted in preferences, per signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private SharedPreferencesManager mPrefs;
    private SharedPreferences mRaw;

    @Before
    public void setUp() throws Exception {
        mPrefs = Prefs.reset();
        // The file name must be the one the manager writes to, or the raw reads below would find
        // nothing.
        mRaw = RuntimeEnvironment.getApplication().getSharedPreferences("MideNo", Context.MODE_PRIVATE);
    }

    @Test
    public void coinsAreStoredEncryptedForTheSignedInUser() throws Exception {
        mPrefs.storeLoggedInUserId(42);
        mPrefs.setUserCoins(150);

        // The key is the prefix followed by the user id, so user 42 gives userCoins42.
        String stored = mRaw.getString("userCoins42", null);
        assertFalse("150".equals(stored));
        assertEquals("150", EncryptionUtils.decrypt(stored));
        assertEquals(150, mPrefs.getUserCoins());

        // Another user has no balance yet.
        mPrefs.storeLoggedInUserId(43);
        // Switching the id switches the key to userCoins43, which has no value, so the missing
        // balance reads -1.
        assertEquals(-1, mPrefs.getUserCoins());
    }

    @Test
    public void unreadableBalanceReadsAsMinusOne() {
        mPrefs.storeLoggedInUserId(42);
        // A plain value that cannot be decrypted must read as -1, the same as no balance at all.
        mRaw.edit().putString("userCoins42", "not encrypted").commit();
        assertEquals(-1, mPrefs.getUserCoins());
    }
}
