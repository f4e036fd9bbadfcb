/*
 * Checks the queue and wardrobe rules of the avatar layer through a started AnimationFragment.
 * setUp stores the shared user, writes plain dance, jump and hug actions, sets a male partner
 * before the layer loads and waits for the layer. playAll then advances frames until the fragment
 * is idle and records each distinct animation state of the own character, so a test can count how
 * many actions really played.
 */
package com.mideno.mideno.animation;

import com.badlogic.gdx.graphics.Texture;
import com.esotericsoftware.spine.AnimationState;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.ClothCategory;
import com.mideno.mideno.model.Gender;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.ui.fragments.AnimationFragment;
import com.mideno.mideno.ui.listeners.OnAnimConfigChangedListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.mideno.mideno.animation.Avatars.action;
import static com.mideno.mideno.animation.Avatars.frames;
import static com.mideno.mideno.animation.Avatars.region;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the avatar layer's queue and wardrobe rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MideNoApplication.class)
public class AnimationQueueTest {

    private AnimationFragment mFragment;
    private AnimationLayer mLayer;

    @Before
    public void setUp() throws Exception {
        AnimationFragmentTest.storeUser();
        Avatars.plainAction("dance");
        Avatars.plainAction("jump");
        Avatars.plainAction("hug_a");
        Avatars.plainAction("hug_b");
        AnimationHostActivity activity = Robolectric.buildActivity(AnimationHostActivity.class).setup().get();
        mFragment = activity.getAnimationFragment();
        // The partner's look is set before the layer has loaded; the first test checks it is
        // applied once loading ends.
        mFragment.setPartnerGenderSkin(Gender.MALE, null);
        mFragment.onConfigurationChanged(OnAnimConfigChangedListener.AnimationType.SINGLE_CHARACTER);
        mLayer = Avatars.startLayer(mFragment);
    }

    /** Runs frames until the layer is idle; returns the animation states the own character went through. */
    private List<AnimationState> playAll() {
        List<AnimationState> states = new ArrayList<>();
        // At least one frame always runs, because frame 0 is exempt from the busy check; after
        // that it stops when idle or after 300 frames.
        for (int frame = 0; frame < 300 && (frame == 0 || mFragment.isBusy()); frame++) {
            frames(16);
            AnimationState state = mLayer.ownCharacter.getAnimationState();
            // States are compared by identity and only a change is recorded: a run A, A, B gives
            // two entries, while A, B, A gives three.
            if (state != null && (states.isEmpty() || states.get(states.size() - 1) != state)) {
                states.add(state);
            }
        }
        // Still busy after 300 frames fails the test instead of returning a partial list.
        assertFalse(mFragment.isBusy());
        return states;
    }

    @Test
    public void partnerLookSetBeforeLoadingIsAppliedOnceLoaded() {
        assertEquals("boy_head", region(mLayer.partnerCharacter.getSkeleton(), "head"));
        assertEquals("girl_head", region(mLayer.ownCharacter.getSkeleton(), "head"));
    }

    @Test
    public void actionQueuedAfterClearPlaysOnceRunningOneEnds() {
        mFragment.addActions(Collections.singletonList(action("dance", 1, 0)));
        frames(100);
        // The dance is still running at this point, so the clear below happens mid-action.
        assertTrue(mFragment.isBusy());

        mFragment.clearAnimationQueue();
        mFragment.addActions(Collections.singletonList(action("jump", 1, 0)));

        // Two states: the running dance is not cut off by the clear, and the jump queued after it
        // follows.
        assertEquals(2, playAll().size());
    }

    @Test
    public void pairActionOnSingleScreenPlaysOnDoubleScreenAndReturns() {
        mFragment.addActions(Arrays.asList(action("hug", 2, 0), action("dance", 1, 0)));
        frames(100);
        // A pair action queued on the single screen switches the layer to the double screen.
        assertSame(DoubleCharacterScreen.class, mLayer.getScreen().getClass());

        // the switch to the double screen drops what was queued behind the pair action
        assertEquals(1, playAll().size());
        // When the pair action ends, the layer is back on the single screen.
        assertSame(SingleCharacterScreen.class, mLayer.getScreen().getClass());
    }

    @Test
    public void propActionWithoutItsAtlasIsSkippedAndTheQueueGoesOn() throws Exception {
        // Wave gets only plain files, so the prop action has no atlas for its props.
        Avatars.plainAction("wave");
        mFragment.addActions(Arrays.asList(action("wave", 3, 0), action("dance", 1, 0)));

        // Only the dance plays; the wave is dropped without stopping the queue.
        assertEquals(1, playAll().size());
    }

    @Test
    public void pairActionWithoutItsPartAtlasIsSkippedAndTheQueueGoesOn() {
        // hug has no hug_a.atlas, so its part A props never load
        mFragment.addActions(Arrays.asList(action("hug", 4, 0), action("dance", 1, 0)));

        // The single state is the dance, and the screen never stays on the double one.
        assertEquals(1, playAll().size());
        assertSame(SingleCharacterScreen.class, mLayer.getScreen().getClass());
    }

    @Test
    public void newClothReplacesOverlappingGroupAndWornClothComesOff() throws Exception {
        Avatars.cloth("beanie", "hat", 80);
        ClothCategory caps = new ClothCategory();
        caps.setId(4);
        caps.setName("hat");
        // The category group is stored as the string "5:6", exactly as given.
        caps.setCategoryGroup("5:6");
        Cloth beanie = new Cloth();
        beanie.setId(12);
        beanie.setFileName("beanie");
        beanie.setCategory(caps);

        // The beanie goes on and the list then holds only it, so the cap put on by storeUser is
        // gone.
        mFragment.addOwnCloth(beanie);
        frames(50);
        assertEquals("beanie", region(mLayer.ownCharacter.getSkeleton(), "hat"));
        assertEquals(Collections.singletonList(beanie), mFragment.getOwnClothes());
        // The texture count is taken while the beanie is worn, to compare after it comes off.
        int textures = Texture.getNumManagedTextures();

        // Adding the cloth that is already worn takes it off rather than adding it twice.
        mFragment.addOwnCloth(beanie);
        frames(50);
        assertNull(region(mLayer.ownCharacter.getSkeleton(), "hat"));
        assertTrue(mFragment.getOwnClothes().isEmpty());
        // taking it off keeps no textures of it
        assertEquals(textures, Texture.getNumManagedTextures());
    }
}
