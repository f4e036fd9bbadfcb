/*
 * Holds one Spine skeleton for a dressed, animated character and changes it from JSON and atlas
 * files under the app's external data folder. setupSkeleton must run first: it installs the
 * skeleton, chooses the skin from gender and skin color, and records the base height. Clothes are
 * read from the Clothes folder and actions from the Actions folder; each file's default-skin
 * attachments are copied onto the character's slots of the same name, and removeAttachment reloads
 * a file to learn which slots to empty. Worn clothes sit in a map keyed by category group, so
 * overlapping groups replace each other. Each frame, updateAnimationState,
 * applySkeletonToAnimationState and updateWorldTransform advance and pose the skeleton.
 */
package com.mideno.mideno.animation.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.SerializationException;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.ClothCategory;
import com.mideno.mideno.model.Gender;
import com.mideno.mideno.model.SkinColor;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.BoneData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.Skin;
import com.esotericsoftware.spine.SlotData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class for character model
 *
 * Contains skeleton, clothes and animation data.
 */
public class Character {

    /**
     * Animation name passed to setAnimation; it is set to the action file name, so an action file
     * must contain an animation with that same name.
     */
    private String mAnimationName;
    /**
     * Action file whose attachments are currently on the skeleton, or null once they have been
     * removed.
     */
    private String mLoadedAttachment;

    /**
     * Worn clothes keyed by their category's group list; the concurrent map lets addCloth remove
     * entries through removeAttachment while it iterates the keys.
     */
    private ConcurrentHashMap<List<Integer>, Cloth> mClothes;
    private Skeleton mSkeleton;
    private SkinColor mSkinColor;
    private Gender mGender;
    private SkeletonJson mSkeletonJson;
    private AnimationState mAnimationState;
    /**
     * Heights in scaled units; the hair and hat heights are zero while none is worn, and all three
     * feed getHeight.
     */
    private float mSkeletonHeight = 0;
    private float mLastHairHeight = 0;
    private float mLastHatHeight = 0;
    
    /**
     * Applied to every SkeletonJson built here so clothes and actions match the body's size.
     */
    private float mScale;
    /**
     * Package name inserted into every external file path.
     */
    private String mPackageName;

    public Character(
            float scale,
            @NonNull String packageName,
            @NonNull SkeletonJson skeletonJson)
            throws RuntimeException{
        mScale = scale;
        mPackageName = packageName;
        mSkeletonJson = skeletonJson;
        // This shared reader is also used by animateWithoutAttachment, so it reads actions at the
        // same scale as the clothes.
        mSkeletonJson.setScale(mScale);
        mClothes = new ConcurrentHashMap<>();
    }

    /**
     * The skin name is the gender prefix plus the color's short id, e.g. MALE with short id "3"
     * gives "boy_3"; without a usable color the numbered default is used, and without any gender
     * it is "boy_1". A null or blank color falls back to the stored one, and a null gender to the
     * one stored by setupSkeleton; this method never stores the gender itself. Requires mSkeleton
     * to be set.
     */
    public void setSkin(Gender gender, SkinColor skinColor){
        if (skinColor != null && !TextUtils.isEmpty(skinColor.getShortId())) {
            mSkinColor = skinColor;
        } else {
            skinColor = mSkinColor;
        }
        if(gender == null){
            gender = mGender;
        }
        try {
            if (gender != null) {
                if (skinColor != null && !TextUtils.isEmpty(skinColor.getShortId())) {
                    mSkeleton.setSkin(gender.equals(Gender.MALE) ? BOY_SKIN + skinColor.getShortId() : GIRL_SKIN + skinColor.getShortId());
                } else {
                    mSkeleton.setSkin(gender.equals(Gender.MALE) ? DEFAULT_BOY_SKIN : DEFAULT_GIRL_SKIN);
                }
            } else {
                mSkeleton.setSkin(DEFAULT_BOY_SKIN);
            }
        } catch(GdxRuntimeException | IllegalArgumentException e){
            e.printStackTrace();
        }
        mSkeleton.updateWorldTransform();
    }

