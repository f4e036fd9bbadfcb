/*
 * Stand-in for libGDX's Android backend class com.badlogic.gdx.backends.android.AndroidFragmentApplication
 * (the backend needs EGL and Android native libraries, which a JVM host lacks). Only the members the app uses.
 */
package com.badlogic.gdx.backends.android;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.utils.GdxNativesLoader;

/**
 * A fragment that runs an ApplicationListener. In place of the GL thread, {@link AndroidGraphics}
 * calls create() once and then render() once per frame on the main looper while the fragment is
 * resumed.
 */
public class AndroidFragmentApplication extends Fragment {

    /**
     * The activity (or parent fragment) that hosts the fragment must implement this.
     */
    public interface Callbacks {
        void exit();
    }

    /** Handler of the main looper, set by initializeForView. */
    public Handler handler;
    protected AndroidGraphics graphics;
    private ApplicationListener mListener;

    @Override
    public void onAttach(Context context) {
        if (!(context instanceof Callbacks) && !(getParentFragment() instanceof Callbacks)) {
            throw new RuntimeException("Missing AndroidFragmentApplication.Callbacks. Please implement "
                    + "AndroidFragmentApplication.Callbacks on the parent activity, fragment or navigation drawer.");
        }
        super.onAttach(context);
    }

    /**
     * Installs Gdx.app, files, graphics, audio and gl for the listener and returns the view that
     * stands for the GL surface. Frames start when the fragment resumes. libGDX's native helpers
     * (matrices, buffers, pixmaps) load from the gdx-platform desktop natives on the class path.
     */
    public View initializeForView(ApplicationListener listener, AndroidApplicationConfiguration config) {
        // The config is never read, whereas libGDX's fragment uses it to set up the GL surface,
        // input and audio; rendering follows AndroidGraphics' own fixed settings.
        GdxNativesLoader.load();
        mListener = listener;
        handler = new Handler();
        graphics = new AndroidGraphics(getActivity(), listener, handler);
        return graphics.getView();
    }

    public ApplicationListener getApplicationListener() {
        return mListener;
    }

    public void runOnUiThread(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (graphics != null) {
            graphics.onResume();
        }
    }

    @Override
    public void onPause() {
        if (graphics != null) {
            graphics.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (graphics != null) {
            graphics.onDestroy();
        }
        super.onDestroy();
    }
}
