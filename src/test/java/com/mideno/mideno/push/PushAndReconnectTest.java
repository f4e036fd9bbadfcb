/*
 * Drives incoming push handling, GCM registration and the PubNub reconnect under Robolectric, each
 * test against a fresh MideNoServer. setUp clears preferences, notifications and any leftover
 * PubNub subscription, then signs a user in. Tests deliver a GCM RECEIVE broadcast through
 * deliver, run the GcmIntentService the receiver started by hand, and then inspect notifications,
 * the local database and the stub server's push-channel lists. Server effects that arrive on other
 * threads are waited for with await, which keeps idling the main looper so posted callbacks can
 * run.
 */
package com.mideno.mideno.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mideno.mideno.model.Message;
import com.mideno.mideno.storage.Prefs;
import com.mideno.mideno.model.User;
import com.mideno.mideno.service.AssetSyncService;
import com.mideno.mideno.service.SignedInUser;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.ContainerActivity;
import com.mideno.mideno.utils.NotificationUtils;
import com.mideno.mideno.utils.manager.GcmManager;
import com.mideno.mideno.utils.manager.PubNubManager;
import com.mideno.stubs.server.MideNoServer;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push notifications as the phone delivers them (the GCM RECEIVE broadcast with its extras), GCM
 * registration, and the PubNub reconnect on a connectivity change, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndReconnectTest {

    /**
     * This is the intent action that GCM uses to hand a push to the app's receiver.
     */
    private static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * The chat and server-content notifications use separate ids, so a content push never replaces
     * a chat notification and the reverse also holds.
     */
    private static final int CHAT_NOTIFICATION = 1;
    private static final int SERVER_NOTIFICATION = 2;

    private MideNoServer mServer;
    private Application mApp;
    private User mMe;
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        mServer = MideNoServer.start();
        mApp = RuntimeEnvironment.getApplication();
        // Preferences and shown notifications are cleared first, so that state left by an earlier
        // test cannot satisfy or break this test's assertions.
        Prefs.reset();
        NotificationUtils.removeNotifications(mApp, null);
        // A screen an earlier test left open keeps its PubNub subscription; no chat is open here.
        Field pubnub = PubNubManager.class.getDeclaredField("mPubnub");
        pubnub.setAccessible(true);
        ((Pubnub) pubnub.get(PubNubManager.getInstance())).unsubscribeAll();
        mNotifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        mMe = SignedInUser.signIn(mApp, mServer, "4915110000001", 0, true);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Registers the user on the server and uses the server's uuid as the channel. With stored
     * false, the user exists only on the server, which covers a push from a sender the device has
     * not seen.
     */
    private User friend(String digits, String name, boolean stored) throws Exception {
        User user = new User();
        user.setHashedPhoneNumber(SignedInUser.hash(digits));
        user.setId(mServer.addUser(user.getHashedPhoneNumber(), 1, 0));
        user.setChannelName(mServer.getUuid(user.getId()));
        user.setUserName(name);
        if (stored) {
            MideNoApplication.sDatabaseManager.insertOrUpdateUser(user, false);
        }
        return user;
    }

    /** Delivers a chat message from one user to another as PubNub's GCM push carries it. */
    private void pushMessage(User from, User to, String text) throws Exception {
        // The summary is built as "number: text". The message and summary are then split into
        // string extras, the form in which the receiver gets them.
        JSONObject data = new Message(text, from, to).toJsonForGcm(from.getPhoneNumber() + ": " + text);
        Intent push = new Intent(GCM_RECEIVE);
        push.putExtra("message", data.getJSONObject("message").toString());
        push.putExtra("summary", data.getString("summary"));
        deliver(push);
    }

    /** A push from the app's server that opens the given screen. */
    private static Intent contentPush(String message, String screen) {
        Intent push = new Intent(GCM_RECEIVE);
        push.putExtra("message", message);
        push.putExtra("screen", screen);
        return push;
    }

    private void deliver(Intent push) {
        // The app's package is added as a category, as on a GCM broadcast. After an ordered send,
        // the main looper is idled so the receiver has run before the test asserts anything.
        push.addCategory(mApp.getPackageName());
        mApp.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the GcmIntentService the receiver started, as its worker thread would. */
    private void runGcmIntentService() {
        // Taking the next started service also removes it from the queue. onHandleIntent is then
        // called directly on a created service instead of waiting for a worker thread.
        Intent start = shadowOf(mApp).getNextStartedService();
        assertNotNull("the receiver starts the service", start);
        assertEquals(GcmIntentService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, start).create().get().onHandleIntent(start);
    }

    /**
     * Polls the condition every 20 ms for up to 20 seconds, idling the main looper on each pass,
     * and fails with "timed out" once the deadline passes.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aPushForAMessageShowsANotificationThatOpensThatChat() throws Exception {
        User anna = friend("4915110000002", "Anna", true);

        pushMessage(anna, mMe, "Hi there");
        runGcmIntentService();

        // The notification text is the push summary. Tapping it opens ContainerActivity with the
        // sender's id as user_id, and the stored chat holds one unread message.
        Notification notification = mNotifications.getNotification(CHAT_NOTIFICATION);
        assertNotNull(notification);
        assertEquals("4915110000002: Hi there", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ContainerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals((int) anna.getId(), tap.getIntExtra("user_id", -1));

        User stored = MideNoApplication.sDatabaseManager.getUserById(anna.getId());
        assertEquals(1, stored.getNrOfUnreadMessages());
        assertEquals("Hi there", stored.getLastMessage());
        List<Message> chat = MideNoApplication.sDatabaseManager.getMessagesByChatPartnerIdWithOffset(String.valueOf(anna.getId()), 0);
        assertEquals(1, chat.size());
        assertEquals(Message.STATUS_UNREAD, chat.get(0).getStatus());
    }

    @Test
    public void aPushFromSomeoneNotStoredFetchesThemAndAPushWhilePubNubListensIsLeftToIt() throws Exception {
        final User bob = friend("4915110000003", "Bob", false);

        pushMessage(bob, mMe, "Hello");
        runGcmIntentService();
        // The sender is missing from the local database, so it is fetched from the server before
        // the notification appears, and the test waits for that.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mNotifications.getNotification(CHAT_NOTIFICATION) != null;
            }
        });
        User stored = MideNoApplication.sDatabaseManager.getUserById(bob.getId());
        // The fetched user is named by phone number, because the local name set by friend was
        // never stored or sent to the server.
        assertEquals("4915110000003", stored.getUserName());
        assertEquals(bob.getChannelName(), stored.getChannelName());

        // While a PubNub subscription is active, the receiver starts no service for a chat push.
        // The finally block unsubscribes, so a failed assertion does not leave the subscription to
        // later tests.
        PubNubManager.getInstance().subscribeChannel(mMe, new Callback() {
        });
        try {
            pushMessage(bob, mMe, "Are you there?");
            assertNull(shadowOf(mApp).getNextStartedService());
        } finally {
            PubNubManager.getInstance().unSubscribe(mMe);
        }
    }

    @Test
    public void aPushMeantForAnotherUserTurnsPushOffOnTheirChannel() throws Exception {
        User anna = friend("4915110000002", "Anna", true);
        final User carl = friend("4915110000004", "Carl", true);
        final String registrationId = "device-registration";
        // The registration id is stored and push is turned on for the other user's channel, and
        // the test waits until the server lists that channel for the id.
        SharedPreferencesManager.getInstance(mApp).storeRegistrationIdWithAppVersion(registrationId, 1);
        PubNubManager.getInstance().enablePushNotificationsOnChannel(carl.getChannelName(), registrationId);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.getPushChannels(registrationId).contains(carl.getChannelName());
            }
        });

        // The push is addressed to a user who is not the one signed in. The service then removes
        // that channel from the server's push list and shows no notification.
        pushMessage(anna, carl, "Hi Carl");
        runGcmIntentService();

        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !mServer.getPushChannels(registrationId).contains(carl.getChannelName());
            }
        });
        assertNull(mNotifications.getNotification(CHAT_NOTIFICATION));
    }

    @Test
    public void aContentPushOpensTheProfileAndSyncsEvenWhenItsNotificationsAreOff() throws Exception {
        // A content push has a message and a screen but no chat payload. It shows under the server
        // notification id and starts AssetSyncService.
        Intent push = contentPush("New outfits in the shop", "profile");
        deliver(push);

        Notification notification = mNotifications.getNotification(SERVER_NOTIFICATION);
        assertNotNull(notification);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ContainerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("profile", tap.getStringExtra("screen"));
        assertEquals(AssetSyncService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());

        ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        SharedPreferencesManager.getInstance(mApp).setContentPushEnabled(false);
        deliver(push);
        assertEquals(0, mNotifications.size());
        assertEquals(AssetSyncService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aSecondContentPushOpensItsOwnScreen() throws Exception {
        // Both pushes share the server notification id, so the second replaces the first. Its tap
        // intent must carry the second screen, not a stale one.
        deliver(contentPush("Your friends are waiting", "friends"));
        deliver(contentPush("New outfits in the shop", "profile"));

        Notification notification = mNotifications.getNotification(SERVER_NOTIFICATION);
        assertEquals("profile", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("screen"));
    }

    @Test
    public void registeringStoresTheIdWithTheAppVersionSendsItAndTurnsPushOnForTheUsersChannel() throws Exception {
        final SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(mApp);
        final GcmManager gcm = GcmManager.getInstance(mApp);

        gcm.registerGcm(mMe);
        // Registration runs in the background. The test waits until the stored id is non-empty,
        // equals the id the server holds for the user, and has the user's channel in its push
        // list.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String id = prefs.getRegistrationId();
                return !id.isEmpty() && id.equals(mServer.getRegistrationId(mMe.getId()))
                        && mServer.getPushChannels(id).contains(mMe.getChannelName());
            }
        });
        final String registrationId = prefs.getRegistrationId();
        assertEquals(1, prefs.getAppVersion());
        assertEquals(registrationId, gcm.getRegistrationId(mApp));

        // An id stored by another app version is not used; registering again replaces it.
        prefs.storeRegistrationIdWithAppVersion("old-version-id", 0);
        assertEquals("", gcm.getRegistrationId(mApp));
        gcm.registerGcm(mMe);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.getAppVersion() == 1;
            }
        });
        // Registering again restores version 1, and the id read back equals the one from the first
        // registration.
        assertEquals(registrationId, gcm.getRegistrationId(mApp));

        // Someone signing in anew on this device keeps the id, and push is turned on for them.
        final User next = SignedInUser.signIn(mApp, mServer, "4915110000005", 1, true);
        gcm.registerGcm(next);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.getPushChannels(registrationId).contains(next.getChannelName());
            }
        });
    }

    @Test
    public void aConnectivityChangeResubscribesPubNubOnlyWhenTheNetworkIsBack() throws Exception {
        // PubNub invokes the callbacks on its own threads. The connect latch and a synchronized
        // error list let the test thread observe them safely.
        final CountDownLatch connected = new CountDownLatch(1);
        final List<Integer> errors = Collections.synchronizedList(new ArrayList<Integer>());
        PubNubManager.getInstance().subscribeChannel(mMe, new Callback() {
            @Override
            public void connectCallback(String channel, Object message) {
                connected.countDown();
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                errors.add(error.errorCode);
            }
        });
        try {
            assertTrue(connected.await(20, TimeUnit.SECONDS));
            ConnectivityManager manager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
            ShadowConnectivityManager connectivity = shadowOf(manager);
            NetworkInfo network = manager.getActiveNetworkInfo();

            // With no active network, the connectivity broadcast causes no resubscribe, so no
            // error is reported.
            connectivity.setActiveNetworkInfo(null);
            mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(errors.isEmpty());

            // When the network returns, the resubscribe reports exactly one disconnect error to
            // the callback, and the manager is still subscribed afterwards.
            connectivity.setActiveNetworkInfo(network);
            mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Collections.singletonList(PubnubError.PNERR_DISCONNECT), errors);
            assertTrue(PubNubManager.getInstance().isSubscribed());
        } finally {
            PubNubManager.getInstance().unSubscribe(mMe);
        }
    }
}