    public void setPosition(float x, float y) {
        if(mSkeleton != null) {
            mSkeleton.setX(x);
            mSkeleton.setY(y);
        }
    }

    public List<Cloth> getClothes() {
        return new ArrayList<>(mClothes.values());
    }

    public Skeleton getSkeleton(){
        return mSkeleton;
    }

    public SkinColor getSkinColor() {
        return mSkinColor;
    }

    /**
     * Copies the setup position and rotation of the "hat" bone in the given data onto the
     * character's live hat bone; if the data has no such bone, nothing changes. Called with a hair
     * file's data so hats sit on that hair, and with the character's own data to restore the
     * default.
     */
    private void setHatBone(SkeletonData skeletonData){
        BoneData sourceHatBone = skeletonData.findBone(BONE_DATA_NAME_HAT);
        for (int i = 0; i < mSkeleton.getBones().size; i++){
            Bone characterHatBone = mSkeleton.getBones().get(i);
            if(characterHatBone.getData().getName().equals(BONE_DATA_NAME_HAT) && sourceHatBone != null){
                characterHatBone.setY(sourceHatBone.getY());
                characterHatBone.setX(sourceHatBone.getX());
                characterHatBone.setRotation(sourceHatBone.getRotation());
                // Writes back the same bone object; the world transform update that follows makes
                // the new local values take effect.
                mSkeleton.getBones().set(i, characterHatBone);

                mSkeleton.updateWorldTransform();
                break;
            }
        }
    }

    /**
     * Must run before the other skeleton methods; it stores the gender that later setSkin calls
     * fall back to.
     */
    public void setupSkeleton(Gender gender, SkinColor skinColor, boolean flipX, Skeleton skeleton){
        mSkinColor = skinColor;
        mSkeleton = skeleton;
        // Centers the skeleton horizontally on screen with its root on the bottom edge.
        mSkeleton.setX(Gdx.graphics.getWidth() / 2);
        mSkeleton.setY(0);
        mSkeleton.setFlipX(flipX);

        mGender = gender;
        setSkin(gender, skinColor);

        // Resets every slot to the new skin's setup attachments so nothing from an earlier outfit
        // remains.
        mSkeleton.setSlotsToSetupPose();
        mSkeleton.updateWorldTransform();
        // Base height for getHeight, in the same scaled units as the clothes' heights.
        mSkeletonHeight = mSkeleton.getData().getHeight()*mScale;
    }

    /**
     * setToSetupPose resets bones and slots, which drops every clothing attachment and any
     * hat-bone move made for hair; the map and extra heights are cleared to match. Does nothing
     * before setupSkeleton.
     */
    public void removeAllClothes(){
        if(mSkeleton != null && mClothes != null){
            mSkeleton.setToSetupPose();

            mLastHairHeight = 0;
            mLastHatHeight = 0;
            mClothes.clear();
        }
    }

