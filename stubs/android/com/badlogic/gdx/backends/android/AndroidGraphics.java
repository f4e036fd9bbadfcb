/*
 * Stand-in for libGDX's Android backend class com.badlogic.gdx.backends.android.AndroidGraphics
 * (the backend needs EGL and Android native libraries, which a JVM host lacks). It also stands in for
 * the backend's AndroidApplication, AndroidFiles and AndroidAudio as far as core libGDX calls them.
 */
package com.badlogic.gdx.backends.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.GLVersion;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

/**
 * Holds the view that stands for the GL surface (it shows the last frame) and runs the listener's
 * frames on the main looper (create() and resize() on the first frame, then render() every
 * FRAME_MILLIS), with a surface as large as the display. Gdx.gl is AndroidGL20's software
 * stand-in. Gdx.files resolves external paths under Environment.getExternalStorageDirectory(); Gdx.audio gives Music and Sound that play nothing.
 */
public class AndroidGraphics implements InvocationHandler {

    /**
     * Frames run at a fixed 16 ms period on the main looper, rather than on a GL thread paced by
     * the display.
     */
    private static final long FRAME_MILLIS = 16;

    private final Context mContext;
    private final FrameLayout mView;
    private final ApplicationListener mListener;
    private final Handler mHandler;
    private final Application mApp;
    private final Graphics mGraphics;
    private final GL20 mGl;
    private final Audio mAudio;
    private final Files mFiles;

