/*
 * Renders the own character alone in the top strip. Each frame it clears to transparent, centres
 * the own skeleton horizontally at y 0, advances the partner without drawing it, and then poses
 * and draws the own skeleton. animate and clear are static so DoubleCharacterScreen reuses them,
 * and everything drawn comes from the shared AnimationLayer fields (batch, skeletonRenderer and
 * the two characters), any of which may still be null.
 */
package com.mideno.mideno.animation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.mideno.mideno.animation.model.Character;

/**
 * Shows the own character alone, centred, standing on the bottom of the view: this screen is shown
 * in the top strip, where the bottom of the view is on screen, so the cut-off height (kept for
 * DoubleCharacterScreen) does not lift it. The partner is still advanced every frame (not drawn),
 * so a partner-side action ends and the queue moves on.
 */
public class SingleCharacterScreen implements Screen {

    protected final AnimationLayer mGame;
    protected final float mCutOffHeight;

    /**
     * The scale is not stored here; the subclass keeps its own copy.
     */
    public SingleCharacterScreen(AnimationLayer game, float cutOffHeight, float scale) {
        mGame = game;
        mCutOffHeight = cutOffHeight;
    }

    /**
     * Advances the character's animation state, poses its skeleton and updates its world
     * transform. Does nothing for a character that is not created or has no skeleton yet, and
     * skips the animation state until the character has played an action.
     */
    static boolean animate(Character character, float delta) {
        if (character == null || character.getSkeleton() == null) {
            // A false result tells callers to draw nothing for this character.
            return false;
        }
        // Without an animation state the skeleton keeps its current pose, but its world transform
        // is still updated below so it can be drawn.
        if (character.getAnimationState() != null) {
            character.updateAnimationState(delta);
            character.applySkeletonToAnimationState();
        }
        // Must come after the pose step, because the renderer draws the bone positions computed
        // here.
        character.updateWorldTransform();
        return true;
    }

    /**
     * Clears the GL surface to transparent: the layer is a translucent overlay and screenshots
     * are cropped against transparent pixels.
     */
    static void clear() {
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void render(float delta) {
        clear();
        placeCharacters();
        animate(mGame.partnerCharacter, delta);
        // The && short-circuits, so animate runs only when the batch exists: without a batch the
        // own character is neither advanced nor drawn, while the partner above still is.
        if (mGame.batch != null && animate(mGame.ownCharacter, delta)) {
            mGame.batch.begin();
            mGame.skeletonRenderer.draw(mGame.batch, mGame.ownCharacter.getSkeleton());
            mGame.batch.end();
        }
    }

    /**
     * Runs every frame, as the skeletons are set up (at x = width / 2, y = 0) after the screen is
     * shown, and the other screen moves them.
     */
    private void placeCharacters() {
        if (mGame.ownCharacter != null) {
            mGame.ownCharacter.setPosition(Gdx.graphics.getWidth() / 2, 0);
        }
    }

    @Override
    public void resize(int width, int height) {
        if (mGame.batch != null) {
            // Maps one unit to one pixel with the origin at the bottom-left, matching the pixel
            // positions that placeCharacters sets.
            mGame.batch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
        }
    }

    @Override
    public void show() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void dispose() {
    }
}