    /**
     * Takes either a Cloth, looked up in the Clothes folder, or an action file name, looked up in
     * Actions; any other type fails the String cast. The file is parsed again only to learn which
     * slots it fills, and those slots on the character are emptied. Returns silently if the
     * skeleton or either file is missing, or if the atlas or JSON fails to load.
     */
    public void removeAttachment(Object clothOrFileName){

        String fileName;
        String dir;
        if(clothOrFileName instanceof Cloth){
            fileName = ((Cloth) clothOrFileName).getFileName();

            dir = DIR_CLOTHES;

            // Removes by value because the map is keyed by category group, not by cloth.
            mClothes.values().remove(clothOrFileName);
        } else {
            fileName = (String) clothOrFileName;

            dir = DIR_ACTIONS;
            mLoadedAttachment = null;
        }

        FileHandle atlasFile = Gdx
                .files
                .external(DIR_ANDROID_DATA + mPackageName + dir + fileName + EXT_DOT_ATLAS);
        FileHandle jsonFile  = Gdx
                .files
                .external(DIR_ANDROID_DATA + mPackageName + dir + fileName + EXT_DOT_JSON);

        if(mSkeleton != null && atlasFile.exists() && jsonFile.exists()){
            TextureAtlas atlas = null;
            try {
                // The atlas is needed because SkeletonJson resolves attachment regions while
                // reading the file.
                atlas = new TextureAtlas(atlasFile);
            } catch (GdxRuntimeException | OutOfMemoryError e){
                e.printStackTrace();
            }
            if(atlas != null) {
                SkeletonJson json = new SkeletonJson(atlas);
                json.setScale(mScale);

                SkeletonData skeletonData;
                try {
                    skeletonData = json.readSkeletonData(jsonFile);
                } catch (RuntimeException e){
                    return;
                } finally {
                    // Only the slot names are read below, so the atlas and its textures go now.
                    atlas.dispose();
                }

                Skin skin = skeletonData.getDefaultSkin();

                Array<SlotData> slots = skeletonData.getSlots();

                // Slot index in the file's own data, kept in step with the loop because
                // Skin.getAttachment looks attachments up by slot index and name.
                int i = 0;

                // For actions, only slots whose names contain "_object_" or start with "effect_"
                // are emptied, so body slots that an action also names keep their current
                // attachments.
                if(clothOrFileName instanceof String) {
                    for (SlotData slotData : slots) {
                        if (
                                slotData.getAttachmentName() != null
                                        && skin.getAttachment(i, slotData.getAttachmentName()) != null
                                        && slotData.getName() != null
                                        && mSkeleton.findSlot(slotData.getName()) != null
                                        && (slotData.getName().contains(OBJECT_OBJECT)
                                            || slotData.getName().startsWith(OBJECT_EFFECT)
                                        )) {
                            mSkeleton.findSlot(slotData.getName()).setAttachment(null);
                        }
                        i++;
                    }
                } else {
                    // Removing hair returns the hat bone to the body's own setup position.
                    if (((Cloth) clothOrFileName).getCategory().getName().equals(CATEGORY_NAME_HAIR)) {
                        setHatBone(mSkeleton.getData());
                        mLastHairHeight = 0;
                    } else if (((Cloth) clothOrFileName).getCategory().getName().equals("hat")) {
                        mLastHatHeight = 0;
                    }

                    // Every slot the cloth fills is emptied, but only where the character has a
                    // slot of that name.
                    for (SlotData slotData : slots) {
                        if (slotData.getAttachmentName() != null
                                && skin.getAttachment(i, slotData.getAttachmentName()) != null
                                && slotData.getName() != null
                                && mSkeleton.findSlot(slotData.getName()) != null) {

                            mSkeleton.findSlot(slotData.getName()).setAttachment(null);
                        }
                        i++;
                    }
                }

                mSkeleton.updateWorldTransform();
            }
        }
    }

