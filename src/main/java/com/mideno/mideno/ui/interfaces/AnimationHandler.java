/*
 * This is the contract between the screens and the host that owns the animated characters.
 * Fragments set up a chat with initForChat, then queue actions and change clothes or skin through
 * it. They also read back state such as the own clothes, the layer height and whether the layer is
 * busy.
 */
package com.mideno.mideno.ui.interfaces;

import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.Gender;
import com.mideno.mideno.model.SkinColor;
import com.mideno.mideno.model.User;
import com.mideno.mideno.utils.OnScreenshotCreatedListener;

import java.util.List;

/**
 * What the host of the animation layer offers to fragments and adapters: the own character's
 * clothes and skin, the partner's look, the action queue, screenshots and the layer's state.
 */
public interface AnimationHandler {

    void initForChat(User partner, boolean shouldPlayClothesChangeAction);

    void addActions(List<Action> actions);

    void removePartnerClothes();

    void removePartnerCloth(Cloth cloth);

    void addOwnCloth(Cloth cloth);

    void removeOwnCloth(Cloth cloth);

    void clearAnimationQueue();

    /**
     * @return the clothes the own character wears, or null while no layer is usable
     */
    List<Cloth> getOwnClothes();

    void setPartnerGenderSkin(Gender gender, SkinColor skinColor);

    void setSoundState();

    void addPartnerClothes(List<Cloth> clothes);

    SkinColor getSkinColor();

    void setSkinColor(SkinColor skinColor);

    /**
     * The screenshot is handed to the given listener rather than returned.
     */
    void createScreenshot(OnScreenshotCreatedListener onScreenshotCreatedListener);

    int getAnimationLayerHeight();

    void setSaveAvatarOptionEnabled(boolean status);

    /**
     * @return true while an action plays or no layer is usable
     */
    boolean isBusy();
}