    private boolean mCreated, mRunning, mDisposed;
    private int mWidth, mHeight;
    private float mDeltaTime;
    private long mLastFrameTime;
    private long mFrameId;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                frame();
                mHandler.postDelayed(this, FRAME_MILLIS);
            }
        }
    };

    AndroidGraphics(Context context, ApplicationListener listener, Handler handler) {
        mContext = context;
        mView = new SurfaceStandIn(context);
        mListener = listener;
        mHandler = handler;
        mApp = proxy(Application.class);
        mGraphics = proxy(Graphics.class);
        mAudio = proxy(Audio.class);
        mFiles = new ExternalRootFiles();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mWidth = metrics.widthPixels;
        // The surface keeps the display's size, not the view's laid-out size, so resize() is
        // called once, on the first frame, and never again when the layout changes.
        mHeight = metrics.heightPixels;
        mGl = AndroidGL20.create(mWidth, mHeight);
        install();
    }

    public View getView() {
        return mView;
    }

    /**
     * The view that stands for the GL surface: it fills the space it is given, as a SurfaceView
     * does, and draws the last frame with the surface's bottom on its own bottom (GL counts rows
     * from the bottom).
     */
    private class SurfaceStandIn extends FrameLayout {

        SurfaceStandIn(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            int[] rgba = new int[mWidth * mHeight];
            ByteBuffer pixels = ByteBuffer.allocate(rgba.length * 4);
            mGl.glReadPixels(0, 0, mWidth, mHeight, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, pixels);
            pixels.asIntBuffer().get(rgba);
            int[] argb = new int[rgba.length];
            for (int y = 0; y < mHeight; y++) {
                for (int x = 0; x < mWidth; x++) {
                    int pixel = rgba[y * mWidth + x];
                    argb[(mHeight - 1 - y) * mWidth + x] = pixel >>> 8 | pixel << 24;
                }
            }
            canvas.drawBitmap(Bitmap.createBitmap(argb, mWidth, mHeight, Bitmap.Config.ARGB_8888),
                    0, getHeight() - mHeight, null);
        }
    }

    private void install() {
        Gdx.app = mApp;
        Gdx.graphics = mGraphics;
        Gdx.audio = mAudio;
        Gdx.files = mFiles;
        Gdx.gl = mGl;
        Gdx.gl20 = mGl;
        Gdx.gl30 = null;
    }

    void onResume() {
        install();
        if (!mRunning && !mDisposed) {
            mRunning = true;
            if (mCreated) {
                mListener.resume();
            }
            mLastFrameTime = SystemClock.uptimeMillis();
            mHandler.post(mFrame);
        }
    }

    void onPause() {
        if (mRunning) {
            mRunning = false;
            mHandler.removeCallbacks(mFrame);
            if (mCreated) {
                mListener.pause();
            }
        }
    }

    void onDestroy() {
        onPause();
        if (mCreated && !mDisposed) {
            mDisposed = true;
            install();
            mListener.dispose();
        }
    }

    private void frame() {
        long now = SystemClock.uptimeMillis();
        mDeltaTime = (now - mLastFrameTime) / 1000f;
        mLastFrameTime = now;
        if (!mCreated) {
            mCreated = true;
            mListener.create();
            mListener.resize(mWidth, mHeight);
        }
        mListener.render();
        mFrameId++;
    }

    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }

    /**
     * Answers Gdx.app, Gdx.graphics, Gdx.audio and the Music/Sound it makes, by method name.
     * What is not named here does nothing and returns zero, false or null.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "stand-in " + method.getDeclaringClass().getSimpleName();
            // Application
            case "getType":
                return method.getReturnType() == Graphics.GraphicsType.class
                        ? Graphics.GraphicsType.AndroidGL : Application.ApplicationType.Android;
            case "getApplicationListener":
                return mListener;
            case "getGraphics":
                return mGraphics;
            case "getAudio":
                return mAudio;
            case "getFiles":
                return mFiles;
            case "getVersion":
                return Build.VERSION.SDK_INT;
            case "log":
            case "error":
            case "debug":
                // Every message is printed to standard output whatever the log level, where the
                // Android backend writes to android.util.Log and filters by level.
                System.out.println(args[0] + ": " + args[1]);
                if (args.length > 2) {
                    ((Throwable) args[2]).printStackTrace();
                }
                return null;
            case "postRunnable":
                // The runnable goes straight to the main looper rather than being queued to run
                // just before the next render() as in the backend.
                mHandler.post((Runnable) args[0]);
                return null;
            // Graphics
            case "getWidth":
            case "getBackBufferWidth":
                return mWidth;
            case "getHeight":
            case "getBackBufferHeight":
                return mHeight;
            case "getDeltaTime":
            case "getRawDeltaTime":
                return mDeltaTime;
            case "getFrameId":
                return mFrameId;
            case "getFramesPerSecond":
                // The rate is fixed at 62 (1000 / 16), not measured.
                return (int) (1000 / FRAME_MILLIS);
            case "getGL20":
                return mGl;
            case "getGLVersion":
                return new GLVersion(Application.ApplicationType.Android, "OpenGL ES 2.0", "stand-in", "stand-in");
            case "getDensity":
            case "getBackBufferScale":
                // Density and pixels per inch are fixed at 1 and 160 whatever the display, where
                // the backend reads them from DisplayMetrics.
                return 1f;
            case "getPpiX":
            case "getPpiY":
                return 160f;
            case "getPpcX":
            case "getPpcY":
                return 160f / 2.54f;
            case "isContinuousRendering":
                return true;
            case "getBufferFormat":
                // A fixed format that ignores the configuration's r, g, b and a.
                return new Graphics.BufferFormat(8, 8, 8, 8, 16, 0, 0, false);
            // Audio
            case "newMusic":
                return proxy(Music.class);
            case "newSound":
                return proxy(Sound.class);
            default:
                return nothing(method);
        }
    }

    /** What a call that does nothing returns: zero, false or null, by the method's return type. */
    static Object nothing(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == long.class) {
            return 0L;
        } else if (type == float.class) {
            return 0f;
        }
        return null;
    }

    /**
     * External paths resolve under Environment.getExternalStorageDirectory(), local ones under the
     * app's files folder, internal and classpath ones on the class path.
     */
    private class ExternalRootFiles implements Files {

        @Override
        public FileHandle getFileHandle(String path, FileType type) {
            // Handles are plain core FileHandles, so internal paths are read from the working
            // directory or the class path, not from the APK's assets as the backend's
            // AndroidFileHandle does.
            return new FileHandle(path, type) {
            };
        }

        @Override
        public FileHandle classpath(String path) {
            return getFileHandle(path, FileType.Classpath);
        }

        @Override
        public FileHandle internal(String path) {
            return getFileHandle(path, FileType.Internal);
        }

        @Override
        public FileHandle external(String path) {
            return getFileHandle(path, FileType.External);
        }

        @Override
        public FileHandle absolute(String path) {
            return getFileHandle(path, FileType.Absolute);
        }

        @Override
        public FileHandle local(String path) {
            return getFileHandle(path, FileType.Local);
        }

        @Override
        public String getExternalStoragePath() {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        }

        @Override
        public boolean isExternalStorageAvailable() {
            // Always true, where the backend checks Environment.getExternalStorageState().
            return true;
        }

        @Override
        public String getLocalStoragePath() {
            return mContext.getFilesDir().getAbsolutePath() + File.separator;
        }

        @Override
        public boolean isLocalStorageAvailable() {
            return true;
        }
    }
}
