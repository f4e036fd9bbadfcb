/*
 * Embeds a libGDX AnimationLayer that draws the current user's animated character. It overlays
 * that view with a profile shortcut, a save-avatar button and a first-time hint bubble, and it
 * passes AnimationHandler calls from the activity on to the layer. onCreateView builds the layer
 * and its transparent GL view. The layer then reports back through onSkeletonLoadFinished, which
 * gives it the user's clothes from the database, or through onSkeletonLoadFailed, which shows a
 * static image and unpacks the bundled character files again. UI changes that start from layer or
 * save callbacks are moved to the main thread through handler or runOnUiThread.
 */
package com.mideno.mideno.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.mideno.mideno.R;
import com.mideno.mideno.animation.AnimationLayer;
import com.mideno.mideno.animation.OnAnimationLayerListener;
import com.mideno.mideno.config.FlurryManager;
import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.Gender;
import com.mideno.mideno.model.SkinColor;
import com.mideno.mideno.model.User;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.interfaces.AnimationHandler;
import com.mideno.mideno.ui.interfaces.MimeUi;
import com.mideno.mideno.ui.interfaces.UserProvider;
import com.mideno.mideno.ui.listeners.OnAnimConfigChangedListener;
import com.mideno.mideno.utils.FileUtils;
import com.mideno.mideno.utils.OnScreenshotCreatedListener;
import com.mideno.mideno.utils.OnScreenshotSavedListener;
import com.mideno.mideno.utils.ScreenshotFactory;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Hosts the libGDX AnimationLayer. Once skeleton loading fails, mIsSkeletonLoadFailed makes most
 * delegate methods no-ops or return null.
 */
public class AnimationFragment extends AndroidFragmentApplication implements AnimationHandler, OnAnimConfigChangedListener, OnAnimationLayerListener {

