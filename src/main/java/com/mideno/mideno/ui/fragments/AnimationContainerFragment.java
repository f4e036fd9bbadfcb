/*
 * A base fragment that tells its hosting activity how to set up the shared animation area and the
 * action bar for the screen it represents. Subclasses answer abstract queries for layout type,
 * animation type, title, soft input mode and action bar options. onCreate and onFragmentChanged
 * push the layout and animation type, and onResume applies the rest each time the fragment
 * resumes. The host activity is cast to OnAnimationLayoutChangedListener, AnimationHandler,
 * UserProvider and AppCompatActivity, so it must implement all of them or these calls throw
 * ClassCastException.
 */
package com.mideno.mideno.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.mideno.mideno.model.User;
import com.mideno.mideno.ui.interfaces.AnimationHandler;
import com.mideno.mideno.ui.interfaces.UserProvider;
import com.mideno.mideno.ui.listeners.OnAnimConfigChangedListener;
import com.mideno.mideno.ui.listeners.OnAnimationLayoutChangedListener;

public abstract class AnimationContainerFragment extends Fragment {

    public static final int HOME_AS_ICON = 0;
    public static final int HOME_AS_BACK = 1;

    public abstract OnAnimationLayoutChangedListener.LayoutType getLayoutType();

    public abstract OnAnimConfigChangedListener.AnimationType getAnimationType();

    public abstract boolean getCustomActionbarEnabled();

    public abstract boolean canGoToProfileFragment();

    public abstract boolean isSaveAvatarEnabled();

    public abstract String getTitle();

    public abstract int getSoftInputMode();

    /**
     * @return ActionBar styles
     * HOME_AS_ICON or HOME_AS_BACK
     */
    public abstract int getActionBarStyle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnAnimationLayoutChangedListener callback = (OnAnimationLayoutChangedListener) getActivity();
        callback.onLayoutChanged(getLayoutType(), getAnimationType());
    }

    /**
     * Repeats the onCreate notification, so a fragment that is shown again without being recreated
     * can restore its layout and animation type.
     */
    public void onFragmentChanged() {
        OnAnimationLayoutChangedListener callback = (OnAnimationLayoutChangedListener) getActivity();
        callback.onLayoutChanged(getLayoutType(), getAnimationType());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            try {
                getActivity().getWindow().setSoftInputMode(getSoftInputMode());
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
            getActivity().setTitle(getTitle());
            OnAnimationLayoutChangedListener callback = (OnAnimationLayoutChangedListener) getActivity();
            // Tells the host whether this screen allows opening the profile.
            callback.onLayoutChanged(canGoToProfileFragment());
            ((AnimationHandler) getActivity()).setSaveAvatarOptionEnabled(isSaveAvatarEnabled());

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(getCustomActionbarEnabled());

                // Any value other than the two constants leaves the home and up settings as they
                // were.
                switch (getActionBarStyle()) {
                    case HOME_AS_ICON:
                        actionBar.setDisplayShowHomeEnabled(true);
                        actionBar.setDisplayHomeAsUpEnabled(false);
                        actionBar.setHomeButtonEnabled(false);
                        break;
                    case HOME_AS_BACK:
                        actionBar.setDisplayShowHomeEnabled(false);
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setHomeButtonEnabled(true);
                        break;
                }
            }
        }
    }

    /**
     * Returns null while the fragment is detached instead of casting a null activity.
     */
    public User getCurrentUser() {
        return getActivity() == null ? null : ((UserProvider) getActivity()).getCurrentUser();
    }

}
