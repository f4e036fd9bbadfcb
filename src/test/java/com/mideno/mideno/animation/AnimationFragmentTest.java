package com.mideno.mideno.animation;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.ScreenUtils;
import com.jallara.AnimationState;
import com.jallara.Skeleton;
import com.jallara.attachments.Attachment;
import com.mideno.mideno.R;
import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.ClothCategory;
import com.mideno.mideno.model.Gender;
import com.mideno.mideno.model.SkinColor;
import com.mideno.mideno.model.User;
import com.mideno.mideno.service.AssetUnzipService;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.fragments.AnimationFragment;
import com.mideno.mideno.ui.listeners.OnAnimConfigChangedListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The avatar layer in a host activity: the character from the unpacked files, its clothes and
 * skin, the action queue, the double screen and saving the avatar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MideNoApplication.class)
public class AnimationFragmentTest {

    private User mUser;

    @Before
    public void setUp() throws Exception {
        SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication()).setAssetUnzipSuccess(false);
        Robolectric.buildIntentService(AssetUnzipService.class, new Intent()).create().handleIntent();
        AnimationFiles.cloth("cap", "hat", 120);

        ClothCategory hats = new ClothCategory();
        hats.setId(3);
        hats.setName("hat");
        hats.setCategoryGroup("5");
        MideNoApplication.sDatabaseManager.insertOrUpdateClothCategories(Arrays.asList(hats));
        Cloth cap = new Cloth();
        cap.setId(11);
        cap.setFileName("cap");
        cap.setCategoryId(3);
        cap.setReleased(true);
        cap.setDownloaded(true);
        MideNoApplication.sDatabaseManager.insertOrUpdateCloth(cap);