    /**
     * Shortcut name of the database action that is played once as part of the first-time hint.
     */
    private static final String FTE_ACTION_TITLE = "wave";
    /**
     * Both values are milliseconds: the hint bubble fades in over 1000 ms, starting 2000 ms after
     * the view is created.
     */
    private static final int FTE_BUBBLE_ANIM_DURATION = 1000;
    private static final int FTE_MIME_ANIMATION_DELAY = 2000;
    private ImageView mStickImageView, mSaveAvatarImageButton;
    private View mAnimationView;
    /**
     * Set once on the UI thread in onSkeletonLoadFailed and never cleared; from then on, the
     * guarded delegate methods stop passing calls to the layer.
     */
    private boolean mIsSkeletonLoadFailed;
    /**
     * Last applied animation type; it starts null, so the first non-null type always triggers a
     * screen switch.
     */
    private AnimationType mAnimationType;
    private AnimationLayer mAnimLayer = null;
    private View mFirstTimeBubble;
    private View mProfileClickContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_animation, container, false);
        try {
            // Any exception here, such as a missing current user, falls through to a layer built
            // with Gender.MALE and a default SkinColor, so the fragment still gets a view.
            mAnimLayer = new AnimationLayer(((UserProvider) getActivity()).getCurrentUser().getGender(), ((UserProvider) getActivity()).getCurrentUser().getSkinColor(), getScale(), getActivity().getPackageName(), this, MideNoApplication.getCutOffHeight());
            mAnimationView = initializeForView(mAnimLayer, getApplicationConfiguration());
        } catch (Exception e) {
            e.printStackTrace();
            mAnimLayer = new AnimationLayer(Gender.MALE, new SkinColor(), getScale(), getActivity().getPackageName(), this, MideNoApplication.getCutOffHeight());
            mAnimationView = initializeForView(mAnimLayer, getApplicationConfiguration());
        }
        // graphics is filled in by initializeForView; a transparent pixel format plus
        // setZOrderOnTop lets the character show over the layout instead of on an opaque surface.
        if (graphics != null && graphics.getView() != null) {
            if (graphics.getView() instanceof GLSurfaceView) {
                GLSurfaceView glView = (GLSurfaceView) graphics.getView();
                glView.getHolder().setFormat(PixelFormat.TRANSPARENT);
                glView.setZOrderOnTop(true);
            }
        }
        // Index 0 makes the animation view the first child, ahead of the bubble, buttons and image
        // that come from the layout.
        view.addView(mAnimationView, 0);

        mFirstTimeBubble = view.findViewById(R.id.first_time_bubble);
        mProfileClickContainer = view.findViewById(R.id.profile_click_container);
        mProfileClickContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the profile while the hint shows counts as having seen it: the bubble is
                // hidden and the stored flag is cleared, so the hint is not offered again.
                if (mFirstTimeBubble.getVisibility() == View.VISIBLE) {
                    mFirstTimeBubble.setVisibility(View.GONE);
                    SharedPreferencesManager.getInstance(getActivity()).setShowFriendsFte(false);
                }
                ((MimeUi) getActivity()).showProfile();
            }
        });

        mStickImageView = (ImageView) view.findViewById(R.id.stick_image_view);
        mSaveAvatarImageButton = (ImageView) view.findViewById(R.id.stick_share);
        mSaveAvatarImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAnimLayer != null) {
                    // Only the Bitmap overload does anything for this button; the byte array
                    // overload is left empty.
                    mAnimLayer.createScreenshot(new OnScreenshotCreatedListener() {
                        @Override
                        public void onScreenshotCreated(byte[] bufImage) {
                        }

                        @Override
                        public void onScreenshotCreated(Bitmap imageBitmap) {
                            // The save result may arrive off the main thread, so both outcomes
                            // post their UI changes through the fragment's handler.
                            ScreenshotFactory.saveWhiteBgImageToGallery(imageBitmap, getActivity(), new OnScreenshotSavedListener() {
                                @Override
                                public void onScreenshotSaved(boolean successStatus) {
                                    if (successStatus) {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    SnackbarManager.show(
                                                            Snackbar.with(getActivity())
                                                                    .type(SnackbarType.MULTI_LINE)
                                                                    .text(getString(R.string.profile_picture_saved)));

                                                    FlurryManager.log("Save avatar");
                                                }
                                            });
                                        }
                                    } else {
                                        // A failed save hides the button until
                                        // setSaveAvatarOptionEnabled shows it again.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSaveAvatarImageButton.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });

        // The hint is scheduled only while the stored flag is set; the Runnable checks state again
        // after the delay because the fragment may have been detached or the screens changed.
        if (SharedPreferencesManager.getInstance(getActivity()).showFriendsFte()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The hint appears only while the friends screen is present and the profile
                    // screen is not; for example, opening the profile within the 2000 ms delay
                    // means no hint.
                    if (isAdded() && getActivity().getSupportFragmentManager().findFragmentByTag("FriendsFragment") != null
                            && getActivity().getSupportFragmentManager().findFragmentByTag("ProfileFragment") == null) {
                        Action startupAction = MideNoApplication.sDatabaseManager.getActionByShortcutName(FTE_ACTION_TITLE);
                        // If the action is missing from the database, the bubble still fades in,
                        // just without the wave.
                        if (startupAction != null)
                            addActions(Collections.singletonList(startupAction));

                        // Alpha 0 to 1 fades the bubble in; visibility is set first so the
                        // animation has something to draw.
                        AlphaAnimation firstTimeBubbleAnimation = new AlphaAnimation(0.0f, 1.0f);
                        firstTimeBubbleAnimation.setDuration(FTE_BUBBLE_ANIM_DURATION);
                        firstTimeBubbleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        mFirstTimeBubble.setVisibility(View.VISIBLE);
                        mFirstTimeBubble.startAnimation(firstTimeBubbleAnimation);
                    }
                }
            }, FTE_MIME_ANIMATION_DELAY);

        }
        return view;
    }

    /**
     * Unlike most of the delegate methods, this one still reaches the layer after a failed
     * skeleton load.
     */
    public void setSoundEnabled(boolean soundEnabled) {
        if (mAnimLayer != null) {
            mAnimLayer.setSoundEnabled(soundEnabled);
        }
    }


    @Override
    public void initForChat(User partner, boolean shouldPlayClothesChangeAction) {
    }

    @Override
    public void addActions(List<Action> actions) {
        if (mAnimLayer != null && !mIsSkeletonLoadFailed) {
            mAnimLayer.addToAnimationQueue(actions);
        }
    }

    @Override
    public void removePartnerClothes() {
        if (mAnimLayer != null && !mIsSkeletonLoadFailed) {
            mAnimLayer.removePartnerClothes();
        }
    }

    @Override
    public void removePartnerCloth(Cloth cloth) {
        if (mAnimLayer != null && !mIsSkeletonLoadFailed) {
            mAnimLayer.removePartnerCloth(cloth);
        }
    }

    @Override
    public void addOwnCloth(Cloth cloth) {
        if (mAnimLayer != null && !mIsSkeletonLoadFailed) {
            mAnimLayer.addOwnCloth(cloth);
        }
    }

    @Override
    public void removeOwnCloth(Cloth cloth) {
        if (mAnimLayer != null && !mIsSkeletonLoadFailed) {
            mAnimLayer.removeOwnCloth(cloth);
        }
    }

    @Override
    public void clearAnimationQueue() {
        if (mAnimLayer != null && !mIsSkeletonLoadFailed) {
            mAnimLayer.clearAnimationQueue();
        }
    }

    @Override
    public List<Cloth> getOwnClothes() {
        // Returns null, not an empty list, when there is no usable layer, so callers must check
        // for null.
        return mAnimLayer != null && !mIsSkeletonLoadFailed ? mAnimLayer.getOwnClothes() : null;
    }

    @Override
    public void setPartnerGenderSkin(Gender gender, SkinColor skinColor) {
        if (mAnimLayer != null && !mIsSkeletonLoadFailed) {
            mAnimLayer.setPartnerGenderSkin(gender, skinColor);
        }
    }

    @Override
    public void setSoundState() {
    }

    @Override
    public void addPartnerClothes(List<Cloth> clothes) {
        if (mAnimLayer != null && !mIsSkeletonLoadFailed) {
            mAnimLayer.setPartnerClothes(clothes);
        }
    }

    @Override
    public SkinColor getSkinColor() {
        return mAnimLayer != null && !mIsSkeletonLoadFailed ? mAnimLayer.getSkinColor() : null;
    }

    @Override
    public void setSkinColor(SkinColor skinColor) {
        if (mAnimLayer != null && !mIsSkeletonLoadFailed) {
            mAnimLayer.setSkinColor(skinColor);
        }
    }

    @Override
    public void createScreenshot(OnScreenshotCreatedListener onScreenshotCreatedListener) {
        // Checks only that a layer exists, so screenshots are still attempted after a failed
        // skeleton load.
        if (mAnimLayer != null) {
            mAnimLayer.createScreenshot(onScreenshotCreatedListener);
        }
    }

    @Override
    public int getAnimationLayerHeight() {
        // Reports 0 before the layer exists.
        return mAnimLayer != null ? mAnimLayer.getAnimLayerHeight() : 0;
    }

    @Override
    public void setSaveAvatarOptionEnabled(boolean status) {
        if (mSaveAvatarImageButton != null)
            mSaveAvatarImageButton.setVisibility(status ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isBusy() {
        // Reports busy when the layer is missing or its skeleton failed, so callers that wait for
        // an idle layer treat those cases as unavailable.
        return mAnimLayer == null || mIsSkeletonLoadFailed || mAnimLayer.isBusy();
    }

    private AndroidApplicationConfiguration getApplicationConfiguration() {
        // Eight bits for each of red, green, blue and alpha give the surface an alpha channel,
        // which the transparent pixel format set in onCreateView depends on.
        AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
        cfg.a = 8;
        cfg.b = 8;
        cfg.g = 8;
        cfg.r = 8;
        cfg.useGLSurfaceView20API18 = false;
        return cfg;
    }

    @Override
    public void onConfigurationChanged(final AnimationType newAnimationType) {
        if (mAnimLayer != null && !mIsSkeletonLoadFailed && newAnimationType != null) {
            // Repeated notifications of the same type are ignored: the first DOUBLE_CHARACTER
            // switches the screen, and a second DOUBLE_CHARACTER does nothing.
            if (mAnimationType != newAnimationType) {
                mAnimationType = newAnimationType;

                if (newAnimationType.equals(AnimationType.DOUBLE_CHARACTER)) {
                    // The view is hidden while the layer switches and shown again from a
                    // zero-delay post, which runs on a later pass of the message loop after this
                    // method returns.
                    mAnimationView.setVisibility(View.GONE);
                    mAnimLayer.setDoubleCharacterScreen();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAnimationView.setVisibility(View.VISIBLE);
                        }
                    }, 0);
                } else {
                    // Every type other than DOUBLE_CHARACTER gets the single-character screen.
                    mAnimationView.setVisibility(View.GONE);

                    mAnimLayer.setSingleCharacterScreen();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAnimationView.setVisibility(View.VISIBLE);
                        }
                    }, 0);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(boolean enabled) {
        if (mProfileClickContainer != null) {
            mProfileClickContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onSkeletonLoadFinished() {
        if (mAnimLayer != null && !mIsSkeletonLoadFailed && getActivity() != null) {
            // Clothes are loaded only after the skeleton is ready and only while the fragment is
            // attached, because the user comes from the activity.
            mAnimLayer.setOwnClothes(MideNoApplication.sDatabaseManager.getClothes(((UserProvider) getActivity()).getCurrentUser()));
        }
    }

    @Override
    public void onSkeletonLoadFailed(final String message) {
        // The layer may report failure from another thread, so the flag and all view changes are
        // applied on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryManager.log("Skeleton load failed", "Error", message);
                mIsSkeletonLoadFailed = true;
                if (mStickImageView != null) {
                    mStickImageView.setVisibility(View.VISIBLE);
                    // Only the female case swaps the drawable, and any other gender keeps the
                    // image view's current one; an OutOfMemoryError while decoding the image is
                    // caught so the fallback cannot crash the app.
                    if (getActivity() != null && ((UserProvider) getActivity()).getCurrentUser().getGender() == Gender.FEMALE) {

                        try {
                            mStickImageView.setImageResource(R.drawable.img_girl_selected);
                        } catch (OutOfMemoryError oome) {
                            oome.printStackTrace();
                        }
                    }
                }
                try {
                    // Downloaded skeletons are reset in the database and the bundled character.zip
                    // is unpacked into the app's folder under external storage; a failure is only
                    // printed, and the fallback image stays.
                    MideNoApplication.sDatabaseManager.resetDownloadedSkeletons();
                    if (getActivity() != null) {
                        FileUtils.unzip(getActivity().getBaseContext().getAssets().open("character.zip"), Environment.getExternalStorageDirectory() + "/Android/data/" + getActivity().getBaseContext().getPackageName() + File.separator, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private float getScale() {
        // Scales the character by the stick_height dimension in pixels divided by 800; for
        // example, a 400 px stick_height gives a scale of 0.5.
        return getResources().getDimensionPixelSize(R.dimen.stick_height) / 800f;
    }

}