    /**
     * Returns true when the cloth is put on or, with the toggle flag, taken off. Returns false
     * when the atlas, skeleton or JSON file is missing, or when the JSON fails to parse. The atlas
     * comes from the caller and is not disposed here.
     */
    public boolean addCloth(
            @NonNull Cloth cloth, TextureAtlas textureAtlas,
            boolean haveToRemoveClothesIfAlreadyOn){

        if(textureAtlas == null){
            return false;
        }

        FileHandle jsonFile  = Gdx
                .files
                .external(DIR_ANDROID_DATA + mPackageName + DIR_CLOTHES + cloth.getFileName() + EXT_DOT_JSON);

        if(mSkeleton == null || !jsonFile.exists()){
            return false;
        }

        // Toggle: a cloth already worn, compared by equals, is taken off instead of loaded again.
        if(haveToRemoveClothesIfAlreadyOn && mClothes.containsValue(cloth)){
            mClothes.values().remove(cloth);
            removeAttachment(cloth);

            return true;
        }

        SkeletonJson json = new SkeletonJson(textureAtlas);
        json.setScale(mScale);

        // Apply TextureAtlas to skeleton data
        SkeletonData skeletonData;
        try {
            skeletonData = json.readSkeletonData(jsonFile);
        } catch (RuntimeException e){
            return false;
        }

        ClothCategory category = cloth.getCategory();
        String clothCategoryName = category.getName();
        // Remove clothes whose category group overlaps the new cloth's group
        Iterator<List<Integer>> it = mClothes.keySet().iterator();
        while(it.hasNext()) {
            boolean haveToDelete = false;
            List<Integer> wornGroup = it.next();
            for(Integer newGroupEntry : category.getCategoryGroup()){
                if (wornGroup.contains(newGroupEntry)) {
                    Cloth ownCloth = mClothes.get(wornGroup);
                    removeAttachment(ownCloth);
                    haveToDelete = true;
                    break;
                }
            }
            if(haveToDelete) {
                it.remove();
            }
        }
        // The key is compared by list contents, so a cloth with an equal group list replaces the
        // old entry.
        mClothes.put(category.getCategoryGroup(), cloth);

        // The hair height feeds getHeight, and the hair's own hat-bone position is copied so a
        // later hat sits on this hair.
        if(clothCategoryName.equals(CATEGORY_NAME_HAIR)){
            mLastHairHeight = skeletonData.getHeight()*mScale;
            setHatBone(skeletonData);
        } else if (clothCategoryName.equals("hat")){
            mLastHatHeight = skeletonData.getHeight()*mScale;
        }

        if(mSkeleton != null){
            Skin skin = skeletonData.getDefaultSkin();

            Array<SlotData> slots = skeletonData.getSlots();

            int i = 0;
            // Copies each slot's setup attachment from the cloth's default skin onto the
            // character's slot of the same name; slots the character lacks are skipped.
            for(SlotData slotData : slots){
                if(
                        slotData.getAttachmentName() != null
                                && skin.getAttachment(i, slotData.getAttachmentName()) != null
                                && slotData.getName() != null
                                && mSkeleton.findSlot(slotData.getName()) != null){
                    mSkeleton.findSlot(slotData.getName())
                            .setAttachment(skin.getAttachment(i, slotData.getAttachmentName()));
                }
                i++;
            }

            mSkeleton.updateWorldTransform();
        }

        return true;
    }

    public AnimationState getAnimationState() {
        return mAnimationState;
    }

    public void updateWorldTransform(){
        if(mSkeleton != null){
            mSkeleton.updateWorldTransform();
        }
    }