        SkinColor skin = new SkinColor();
        skin.setShortId("1");
        mUser = new User();
        mUser.setId(7);
        mUser.setGender(1);
        mUser.setSkinColor(skin);
        mUser.setClothesIds(new ArrayList<>(Arrays.asList(11)));
        MideNoApplication.sDatabaseManager.insertOrUpdateUser(mUser, true);
        AnimationHostActivity.sUser = mUser;
    }

    static void frames(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs frames until both skeletons are read (on the layer's own thread) and dressed. */
    static AnimationLayer startLayer(AnimationFragment fragment) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            frames(16);
            AnimationLayer layer = (AnimationLayer) fragment.getApplicationListener();
            if (layer.partnerCharacter != null && layer.partnerCharacter.getSkeleton() != null
                    && layer.ownCharacter.getSkeleton() != null && !layer.getOwnClothes().isEmpty()) {
                frames(16);
                return layer;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("the character did not load");
    }

    static String region(Skeleton skeleton, String slot) {
        Attachment attachment = skeleton.findSlot(slot).getAttachment();
        return attachment == null ? null : ((TextureAtlas.AtlasRegion) attachment.getRegion()).name;
    }

    /** Starts the host on the single screen, as the friends and profile screens set it. */
    private AnimationHostActivity start() {
        AnimationHostActivity activity = Robolectric.buildActivity(AnimationHostActivity.class).setup().get();
        activity.getAnimationFragment().onConfigurationChanged(OnAnimConfigChangedListener.AnimationType.SINGLE_CHARACTER);
        return activity;
    }

    @Test
    public void ownCharacterLoadsFromUnpackedFilesWithClothesAndSkin() throws Exception {
        AnimationHostActivity activity = start();
        AnimationFragment fragment = activity.getAnimationFragment();
        AnimationLayer layer = startLayer(fragment);

        Skeleton own = layer.ownCharacter.getSkeleton();
        assertEquals("girl_head", region(own, "head"));
        assertEquals("cap", region(own, "hat"));
        assertEquals(Arrays.asList("cap"), Arrays.asList(fragment.getOwnClothes().get(0).getFileName()));
        float scale = activity.getResources().getDimensionPixelSize(R.dimen.stick_height) / 800f;
        assertEquals((int) (800 * scale + 120 * scale * 0.25f), fragment.getAnimationLayerHeight());

        fragment.setPartnerGenderSkin(Gender.MALE, null);
        assertEquals("boy_head", region(layer.partnerCharacter.getSkeleton(), "head"));
        assertFalse(fragment.isBusy());
    }

    static Action action(String name, int type, int who) {
        Action action = new Action(name, who);
        action.setFileName(name);
        action.setActionType(type);
        return action;
    }

    @Test
    public void queuedActionOfEachTypePlaysInTurn() throws Exception {
        AnimationFiles.plainAction("dance");
        AnimationFiles.plainAction("hug_a");
        AnimationFiles.plainAction("hug_b");
        AnimationFiles.propAction("gift");
        AnimationFiles.propAction("poke_a");
        AnimationFiles.plainAction("poke_b");
        AnimationFiles.plainAction("slap_a");
        AnimationFiles.propAction("slap_b");
        AnimationFragment fragment = start().getAnimationFragment();
        AnimationLayer layer = startLayer(fragment);
        fragment.onConfigurationChanged(OnAnimConfigChangedListener.AnimationType.DOUBLE_CHARACTER);

        fragment.addActions(Arrays.asList(action("dance", 1, 0), action("hug", 2, 0), action("gift", 3, 1),
                action("poke", 4, 0), action("slap", 5, 0)));
        IdentityHashMap<AnimationState, Boolean> ownStates = new IdentityHashMap<>();
        IdentityHashMap<AnimationState, Boolean> partnerStates = new IdentityHashMap<>();
        List<String> partnerProps = new ArrayList<>();
        int busyFrames = 0;
        for (int frame = 0; frame < 400 && (frame == 0 || fragment.isBusy()); frame++) {
            frames(16);
            busyFrames += fragment.isBusy() ? 1 : 0;
            if (layer.ownCharacter.getAnimationState() != null) {
                ownStates.put(layer.ownCharacter.getAnimationState(), true);
            }
            if (layer.partnerCharacter.getAnimationState() != null) {
                partnerStates.put(layer.partnerCharacter.getAnimationState(), true);
            }
            String sign = region(layer.partnerCharacter.getSkeleton(), "effect_1");
            if (sign != null && !partnerProps.contains(sign)) {
                partnerProps.add(sign);
            }
        }

        assertFalse(fragment.isBusy());
        // own acts in dance, hug, poke and slap; the partner in hug, gift, poke and slap
        assertEquals(4, ownStates.size());
        assertEquals(4, partnerStates.size());
        assertTrue("played for " + busyFrames + " frames", busyFrames * 16 >= 5 * AnimationFiles.DURATION * 1000);
        // gift on the partner's side shows text_b; slap's part B sits on the partner and shows text_a
        assertEquals(Arrays.asList("text_b", "text_a"), partnerProps);
        assertEquals("prop", region(layer.ownCharacter.getSkeleton(), "right_hand_object_1"));
    }

    /** The leftmost column of the layer's surface that holds a drawn pixel. */
    private static int leftmostDrawnColumn() {
        Pixmap surface = ScreenUtils.getFrameBufferPixmap(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        for (int x = 0; x < surface.getWidth(); x++) {
            for (int y = 0; y < surface.getHeight(); y++) {
                if (surface.getPixel(x, y) != 0) {
                    return x;
                }
            }
        }
        return -1;
    }

    @Test
    public void doubleScreenShowsPartnerBesideOwnCharacter() throws Exception {
        AnimationHostActivity activity = start();
        AnimationFragment fragment = activity.getAnimationFragment();
        AnimationLayer layer = startLayer(fragment);
        int singleLeft = leftmostDrawnColumn();

        fragment.setPartnerGenderSkin(Gender.MALE, null);
        fragment.onConfigurationChanged(OnAnimConfigChangedListener.AnimationType.DOUBLE_CHARACTER);
        frames(50);

        float scale = activity.getResources().getDimensionPixelSize(R.dimen.stick_height) / 800f;
        float apart = AnimationLayer.SKELETON_PLUS_WIDTH * scale;
        assertEquals(apart, layer.ownCharacter.getSkeleton().getX() - layer.partnerCharacter.getSkeleton().getX(), 0.01f);
        assertTrue(singleLeft > 0);
        // the partner stands half the distance left of the centre the own character had
        assertEquals(singleLeft - apart / 2, leftmostDrawnColumn(), 2);
    }

    @Test
    public void saveAvatarWritesPng() throws Exception {
        AnimationHostActivity activity = start();
        startLayer(activity.getAnimationFragment());

        activity.findViewById(R.id.stick_share).performClick();
        frames(50);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MideNo");
        for (int i = 0; i < 200 && (dir.list() == null || dir.list().length == 0 || shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty()); i++) {
            Thread.sleep(10);
        }
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        byte[] header = new byte[8];
        try (FileInputStream in = new FileInputStream(saved[0])) {
            assertEquals(8, in.read(header));
        }
        assertEquals("PNG", new String(header, 1, 3, "US-ASCII"));
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
    }
}
