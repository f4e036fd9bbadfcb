/*
 * Checks AnimationFragment inside the test host activity against stored content and a stored user.
 * storeUser unpacks the bundled assets and writes the user to both the database and the host's
 * static field. AnimationQueueTest reuses it, as it reuses start, which builds the host and
 * switches the fragment to a single character. The tests cover the profile tap, the first-run
 * bubble with its wave, and the fallback to a still image once the character files are deleted.
 */
package com.mideno.mideno.animation;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.mideno.mideno.R;
import com.mideno.mideno.model.Action;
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
import java.util.ArrayList;
import java.util.Arrays;

import static com.mideno.mideno.animation.Avatars.frames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * AnimationFragment in the smallest host its contract allows: the profile tap, the first-run hint
 * and the fallback when the character cannot be loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MideNoApplication.class)
public class AnimationFragmentTest {

    /** Unpacks the bundled content and stores a female user with skin 1 wearing the cap. */
    static void storeUser() throws Exception {
        // Clearing the success flag makes the service unpack again, so each test starts from
        // freshly unpacked files.
        SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication()).setAssetUnzipSuccess(false);
        // handleIntent runs the service's work on the test thread, so unpacking has finished
        // before the next line.
        Robolectric.buildIntentService(AssetUnzipService.class, new Intent()).create().handleIntent();
        Avatars.storeCap();
        SkinColor skin = new SkinColor();
        skin.setShortId("1");
        User user = new User();
        user.setId(7);
        user.setGender(1);
        user.setSkinColor(skin);
        user.setClothesIds(new ArrayList<>(Arrays.asList(11)));
        // The user is stored in the database and also handed to the host, whose getCurrentUser
        // returns sUser.
        MideNoApplication.sDatabaseManager.insertOrUpdateUser(user, true);
        AnimationHostActivity.sUser = user;
    }

    @Before
    public void setUp() throws Exception {
        // Every test stores the user anew, because the static sUser outlives the previous test.
        storeUser();
    }

    /** Starts the host on the single screen, as the friends and profile screens set it. */
    static AnimationHostActivity start() {
        // setup runs the lifecycle, and the host's onCreate adds the fragment with commitNow, so
        // it can be looked up at once.
        AnimationHostActivity activity = Robolectric.buildActivity(AnimationHostActivity.class).setup().get();
        activity.getAnimationFragment().onConfigurationChanged(OnAnimConfigChangedListener.AnimationType.SINGLE_CHARACTER);
        return activity;
    }

    @Test
    public void profileTapHidesFirstRunBubbleAndShowsProfile() {
        AnimationHostActivity activity = start();
        View bubble = activity.findViewById(R.id.first_time_bubble);
        // The bubble is forced visible first, so the assertion below shows that the tap hid it.
        bubble.setVisibility(View.VISIBLE);

        activity.findViewById(R.id.profile_click_container).performClick();

        assertEquals(View.GONE, bubble.getVisibility());
        assertFalse(SharedPreferencesManager.getInstance(activity).showFriendsFte());
        // The host counts showProfile calls, so 1 means the tap asked for the profile exactly
        // once.
        assertEquals(1, activity.mProfileShown);
    }

    @Test
    public void firstRunOnFriendsScreenWavesAndShowsBubble() throws Exception {
        // The wave must exist on disk and be stored as released and downloaded under its shortcut
        // name before the fragment starts.
        Avatars.plainAction("wave");
        Action wave = Avatars.action("wave", 1, 0);
        wave.setShortcutName("wave");
        wave.setReleased(true);
        wave.setDownloaded(true);
        MideNoApplication.sDatabaseManager.insertOrUpdateAction(wave);
        AnimationHostActivity activity = start();
        // An empty fragment tagged "FriendsFragment" is added to the host alongside the animation
        // fragment.
        activity.getSupportFragmentManager().beginTransaction().add(new Fragment(), "FriendsFragment").commitNow();
        AnimationLayer layer = Avatars.startLayer(activity.getAnimationFragment());
        // Right after the layer starts, the bubble is still hidden and the own character has no
        // animation state yet.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.first_time_bubble).getVisibility());
        assertNull(layer.ownCharacter.getAnimationState());

        // Frames are advanced here so that the first-run behaviour has time to run.
        frames(2000);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.first_time_bubble).getVisibility());
        // the wave has played (its animation state was made for the own character)
        assertNotNull(layer.ownCharacter.getAnimationState());
    }

    @Test
    public void missingCharacterShowsStillImageAndUnpacksBundledOne() {
        // Every character file is deleted; asserting each delete makes sure the missing-character
        // path is really taken.
        File character = Avatars.dir("Character");
        for (File file : character.listFiles()) {
            assertTrue(file.delete());
        }
        AnimationHostActivity activity = start();
        AnimationFragment fragment = activity.getAnimationFragment();

        frames(16);
        frames(16);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.stick_image_view).getVisibility());
        // The bundled character files are unpacked back into the emptied folder.
        assertTrue(new File(character, "stick.json").exists());
        assertTrue(new File(character, "stick.atlas").exists());
        // The fragment stays busy and has no own clothes, since no character was loaded.
        assertTrue(fragment.isBusy());
        assertNull(fragment.getOwnClothes());
    }
}
