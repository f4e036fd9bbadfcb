/*
 * Runs ContactsSyncService under Robolectric with a MideNoServer per test, a
 * DeviceContactsProvider serving the phone's contacts, and a user set up through SignedInUser.
 * sync() starts the service as the app does, runs its start command and waits on the main looper
 * for the single CONTACT_SYNC_FINISHED local broadcast, which the receiver registered in setUp
 * records in mResults. Tests then read the user list or the error message extra from that
 * broadcast and check the database and preferences. mServerRunning tracks whether tearDown still
 * has a server to stop, because some tests stop it themselves.
 */
package com.mideno.mideno.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mideno.mideno.R;
import com.mideno.mideno.model.Message;
import com.mideno.mideno.model.User;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.stubs.server.MideNoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The friends sync as FriendsFragment starts it, against the replacement server: how server
 * friends, stored friends, the current user and MimeBot are merged, and how failures are reported.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncServiceTest {

    /**
     * Numbers in "+" form, as SignedInUser.hash takes them. Anna's contact is added with spaces
     * instead, which the provider ignores by comparing digits only.
     */
    private static final String MY_NUMBER = "+4915110000001";
    private static final String ANNA_NUMBER = "+4915110000002";

    private MideNoServer mServer;
    /**
     * Cleared by the test that stops the server, so tearDown does not stop it a second time.
     */
    private boolean mServerRunning;
    private Application mApp;
    private DeviceContactsProvider mContacts;
    private final List<Intent> mResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = MideNoServer.start();
        mServerRunning = true;
        mApp = RuntimeEnvironment.getApplication();
        mContacts = DeviceContactsProvider.install();
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mResults.add(intent);
            }
        }, new IntentFilter(ContactsSyncService.CONTACT_SYNC_FINISHED));
    }

    @After
    public void tearDown() {
        if (mServerRunning) {
            mServer.stop();
        }
    }

    /** Starts the sync as the app does, runs the started service and waits for its broadcast. */
    private Intent sync(User user) throws InterruptedException {
        // Starting the service may queue other services too, so the loop skips queued starts until
        // it reaches one for this class. If none is queued, getNextStartedService returns null and
        // the loop fails with a NullPointerException.
        ContactsSyncService.startService(user, mApp);
        Intent start;
        do {
            start = shadowOf(mApp).getNextStartedService();
        } while (!ContactsSyncService.class.getName().equals(start.getComponent().getClassName()));
        // Counts results before running, so only the broadcast from this run is awaited and
        // returned.
        int before = mResults.size();
        // startCommand delivers the intent through onStartCommand, rather than calling
        // onHandleIntent directly.
        Robolectric.buildService(ContactsSyncService.class, start).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 30000;
        // Idles the main looper every 20 ms for up to 30 seconds until a new broadcast arrives.
        // The assertion below then requires exactly one.
        while (mResults.size() == before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("one result broadcast", before + 1, mResults.size());
        return mResults.get(before);
    }

    /**
     * Returns the first user with the given name, or null when none matches.
     */
    private static User find(List<User> users, String name) {
        for (User u : users) {
            if (name.equals(u.getUserName())) return u;
        }
        return null;
    }

    @Test
    public void mergeKeepsStoredFriendsAndTheirChatsAndDropsTheCurrentUser() throws Exception {
        User me = SignedInUser.signIn(mApp, mServer, MY_NUMBER, 0, true);
        // The server balance differs from the 100 that sign-in stores, so reading 77 from the
        // preferences afterwards shows the sync copied the server's value.
        mServer.setCoins(me.getId(), 77);
        int annaId = mServer.addUser(SignedInUser.hash(ANNA_NUMBER), 1, 0);
        mContacts.add("Anna", "+49 151 10000002");
        // Anna is already stored with a chat; Dora is stored but no longer on the server.
        User storedAnna = new User();
        storedAnna.setId(annaId);
        storedAnna.setHashedPhoneNumber(SignedInUser.hash(ANNA_NUMBER));
        storedAnna.setUserName("Anna");
        storedAnna.setLastMessage("See you");
        storedAnna.setLastMessageDate(1500000000000L);
        storedAnna.setNrOfUnreadMessages(2);
        MideNoApplication.sDatabaseManager.insertOrUpdateUser(storedAnna, false);
        User dora = new User();
        dora.setId(9999);
        dora.setHashedPhoneNumber(SignedInUser.hash("+4915110000009"));
        dora.setUserName("Dora");
        MideNoApplication.sDatabaseManager.insertOrUpdateUser(dora, false);

        // Expected result: three users (Anna, Dora and MimeBot). Anna keeps her stored chat fields
        // and takes her channel name from the server, Dora is kept though the server lacks her,
        // and the signed-in user is left out.
        Intent result = sync(me);

        ArrayList<User> users = result.getParcelableArrayListExtra(ContactsSyncService.USER_LIST);
        assertNotNull(users);
        assertEquals(3, users.size());
        User anna = find(users, "Anna");
        assertEquals("See you", anna.getLastMessage());
        assertEquals(2, anna.getNrOfUnreadMessages());
        assertEquals(mServer.getUuid(annaId), anna.getChannelName());
        assertNotNull(find(users, "Dora"));
        assertNotNull(find(users, ContactsSyncService.MIME_BOT_NAME));
        assertFalse(users.contains(me));
        assertEquals(77, SharedPreferencesManager.getInstance(mApp).getUserCoins());
        assertEquals(3, MideNoApplication.sDatabaseManager.getUsers().size());
    }

    @Test
    public void mimeBotIsCreatedOnceWithOneWelcomeMessage() throws Exception {
        User me = SignedInUser.signIn(mApp, mServer, MY_NUMBER, 0, true);

        // Two syncs in a row. The second must not add another MimeBot or a second welcome message.
        sync(me);
        Intent second = sync(me);

        ArrayList<User> users = second.getParcelableArrayListExtra(ContactsSyncService.USER_LIST);
        assertEquals(1, users.size());
        User bot = MideNoApplication.sDatabaseManager.getUserById(ContactsSyncService.MIME_BOT_ID);
        assertEquals(ContactsSyncService.MIME_BOT_NAME, bot.getUserName());
        assertEquals(1, bot.getGenderIndex());
        List<Message> messages = MideNoApplication.sDatabaseManager
                .getMessagesByChatPartnerIdWithOffset(String.valueOf(ContactsSyncService.MIME_BOT_ID), 0);
        assertEquals(1, messages.size());
        assertEquals(mApp.getString(R.string.mime_bot_msg_1), messages.get(0).getText());
    }

    @Test
    public void accountUnknownToTheServerIsReported() throws Exception {
        // registerOnServer false leaves an id and token that are not registered on the server.
        User me = SignedInUser.signIn(mApp, mServer, MY_NUMBER, 0, false);

        Intent result = sync(me);

        assertEquals(ContactsSyncService.USER_DOESNT_EXIST, result.getStringExtra(ContactsSyncService.ERROR_MESSAGE));
        assertFalse(result.hasExtra(ContactsSyncService.USER_LIST));
    }

    @Test
    public void rejectedTokenIsReportedAsAnExpiredSession() throws Exception {
        User me = SignedInUser.signIn(mApp, mServer, MY_NUMBER, 0, true);
        // Replaces the token the server issued with one it rejects.
        MideNoApplication.updateToken("stale-token");

        Intent result = sync(me);

        assertEquals(ContactsSyncService.SESSION_EXPIRED, result.getStringExtra(ContactsSyncService.ERROR_MESSAGE));
    }

    @Test
    public void unreachableServerIsReportedAsNoConnectionAndTheNextSyncRuns() throws Exception {
        User me = SignedInUser.signIn(mApp, mServer, MY_NUMBER, 0, true);
        mServer.stop();
        mServerRunning = false;

        Intent result = sync(me);

        assertEquals(mApp.getString(R.string.no_internet_connection_error),
                result.getStringExtra(ContactsSyncService.ERROR_MESSAGE));
        // A new server is started and the user signed in again, because the account was registered
        // only on the stopped server.
        mServer = MideNoServer.start();
        mServerRunning = true;
        me = SignedInUser.signIn(mApp, mServer, MY_NUMBER, 0, true);
        assertTrue(sync(me).hasExtra(ContactsSyncService.USER_LIST));
    }
}
