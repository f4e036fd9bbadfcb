/*
 * Background task that makes sure the shared data manager holds default female and male outfits,
 * loaded from the database by fixed file names, then dresses the animation partner on the given
 * activity. It expects a User at index 0, at least one more argument, an Activity implementing
 * AnimationHandler at index 1, and optionally the other User at index 2. The defaults stay cached
 * in the data manager, so later runs reload a set only when it has fewer than two items.
 */
package com.mideno.mideno.utils;

import android.app.Activity;
import android.os.AsyncTask;

import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.Gender;
import com.mideno.mideno.model.User;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.ui.interfaces.AnimationHandler;

public class SetDefaultMimeClothesToAnimationPartner extends AsyncTask<Object, Void, Void> {

    /**
     * A default set with fewer items than this is reloaded from the database.
     */
    private static final int CLOTHES_COUNT_PER_GENDER = 2;
    private static final String DEFAULT_FEMALE_OUTFIT = "outf_f_18";
    private static final String DEFAULT_FEMALE_HAIR = "hair_f_41";
    private static final String DEFAULT_MALE_SUIT = "suit_30";
    private static final String DEFAULT_MALE_HAIR = "hair_m_1";

    @Override
    protected Void doInBackground(Object... objects) {
        Activity activity = null;
        User otherUser = null;
        User user;
        // When the first argument is not a User the task does nothing.
        if(objects[0] instanceof User){
            user = (User) objects[0];
            if(objects[1] instanceof Activity){
                activity = (Activity) objects[1];
            }
            if(MideNoApplication.sDataManager.getDefaultFemaleClothes() == null ||
                    MideNoApplication.sDataManager.getDefaultFemaleClothes().size() <
                            CLOTHES_COUNT_PER_GENDER){
                Cloth outfit;
                Cloth hair;
                outfit = MideNoApplication.sDatabaseManager.getClothByIdFileName(
                        DEFAULT_FEMALE_OUTFIT, true);
                hair = MideNoApplication.sDatabaseManager.getClothByIdFileName(
                        DEFAULT_FEMALE_HAIR, true);
                // A default item missing from the database is skipped, so the set can stay short.
                // The set is refilled from scratch, so a short set is not appended to again.
                MideNoApplication.sDataManager.getDefaultFemaleClothes().clear();
                if(outfit != null){
                    MideNoApplication.sDataManager.getDefaultFemaleClothes().add(outfit);
                }
                if(hair != null){
                    MideNoApplication.sDataManager.getDefaultFemaleClothes().add(hair);
                }
            }
            if(MideNoApplication.sDataManager.getDefaultMaleClothes() == null ||
                    MideNoApplication.sDataManager.getDefaultMaleClothes().size() <
                            CLOTHES_COUNT_PER_GENDER){
                Cloth suit;
                Cloth hair;
                suit = MideNoApplication.sDatabaseManager.getClothByIdFileName(
                        DEFAULT_MALE_SUIT, true);
                hair = MideNoApplication.sDatabaseManager.getClothByIdFileName(
                        DEFAULT_MALE_HAIR, true);
                MideNoApplication.sDataManager.getDefaultMaleClothes().clear();
                if(suit != null){
                    MideNoApplication.sDataManager.getDefaultMaleClothes().add(suit);
                }
                if(hair != null){
                    MideNoApplication.sDataManager.getDefaultMaleClothes().add(hair);
                }
            }
            // Without an Activity the defaults are still loaded but no partner changes; the cast
            // throws if the activity does not implement AnimationHandler.
            if(activity != null) {
                AnimationHandler animationHandlerActivity = (AnimationHandler) activity;
                animationHandlerActivity.removePartnerClothes();
                // Gender index 0 gets the female set and any other index the male set; old partner
                // clothes are removed first so sets do not stack.
                animationHandlerActivity.addPartnerClothes(user.getGenderIndex() == 0 ?
                        MideNoApplication.sDataManager.getDefaultFemaleClothes() :
                        MideNoApplication.sDataManager.getDefaultMaleClothes());
                if(objects.length>2 && objects[2] instanceof User){
                    otherUser = (User)objects[2];
                    // The default skin with short id 1 is written onto that User object, so it
                    // persists beyond this task.
                    if(otherUser.getSkinColor() == null){
                        otherUser.setSkinColor(
                                MideNoApplication.sDatabaseManager.getSkinColorByShortId(1)
                        );
                    }
                }
                // The partner takes the other user's skin when one was passed, otherwise the first
                // user's.
                animationHandlerActivity.setPartnerGenderSkin(
                        user.getGenderIndex() == 0 ? Gender.FEMALE : Gender.MALE,
                        otherUser == null ? user.getSkinColor() : otherUser.getSkinColor());
            }
        }
        return null;
    }
}
