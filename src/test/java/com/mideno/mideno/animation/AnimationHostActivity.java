/*
 * Hosts AnimationFragment in a single frame layout and answers the callbacks the fragment expects
 * from its activity. The current user comes from the static sUser, which tests set before building
 * the activity. Only showProfile does something: it counts calls, so tests can check that a tap
 * reached the host.
 */
package com.mideno.mideno.animation;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.mideno.mideno.model.User;
import com.mideno.mideno.ui.fragments.AnimationFragment;
import com.mideno.mideno.ui.interfaces.MimeUi;
import com.mideno.mideno.ui.interfaces.UserProvider;

/**
 * The smallest host AnimationFragment's contract allows: an activity that is the libGDX
 * Callbacks, gives the current user and can show the profile.
 */
public class AnimationHostActivity extends AppCompatActivity implements AndroidFragmentApplication.Callbacks,
        UserProvider, MimeUi {

    /**
     * Static, so tests can set it before the activity exists; it carries over between tests until
     * reassigned.
     */
    static User sUser;
    /**
     * Raised by one on each showProfile call.
     */
    int mProfileShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        // The frame needs an id for the fragment transaction below to add into it.
        frame.setId(android.R.id.custom);
        setContentView(frame);
        // commitNow attaches the fragment before onCreate returns, so getAnimationFragment finds
        // it right after setup.
        getSupportFragmentManager().beginTransaction().add(android.R.id.custom, new AnimationFragment(), "animation").commitNow();
    }

    AnimationFragment getAnimationFragment() {
        // The lookup uses the same "animation" tag as onCreate and gives null before the activity
        // is created.
        return (AnimationFragment) getSupportFragmentManager().findFragmentByTag("animation");
    }

    @Override
    public User getCurrentUser() {
        return sUser;
    }

    @Override
    public void showChat(User user) {
    }

    @Override
    public void showProfile() {
        mProfileShown++;
    }

    @Override
    public void showFriends() {
    }

    @Override
    public void exit() {
    }
}
