/*
 * End-to-end chat screen checks. Each run starts a local MideNoServer, signs a user in, registers
 * the friend Anna and two actions, and then launches ContainerActivity on her chat. Anna's side is
 * simulated by publishing on the user's channel and seeding the S3 bucket, and whatever the app
 * sends is read back from her channel. Network and database work run on background threads, so
 * checks poll with waitFor, which mixes main-looper idling with short real sleeps until a
 * condition holds. The runs cover text and seen receipts, history replay, picture upload and
 * download, the action grid, long-press menus, MimeBot and avatar animation.
 */
package com.mideno.mideno.chat;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mideno.mideno.R;
import com.mideno.mideno.storage.Prefs;
import com.mideno.mideno.animation.AnimationLayer;
import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.ActionCategory;
import com.mideno.mideno.model.Message;
import com.mideno.mideno.model.User;
import com.mideno.mideno.service.AssetUnzipService;
import com.mideno.mideno.service.SignedInUser;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.ContainerActivity;
import com.mideno.mideno.ui.activities.FullScreenImageViewActivity;
import com.mideno.mideno.ui.adapters.recycler.ChatActionRecyclerAdapter;
import com.mideno.mideno.ui.adapters.recycler.MessagesRecyclerAdapter;
import com.mideno.mideno.ui.fragments.AnimationFragment;
import com.mideno.mideno.ui.fragments.ChatFragment;
import com.mideno.mideno.utils.MessageUtils;
import com.mideno.stubs.server.MideNoServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A signed-in user chats with a friend over the replacement server's PubNub. The friend's side is
 * the server publishing on the user's channel as the friend's phone would, and putting pictures
 * into its S3 bucket.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {

    /**
     * Bucket the app uploads chat pictures into; the checks seed and read objects in it under this
     * name.
     */
    static final String BUCKET = "mideno-chat-images";

    MideNoServer mServer;
    Application mApp;
    User mMe;
    User mFriend;
    ActivityController<ContainerActivity> mController;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test; tearDown stops it.
        mServer = MideNoServer.start();
        mApp = RuntimeEnvironment.getApplication();
        // The preferences singleton outlives the application of the previous test.
        Prefs.reset();
        // Signed in first so mMe carries the channel name that friendSends publishes on.
        mMe = SignedInUser.signIn(mApp, mServer, "4915110000001", 0, true);
        // Anna exists on the server only by her hashed number; the local User copies her id and
        // server channel so chats and publishes meet on the same channel.
        int friendId = mServer.addUser(SignedInUser.hash("4915110000002"), 1, 0);
        mFriend = new User();
        mFriend.setId(friendId);
        mFriend.setChannelName(mServer.getUuid(friendId));
        mFriend.setHashedPhoneNumber(SignedInUser.hash("4915110000002"));
        mFriend.setUserName("Anna");
        mFriend.setGender(1);
        // Stored locally so openChat can load her by id.
        MideNoApplication.sDatabaseManager.insertOrUpdateUser(mFriend, false);

        // wave is free; dance, set up the same way, costs 20 coins, which the grid test buys from
        // a balance of 100, leaving 80.
        Action wave = new Action();
        wave.setId(1);
        wave.setShortcutName("wave");
        wave.setDisplayName("Wave");
        wave.setFileName("wave");
        wave.setCategoryId(1);
        wave.setActionType(1);
        wave.setReleased(true);
        wave.setDownloaded(true);
        wave.setInStore(true);
        MideNoApplication.sDatabaseManager.insertOrUpdateAction(wave);
        Action dance = new Action();
        dance.setId(2);
        dance.setShortcutName("dance");
        dance.setDisplayName("Dance");
        dance.setFileName("dance");
        dance.setCategoryId(1);
        dance.setActionType(1);
        dance.setCoins(20);
        dance.setReleased(true);
        dance.setDownloaded(true);
        dance.setInStore(true);
        MideNoApplication.sDatabaseManager.insertOrUpdateAction(dance);
        // Both actions use category id 1, so the category row must have id 1.
        ActionCategory fun = new ActionCategory(1, "Fun");
        fun.setId(1);
        MideNoApplication.sDatabaseManager.insertOrUpdateActionCategories(Arrays.asList(fun));
    }

    @After
    public void tearDown() {
        if (mController != null) {
            // mController stays null for tests that never launched the activity.
            mController.pause().stop().destroy();
        }
        // A static flag, reset here so it does not carry into the next test.
        AnimationLayer.sIsOnChatScreen = false;
        mServer.stop();
    }

    /** Starts the app from the launcher and opens the friend's chat, as a tap on the row does. */
    ContainerActivity openChat() throws Exception {
        // Launches through the app's own launcher intent, as a tap on the home screen would.
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        mController = Robolectric.buildActivity(ContainerActivity.class, launcher).setup();
        idle();
        // Anna is read back from the database rather than passing mFriend itself.
        mController.get().showChat(MideNoApplication.sDatabaseManager.getUserById(mFriend.getId()));
        idle();
        return mController.get();
    }

    static void idle() {
        // Runs only what is already due on the main looper; it does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted work until the condition holds; the network and the database work on threads. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Up to 20 seconds of real time; each round idles the main looper and sleeps 20 ms so
        // background threads can post results.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(20);
        }
        // One last idle lets work posted alongside the final change run before the assertions.
        idle();
    }

    static MessagesRecyclerAdapter messages(ContainerActivity activity) {
        // With n messages the list has n + 1 items, and the newest message sits at position 1.
        return (MessagesRecyclerAdapter) ((RecyclerView) activity.findViewById(R.id.messages_list)).getAdapter();
    }

    /** What the friend's phone publishes for a chat message: the push block PubNubManager writes. */
    void friendSends(Message message) throws Exception {
        // The message summary goes in as the push text; the result is {"pn_gcm":{"data":...}}
        // published on the user's channel.
        JSONObject data = new JSONObject().put("data", message.toJsonForGcm(message.getSummary()));
        mServer.publish(mMe.getChannelName(), new JSONObject().put("pn_gcm", data).toString());
    }

    List<String> publishedToFriend() {
        // Everything published on Anna's channel, in order; index 0 is the first thing the user
        // sent.
        return mServer.getPublished(mFriend.getChannelName());
    }

    @Test
    public void textMessagesGoBothWaysWithSeenReceipts() throws Exception {
        final ContainerActivity activity = openChat();
        EditText input = (EditText) activity.findViewById(R.id.chat_input_field);
        input.setText("hi Anna");
        activity.findViewById(R.id.chat_send_btn).performClick();
        // The input is cleared on click, before the publish completes.
        assertEquals("", input.getText().toString());

        waitFor("the message to reach the friend's channel", () -> publishedToFriend().size() == 1);
        // The published JSON is parsed back into a Message to check its text and both ids.
        Message sent = new Message(new JSONObject(publishedToFriend().get(0)));
        assertEquals("hi Anna", sent.getText());
        assertEquals(mMe.getId(), sent.getPublisherId());
        assertEquals(mFriend.getId(), sent.getFriendId());
        waitFor("the message to show as sent", () -> messages(activity).getItemAt(1).getStatus() == Message.STATUS_SENT);

        Message reply = new Message("hello back", mFriend, mMe);
        friendSends(reply);
        // Count 3 is the extra item plus two messages; the newer reply takes position 1 and pushes
        // the sent message to 2.
        waitFor("the reply to show", () -> messages(activity).getItemCount() == 3);
        Message shown = messages(activity).getItemAt(1);
        assertEquals("hello back", shown.getText());
        assertFalse(shown.isOwnMessage());

        // Reading the reply sends a seen receipt for its time back to the friend.
        waitFor("the seen receipt", () -> publishedToFriend().size() == 2);
        Message seen = new Message(new JSONObject(publishedToFriend().get(1)));
        assertEquals(MessageUtils.MESSAGE_TYPE_MESSAGE_SEEN_NOTIFICATION, MessageUtils.getSpecialMessageType(seen));
        // The receipt carries the reply's own timestamp, which is what identifies the message that
        // was seen.
        assertEquals(reply.getTimeStamp(), seen.getTimeStamp());

        // The friend's receipt for the first message moves the marker under it.
        Message friendSeen = new Message();
        friendSeen.setPublisherId(mFriend.getId());
        friendSeen.setFriendId(mMe.getId());
        friendSeen.setTimeStamp(sent.getTimeStamp());
        friendSeen.setText(MessageUtils.SPECIAL_MESSAGE_SEEN);
        // Published as plain message JSON, not wrapped in pn_gcm as friendSends does.
        mServer.publish(mMe.getChannelName(), friendSeen.toJsonObject(null).toString());
        final String seenText = activity.getString(R.string.message_seen);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.messages_list);
        // Position 2 holds the user's first message. Once the receipt is applied, its timestamp
        // text ends with the message_seen string. The holder is looked up each round because the
        // row can be rebound.
        waitFor("the seen marker", () -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(2);
            return holder != null && ((TextView) holder.itemView.findViewById(R.id.sent_message_timestamp))
                    .getText().toString().endsWith(seenText);
        });
    }

    @Test
    public void missedMessagesComeBackFromHistory() throws Exception {
        final ContainerActivity activity = openChat();
        EditText input = (EditText) activity.findViewById(R.id.chat_input_field);
        input.setText("are you there?");
        activity.findViewById(R.id.chat_send_btn).performClick();
        // Waits for both the item and its sent status, so nothing is in flight when the activity
        // pauses.
        waitFor("the message to show as sent", () -> messages(activity).getItemCount() == 2
                && messages(activity).getItemAt(1).getStatus() == Message.STATUS_SENT);

        // The user leaves and comes back once, which marks where the history reads from.
        mController.pause();
        mController.resume();
        final android.content.SharedPreferences prefs = mApp.getSharedPreferences("MideNo", 0);
        // Resuming leads to a history read, which leaves this key in the MideNo preferences when
        // done.
        waitFor("the first history read", () -> prefs.contains("lastHistoryRequestDate"));
        final long mark = prefs.getLong("lastHistoryRequestDate", 0);

        mController.pause();
        // Short real sleeps around the sends give the two messages separate creation times.
        Thread.sleep(5);
        Message first = new Message("I was away", mFriend, mMe);
        // Sent while the activity is paused, so after the resume these must come from history.
        friendSends(first);
        Thread.sleep(5);
        Message second = new Message("now I am back", mFriend, mMe);
        friendSends(second);
        mController.resume();

        waitFor("both missed messages", () -> messages(activity).getItemCount() == 4);
        // Newest first: second at position 1, first at position 2.
        assertEquals("now I am back", messages(activity).getItemAt(1).getText());
        assertEquals("I was away", messages(activity).getItemAt(2).getText());
        // The next read starts after the newest replayed message, and both were reported seen.
        waitFor("the history mark to move", () -> prefs.getLong("lastHistoryRequestDate", 0) > mark);
        waitFor("the seen receipts", () -> publishedToFriend().size() == 3);
        List<Long> seen = new java.util.ArrayList<>();
        // Index 0 is the user's own message, so the two receipts sit at 1 and 2; their order is
        // not fixed, hence contains below.
        for (String json : publishedToFriend().subList(1, 3)) {
            seen.add(new Message(new JSONObject(json)).getTimeStamp());
        }
        assertTrue(seen.contains(first.getTimeStamp()) && seen.contains(second.getTimeStamp()));
    }

    static byte[] picture(Bitmap.CompressFormat format, int width, int height) {
        // A solid red ARGB_8888 bitmap compressed at quality 90; PNG ignores the quality value.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /** A finger tap in the middle of a row of the list. */
    static void tap(RecyclerView list, int position) {
        // The row must be laid out and attached, or findViewHolderForAdapterPosition returns null.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The row centre in the list's coordinates, which dispatchTouchEvent on the list expects.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one timestamp, so the gesture is a tap with no movement and no
            // long-press delay.
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            list.dispatchTouchEvent(event);
            // Recycled after dispatch because obtain takes events from a pool.
            event.recycle();
        }
        idle();
    }

    /**
     * The device's media store as far as this Android's Intent needs it: it turns the camera's
     * file:// output into a content Uri when the chooser starts.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * The remaining operations are inert; only call is used.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aPickedPictureIsResizedUploadedAndPublished() throws Exception {
        // Registered under authority media before the activity starts, so the chooser can reach
        // it.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        final ContainerActivity activity = openChat();
        File picked = new File(mApp.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // 2400x1200 is wider than the 1080-pixel width checked after the upload.
            out.write(picture(Bitmap.CompressFormat.PNG, 2400, 1200));
        }

        // With an empty input the send button is the camera button.
        activity.findViewById(R.id.chat_send_btn).performClick();
        // With an empty input, the click starts a chooser for a result, and the test answers it
        // with the picked file.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        waitFor("the picture message on the friend's channel", () -> publishedToFriend().size() == 1);
        Message sent = new Message(new JSONObject(publishedToFriend().get(0)));
        assertEquals(MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE, sent.getContentType());
        // Uploaded objects are keyed under the recipient's channel name followed by a slash.
        assertTrue(sent.getAttachmentUrl().startsWith(mFriend.getChannelName() + "/"));
        byte[] uploaded = mServer.getS3Object(BUCKET, sent.getAttachmentUrl());
        assertNotNull(uploaded);
        // The uploaded bytes equal the local attachment file, so the resized picture is both kept
        // locally and sent.
        assertArrayEquals(Files.readAllBytes(new File(sent.getLocalAttachmentUrl(false)).toPath()), uploaded);
        Bitmap resized = android.graphics.BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // Width is capped at 1080 and the aspect ratio is kept: 2400x1200 scales by 0.45 to
        // 1080x540.
        assertEquals(1080, resized.getWidth());
        assertEquals(540, resized.getHeight());
        waitFor("the picture to show as sent", () -> messages(activity).getItemAt(1).getStatus() == Message.STATUS_SENT);
    }

    @Test
    public void aFriendsPictureIsFetchedShownFullScreenAndSavedToTheGallery() throws Exception {
        // Photo saving is off for this test; the gallery count is taken right before the menu
        // click, so the assertion measures that click alone.
        SharedPreferencesManager.getInstance(mApp).setSavePhotos(false);
        final ContainerActivity activity = openChat();
        byte[] jpeg = picture(Bitmap.CompressFormat.JPEG, 64, 48);
        // Keyed under the user's own channel, as an upload addressed to the user is.
        String key = mMe.getChannelName() + "/IMG_1.jpg";
        mServer.putS3Object(BUCKET, key, jpeg);
        Message sent = new Message(activity.getString(R.string.notification_friend_sent_photo), mFriend, mMe);
        sent.setContentType(MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE);
        sent.setAttachmentUrl(key);
        friendSends(sent);

        waitFor("the picture to be downloaded", () -> messages(activity).getItemCount() == 2
                && messages(activity).getItemAt(1).getAttachmentStatus() == MessageUtils.ATTACHMENT_STATUS_DOWNLOADED);
        // The local file holds exactly the bytes put in the bucket.
        assertArrayEquals(jpeg, Files.readAllBytes(new File(sent.getLocalAttachmentUrl(false)).toPath()));
        // Once downloaded, the object is removed from the bucket.
        waitFor("the picture to leave the bucket", () -> mServer.getS3Object(BUCKET, key) == null);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.messages_list);
        // Glide fades from the placeholder to the decoded picture; a failed load shows the placeholder.
        waitFor("the picture in the chat", () -> ((ImageView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.received_attachment_image)).getDrawable() instanceof TransitionDrawable);

        tap(list, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenImageViewActivity.class.getName(), open.getComponent().getClassName());
        // The viewer is built separately from the captured intent, because the started activity is
        // only recorded, not launched.
        FullScreenImageViewActivity fullScreen = Robolectric.buildActivity(FullScreenImageViewActivity.class, open).setup().get();
        assertEquals("Anna", ((TextView) fullScreen.findViewById(R.id.fullscreen_user_name)).getText().toString());

        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MideNo");
        // Zero when the folder does not exist yet.
        int before = gallery.exists() ? gallery.list().length : 0;
        assertTrue(shadowOf(fullScreen).clickMenuItem(R.id.action_save_image));
        File[] saved = gallery.listFiles();
        assertEquals(before + 1, saved.length);
        boolean found = false;
        for (File file : saved) {
            // Any file with identical bytes counts, because the saved file's name is not checked.
            found |= java.util.Arrays.equals(jpeg, Files.readAllBytes(file.toPath()));
        }
        assertTrue(found);
    }

    @Test
    public void anImageMessageWithoutTextIsShownAsItsPicture() throws Exception {
        final ContainerActivity activity = openChat();
        // No text, sent from the user to Anna; the row must still show the image container.
        Message picture = new Message(null, mMe, mFriend);
        picture.setContentType(MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE);
        picture.setAttachmentUrl(mFriend.getChannelName() + "/IMG_2.jpg");
        picture.setAttachmentStatus(MessageUtils.ATTACHMENT_STATUS_UPLOADED);
        picture.setStatus(Message.STATUS_SENT);

        // Added straight to the adapter instead of being sent.
        messages(activity).updateOrAddItem(picture);
        idle();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.messages_list);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.sent_attachment_image_container).getVisibility());
    }

    @Test
    public void aFriendsPictureShownAgainBeforeItArrivesIsFetchedAndSavedOnce() throws Exception {
        // Photo saving is on, so a finished download is expected to broadcast exactly one media
        // scan.
        SharedPreferencesManager.getInstance(mApp).setSavePhotos(true);
        final ContainerActivity activity = openChat();
        String key = mMe.getChannelName() + "/IMG_3.jpg";
        mServer.putS3Object(BUCKET, key, picture(Bitmap.CompressFormat.JPEG, 64, 48));
        final Message received = new Message(activity.getString(R.string.notification_friend_sent_photo), mFriend, mMe);
        received.setOwnMessage(false);
        received.setContentType(MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE);
        received.setAttachmentUrl(key);

        // A fetched picture is recorded in the database, which is held busy here until the row has
        // been bound three times, as scrolling and list refreshes do.
        synchronized (MideNoApplication.sDatabaseManager) {
            messages(activity).updateOrAddItem(received);
            idle();
            for (int i = 0; i < 2; i++) {
                messages(activity).notifyDataSetChanged();
                idle();
            }
            Thread.sleep(1000);
        }
        waitFor("the picture to be downloaded",
                () -> received.getAttachmentStatus() == MessageUtils.ATTACHMENT_STATUS_DOWNLOADED);
        waitFor("the picture to leave the bucket", () -> mServer.getS3Object(BUCKET, key) == null);
        // Extra time after the download so any duplicate fetch could also finish and broadcast
        // before counting.
        Thread.sleep(1000);
        idle();

        int saved = 0;
        for (Intent broadcast : shadowOf(mApp).getBroadcastIntents()) {
            // Each saved picture is announced with a media-scanner broadcast, so counting these
            // broadcasts counts saves.
            saved += Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction()) ? 1 : 0;
        }
        assertEquals(1, saved);
    }

    /** Taps the tile of the action with this shortcut in the open grid. */
    static void tapAction(RecyclerView grid, String shortcut) {
        // Searches adapter items rather than views; items that are not an Action are skipped.
        ChatActionRecyclerAdapter adapter = (ChatActionRecyclerAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof Action && shortcut.equals(((Action) adapter.getItem(i)).getShortcutName())) {
                // The matching tile must be laid out; the click goes to its container view.
                grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.recycler_category_container).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(shortcut + " is not in the grid");
    }

    @Test
    public void theActionGridInsertsShortcutsAndBuysAPaidAction() throws Exception {
        // 100 coins with dance at 20 leaves 80 both on the server and locally after the purchase.
        SharedPreferencesManager.getInstance(mApp).setUserCoins(100);
        final ContainerActivity activity = openChat();
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.actions_list);
        waitFor("the actions", () -> grid.getAdapter().getItemCount() > 0);
        final EditText input = (EditText) activity.findViewById(R.id.chat_input_field);

        // A colon makes the grid visible; 300 ms of looper time lets delayed work posted by the
        // text change run before the tap.
        input.setText("hi :");
        assertEquals(View.VISIBLE, grid.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        tapAction(grid, "wave");
        // The tap completes the text after the colon to :wave: followed by a space.
        assertEquals("hi :wave: ", input.getText().toString());

        // A paid action opens the buy dialog; buying it pays on the server.
        input.append(":da");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        tapAction(grid, "dance");
        Dialog buy = ShadowDialog.getLatestDialog();
        assertTrue(buy.isShowing());
        // dialog_action_right confirms the purchase.
        buy.findViewById(R.id.dialog_action_right).performClick();
        // :dance: appears only after the purchase, and here the text has no trailing space, unlike
        // after the free action.
        waitFor("the purchase", () -> input.getText().toString().equals("hi :wave: :dance:"));
        assertTrue(mServer.getPurchasedActions(mMe.getId()).contains(2));
        assertEquals(80, mServer.getCoins(mMe.getId()));
        assertEquals(80, SharedPreferencesManager.getInstance(mApp).getUserCoins());
    }

    @Test
    public void aLongPressOffersDetailsShareAndCopy() throws Exception {
        final ContainerActivity activity = openChat();
        ((EditText) activity.findViewById(R.id.chat_input_field)).setText("copy me :wave:");
        activity.findViewById(R.id.chat_send_btn).performClick();
        waitFor("the message", () -> messages(activity).getItemCount() == 2);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.messages_list);
        ChatFragment chat = (ChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // mActionMode is private, so it is read by reflection to reach the contextual menu.
        Field modeField = ChatFragment.class.getDeclaredField("mActionMode");
        modeField.setAccessible(true);

        String[] items = {"copy", "share", "details"};
        for (String item : items) {
            // Each pass long-presses the sent message again, because every menu item closes the
            // action mode.
            list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.sent_message_container).performLongClick();
            android.support.v7.view.ActionMode mode = (android.support.v7.view.ActionMode) modeField.get(chat);
            // details is served by action_about.
            int id = item.equals("copy") ? R.id.action_copy : item.equals("share") ? R.id.action_share : R.id.action_about;
            assertTrue(mode.getMenu().findItem(id).isVisible());
            ((android.support.v7.view.menu.MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().findItem(id), 0);
            idle();
            // Performing an item must leave mActionMode null.
            assertEquals(null, modeField.get(chat));
        }

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me :wave:", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The share goes through a chooser whose EXTRA_INTENT is the ACTION_SEND intent.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("copy me :wave:", share.getStringExtra(Intent.EXTRA_TEXT));
        // The details dialog's first child lists the message text and the actions it contains.
        TextView details = (TextView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_content_container)).getChildAt(0);
        assertTrue(details.getText().toString(), details.getText().toString().contains("Actions: wave"));
        assertTrue(details.getText().toString().contains("Message: copy me :wave:"));
    }

    /** Sends to MimeBot and returns its reply after the bot's typing time, or null when it stays silent. */
    static Message askBot(ContainerActivity activity, String text) {
        // A reply adds two items, the sent message and the answer; a silent bot adds only one.
        int before = messages(activity).getItemCount();
        ((EditText) activity.findViewById(R.id.chat_input_field)).setText(text);
        activity.findViewById(R.id.chat_send_btn).performClick();
        // Five seconds of looper time covers the bot's delayed typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        boolean replied = messages(activity).getItemCount() == before + 2;
        // With a reply, the answer is newest at 1 and the sent text is at 2; without one, the sent
        // text is at 1.
        assertEquals(text, messages(activity).getItemAt(replied ? 2 : 1).getText());
        assertEquals(Message.STATUS_SENT, messages(activity).getItemAt(replied ? 2 : 1).getStatus());
        return replied ? messages(activity).getItemAt(1) : null;
    }

    @Test
    public void mimeBotAnswersOnTheDeviceOnly() throws Exception {
        User bot = new User();
        // Id -1 and channel MimeBot; the last check asserts nothing was published on that channel.
        bot.setId(-1);
        bot.setChannelName("MimeBot");
        bot.setUserName("MimeBot");
        MideNoApplication.sDatabaseManager.insertOrUpdateUser(bot, false);
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        // Launched directly rather than through openChat, then sent straight to the bot's chat.
        mController = Robolectric.buildActivity(ContainerActivity.class, launcher).setup();
        final ContainerActivity activity = mController.get();
        activity.showChat(bot);
        idle();

        // The bot's first answer is fixed, the next comes only for a message with an action, then
        // it answers at random.
        String[] random = activity.getResources().getStringArray(R.array.random_responses);
        assertEquals(activity.getString(R.string.mime_bot_msg_2), askBot(activity, "hello bot").getText());
        assertEquals(null, askBot(activity, "still there?"));
        assertEquals(activity.getString(R.string.mime_bot_msg_3), askBot(activity, "hi :wave:").getText());
        Message reply = askBot(activity, "and now?");
        assertFalse(reply.isOwnMessage());
        assertTrue(Arrays.asList(random).contains(reply.getText()));
        // All replies are produced locally; nothing reached the server on the bot's channel.
        assertTrue(mServer.getPublished("MimeBot").isEmpty());
    }

    @Test
    public void anActionInAReceivedMessagePlaysOnTheAvatars() throws Exception {
        // Unpacks the bundled assets synchronously, so the character exists before the layer
        // loads.
        Robolectric.buildIntentService(AssetUnzipService.class, new Intent()).create().handleIntent();
        File actions = new File(Environment.getExternalStorageDirectory(), "Android/data/com.mideno.mideno/Actions");
        actions.mkdirs();
        // A half-second root rotation whose animation name wave matches the action's file name.
        Files.write(new File(actions, "wave.json").toPath(), ("{\"skeleton\":{\"height\":800},\"bones\":[{\"name\":\"root\"}],"
                + "\"animations\":{\"wave\":{\"bones\":{\"root\":{\"rotate\":[{\"time\":0,\"angle\":0},"
                + "{\"time\":0.5,\"angle\":15}]}}}}}").getBytes(StandardCharsets.UTF_8));
        ContainerActivity activity = openChat();
        AnimationFragment avatars = (AnimationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.animation_layer);
        AnimationLayer layer = null;
        // Polls up to 400 frames of 16 ms plus 5 ms real sleeps until the layer's thread has read
        // the partner skeleton.
        for (int i = 0; i < 400 && (layer == null || layer.partnerCharacter == null || layer.partnerCharacter.getSkeleton() == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layer = (AnimationLayer) avatars.getApplicationListener();
            Thread.sleep(5);
        }
        assertNotNull("the avatars loaded", layer.partnerCharacter.getSkeleton());
        // The fragment must not be busy when the message arrives.
        assertFalse(avatars.isBusy());

        friendSends(new Message("look :wave:", mFriend, mMe));
        boolean played = false;
        for (int i = 0; i < 1000 && !played; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Either avatar having an animation state counts as played, since the check does not
            // fix which side plays a received action.
            played = layer.partnerCharacter.getAnimationState() != null || layer.ownCharacter.getAnimationState() != null;
            Thread.sleep(5);
        }
        assertTrue("the wave played", played);
    }
}
