/*
 * Checks DatabaseManager, reached as MideNoApplication.sDatabaseManager, by storing data in the
 * shapes the server sends (parsed from JSON with Gson) and reading it back through the getters the
 * app uses. storeCatalogue and storeDownloadedActions build a small catalogue: two skin colours,
 * one category, three hats and some actions, all marked downloaded. The tests cover users and
 * their cloth links, persistence across a new manager, the logout path, message paging and
 * de-duplication, thumbnails per density, skin colours and skeletons, removal by sync, partial
 * updates from the purchased list, and lookups of unknown ids.
 */
package com.mideno.mideno.storage;

import android.app.Application;
import android.os.Environment;

import com.google.gson.Gson;
import com.mideno.mideno.R;
import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.ClothCategory;
import com.mideno.mideno.model.Message;
import com.mideno.mideno.model.Skeleton;
import com.mideno.mideno.model.SkinColor;
import com.mideno.mideno.model.User;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.DatabaseManager;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.utils.EncryptionUtils;
import com.mideno.mideno.utils.GeneralUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data jobs through the database manager that the application builds at start: what the
 * sync, chat and shop code store is read back the way the screens read it.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /**
     * Static, so the package-level static helpers can parse with it.
     */
    static final Gson GSON = new Gson();
    private DatabaseManager mDb;

    @Before
    public void setUp() throws Exception {
        // Points the preferences singleton at this test's application before anything reads it.
        Prefs.reset();
        mDb = MideNoApplication.sDatabaseManager;
    }

    /**
     * Stores the content a sync brings and marks the zips downloaded, as AssetSyncService and
     * AssetDownloadService do.
     */
    static void storeCatalogue(DatabaseManager db) {
        db.insertOrUpdateSkinColors(Arrays.asList(
                GSON.fromJson("{\"id\":3,\"short_id\":\"1\",\"display_name\":\"Light\",\"color\":\"#F0D0B0\",\"order_position\":1}", SkinColor.class),
                GSON.fromJson("{\"id\":4,\"short_id\":\"2\",\"display_name\":\"Dark\",\"color\":\"#603010\",\"order_position\":2}", SkinColor.class)));
        // One category, id 5, for gender 0, grouped with itself and with thumbnails for three
        // densities.
        db.insertOrUpdateClothCategories(Collections.singletonList(GSON.fromJson(
                "{\"id\":5,\"name\":\"Hats\",\"gender\":0,\"group\":[5],\"order_position\":1,"
                        + "\"mdpi_url\":\"cat-m\",\"hdpi_url\":\"cat-h\",\"xhdpi_url\":\"cat-x\"}", ClothCategory.class)));
        List<Cloth> clothes = new ArrayList<>();
        for (int id = 10; id <= 12; id++) {
            // Hats 10 to 12 each cost as many coins as their id. Only hat 12 is featured, and each
            // has an mdpi and an hdpi thumbnail.
            clothes.add(GSON.fromJson("{\"id\":" + id + ",\"name\":\"Hat " + id + "\",\"file_name\":\"hat_" + id
                    + "\",\"file_url\":\"http://x/hat_" + id + ".zip\",\"category_id\":5,\"coins\":" + id
                    + ",\"released\":1,\"in_store\":1,\"featured\":" + (id == 12 ? 1 : 0)
                    + ",\"mdpi_url\":\"m" + id + "\",\"hdpi_url\":\"h" + id + "\"}", Cloth.class));
        }
        db.insertOrUpdateClothes(clothes);
        // The insert stores the hats as not downloaded. Marking each one through updateCloth does
        // what the download service does.
        for (Cloth cloth : clothes) {
            cloth.setDownloaded(true);
            db.updateCloth(cloth);
        }
    }

    static Action action(int id, String shortcut, int categoryId, boolean featured) {
        return GSON.fromJson("{\"id\":" + id + ",\"shortcut_name\":\"" + shortcut + "\",\"display_name\":\"" + shortcut
                + "\",\"file_name\":\"" + shortcut + "\",\"file_url\":\"http://x/" + shortcut + ".zip\",\"category_id\":"
                + categoryId + ",\"coins\":5,\"released\":1,\"in_store\":1,\"featured\":" + (featured ? 1 : 0)
                + ",\"mdpi_url\":\"am" + id + "\"}", Action.class);
    }

    /**
     * Actions as the sync stores them, then marked downloaded as the download service does.
     */
    static void storeDownloadedActions(DatabaseManager db, Action... actions) {
        // Inserted as not downloaded, then each is flagged downloaded. getActionByShortcutName
        // returns an action only once it is downloaded, as the jump case below shows.
        db.insertOrUpdateActions(new ArrayList<>(Arrays.asList(actions)));
        for (Action action : actions) {
            action.setDownloaded(true);
            db.updateAction(action);
        }
    }

    private User serverUser(int id, String uuid, String phone, String clothes) throws Exception {
        // The phone number goes in encrypted, as the server field holds it, and the stored user
        // reads back the plain number.
        return GSON.fromJson("{\"id\":" + id + ",\"uuid\":\"" + uuid + "\",\"phone_number\":\""
                + EncryptionUtils.encrypt(phone) + "\",\"gender\":0,\"skin_color\":4,\"clothes\":" + clothes + "}", User.class);
    }

    @Test
    public void usersAreStoredWithClothesAndSkinColour() throws Exception {
        storeCatalogue(mDb);
        // User 1 is the signed-in user, so getUsers leaves it out.
        SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication()).storeLoggedInUserId(1);
        mDb.insertOrUpdateUser(serverUser(1, "me", "4915100000001", "[10]"), true);
        User friend = serverUser(2, "chan-2", "4915100000002", "[10,11]");
        friend.setUserName("Ann");
        mDb.insertOrUpdateUsers(Collections.singletonList(friend), true);

        User stored = mDb.getUserById(2);
        assertEquals("Ann", stored.getUserName());
        assertEquals("4915100000002", stored.getPhoneNumber());
        assertEquals("Dark", stored.getSkinColor().getDisplayName());
        List<Cloth> clothes = mDb.getClothes(stored);
        assertEquals(2, clothes.size());
        // Clothes read for a user come with their category filled in.
        assertEquals("Hats", clothes.get(0).getCategory().getName());

        // The friends list leaves out the signed-in user; the sync's lookup by channel carries the
        // stored clothes.
        List<User> users = mDb.getUsers();
        assertEquals(1, users.size());
        assertEquals(Integer.valueOf(2), users.get(0).getId());
        // The signed-in user is still found by channel "me", with its one cloth.
        assertEquals(1, mDb.getUserByChannelName("me").getUserClothes().size());
        assertNull(mDb.getUserById(99));

        // Storing with clothes again replaces the links; without, keeps them.
        friend.setClothesIds(new ArrayList<>(Collections.singletonList(12)));
        // With true, the links are replaced by hat 12 alone. With false, the new list of 10 and 11
        // is ignored and the single link to 12 remains.
        mDb.insertOrUpdateUser(friend, true);
        assertEquals(Integer.valueOf(12), mDb.getClothes(friend).get(0).getId());
        friend.setClothesIds(new ArrayList<>(Arrays.asList(10, 11)));
        mDb.insertOrUpdateUser(friend, false);
        assertEquals(1, mDb.getClothes(friend).size());
    }

    @Test
    public void dataOutlivesARestartAndLogoutRemovesUsersAndMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(app);
        prefs.storeLoggedInUserId(1);
        MideNoApplication.updateToken("token");
        mDb.insertOrUpdateUser(serverUser(2, "chan-2", "4915100000002", "[]"), false);
        mDb.insertOrUpdateMessage(message(2, 1000L, "hi"));

        // A second manager on the same application sees what the first one wrote, as after a
        // process restart.
        DatabaseManager reopened = new DatabaseManager(app);
        assertNotNull(reopened.getUserById(2));
        assertEquals(1, reopened.getMessagesByChatPartnerIdWithOffset("2", 0).size());

        // A session the server no longer knows ends in the sign-in screen.
        GeneralUtils.resetRegistration(app, true);
        assertNull(mDb.getUserById(2));
        // With no messages left, the page lookup returns null rather than an empty list.
        assertNull(mDb.getMessagesByChatPartnerIdWithOffset("2", 0));
        assertEquals(Integer.valueOf(-1), prefs.getLoggedInUserId());
        assertEquals("", prefs.getUserToken());
        assertNull(MideNoApplication.getUserToken());
        assertEquals("com.mideno.mideno.ui.activities.AuthenticationActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
    }

    private static Message message(int friendId, long timestamp, String text) {
        Message message = new Message();
        message.setFriendId(friendId);
        message.setPublisherId(friendId);
        message.setTimeStamp(timestamp);
        message.setText(text);
        return message;
    }

    @Test
    public void messagesArePagedNewestFirstAndStoredOnce() {
        List<Message> messages = new ArrayList<>();
        // 305 messages from friend 7 with rising timestamps, plus one from friend 8 to show that
        // pages are per chat.
        for (int i = 0; i < 305; i++) {
            messages.add(message(7, 1000L + i, "m" + i));
        }
        messages.add(message(8, 5000L, "other chat"));
        mDb.insertOrUpdateMessages(messages);

        List<Message> firstPage = mDb.getMessagesByChatPartnerIdWithOffset("7", 0);
        // Pages hold 300 messages, newest first. Offset 0 gives m304 down to m5, and offset 300
        // gives m4 down to m0, so m0 is last.
        assertEquals(300, firstPage.size());
        assertEquals("m304", firstPage.get(0).getText());
        List<Message> secondPage = mDb.getMessagesByChatPartnerIdWithOffset("7", 300);
        assertEquals(5, secondPage.size());
        assertEquals("m0", secondPage.get(4).getText());

        // A status change saved on the same id-less message updates its row.
        Message sent = message(9, 7000L, "sent");
        mDb.insertOrUpdateMessage(sent);
        // The message has no message id. The second save must find its row by its other fields and
        // set status 2 there instead of adding a row.
        sent.setStatus(2);
        mDb.insertOrUpdateMessage(sent);
        List<Message> chat = mDb.getMessagesByChatPartnerIdWithOffset("9", 0);
        assertEquals(1, chat.size());
        assertEquals(2, chat.get(0).getStatus());

        // A message received twice (history and live) is stored once; the second time the
        // stored copy comes back.
        assertNull(mDb.insertOrGetMessage(message(9, 8000L, "twice")));
        Message again = mDb.insertOrGetMessage(message(9, 8000L, "twice"));
        assertNotNull(again.getMessageId());
        assertEquals(2, mDb.getMessagesByChatPartnerIdWithOffset("9", 0).size());
    }

    @Test
    public void aPictureWithoutTextIsStoredAndItsStatusUpdatesItsRow() {
        // Null text with an attachment; the status update must still land on the same row.
        Message picture = message(9, 9000L, null);
        picture.setAttachmentUrl("picture.jpg");
        mDb.insertOrUpdateMessage(picture);
        picture.setStatus(2);
        mDb.insertOrUpdateMessage(picture);

        List<Message> chat = mDb.getMessagesByChatPartnerIdWithOffset("9", 0);
        assertEquals(1, chat.size());
        assertEquals("picture.jpg", chat.get(0).getAttachmentUrl());
        assertEquals(2, chat.get(0).getStatus());
    }

    @Test
    public void shopContentIsReadBackForTheScreenDensity() {
        storeCatalogue(mDb);

        ClothCategory category = mDb.getClothCategoriesByGender(0).get(0);
        // Under the default density, getThumbnailUrl picks the mdpi url.
        assertEquals("cat-m", category.getThumbnail_mdpi());
        assertEquals("cat-h", category.getThumbnail_hdpi());
        assertEquals("cat-m", category.getThumbnailUrl());
        assertEquals(Integer.valueOf(5), category.getCategoryGroup().get(0));

        List<Cloth> clothes = mDb.getClothesByCategory(category);
        // Only two of the three hats are listed by category; the featured hat 12 comes from
        // getFeaturedClothesByCategory.
        assertEquals(2, clothes.size());
        assertEquals("m10", clothes.get(0).getThumbnailUrl());
        assertEquals(Integer.valueOf(12), mDb.getFeaturedClothesByCategory(category).get(0).getId());
        // With true, the lookup is by file name; with false, by the id as a string.
        assertEquals(Integer.valueOf(11), mDb.getClothByIdFileName("hat_11", true).getId());
        assertEquals("hat_10", mDb.getClothByIdFileName("10", false).getFileName());
        // Every hat is downloaded, so nothing is waiting, and an empty result is null.
        assertNull(mDb.getClothesToDownload());

        storeDownloadedActions(mDb, action(20, "wave", 1, false));
        mDb.insertOrUpdateActions(new ArrayList<>(Collections.singletonList(action(21, "jump", 1, false))));
        // The shortcut lookup ignores case.
        assertEquals(Integer.valueOf(20), mDb.getActionByShortcutName("WAVE").getId());
        // Not yet downloaded: no animation for it, and it waits for the download service.
        assertNull(mDb.getActionByShortcutName("jump"));
        assertEquals(Integer.valueOf(21), mDb.getActionsToDownload().get(0).getId());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void hdpiScreenGetsHdpiThumbnails() {
        storeCatalogue(mDb);
        ClothCategory category = mDb.getClothCategoriesByGender(0).get(0);
        assertEquals("cat-h", category.getThumbnailUrl());
        Cloth cloth = mDb.getClothesByCategory(category).get(0);
        assertEquals("h10", cloth.getThumbnailUrl());
        assertEquals("cat-h", cloth.getCategory().getThumbnailUrl());
    }

    @Test
    public void skinColoursAndSkeletonFollowTheSyncAndDownload() {
        storeCatalogue(mDb);
        mDb.insertOrUpdateSkinColors(Collections.singletonList(
                GSON.fromJson("{\"id\":6,\"display_name\":\"No short id\"}", SkinColor.class)));
        assertEquals(2, mDb.getSkinColors().size());
        assertEquals("Light", mDb.getSkinColorByShortId(1).getDisplayName());
        assertEquals("#603010", mDb.getSkinColorById(4).getColor());

        Skeleton skeleton = GSON.fromJson("{\"id\":1,\"file_name\":\"stick\",\"file_url\":\"http://x/stick.zip\"}", Skeleton.class);
        mDb.insertOrUpdateSkeleton(skeleton);
        assertEquals("stick", mDb.getSkeletonsToDownload().get(0).getFileName());
        // A downloaded skeleton leaves the download list, which is then null.
        // resetDownloadedSkeletons puts it back on the list.
        mDb.setSkeletonDownloaded(skeleton);
        assertNull(mDb.getSkeletonsToDownload());
        mDb.resetDownloadedSkeletons();
        assertEquals(1, mDb.getSkeletonsToDownload().size());
    }

    @Test
    public void syncRemovesDeletedItemsAndTheirFiles() throws Exception {
        storeCatalogue(mDb);
        storeDownloadedActions(mDb, action(20, "wave", 1, false));
        // The clothes directory under external storage where the cloth files are placed for this
        // test.
        File clothesDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.mideno.mideno/Clothes");
        clothesDir.mkdirs();
        // hat_100.png starts with hat_10 and must survive, so removal matches the whole file name,
        // not a prefix.
        File[] files = {new File(clothesDir, "hat_10.atlas"), new File(clothesDir, "hat_10.png"), new File(clothesDir, "hat_100.png")};
        for (File file : files) {
            assertTrue(file.createNewFile());
        }

        // Entries with is_deleted 1 remove hat 10, action 20 and the hat's two files.
        mDb.insertOrUpdateClothes(new ArrayList<>(Collections.singletonList(
                GSON.fromJson("{\"id\":10,\"file_name\":\"hat_10\",\"is_deleted\":1}", Cloth.class))));
        mDb.insertOrUpdateActions(new ArrayList<>(Collections.singletonList(
                GSON.fromJson("{\"id\":20,\"is_deleted\":1}", Action.class))));

        assertNull(mDb.getClothByIdFileName("10", false));
        assertNotNull(mDb.getClothByIdFileName("11", false));
        assertNull(mDb.getActionByShortcutName("wave"));
        assertFalse(files[0].exists());
        assertFalse(files[1].exists());
        assertTrue(files[2].exists());
    }

    @Test
    public void purchaseOfANotDownloadedItemKeepsTheStoredRow() {
        storeCatalogue(mDb);
        storeDownloadedActions(mDb, action(20, "wave", 1, false));

        // The purchased list from the server carries only ids and the purchased flag.
        Action bought = GSON.fromJson("{\"id\":20,\"is_purchased\":1}", Action.class);
        mDb.updateAction(bought);
        Cloth boughtCloth = GSON.fromJson("{\"id\":11,\"is_purchased\":1}", Cloth.class);
        mDb.updateCloth(boughtCloth);

        Action stored = mDb.getActionByShortcutName("wave");
        assertTrue(stored.isPurchased());
        assertEquals("http://x/wave.zip", stored.getFileUrl());
        Cloth storedCloth = mDb.getClothByIdFileName("11", false);
        assertTrue(storedCloth.isPurchased());
        assertEquals("Hat 11", storedCloth.getName());
    }

    @Test
    public void cartLookupsGiveEmptyListsForUnknownIds() {
        storeCatalogue(mDb);
        // Unknown ids are left out, giving empty lists rather than null. A user with no clothes
        // also gives an empty list.
        assertTrue(mDb.getActionsByIds(Collections.singleton("99")).isEmpty());
        assertTrue(mDb.getClothesByIds(Collections.singleton("99")).isEmpty());
        assertEquals(2, mDb.getClothesByIds(Arrays.asList("10", "11", "99")).size());
        assertTrue(mDb.getClothes(new User()).isEmpty());
    }
}
