/*
 * Runs the libGDX game that shows the user's own character and a partner character as Spine
 * skeletons and plays queued actions on them. create loads the shared stick atlas, then reads the
 * skeleton JSON on a background thread and sets up both characters. Callers hand over clothes,
 * partner skin and actions through setters that mostly just record pending work in lists and
 * flags. Each render pass draws the current screen, then works through that pending work: it loads
 * cloth and action atlases synchronously through one AssetManager, attaches clothes, applies a
 * deferred partner skin, starts the queue and takes a requested screenshot. animateQueue plays the
 * head action on one or both characters, and Spine end callbacks call finishAnimation, which pops
 * that action and starts the next one.
 */
package com.mideno.mideno.animation;

import android.graphics.Bitmap;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.ExternalFileHandleResolver;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.mideno.mideno.animation.model.Character;
import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.Gender;
import com.mideno.mideno.model.SkinColor;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.utils.ListUtils;
import com.mideno.mideno.utils.OnScreenshotCreatedListener;
import com.mideno.mideno.utils.ScreenshotFactory;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class manages all the Libgdx related stuff for loading and animating
 * the Animations Actions.
 */
public class AnimationLayer extends Game {

    /**
     * Suffixes for the two halves of a two-character action; for an action file "x" the halves are
     * the animations "x_a" and "x_b", with atlases "x_a.atlas" and "x_b.atlas".
     */
    private static final String ANIMATION_PART_A = "_a";
    private static final String ANIMATION_PART_B = "_b";
    /**
     * When Action.getWho() equals this, one-sided actions go to the own character and
     * DoubleCharacterScreen.sHaveToChangeOrder is set true; any other value sends them to the
     * partner.
     */
    private static final int CHARACTER_SIDE_RIGHT = 0;

    public static final int SKELETON_PLUS_WIDTH = 220;
    /**
     * addToAnimationQueue drops the oldest entries until the queue holds at most this many; e.g.
     * 48 queued plus 5 added gives 53, so the first three are removed.
     */
    public static final int MAX_ANIM_QUEUE = 50;

    /**
     * Every asset path is this prefix + packageName + a subfolder + file name + extension,
     * resolved on external storage; e.g. cloth "hat" becomes Android/data/ + packageName +
     * /Clothes/hat.atlas.
     */
    public static final String DIR_ANDROID_DATA = "Android/data/";
    private static final String DIR_ACTIONS = "/Actions/";
    private static final String DIR_CLOTHES = "/Clothes/";
    private static final String EXT_DOT_ATLAS = ".atlas";
    private static final String EXT_DOT_MP3 = ".mp3";

    /**
     * Static flag set outside this class; when true, finishAnimation stays on the double screen,
     * and setSingleCharacterScreen stops and resets the partner.
     */
    public static boolean sIsOnChatScreen = false;

    public SkeletonRenderer skeletonRenderer;
    public SpriteBatch batch;
    /**
     * Both characters stay null if the SpriteBatch or the stick atlas fails in create. Until the
     * background thread runs setupSkeleton they exist without a skeleton, so code here checks
     * getSkeleton() before using them.
     */
    public Character ownCharacter;
    public Character partnerCharacter;

    private final String packageName;
    private final float scale;
    private final Gender ownGender;
    private final SkinColor ownSkinColor;

    private final OnAnimationLayerListener listener;
    private final SingleCharacterScreen singleCharacterScreen;
    private final DoubleCharacterScreen doubleCharacterScreen;

    /**
     * Hold a partner gender and skin requested before the partner skeleton existed; render applies
     * them once the skeleton is ready and clears them so each is applied once.
     */
    private Gender partnerGenderToLoad;
    private SkinColor partnerSkinToLoad;

    /**
     * Set by the setters and cleared by render once the matching pending work has been done.
     */
    private boolean needToLoadOwnClothes, needToLoadPartnerClothes;
    private boolean needToLoadAnimationAssets;
    /**
     * Copy-on-write, so render's snapshot and animateQueue's head reads do not throw
     * ConcurrentModificationException while another caller adds or clears entries.
     */
    private final List<Action> animationQueue = new CopyOnWriteArrayList<>();
    /**
     * Pending own clothes. An entry leaves only after addCloth accepts it, so a cloth whose atlas
     * file is absent or whose addCloth returns false is retried every frame.
     */
    private final List<Cloth> loadedOwnClothes = Collections.synchronizedList(new ArrayList<Cloth>());
    /**
     * Pending partner clothes. Unlike the own list, render clears needToLoadPartnerClothes after
     * one pass, so entries it could not attach wait here until setPartnerClothes is called again.
     */
    private final List<Cloth> loadedPartnerClothes = Collections.synchronizedList(new ArrayList<Cloth>());
    /**
     * Created in create after the SpriteBatch; it stays null when that fails, which is why every
     * asset step checks it.
     */
    private AssetManager assetManager;
    /**
     * Sound of the most recently started action; released when that action finishes or the game is
     * disposed.
     */
    private Music music;
    public boolean isFromProfileScreen = false;

