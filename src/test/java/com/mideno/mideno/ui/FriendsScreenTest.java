/*
 * Starts the launcher activity, ContainerActivity, for a user signed in against a MideNoServer, on
 * a device whose contacts come from DeviceContactsProvider. It checks the friends list, the invite
 * and share actions, the chat that replaces the list, a row reused while an avatar loads, and the
 * return to sign-in when the account is gone. Robolectric does not run started services on its
 * own, so runContactsSyncs builds each started ContactsSyncService by hand and waits for the
 * finished broadcast counted by the receiver from setUp. Screens opened through launch are
 * remembered in mOnScreen, so tearDown can end them before the server stops.
 */
package com.mideno.mideno.ui;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mideno.mideno.R;
import com.mideno.mideno.animation.AnimationLayer;
import com.mideno.mideno.model.User;
import com.mideno.mideno.service.ContactsSyncService;
import com.mideno.mideno.service.DeviceContactsProvider;
import com.mideno.mideno.service.SignedInUser;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.ContainerActivity;
import com.mideno.mideno.ui.adapters.recycler.UserListRecyclerAdapter;
import com.mideno.stubs.server.MideNoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen started from the launcher by a signed-in user with contacts on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsScreenTest {

    private MideNoServer mServer;
    private Application mApp;
    private DeviceContactsProvider mContacts;
    /**
     * Counts finished-sync broadcasts over the whole test; runContactsSyncs waits for it to grow
     * by exactly one.
     */
    private int mSyncsFinished;
    /**
     * Every controller that launch returned, minus any a test destroyed itself, so tearDown never
     * destroys a screen twice.
     */
    private final List<ActivityController<ContainerActivity>> mOnScreen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = MideNoServer.start();
        mApp = RuntimeEnvironment.getApplication();
        mContacts = DeviceContactsProvider.install();
        // Signs in the first number against the server; the device's contacts are matched against
        // the users the server knows.
        SignedInUser.signIn(mApp, mServer, "+4915110000001", 0, true);
        // The server holds the hash of the number without spaces, while the contact below stores
        // it with spaces, so the sync must strip them before hashing for this contact to be found.
        mServer.addUser(SignedInUser.hash("+4915110000002"), 1, 0);
        // The second contact has no server account, so it is expected to be missing from the list.
        mContacts.add("Anna", "+49 151 10000002").add("Ben", "+49 151 10000003");
        // Registered once per test, so every finished sync from any screen or service in this test
        // adds one.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mSyncsFinished++;
            }
        }, new IntentFilter(ContactsSyncService.CONTACT_SYNC_FINISHED));
    }

    @After
    public void tearDown() {
        // The user leaves the app: its screen goes away, as Android would end it.
        for (ActivityController<ContainerActivity> controller : mOnScreen) {
            controller.pause().stop().destroy();
        }
        mServer.stop();
    }

    private ActivityController<ContainerActivity> launch(Bundle savedState) {
        // The intent comes from the package manager's launcher entry, so the assert below checks
        // that the manifest makes ContainerActivity the launch screen.
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertEquals(ContainerActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<ContainerActivity> controller = Robolectric.buildActivity(ContainerActivity.class, launcher);
        // With a bundle, setup passes it to create and restore, as Android does when it recreates
        // an activity after ending its process.
        controller = savedState == null ? controller.setup() : controller.setup(savedState);
        // Drains the messages the activity posted while starting, so its views and fragments are
        // in place.
        shadowOf(Looper.getMainLooper()).idle();
        mOnScreen.add(controller);
        return controller;
    }

    /** Runs the contacts syncs the app started, as Android would, until their results arrive. */
    private void runContactsSyncs() throws InterruptedException {
        int started = 0;
        Intent intent;
        // Takes every service start recorded since the last call; starts of other services are
        // consumed and skipped.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (ContactsSyncService.class.getName().equals(intent.getComponent().getClassName())) {
                // The running count serves as the start id, 1, 2 and so on, as Android numbers
                // successive starts.
                Robolectric.buildService(ContactsSyncService.class, intent).create().startCommand(0, ++started);
            }
        }
        assertTrue("a contacts sync was started", started > 0);
        // Exactly one more broadcast is expected however many starts were collected; two arriving
        // before the check would fail the assertEquals below.
        int expected = mSyncsFinished + 1;
        // A sync talks to the server on other threads, so the wait allows up to 30 seconds while
        // the main looper is drained.
        long end = System.currentTimeMillis() + 30000;
        while (mSyncsFinished < expected && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(expected, mSyncsFinished);
        // Advancing the main clock by half a second lets work that the broadcast posted with a
        // short delay run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static List<String> names(RecyclerView list) {
        UserListRecyclerAdapter adapter = (UserListRecyclerAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        // The adapter's last item is the footer with the invite links, not a user, so the loop
        // stops one short of getItemCount.
        for (int i = 0; i < adapter.getItemCount() - 1; i++) {
            names.add(adapter.getItemAt(i).getUserName());
        }
        return names;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Zero is the meta state. The event is recycled after dispatch because obtain takes it
        // from a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A finger drag from the top of the list downwards, as the user pulls to refresh. Robolectric
     * does not draw, so the end of the spinner's animation, on which the widget calls its refresh
     * listener, is delivered as the framework's draw pass would deliver it.
     */
    private static void pullDown(SwipeRefreshLayout view) throws Exception {
        // The drag starts at y 20 and moves in steps of 40 down to 1000, 25 moves in all, enough
        // for the widget to enter its refreshing state, as the assert checks.
        float x = view.getWidth() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, 20);
        for (int y = 40; y <= 1000; y += 40) {
            touch(view, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(view, MotionEvent.ACTION_UP, x, 1000);
        // Advances main-looper time so the animations posted on ACTION_UP run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view.isRefreshing());
        // onAnimationEnd is protected on View, so it is reached by reflection with setAccessible.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < view.getChildCount(); i++) {
            // The call goes to each child that is not the list, which covers the spinner view the
            // widget holds.
            if (!(view.getChildAt(i) instanceof RecyclerView)) {
                animationEnd.invoke(view.getChildAt(i));
            }
        }
    }

    /** A finger tap on the row that shows the given name. */
    private static void tapRow(RecyclerView list, String name) {
        List<String> names = names(list);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // must be on screen. The touch lands at its centre in the list's coordinates.
        View row = list.findViewHolderForAdapterPosition(names.indexOf(name)).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // A down and an up at the same point, with no move between them, count as a tap.
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void friendsListFillsFromTheServerShowsMimeBotAndRefreshes() throws Exception {
        ContainerActivity activity = launch(null).get();
        runContactsSyncs();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.friends_list);
        List<String> names = names(list);
        // Two rows: the registered contact and the bot, with the unregistered contact left out.
        assertEquals(2, names.size());
        assertTrue(names.contains("Anna"));
        assertTrue(names.contains(ContactsSyncService.MIME_BOT_NAME));

        // The new number is registered on the server first and then put in the address book, so
        // the next sync can match it.
        mServer.addUser(SignedInUser.hash("+4915110000004"), 0, 0);
        mContacts.add("Carl", "+49 151 10000004");
        pullDown((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container));
        runContactsSyncs();

        assertTrue(names(list).contains("Carl"));
        // Three rows: the two from before plus the new contact, with none listed twice.
        assertEquals(3, names(list).size());
    }

    @Test
    public void inviteAndSpreadTheWordHandTheirIntentsOn() throws Exception {
        ContainerActivity activity = launch(null).get();
        String body = activity.getString(R.string.spread_the_word_body);

        shadowOf(activity).clickMenuItem(R.id.action_invite_friends);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // An smsto: uri with no number leaves the choice of recipient to the user.
        assertEquals(Uri.parse("smsto:"), sms.getData());
        assertEquals(body, sms.getStringExtra("sms_body"));

        shadowOf(activity).clickMenuItem(R.id.action_spread_the_word);
        // Sharing goes through a chooser whose wrapped intent carries the gif and the same body
        // text as the sms.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/gif", share.getType());
        assertEquals(body, share.getStringExtra(Intent.EXTRA_TEXT));
        Uri gif = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared gif lives in the app's folder under external storage.
        assertTrue(gif.getPath().endsWith("/Android/data/" + activity.getPackageName() + "/JoinTheParty.gif"));

        // The same two actions from the links under the list.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.friends_list);
        // The footer sits at the adapter's last position; the test relies on its first span being
        // the invite link and its second the share link.
        TextView footer = (TextView) list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1)
                .itemView.findViewById(R.id.invite_label);
        ClickableSpan[] links = ((Spanned) footer.getText()).getSpans(0, footer.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(footer);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        links[1].onClick(footer);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aRowOpensTheChatInPlaceOfTheListAndBackBringsTheListBackAfterRecreation() throws Exception {
        ActivityController<ContainerActivity> controller = launch(null);
        runContactsSyncs();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.friends_list);

        tapRow(list, ContactsSyncService.MIME_BOT_NAME);

        // The chat fragment is found by its tag, and the static sIsOnChatScreen flag is set
        // together with it.
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("ChatFragment"));
        assertTrue(AnimationLayer.sIsOnChatScreen);
        // The list fragment stays added but hidden, so the same instance can be shown again on
        // back.
        assertTrue("the chat hides the list", friends(controller).isHidden());

        Bundle state = new Bundle();
        // Saving state before destroying matches Android ending the activity in the background;
        // the bundle carries the fragment manager's state into the recreation.
        controller.saveInstanceState(state).pause().stop().destroy();
        // It is removed from mOnScreen because it is already destroyed, so tearDown does not
        // destroy it again.
        mOnScreen.remove(controller);
        // The flag is static: a process that Android ends while the app is away loses it.
        AnimationLayer.sIsOnChatScreen = false;
        // The recreated screen must bring back the chat and set the flag again from the saved
        // state alone.
        ActivityController<ContainerActivity> recreated = launch(state);

        assertTrue(AnimationLayer.sIsOnChatScreen);
        assertNotNull(recreated.get().getSupportFragmentManager().findFragmentByTag("ChatFragment"));
        assertTrue(friends(recreated).isHidden());

        // Back must remove the chat and show the list again, checked after the looper runs the
        // change.
        recreated.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(recreated.get().getSupportFragmentManager().findFragmentByTag("ChatFragment"));
        assertFalse(friends(recreated).isHidden());
    }

    @Test
    public void aRowTakenOverWhileItsPictureLoadsShowsTheNewUsersInitials() throws Exception {
        ContainerActivity activity = launch(null).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.friends_list);
        UserListRecyclerAdapter adapter = (UserListRecyclerAdapter) list.getAdapter();
        // A picture host that answers only when told to.
        final ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final CountDownLatch answer = new CountDownLatch(1);
        // The thread accepts the connection, waits on the latch and only then answers with a small
        // PNG, so the load is held until after the row has changed hands.
        Thread hostThread = new Thread(() -> {
            try (Socket socket = host.accept()) {
                answer.await();
                Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                OutputStream out = socket.getOutputStream();
                // Content-Length is the PNG byte count, and Connection close ends the exchange
                // after one response.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.size()
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                png.writeTo(out);
                out.flush();
            } catch (Exception e) {
                // Closed without the picture being asked for.
            }
        });
        hostThread.start();

        User anna = new User();
        anna.setId(2);
        anna.setUserName("Anna");
        anna.setAvatarUrl("http://127.0.0.1:" + host.getLocalPort() + "/anna.png");
        // Emptying the list before each new set makes position 0 be bound anew for each user,
        // which starts the avatar request for the first one.
        adapter.updateUsers(null);
        adapter.updateUsers(Arrays.asList(anna));
        shadowOf(Looper.getMainLooper()).idle();
        // Anna leaves the list and Ben, who has no picture, takes her row.
        User ben = new User();
        ben.setId(3);
        ben.setUserName("Ben");
        adapter.updateUsers(null);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 now belongs to a user without an avatar url, while the first request is still
        // unanswered.
        adapter.updateUsers(Arrays.asList(ben));
        shadowOf(Looper.getMainLooper()).idle();
        // Only now does the host answer; a late load that landed in the reused row would show the
        // picture instead of the initials.
        answer.countDown();
        hostThread.join(5000);
        host.close();
        // About a second of polling gives the late picture time to be decoded and delivered on the
        // main thread, if it is going to arrive at all.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The initials are the first letter of the new user's name, B here, shown while the
        // picture view is gone.
        assertEquals("B", ((TextView) row.findViewById(R.id.from_user_initials)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.from_user_initials).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.from_user_image).getVisibility());
    }

    private static Fragment friends(ActivityController<ContainerActivity> controller) {
        // The list fragment is looked up by the tag ContainerActivity adds it with.
        return controller.get().getSupportFragmentManager().findFragmentByTag(ContainerActivity.TAG_FRIENDS_FRAGMENT);
    }

    @Test
    public void aSyncThatFindsTheAccountGoneSendsTheUserBackToSignIn() throws Exception {
        ContainerActivity activity = launch(null).get();
        // A restarted server is expected to no longer know the signed-in user, so the next sync
        // finds the account unknown.
        mServer.stop();
        mServer = MideNoServer.start();

        runContactsSyncs();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        // The unknown account must start AuthenticationActivity from this screen.
        assertTrue(next.getComponent().getClassName().endsWith(".AuthenticationActivity"));
        // After being sent back to sign-in, the stored user id reads -1.
        assertEquals(-1, (int) SharedPreferencesManager
                .getInstance(activity).getLoggedInUserId());
    }
}
