/*
 * Draws the own character and the partner side by side on every frame. Each frame it places both
 * skeletons, advances both animations and then draws them in one batch, so the character picked as
 * second ends up on top. The static flag sHaveToChangeOrder, which is set elsewhere, decides that
 * order. Placement runs again on every frame because other code moves the same skeletons.
 */
package com.mideno.mideno.animation;

import com.badlogic.gdx.Gdx;
import com.mideno.mideno.animation.model.Character;

/**
 * Shows both characters facing each other, the own one on the right and the partner on the left,
 * SKELETON_PLUS_WIDTH (scaled) apart and lifted by the cut-off height. The acting character is
 * drawn last, on top.
 */
public class DoubleCharacterScreen extends SingleCharacterScreen {

    /**
     * Set by AnimationLayer when the own character acts (or plays part A): it is then drawn after
     * the partner instead of before.
     */
    public static boolean sHaveToChangeOrder = false;

    /**
     * Turns SKELETON_PLUS_WIDTH into the on-screen gap between the two characters.
     */
    private final float mScale;

    public DoubleCharacterScreen(AnimationLayer game, float cutOffHeight, float scale) {
        super(game, cutOffHeight, scale);
        mScale = scale;
    }

    @Override
    public void render(float delta) {
        clear();
        placeCharacters();
        // With the flag false the own character is drawn first, so the partner lands on top; true
        // swaps the two.
        Character first = sHaveToChangeOrder ? mGame.partnerCharacter : mGame.ownCharacter;
        Character second = sHaveToChangeOrder ? mGame.ownCharacter : mGame.partnerCharacter;
        // Both characters are advanced even when the batch is null, so their animations keep time.
        // Either may come back false when its skeleton is not loaded yet.
        boolean drawFirst = animate(first, delta);
        boolean drawSecond = animate(second, delta);
        // One begin/end pair covers both draws, and nothing is begun when neither skeleton is
        // ready.
        if (mGame.batch != null && (drawFirst || drawSecond)) {
            mGame.batch.begin();
            if (drawFirst) {
                mGame.skeletonRenderer.draw(mGame.batch, first.getSkeleton());
            }
            if (drawSecond) {
                mGame.skeletonRenderer.draw(mGame.batch, second.getSkeleton());
            }
            mGame.batch.end();
        }
    }

    /**
     * Runs every frame, as the skeletons are set up (at x = width / 2, y = 0) after the screen is
     * shown, and the other screen moves them.
     */
    private void placeCharacters() {
        // Half the gap goes on each side of the centre. For example, with SKELETON_PLUS_WIDTH 400
        // and scale 0.5, halfDistance is 100, so on a 1080-pixel screen the own character stands
        // at x 640 and the partner at 440. The width is halved as an int, so 1081 also gives a
        // centre of 540.
        float halfDistance = AnimationLayer.SKELETON_PLUS_WIDTH * mScale / 2;
        if (mGame.ownCharacter != null) {
            mGame.ownCharacter.setPosition(Gdx.graphics.getWidth() / 2 + halfDistance, mCutOffHeight);
        }
        if (mGame.partnerCharacter != null) {
            mGame.partnerCharacter.setPosition(Gdx.graphics.getWidth() / 2 - halfDistance, mCutOffHeight);
        }
    }
}