    /**
     * Advances the current tracks by dt; any exception is printed rather than thrown.
     */
    public void updateAnimationState(float dt){
        // mAnimationState may not be set yet when no action is loaded
        try {
            mAnimationState.update(dt);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Builds an animation state from an action file using the body's own reader and atlas, so the
     * action's extra attachments are not applied. Returns false when the file is missing or one of
     * the caught errors occurs; mAnimationName is set even then.
     */
    public boolean animateWithoutAttachment(String actionFileName){
        mAnimationName = actionFileName;

        FileHandle jsonFile  = Gdx
                .files
                .external(DIR_ANDROID_DATA + mPackageName + DIR_ACTIONS + actionFileName + EXT_DOT_JSON);

        if(jsonFile.exists()) {
            try {
                mAnimationState = new AnimationState(
                        new AnimationStateData(
                                mSkeletonJson.readSkeletonData(jsonFile)
                        )
                );
                return true;
            } catch (IllegalArgumentException
                    | SerializationException
                    | OutOfMemoryError | NullPointerException e){
                return false;
            }
        }

        return false;
    }

    /**
     * First removes a different action's attachments, then puts this action's setup attachments on
     * the character and builds its animation state. For "effect_" or "_object_" slots whose setup
     * attachment is text_a or text_b, changeText picks text_a when true and text_b when false.
     * Returns false on a missing file, a parse error or a missing skeleton.
     */
    public boolean animateWithAttachment(
            String actionFileName, TextureAtlas textureAtlas,
                                         boolean changeText) {

        FileHandle jsonFile  = Gdx
                .files
                .external(DIR_ANDROID_DATA + mPackageName + DIR_ACTIONS + actionFileName + EXT_DOT_JSON);

        if(jsonFile.exists()) {

            if(mLoadedAttachment != null && !mLoadedAttachment.equals(actionFileName)){
                removeAttachment(mLoadedAttachment);
            }
            // Set before parsing, so after a later failure these still name this action.
            mLoadedAttachment = actionFileName;
            mAnimationName = actionFileName;

            SkeletonJson json = new SkeletonJson(textureAtlas);
            json.setScale(mScale);

            // Apply TextureAtlas to skeleton data
            SkeletonData skeletonData;
            try {
                skeletonData = json.readSkeletonData(jsonFile);
            } catch (RuntimeException e){
                e.printStackTrace();
                return false;
            }

            if(mSkeleton != null){
                Skin skin = skeletonData.getDefaultSkin();

                Array<SlotData> slots = skeletonData.getSlots();

                int i = 0;
                for(SlotData slotData : slots){
                    // Precondition: each slot with a setup attachment in the action must also
                    // exist on the character skeleton, since it is looked up by name here.
                    if(slotData.getAttachmentName() != null) {
                        if((slotData.getName().startsWith(OBJECT_EFFECT)
                                || slotData.getName().contains(OBJECT_OBJECT))
                                && (TEXT_A.equals(slotData.getAttachmentName())
                                || TEXT_B.equals(slotData.getAttachmentName()))){
                            if(changeText){
                                mSkeleton.findSlot(slotData.getName())
                                        .setAttachment(skin.getAttachment(i, TEXT_A));
                            } else {
                                mSkeleton.findSlot(slotData.getName())
                                        .setAttachment(skin.getAttachment(i, TEXT_B));
                            }

                        } else {
                            mSkeleton.findSlot(slotData.getName())
                                    .setAttachment(skin.getAttachment(i, slotData.getAttachmentName()));
                        }
                    }
                    i++;
                }

                try {
                    mAnimationState = new AnimationState(new AnimationStateData(skeletonData));
                    return true;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Plays mAnimationName once on track 0 without looping; does nothing until an animate call has
     * set both the state and the name.
     */
    public void startAnimation(){
        if(mAnimationState != null && mAnimationName != null) {
            try {
                mAnimationState.setAnimation(0, mAnimationName, false);
            } catch (IllegalArgumentException | NullPointerException e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Clears all tracks so later updates stop changing the pose.
     */
    public void stopAnimation(){
        if(mAnimationState != null) {
            mAnimationState.clearTracks();
        }
    }

    /**
     * Poses the skeleton from the current animation state; call it after updateAnimationState and
     * before updateWorldTransform each frame.
     */
    public void applySkeletonToAnimationState(){
        if(mSkeleton != null && mAnimationState != null) {
            mAnimationState.apply(mSkeleton);
        }
    }

    /**
     * Adds a quarter of the hair and hat heights to the body height: body 400, hair 80 and hat 120
     * give 400 + 20 + 30 = 450.
     */
    public float getHeight(){
        return (float)(mSkeletonHeight + mLastHairHeight*0.25 + mLastHatHeight*0.25);
    }

    public static final String STICK_JSON = "/Character/stick.json";
    public static final String STICK_ATLAS = "/Character/stick.atlas";
    private static final String DEFAULT_BOY_SKIN = "boy_1";
    private static final String DEFAULT_GIRL_SKIN = "girl_1";
    private static final String BOY_SKIN = "boy_";
    private static final String GIRL_SKIN = "girl_";
    /**
     * External paths are built as this prefix + package + folder + file name + extension, e.g.
     * "Android/data/" + pkg + "/Clothes/" + "shirt" + ".json".
     */
    private static final String DIR_ANDROID_DATA = "Android/data/";
    private static final String DIR_ACTIONS = "/Actions/";
    private static final String DIR_CLOTHES = "/Clothes/";
    private static final String EXT_DOT_ATLAS = ".atlas";
    private static final String EXT_DOT_JSON = ".json";
    private static final String TEXT_A = "text_a";
    private static final String TEXT_B = "text_b";
    /**
     * Bone name that setHatBone looks up in both the character's data and the hair's data.
     */
    private static final String BONE_DATA_NAME_HAT = "hat";
    private static final String CATEGORY_NAME_HAIR = "hair";
    /**
     * Slot name patterns that mark action props and effects; they limit which slots are removed
     * and decide where text variants apply.
     */
    private static final String OBJECT_EFFECT = "effect_";
    private static final String OBJECT_OBJECT = "_object_";
}
