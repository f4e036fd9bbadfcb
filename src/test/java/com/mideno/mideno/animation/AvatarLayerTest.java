/*
 * Drives the real main screen, ContainerActivity built from the launcher intent, for a user signed
 * in against the replacement server. setUp unpacks the bundled assets, stores skin 21 and the cap,
 * signs the user in and waits for the avatar layer; tearDown stops the server. Tests then open
 * chats with a stored friend or MimeBot, queue actions and count frames, or press the save button
 * and inspect the gallery folder and broadcasts. Work that runs on background tasks is awaited
 * with short sleeps between frames, up to a bounded number of tries. ScreenshotFactory's cropping
 * is also checked directly on made-up screens.
 */
package com.mideno.mideno.animation;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import com.esotericsoftware.spine.AnimationState;
import com.mideno.mideno.R;
import com.mideno.mideno.model.ClothCategory;
import com.mideno.mideno.model.SkinColor;
import com.mideno.mideno.model.User;
import com.mideno.mideno.service.AssetUnzipService;
import com.mideno.mideno.service.ContactsSyncService;
import com.mideno.mideno.service.SignedInUser;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.ContainerActivity;
import com.mideno.mideno.ui.fragments.AnimationFragment;
import com.mideno.mideno.utils.ScreenshotFactory;
import com.mideno.stubs.server.MideNoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import static com.mideno.mideno.animation.Avatars.action;
import static com.mideno.mideno.animation.Avatars.frames;
import static com.mideno.mideno.animation.Avatars.leftmostDrawnColumn;
import static com.mideno.mideno.animation.Avatars.lowestDrawnRow;
import static com.mideno.mideno.animation.Avatars.region;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The avatar layer of the main screen, for a signed-in user whose content was unpacked and
 * synced: her character, its clothes and skin, actions of every type, the chat partner beside
 * her, MimeBot's default outfit and saving the avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarLayerTest {

    /**
     * Fresh for each test: setUp fills them, and only the server needs stopping afterwards.
     */
    private MideNoServer mServer;
    private Application mApp;
    private ContainerActivity mActivity;
    private AnimationFragment mFragment;
    private AnimationLayer mLayer;

    @Before
    public void setUp() throws Exception {
        mServer = MideNoServer.start();
        mApp = RuntimeEnvironment.getApplication();
        // Clearing the flag makes the unzip service below unpack the assets again for this test.
        SharedPreferencesManager.getInstance(mApp).setAssetUnzipSuccess(false);
        // the first-run hint was dismissed earlier; its 1 s fade would move the test clock on
        SharedPreferencesManager.getInstance(mApp).setShowFriendsFte(false);
        // handleIntent runs the unpacking on the test thread, so the files exist before the user
        // is signed in.
        Robolectric.buildIntentService(AssetUnzipService.class, new Intent(mApp, AssetUnzipService.class)).create().handleIntent();
        Avatars.storeCap();
        SkinColor skin = new SkinColor();
        // Id 21 is the skin id the friend below refers to as well.
        skin.setId(21);
        skin.setShortId("1");
        MideNoApplication.sDatabaseManager.insertOrUpdateSkinColors(Arrays.asList(skin));
        // The user is signed in against the replacement server, so the app's later requests reach
        // that stub.
        User user = SignedInUser.signIn(mApp, mServer, "+4915110000001", 1, true);
        user.setSkinColor(skin);
        user.setClothesIds(new ArrayList<>(Arrays.asList(11)));
        // Own clothes and skin are set after sign-in and stored again, so the layer loads the cap
        // with skin 1.
        MideNoApplication.sDatabaseManager.insertOrUpdateUser(user, true);

        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        // The main screen is built from the launcher intent, as when the app is opened.
        mActivity = Robolectric.buildActivity(ContainerActivity.class, launcher).setup().get();
        // The fragment is found by its container id in the activity's layout.
        mFragment = (AnimationFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.animation_layer);
        mLayer = Avatars.startLayer(mFragment);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** A friend with skin 1 on the server and in the friends list, as the contacts sync leaves him. */
    private User friend() throws Exception {
        User friend = new User();
        friend.setHashedPhoneNumber(SignedInUser.hash("+4915110000002"));
        // The server assigns the friend's id, and its uuid for that id becomes the friend's
        // channel name.
        friend.setId(mServer.addUser(friend.getHashedPhoneNumber(), 0, 0));
        friend.setChannelName(mServer.getUuid(friend.getId()));
        friend.setGender(0);
        friend.setUserName("Ben");
        friend.setSkinColorId(21);
        // An empty look with skin 21 on the server, matching the skin stored for the friend
        // locally.
        mServer.setLook(friend.getId(), 21, new ArrayList<Integer>());
        // The false flag stores him as a friend, unlike the own user stored with true.
        MideNoApplication.sDatabaseManager.insertOrUpdateUser(friend, false);
        return friend;
    }

    @Test
    public void ownCharacterWearsHerClothesAndSkin() {
        assertEquals("girl_body", region(mLayer.ownCharacter.getSkeleton(), "body"));
        assertEquals("girl_head", region(mLayer.ownCharacter.getSkeleton(), "head"));
        assertEquals("cap", region(mLayer.ownCharacter.getSkeleton(), "hat"));
        assertEquals("cap", mActivity.getOwnClothes().get(0).getFileName());
        assertEquals("1", mActivity.getSkinColor().getShortId());
        // Scale is the stick height in pixels over 800; with a stick height of 400 px, scale is
        // 0.5 and the layer is 400 + 15 = 415 high.
        float scale = mActivity.getResources().getDimensionPixelSize(R.dimen.stick_height) / 800f;
        assertEquals((int) (800 * scale + 120 * scale * 0.25f), mActivity.getAnimationLayerHeight());
    }

    @Test
    public void chatScreenShowsPartnerBesideOwnCharacter() throws Exception {
        // The drawn edges are measured before the chat opens, for comparison once the partner
        // stands beside her.
        int singleLeft = leftmostDrawnColumn();
        int singleBottom = lowestDrawnRow();

        mActivity.showChat(friend());
        // the chat screen sets the partner's look from the database on a background task
        for (int i = 0; i < 1000 && !"boy_head".equals(region(mLayer.partnerCharacter.getSkeleton(), "head")); i++) {
            // Sleeping gives the background task time to finish, and the frames let the layer put
            // the loaded look on.
            Thread.sleep(10);
            frames(16);
        }

        assertEquals("boy_head", region(mLayer.partnerCharacter.getSkeleton(), "head"));
        float scale = mActivity.getResources().getDimensionPixelSize(R.dimen.stick_height) / 800f;
        // The expected horizontal gap between the two skeletons, in pixels.
        float apart = AnimationLayer.SKELETON_PLUS_WIDTH * scale;
        assertEquals(apart, mLayer.ownCharacter.getSkeleton().getX() - mLayer.partnerCharacter.getSkeleton().getX(), 0.01f);
        // on the chat both stand above the cut-off bottom of the view; alone in the top strip,
        // where the bottom of the view shows, the character is not lifted
        assertEquals(MideNoApplication.getCutOffHeight(), lowestDrawnRow() - singleBottom, 1);
        // the partner stands half that distance left of where the own character stood alone
        assertEquals(singleLeft - apart / 2, leftmostDrawnColumn(), 2);
    }

    @Test
    public void queuedActionsOfEveryTypePlayInTurn() throws Exception {
        // Each side of hug is plain, while gift, poke part A and slap part B are prop actions with
        // extra atlases.
        Avatars.plainAction("dance");
        Avatars.plainAction("hug_a");
        Avatars.plainAction("hug_b");
        Avatars.propAction("gift");
        Avatars.propAction("poke_a");
        Avatars.plainAction("poke_b");
        Avatars.plainAction("slap_a");
        Avatars.propAction("slap_b");
        mActivity.showChat(friend());
        // The chat opens and the partner loads before any action is queued.
        frames(50);

        mActivity.addActions(Arrays.asList(action("dance", 1, 0), action("hug", 2, 0), action("gift", 3, 1),
                action("poke", 4, 0), action("slap", 5, 0)));
        // This first loop only waits for the queue to start; the next one counts frames while it
        // runs.
        for (int i = 0; i < 1000 && !mActivity.isBusy(); i++) {
            Thread.sleep(10);
            frames(16);
        }
        // Identity maps count each AnimationState object once, however many frames it stays
        // current.
        IdentityHashMap<AnimationState, Boolean> ownStates = new IdentityHashMap<>();
        IdentityHashMap<AnimationState, Boolean> partnerStates = new IdentityHashMap<>();
        List<String> partnerSigns = new ArrayList<>();
        int busyFrames = 0;
        for (int frame = 0; frame < 400 && mActivity.isBusy(); frame++) {
            busyFrames++;
            frames(16);
            if (mLayer.partnerCharacter.getAnimationState() != null) {
                partnerStates.put(mLayer.partnerCharacter.getAnimationState(), true);
            }
            ownStates.put(mLayer.ownCharacter.getAnimationState(), true);
            String sign = region(mLayer.partnerCharacter.getSkeleton(), "effect_1");
            // Signs are kept in first-seen order without repeats, so the assertion below also
            // checks their order.
            if (sign != null && !partnerSigns.contains(sign)) {
                partnerSigns.add(sign);
            }
        }

        assertFalse(mActivity.isBusy());
        // the own character acts in dance, hug, poke and slap; the partner in hug, gift, poke and slap
        assertEquals(4, ownStates.size());
        assertEquals(4, partnerStates.size());
        // At 16 per frame, a DURATION of 1 needs at least 313 busy frames, since 313 × 16 = 5008 ≥
        // 5000.
        assertTrue("busy for " + busyFrames + " frames", busyFrames * 16 >= 5 * Avatars.DURATION * 1000);
        // gift on the partner's side shows text_b; slap's part B is the partner's and shows text_a
        assertEquals(Arrays.asList("text_b", "text_a"), partnerSigns);
        // After the queue, the own character still holds the prop in her right hand slot.
        assertEquals("prop", region(mLayer.ownCharacter.getSkeleton(), "right_hand_object_1"));
    }

    @Test
    public void saveAvatarWritesPngToGallery() throws Exception {
        // The click saves the avatar, and the frames below let the capture happen.
        mActivity.findViewById(R.id.stick_share).performClick();
        frames(50);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MideNo");
        // The file is written on a background task; the first broadcast marks that it finished.
        for (int i = 0; i < 1000 && shadowOf(mApp).getBroadcastIntents().isEmpty(); i++) {
            Thread.sleep(10);
        }
        frames(50);

        File[] saved = dir.listFiles();
        // Exactly one picture is expected in the app's folder.
        assertEquals(1, saved.length);
        byte[] header = new byte[8];
        try (FileInputStream in = new FileInputStream(saved[0])) {
            assertEquals(8, in.read(header));
        }
        // Bytes 1 to 3 of a PNG file's signature spell PNG.
        assertEquals("PNG", new String(header, 1, 3, "US-ASCII"));
        // The last broadcast asks the media scanner to index the exact file just written.
        Intent scan = shadowOf(mApp).getBroadcastIntents().get(shadowOf(mApp).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        assertEquals(saved[0].getPath(), scan.getData().getPath());
    }

    @Test
    public void savingAvatarThatCannotBeWrittenIsNotReportedSaved() throws Exception {
        // a file where the app's picture folder goes, so the picture cannot be written
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // createNewFile returning true shows nothing was there before, so the folder cannot be
        // made in that place.
        assertTrue(new File(pictures, "MideNo").createNewFile());
        View save = mActivity.findViewById(R.id.stick_share);

        save.performClick();
        frames(50);
        // The save button going away marks that the save attempt has ended.
        for (int i = 0; i < 500 && save.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            frames(16);
        }

        assertEquals(View.GONE, save.getVisibility());
        // No media scan is requested for a picture that was never written.
        for (Intent broadcast : shadowOf(mApp).getBroadcastIntents()) {
            assertFalse(broadcast.getAction(), Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction()));
        }
    }

    /** A transparent screen of 400 x 300 with an opaque block at [left, right) x [top, bottom). */
    private static Bitmap screenWithBlock(int left, int top, int right, int bottom) {
        Bitmap screen = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                screen.setPixel(x, y, Color.BLACK);
            }
        }
        return screen;
    }

    @Test
    public void avatarTouchingTheTopIsSavedAndThumbnailed() {
        // A block 100 wide and 200 high touching the top edge, centred at x 200 on the 400 x 300
        // screen.
        Bitmap screen = screenWithBlock(150, 0, 250, 200);

        Bitmap saved = ScreenshotFactory.getBitmapForSave(screen);
        assertEquals(180, saved.getWidth());
        assertEquals(200, saved.getHeight());
        // The saved picture is widened to 180, and its middle column at row 0 is still the block,
        // so the top row is kept.
        assertEquals(Color.BLACK, saved.getPixel(90, 0));
        assertNotNull(ScreenshotFactory.getBytesForThumbnail(screen));
    }

    @Test
    public void narrowAvatarAtTheRightEdgeIsSavedWidened() {
        // A block only 20 wide, at columns 380 to 399 and rows 50 to 249, flush with the right
        // edge.
        Bitmap screen = screenWithBlock(380, 50, 400, 250);

        Bitmap saved = ScreenshotFactory.getBitmapForSave(screen);
        assertEquals(180, saved.getWidth());
        // Widened to 180, the picture keeps the block at its right edge, in column 179.
        assertEquals(Color.BLACK, saved.getPixel(179, 100));
    }

    @Test
    public void pairActionAfterLeavingAChatWaitsForBothCharacters() throws Exception {
        Avatars.plainAction("dance");
        Avatars.plainAction("hug_a");
        Avatars.plainAction("hug_b");
        Avatars.plainAction("hold_a");
        // The partner's part of hold lasts three times as long as the own character's.
        Avatars.plainAction("hold_b", 3 * Avatars.DURATION);
        User friend = friend();
        mActivity.showChat(friend);
        frames(50);
        mActivity.addActions(Arrays.asList(action("hug", 2, 0)));
        // The first chat plays hug to the end, so the second chat starts with an idle queue.
        waitUntilIdle();
        // back to the friends list and into the chat again
        mActivity.onBackPressed();
        frames(50);
        mActivity.showChat(friend);
        frames(50);

        // the partner plays hold three times as long as the own character
        mActivity.addActions(Arrays.asList(action("hold", 2, 0), action("dance", 1, 0)));
        int busyFrames = waitUntilIdle();

        // The partner's hold of 3 durations plus the dance of 1 gives at least 4, so the dance
        // waits for the partner's hold to end.
        assertTrue("busy for " + busyFrames + " frames", busyFrames * 16 >= 4 * Avatars.DURATION * 1000);
    }

    /** Runs frames until the queue has started and played out; returns the frames it was busy. */
    private int waitUntilIdle() throws InterruptedException {
        // Up to 1000 tries of 10 ms sleep and one frame for the queue to start.
        for (int i = 0; i < 1000 && !mActivity.isBusy(); i++) {
            Thread.sleep(10);
            frames(16);
        }
        int busyFrames = 0;
        // Capped at 400 frames, so a queue that never empties fails the assertion below.
        for (int frame = 0; frame < 400 && mActivity.isBusy(); frame++) {
            busyFrames++;
            frames(16);
        }
        assertFalse(mActivity.isBusy());
        return busyFrames;
    }

    @Test
    public void mimeBotChatDressesPartnerInDefaultOutfitOfOtherGender() throws Exception {
        // Cloth files for the two items of the default outfit, each in its own slot.
        Avatars.cloth("suit_30", "top", 300);
        Avatars.cloth("hair_m_1", "hair", 100);
        ClothCategory suits = new ClothCategory();
        suits.setId(5);
        suits.setName("suit");
        suits.setCategoryGroup("1");
        ClothCategory hair = new ClothCategory();
        hair.setId(6);
        hair.setName("hair");
        hair.setCategoryGroup("2");
        MideNoApplication.sDatabaseManager.insertOrUpdateClothCategories(Arrays.asList(suits, hair));
        // The two clothes are stored under ids 31 and 32 so the outfit lookup can find them.
        MideNoApplication.sDatabaseManager.insertOrUpdateCloth(Avatars.storedCloth(31, "suit_30", 5));
        MideNoApplication.sDatabaseManager.insertOrUpdateCloth(Avatars.storedCloth(32, "hair_m_1", 6));
        User mimeBot = new User();
        // MimeBot is identified by the constants of ContactsSyncService, with its name doubling as
        // the channel name.
        mimeBot.setId(ContactsSyncService.MIME_BOT_ID);
        mimeBot.setUserName(ContactsSyncService.MIME_BOT_NAME);
        mimeBot.setChannelName(ContactsSyncService.MIME_BOT_NAME);

        mActivity.showChat(mimeBot);
        // the default outfit is looked up on a background task and put on in a later frame
        for (int i = 0; i < 1000 && region(mLayer.partnerCharacter.getSkeleton(), "hair") == null; i++) {
            Thread.sleep(10);
            frames(16);
        }

        assertEquals("suit_30", region(mLayer.partnerCharacter.getSkeleton(), "top"));
        assertEquals("hair_m_1", region(mLayer.partnerCharacter.getSkeleton(), "hair"));
        // The own user is a girl, so MimeBot gets the boy's head.
        assertEquals("boy_head", region(mLayer.partnerCharacter.getSkeleton(), "head"));
    }
}
