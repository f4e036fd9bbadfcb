/*
 * Runs the app once on a Robolectric device and saves its final screen as a PNG. The replacement
 * server is started first and is stopped in a finally block, even when a step fails. The loop
 * follows the chain of started activities from the launcher entry, so the captured screen is that
 * of the last activity started. The device size comes from the class's qualifiers.
 */
package com.mideno.mideno;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.mideno.stubs.server.MideNoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: `mvn -B test -Dtest=StartApp`. It starts the replacement server, which points
 * the app's settings at itself, opens the app from its launcher entry on the Robolectric device,
 * starts each activity the app asks for, and saves a PNG of the screen it ends up showing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MideNoServer server = MideNoServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The package manager gives the launcher activity's intent, the same one a home screen
            // would fire.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = null;
            // The device's part: start the launcher activity, then each activity it starts in turn.
            while (intent != null) {
                // The activity class is loaded by the name in the intent, and setup takes it
                // through create, start and resume.
                activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                // Idling the main looper runs posted work, so an activity started from a handler
                // is recorded before the next check.
                shadowOf(Looper.getMainLooper()).idle();
                // Each call takes the next recorded start; null ends the loop, leaving activity as
                // the last one built.
                intent = shadowOf(app).getNextStartedActivity();
            }
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which follows the qualifiers on the
            // class.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so under Maven the picture lands in
            // the build folder.
            File file = new File("target", "screen.png").getAbsoluteFile();
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen of " + activity.getClass().getSimpleName() + " saved to " + file);
        } finally {
            server.stop();
        }
    }
}
