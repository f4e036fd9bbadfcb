/*
 * Stand-in for libGDX's Android backend class com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
 * (the backend needs EGL and Android native libraries, which a JVM host lacks). Only the fields the app sets.
 */
package com.badlogic.gdx.backends.android;

/**
 * Settings for the GL surface. The stand-in has no surface, so the values are only kept.
 */
public class AndroidApplicationConfiguration {

    /** Bits per colour channel of the surface. */
    public int r = 8, g = 8, b = 8, a = 0;

    /** Whether the API 18 GLSurfaceView variant would be used. */
    public boolean useGLSurfaceView20API18 = false;
}