    /**
     * Becomes true once loading has ended, on success or failure; on success the background thread
     * sets it after onSkeletonLoadFinished.
     */
    private boolean createFinished = false;
    /**
     * Gate for animateQueue: only one action plays at a time, and finishAnimation resets it before
     * starting the next.
     */
    private boolean isAnimationRunning;
    /**
     * The queue head that is playing, compared by reference in finishAnimation so that only this
     * entry is popped.
     */
    private Action playingAction;

    private boolean isSoundEnabled;

    /**
     * Flags set by the Spine listeners when the own and partner characters finished animating
     */
    private boolean ownAnimationFinished = false;
    private boolean partnerAnimationFinished = false;

    /**
     * Request flag consumed in the next render, after that frame has been drawn.
     */
    private boolean shouldCreateScreenshot = false;

    private OnScreenshotCreatedListener onScreenshotCreatedListener;

    /**
     * Attached only to the character that plays a one-sided action (types 1 and 3); its end
     * callback ends the action directly because there is no second character to wait for.
     */
    private AnimationState.AnimationStateListener singleAnimationFinishListener = new AnimationState.AnimationStateListener() {
        @Override
        public void event(int trackIndex, Event event) {
        }

        @Override
        public void complete(int trackIndex, int loopCount) {
        }

        @Override
        public void start(int trackIndex) {
        }

        @Override
        public void end(int trackIndex) {
            finishAnimation();
        }
    };

    /**
     * Pairs with ownAnimationFinishListener: whichever end arrives second sees the other flag,
     * clears both and calls finishAnimation once. E.g. own ends first (own=true, partner=false),
     * then partner ends, finds own=true, resets both to false and finishes.
     */
    private AnimationState.AnimationStateAdapter partnerAnimationFinishListener = new AnimationState.AnimationStateAdapter() {
        @Override
        public void end(int trackIndex) {
            partnerAnimationFinished = true;
            if (ownAnimationFinished) {
                ownAnimationFinished = false;
                partnerAnimationFinished = false;
                finishAnimation();
            }
        }
    };

    private AnimationState.AnimationStateAdapter ownAnimationFinishListener = new AnimationState.AnimationStateAdapter() {
        @Override
        public void end(int trackIndex) {
            ownAnimationFinished = true;
            if (partnerAnimationFinished) {
                ownAnimationFinished = false;
                partnerAnimationFinished = false;
                finishAnimation();
            }
        }
    };

    /**
     * Only stores the values and builds both screens; no GL objects are made until libGDX calls
     * create. cutOffHeight is used only by the screens.
     */
    public AnimationLayer(Gender ownGender, SkinColor ownSkinColor, float scale, String packageName, OnAnimationLayerListener listener, float cutOffHeight) {
        this.scale = scale;
        this.ownGender = ownGender;
        this.ownSkinColor = ownSkinColor;
        this.packageName = packageName;
        this.listener = listener;
        singleCharacterScreen = new SingleCharacterScreen(this, cutOffHeight, scale);
        doubleCharacterScreen = new DoubleCharacterScreen(this, cutOffHeight, scale);
    }

    @Override
    public void create() {
        // Without a SpriteBatch nothing can be drawn, so the listener is told and create returns
        // before the renderer, asset manager or characters exist.
        try {
            batch = new SpriteBatch();
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            MideNoApplication.log("Running without characters. AnimationLayer: Out of memory / IllegalArgumentException error on loading SpriteBatch " + e.getMessage());
            listener.onSkeletonLoadFailed("Running without characters. AnimationLayer: Out of memory / IllegalArgumentException error on loading SpriteBatch " + e.getMessage());
            createFinished = true;
            return;
        }
        skeletonRenderer = new SkeletonRenderer();
        skeletonRenderer.setPremultipliedAlpha(true);
        // ExternalFileHandleResolver resolves AssetManager paths on external storage, the same
        // root used by the Gdx.files.external existence checks, so one path string serves both.
        assetManager = new AssetManager(new ExternalFileHandleResolver());
        SkeletonJson skeletonTemp = null;
        boolean isLoadSuccess = false;
        String failMessage = "";
        // At most 100 attempts with a 50 ms sleep after each failure, about 5 s of waiting before
        // giving up; only the last exception's message is reported.
        int maxLoadCount = 0;
        // retry loading the atlas, waiting a bit after each failure
        while (!isLoadSuccess && maxLoadCount < 100) {
            try {
                // One SkeletonJson, built on this atlas, is shared by both Character instances.
                skeletonTemp = new SkeletonJson(new TextureAtlas(Gdx.files.external(DIR_ANDROID_DATA + packageName + Character.STICK_ATLAS)));
                isLoadSuccess = true;
            } catch (Exception | OutOfMemoryError ex) {
                ex.printStackTrace();
                failMessage = ex.getMessage();
                maxLoadCount++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
        if (!isLoadSuccess) {
            MideNoApplication.log("Running without characters. Failed to load the STICK_ATLAS: " + failMessage);
            listener.onSkeletonLoadFailed("Running without characters. Failed to load the STICK_ATLAS: " + failMessage);
            createFinished = true;
        } else {
            // Final copy so the anonymous Runnable below can use it.
            final SkeletonJson skeletonJson = skeletonTemp;
            ownCharacter = new Character(scale, packageName, skeletonJson);
            partnerCharacter = new Character(scale, packageName, skeletonJson);

            // Parsing the skeleton JSON runs off the render thread, so create returns at once and
            // render keeps drawing while the characters still have no skeleton.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Skeleton skeleton;
                    try {
                        skeleton = new Skeleton(skeletonJson.readSkeletonData(Gdx.files.external(DIR_ANDROID_DATA + packageName + Character.STICK_JSON)));
                    } catch (Exception | OutOfMemoryError ex) {
                        ex.printStackTrace();
                        MideNoApplication.log("Running without characters. Failed to load the STICK_JSON: " + ex.getMessage());
                        listener.onSkeletonLoadFailed("Running without characters. Failed to load the STICK_JSON: " + ex.getMessage());
                        createFinished = true;
                        return;
                    }
                    // Each character gets its own Skeleton built from the shared data so their
                    // poses are independent; the partner starts with the own gender and skin until
                    // setPartnerGenderSkin changes it.
                    ownCharacter.setupSkeleton(ownGender, ownSkinColor, true, new Skeleton(skeleton.getData()));
                    partnerCharacter.setupSkeleton(ownGender, ownSkinColor, false, new Skeleton(skeleton.getData()));
                    // Called on the background thread, not the render thread.
                    listener.onSkeletonLoadFinished();
                    createFinished = true;
                }
            }).start();
        }
    }

    @Override
    public void render() {
        // The current screen is drawn first, so work done below shows from the next frame.
        super.render();
        if (needToLoadOwnClothes && ownCharacter != null && assetManager != null && loadedOwnClothes.size() > 0) {
            // A synchronizedList has to be locked by hand while iterating; holding the lock keeps
            // setter adds out while entries are removed through the iterator.
            synchronized (loadedOwnClothes) {
                for (final Iterator<Cloth> clothesIterator = loadedOwnClothes.iterator(); clothesIterator.hasNext(); ) {
                    Cloth clothToAdd = clothesIterator.next();
                    if (clothToAdd != null) {
                        final String ownClothAtlasFile = DIR_ANDROID_DATA + packageName + DIR_CLOTHES + clothToAdd.getFileName() + EXT_DOT_ATLAS;
                        if (Gdx.files.external(ownClothAtlasFile).exists()) {
                            // finishLoading blocks this frame until the atlas is in; a load
                            // failure is only printed, leaving it unloaded so the isLoaded check
                            // below fails and the cloth stays pending.
                            if (!assetManager.isLoaded(ownClothAtlasFile)) {
                                assetManager.load(ownClothAtlasFile, TextureAtlas.class);
                                try {
                                    assetManager.finishLoading();
                                } catch (GdxRuntimeException exception) {
                                    exception.printStackTrace();
                                }
                            }
                            if (assetManager.isLoaded(ownClothAtlasFile)) {
                                if (ownCharacter.addCloth(clothToAdd, assetManager.get(ownClothAtlasFile, TextureAtlas.class), true)) {
                                    clothesIterator.remove();
                                }
                            }
                        }
                    }
                }
                // The flag is cleared only when every pending cloth has been attached.
                if (loadedOwnClothes.size() == 0) {
                    needToLoadOwnClothes = false;
                }
            }
        }
        // Partner work waits for the background thread to give the partner a skeleton.
        if (partnerCharacter != null && partnerCharacter.getSkeleton() != null) {
            if (needToLoadPartnerClothes && assetManager != null && loadedPartnerClothes.size() > 0) {
                synchronized (loadedPartnerClothes) {
                    for (final Iterator<Cloth> partnerClothesIterator = loadedPartnerClothes.iterator(); partnerClothesIterator.hasNext(); ) {
                        Cloth clothToAdd = partnerClothesIterator.next();
                        if (clothToAdd != null) {
                            final String partnerClothAtlasFile = DIR_ANDROID_DATA + packageName + DIR_CLOTHES + clothToAdd.getFileName() + EXT_DOT_ATLAS;
                            if (Gdx.files.external(partnerClothAtlasFile).exists()) {
                                if (!assetManager.isLoaded(partnerClothAtlasFile)) {
                                    assetManager.load(partnerClothAtlasFile, TextureAtlas.class);
                                    try {
                                        assetManager.finishLoading();
                                    } catch (GdxRuntimeException exception) {
                                        exception.printStackTrace();
                                    }
                                }
                                if (assetManager.isLoaded(partnerClothAtlasFile)) {
                                    if (partnerCharacter.addCloth(clothToAdd, assetManager.get(partnerClothAtlasFile, TextureAtlas.class), false)) {
                                        partnerClothesIterator.remove();
                                    }
                                }
                            }
                        }
                    }
                    needToLoadPartnerClothes = false;
                }
            }
            // If both a gender and a skin are pending they go in one setSkin call; otherwise the
            // pending one is passed with null for the other. Each value is cleared after use.
            if (partnerSkinToLoad != null && partnerCharacter.getSkeleton() != null) {
                if (partnerGenderToLoad != null) {
                    partnerCharacter.setSkin(partnerGenderToLoad, partnerSkinToLoad);
                    partnerGenderToLoad = null;
                    partnerSkinToLoad = null;
                } else {
                    partnerCharacter.setSkin(null, partnerSkinToLoad);
                    partnerSkinToLoad = null;
                }
            } else if (partnerGenderToLoad != null && partnerCharacter.getSkeleton() != null) {
                partnerCharacter.setSkin(partnerGenderToLoad, null);
                partnerGenderToLoad = null;
            }
        }
        // For each queued action the else-if chain loads at most one atlas per pass: the plain
        // atlas if present and unloaded, otherwise the _a atlas, otherwise the _b atlas. An atlas
        // already loaded falls through to the next candidate.
        if (needToLoadAnimationAssets && assetManager != null) {
            // Iterating a copy keeps the loop independent of adds or clears that arrive while
            // atlases load.
            List<Action> queueSnapshot = new CopyOnWriteArrayList<>();
            queueSnapshot.addAll(animationQueue);

            for (final Action action : queueSnapshot) {
                final String animationAtlasPath = DIR_ANDROID_DATA + packageName + DIR_ACTIONS + action.getFileName() + EXT_DOT_ATLAS;
                final String animationAtlasPathA = DIR_ANDROID_DATA + packageName + DIR_ACTIONS + action.getFileName() + ANIMATION_PART_A + EXT_DOT_ATLAS;
                final String animationAtlasPathB = DIR_ANDROID_DATA + packageName + DIR_ACTIONS + action.getFileName() + ANIMATION_PART_B + EXT_DOT_ATLAS;

                if (!assetManager.isLoaded(animationAtlasPath) && Gdx.files.external(animationAtlasPath).exists()) {
                    assetManager.load(animationAtlasPath, TextureAtlas.class);
                    try {
                        assetManager.finishLoading();
                    } catch (GdxRuntimeException exception) {
                        exception.printStackTrace();
                    }
                } else if (!assetManager.isLoaded(animationAtlasPathA) && Gdx.files.external(animationAtlasPathA).exists()) {
                    assetManager.load(animationAtlasPathA, TextureAtlas.class);
                    try {
                        assetManager.finishLoading();
                    } catch (GdxRuntimeException exception) {
                        exception.printStackTrace();
                    }
                } else if (!assetManager.isLoaded(animationAtlasPathB) && Gdx.files.external(animationAtlasPathB).exists()) {
                    assetManager.load(animationAtlasPathB, TextureAtlas.class);
                    try {
                        assetManager.finishLoading();
                    } catch (GdxRuntimeException exception) {
                        exception.printStackTrace();
                    }
                }
            }
            // The flag stays set until both skeletons exist, so loading repeats each frame and the
            // queue starts only after the background parse.
            if (ownCharacter != null && ownCharacter.getSkeleton() != null && partnerCharacter != null && partnerCharacter.getSkeleton() != null) {
                needToLoadAnimationAssets = false;
                animateQueue();
            }
        }

        // Runs after super.render drew the frame, so the capture holds it. The listener receives
        // two calls: first the bitmap prepared for saving, then the thumbnail bytes.
        if (shouldCreateScreenshot) {
            shouldCreateScreenshot = false;
            Bitmap bmp = ScreenshotFactory.getBitmap();

            onScreenshotCreatedListener.onScreenshotCreated(ScreenshotFactory.getBitmapForSave(bmp));
            onScreenshotCreatedListener.onScreenshotCreated(ScreenshotFactory.getBytesForThumbnail(bmp));
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        if (batch != null) {
            batch.dispose();
        }
        if (assetManager != null) {
            assetManager.dispose();
        }
        if (music != null) {
            music.dispose();
        }
    }

    /**
     * Handle clothes
     */

    public void setOwnClothes(List<Cloth> clothesList) {
        // A null or empty list is ignored; the clothes are attached later in render, not here.
        if (clothesList != null && !clothesList.isEmpty()) {
            loadedOwnClothes.addAll(clothesList);
            needToLoadOwnClothes = true;
        }
    }

    public List<Cloth> getOwnClothes() {
        // Null until create has built the own character.
        return (ownCharacter != null ? ownCharacter.getClothes() : null);
    }

    public void addOwnCloth(Cloth cloth) {
        // Deferred to render like setOwnClothes.
        if (cloth != null) {
            loadedOwnClothes.add(cloth);
            needToLoadOwnClothes = true;
        }
    }

    public void setPartnerClothes(List<Cloth> clothesList) {
        // Deferred to render; see loadedPartnerClothes for what happens to entries that cannot be
        // attached.
        if (clothesList != null && !clothesList.isEmpty()) {
            loadedPartnerClothes.addAll(clothesList);
            needToLoadPartnerClothes = true;
        }
    }

    public void removePartnerCloth(Cloth cloth) {
        // Unlike adding, removal acts at once on the character and does nothing before create has
        // built it.
        if (partnerCharacter != null) {
            partnerCharacter.removeAttachment(cloth);
        }
    }

    public void removeOwnCloth(Cloth cloth) {
        if (ownCharacter != null) {
            ownCharacter.removeAttachment(cloth);
        }
    }

    public void removePartnerClothes() {
        if (partnerCharacter != null) {
            partnerCharacter.removeAllClothes();
        }
    }

    public void addToAnimationQueue(List<Action> actionsList) {
        // Empty or null input changes nothing.
        if (!ListUtils.isEmpty(actionsList)) {
            animationQueue.addAll(actionsList);
            while (animationQueue.size() > MAX_ANIM_QUEUE) {
                animationQueue.remove(0);
            }
            // Makes the next render load the new actions' atlases and then call animateQueue.
            needToLoadAnimationAssets = true;
        }
    }

    /**
     * Main method for animating spine armatures (Animation logic)
     */
    public boolean animateQueue() {
        // Returns true only when this call began an action; false when one is already running, the
        // queue is empty, or the head was skipped for a missing atlas.
        boolean started = false;
        String atlasFile;
        //starts animation queue, if there is no animation running and at least one animation is added to the queue
        if (!isAnimationRunning && animationQueue.size() > 0) {
            // Set before dispatch, so a skipped head goes through finishAnimation, which resets it
            // and calls back in for the next entry.
            isAnimationRunning = true;
            // Remembered for finishAnimation's identity check against the queue head.
            playingAction = animationQueue.get(0);
            final String actionFileName = animationQueue.get(0).getFileName();
            final int actionType = animationQueue.get(0).getActionType();
            final int side = animationQueue.get(0).getWho(); //side of rendered character
            // Static flag read by DoubleCharacterScreen; set for every action, true exactly when
            // the side equals CHARACTER_SIDE_RIGHT.
            DoubleCharacterScreen.sHaveToChangeOrder = side == CHARACTER_SIDE_RIGHT;

            //animate both sides, the character playing part A gets its attachment
            if (actionType == 4) {
                if (partnerCharacter != null && ownCharacter != null && assetManager != null) {
                    atlasFile = DIR_ANDROID_DATA + packageName + DIR_ACTIONS + actionFileName + ANIMATION_PART_A + EXT_DOT_ATLAS;
                    // Only the part A atlas is required; the other character plays part B with no
                    // attachment.
                    if (assetManager.isLoaded(atlasFile, TextureAtlas.class)) {
                        if (side == CHARACTER_SIDE_RIGHT) {
                            //part A with attachment is rendered to the own character
                            ownCharacter.animateWithAttachment(actionFileName + ANIMATION_PART_A, assetManager.get(atlasFile, TextureAtlas.class), true);
                            partnerCharacter.animateWithoutAttachment(actionFileName + ANIMATION_PART_B);
                        } else {
                            //or other way around
                            partnerCharacter.animateWithAttachment(actionFileName + ANIMATION_PART_A, assetManager.get(atlasFile, TextureAtlas.class), false);
                            ownCharacter.animateWithoutAttachment(actionFileName + ANIMATION_PART_B);
                        }
                    } else {
                        // Skipped at once like a type 3 action whose atlas is not loaded.
                        finishAnimation();
                        return started;
                    }
                }
                //animate both sides, the character playing part B gets its attachment
            } else if (actionType == 5) {
                if (partnerCharacter != null && ownCharacter != null && assetManager != null) {
                    // Mirror of type 4: the part B atlas is required, and the character taking
                    // part A plays without an attachment.
                    atlasFile = DIR_ANDROID_DATA + packageName + DIR_ACTIONS + actionFileName + ANIMATION_PART_B + EXT_DOT_ATLAS;
                    if (assetManager.isLoaded(atlasFile, TextureAtlas.class)) {
                        if (side == CHARACTER_SIDE_RIGHT) {
                            //part B should be rendered to the partner character
                            partnerCharacter.animateWithAttachment(actionFileName + ANIMATION_PART_B, assetManager.get(atlasFile, TextureAtlas.class), true);
                            ownCharacter.animateWithoutAttachment(actionFileName + ANIMATION_PART_A);
                        } else {
                            //or other way around
                            ownCharacter.animateWithAttachment(actionFileName + ANIMATION_PART_B, assetManager.get(atlasFile, TextureAtlas.class), false);
                            partnerCharacter.animateWithoutAttachment(actionFileName + ANIMATION_PART_A);
                        }
                    } else {
                        finishAnimation();
                        return started;
                    }
                }
                //animate one side with the original attachment file
            } else if (actionType == 3) {
                atlasFile = DIR_ANDROID_DATA + packageName + DIR_ACTIONS + actionFileName + EXT_DOT_ATLAS;
                if (Gdx.files.external(atlasFile).exists() && assetManager != null && assetManager.isLoaded(atlasFile, TextureAtlas.class)) {
                    if (side == CHARACTER_SIDE_RIGHT) {
                        if (ownCharacter != null) {
                            ownCharacter.animateWithAttachment(actionFileName, assetManager.get(atlasFile, TextureAtlas.class), true);
                            ownCharacter.startAnimation();
                        }
                    } else {
                        if (partnerCharacter != null) {
                            partnerCharacter.animateWithAttachment(actionFileName, assetManager.get(atlasFile, TextureAtlas.class), false);
                            partnerCharacter.startAnimation();
                        }
                    }
                } else {
                    // The type 3 atlas is missing or not loaded, so this action is skipped at once.
                    // finishAnimation pops it and recursively starts the next queued action.
                    finishAnimation();
                    return started;
                }
                //animate both sides without an attachment
            } else if (actionType == 2) {
                // Needs no atlas. Right side: own plays _a and partner _b; otherwise the halves
                // are swapped.
                if (partnerCharacter != null && ownCharacter != null) {
                    if (side == CHARACTER_SIDE_RIGHT) {
                        partnerCharacter.animateWithoutAttachment(actionFileName + ANIMATION_PART_B);
                        ownCharacter.animateWithoutAttachment(actionFileName + ANIMATION_PART_A);
                    } else {
                        partnerCharacter.animateWithoutAttachment(actionFileName + ANIMATION_PART_A);
                        ownCharacter.animateWithoutAttachment(actionFileName + ANIMATION_PART_B);
                    }
                }
                //animate one side, no attachment
            } else if (actionType == 1) {
                // Needs no atlas; only the character on the given side is set up and started.
                if (side == CHARACTER_SIDE_RIGHT) {
                    if (ownCharacter != null) {
                        ownCharacter.animateWithoutAttachment(actionFileName);
                        ownCharacter.startAnimation();
                    }
                } else {
                    if (partnerCharacter != null) {
                        partnerCharacter.animateWithoutAttachment(actionFileName);
                        partnerCharacter.startAnimation();
                    }
                }
            }
            // Two-character types need the double screen. If the single screen is showing, the
            // switch is recorded in isFromProfileScreen so finishAnimation can switch back.
            // setDoubleCharacterScreen clears the queue, so actions queued behind this one are
            // dropped, while this one still plays because its fields were read above.
            if (partnerCharacter != null && ownCharacter != null && (actionType == 5
                    || actionType == 4
                    || actionType == 2)) {
                if (ownCharacter != null && partnerCharacter != null) {
                    if (this.getScreen().equals(singleCharacterScreen)) {
                        isFromProfileScreen = true;
                        setDoubleCharacterScreen();
                    }
                    // Both characters start only after both are set up, so they begin on the same
                    // frame.
                    ownCharacter.startAnimation();
                    partnerCharacter.startAnimation();
                }
            }
            // The sound is the action's file name with .mp3 in the Actions folder; music is
            // overwritten by each action that has one.
            if (isSoundEnabled) {
                final FileHandle soundFile = Gdx.files.external(DIR_ANDROID_DATA + packageName + DIR_ACTIONS + actionFileName + EXT_DOT_MP3);
                if (soundFile.exists()) {
                    try {
                        music = Gdx.audio.newMusic(soundFile);
                        music.play();
                    } catch (GdxRuntimeException gdxre) {
                        gdxre.printStackTrace();
                    }
                }
            }
            if (partnerCharacter != null && ownCharacter != null && actionType == 1 || actionType == 3) {
                // The single listener moves to the character that plays; removing before adding
                // keeps it registered once, and removing it from the other character stops that
                // one from ending the action.
                if (side == CHARACTER_SIDE_RIGHT) {
                    if (ownCharacter != null && ownCharacter.getAnimationState() != null) {
                        ownCharacter.getAnimationState().removeListener(singleAnimationFinishListener);
                        ownCharacter.getAnimationState().addListener(singleAnimationFinishListener);
                        if (partnerCharacter != null && partnerCharacter.getAnimationState() != null) {
                            partnerCharacter.getAnimationState().removeListener(singleAnimationFinishListener);
                        }
                    }
                } else {
                    if (partnerCharacter != null && partnerCharacter.getAnimationState() != null) {
                        partnerCharacter.getAnimationState().removeListener(singleAnimationFinishListener);
                        partnerCharacter.getAnimationState().addListener(singleAnimationFinishListener);
                        if (ownCharacter != null && ownCharacter.getAnimationState() != null) {
                            ownCharacter.getAnimationState().removeListener(singleAnimationFinishListener);
                        }
                    }
                }
            } else {
                // For two-character actions the single-character listener is detached from both.
                // The pair listeners are attached once each, and their flags start cleared, so
                // completion waits for both ends of this action.
                if (ownCharacter != null && ownCharacter.getAnimationState() != null && partnerCharacter != null && partnerCharacter.getAnimationState() != null) {
                    ownCharacter.getAnimationState().removeListener(singleAnimationFinishListener);
                    partnerCharacter.getAnimationState().removeListener(singleAnimationFinishListener);
                    ownCharacter.getAnimationState().removeListener(ownAnimationFinishListener);
                    partnerCharacter.getAnimationState().removeListener(partnerAnimationFinishListener);
                    ownAnimationFinished = false;
                    partnerAnimationFinished = false;
                    ownCharacter.getAnimationState().addListener(ownAnimationFinishListener);
                    partnerCharacter.getAnimationState().addListener(partnerAnimationFinishListener);
                }
            }
            // Reached also when a null character or asset manager let nothing animate; the action
            // still counts as started.
            started = true;
        }
        return started;
    }

    /**
     * Called from a Spine end callback or directly for a skipped action. It first restores the
     * single screen when a two-character action switched away from it, unless the chat screen is
     * active.
     */
    private void finishAnimation() {
        isAnimationRunning = false;
        if (isFromProfileScreen) {
            if (!sIsOnChatScreen) {
                setSingleCharacterScreen();
            }
            isFromProfileScreen = false;
        }
        // Releasing the sound stops playback of the finished action.
        if (music != null) {
            music.dispose();
        }
        // Pops the finished action if it is still the head (a clear may have removed it, leaving
        // a later action there) and immediately starts the next one. This happens inside the
        // Spine callback that reported the end.
        if (animationQueue.size() > 0) {
            // The pop happens only when the head is still the playing action; after a clear the
            // queue may be empty, or its head may be a later, unplayed action that must not be
            // dropped.
            if (animationQueue.get(0) == playingAction) {
                animationQueue.remove(0);
            }
            animateQueue();
        }
    }

    public void clearAnimationQueue() {
        // A running action is not stopped; when it ends, finishAnimation finds the head missing or
        // different and pops nothing.
        animationQueue.clear();
    }

    /**
     * Handle skins
     */
    public void setSkinColor(SkinColor skinColor) {
        // Applied at once to the own character; nothing is deferred as it is for the partner.
        if (ownCharacter != null) {
            ownCharacter.setSkin(null, skinColor);
        }
    }

    public SkinColor getSkinColor() {
        return (ownCharacter != null ? ownCharacter.getSkinColor() : null);
    }

    public void setPartnerGenderSkin(Gender gender, SkinColor skinColor) {
        // With a ready skeleton the skin is set now; otherwise both values wait for render.
        if (partnerCharacter != null && partnerCharacter.getSkeleton() != null) {
            partnerCharacter.setSkin(gender, skinColor);
        } else {
            partnerGenderToLoad = gender;
            partnerSkinToLoad = skinColor;
        }
    }

    /**
     * Screen handling
     */
    public void setSingleCharacterScreen() {
        // Clearing first keeps queued two-character actions from switching straight back to the
        // double screen.
        clearAnimationQueue();
        setScreen(singleCharacterScreen);
        if (partnerCharacter != null && partnerCharacter.getSkeleton() != null && sIsOnChatScreen) {
            if (partnerCharacter.getAnimationState() != null) {
                // On the chat screen the partner listener is detached and its flag set, so an own
                // end still pending completes the current action without waiting for the partner.
                partnerCharacter.getAnimationState().removeListener(partnerAnimationFinishListener);
                partnerAnimationFinished = true;
            }
            partnerCharacter.stopAnimation();
            // Returns the stopped partner to its setup pose so no half-finished frame remains.
            partnerCharacter.getSkeleton().setToSetupPose();
        }
    }

    public void setDoubleCharacterScreen() {
        // Clears the queue as well, including any actions waiting behind a running one.
        clearAnimationQueue();
        setScreen(doubleCharacterScreen);
    }

    /**
     * Various methods
     */
    public int getAnimLayerHeight() {
        // Height is the taller of the two characters, truncated to int, and 0 when neither exists;
        // e.g. 310.7 and 295.2 give 310.
        float ownCharacterHeight = 0, partnerCharacterHeight = 0;
        if (ownCharacter != null) {
            ownCharacterHeight = ownCharacter.getHeight();
        }
        if (partnerCharacter != null) {
            partnerCharacterHeight = partnerCharacter.getHeight();
        }
        return (int) Math.max(ownCharacterHeight, partnerCharacterHeight);
    }

    public void createScreenshot(OnScreenshotCreatedListener onScreenshotCreatedListener) {
        // Only records the request; a second call before the next render replaces the listener, so
        // only the last caller gets the callbacks.
        this.onScreenshotCreatedListener = onScreenshotCreatedListener;
        shouldCreateScreenshot = true;
    }

    public void setSoundEnabled(boolean isSoundEnabled) {
        // Read when an action starts; changing it does not stop a sound already playing.
        this.isSoundEnabled = isSoundEnabled;
    }

    /**
     * True from the start of an action until finishAnimation. An action skipped for want of its
     * atlas resets it at once.
     */
    public boolean isBusy() {
        return isAnimationRunning;
    }

}
