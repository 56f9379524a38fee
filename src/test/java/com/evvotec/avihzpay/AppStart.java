/*
 * Walks through the app's screens in a Robolectric run. After the local API server starts, the
 * test resolves the launcher activity from the manifest. It then repeatedly builds the current
 * activity, saves its window as a numbered PNG, lets the main looper run three simulated seconds
 * and follows whatever activity was started next, ending when none was. The server is stopped in
 * finally, even when a step fails.
 */
package com.evvotec.avihzpay;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import apistub.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would (README: the start command): the API stand-in starts, the
 * manifest's launcher activity opens, and each screen it reaches is drawn to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // As on a device, Retrofit then calls back on the main thread.
        System.setProperty("java.vm.name", "Dalvik");
        ApiServer server = new ApiServer().start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
            assertNotNull("the manifest names no launcher activity", launcher);
            // resolveActivity only names the class; setting it makes the intent explicit, so
            // getComponent works inside the loop.
            intent.setClassName(app, launcher.activityInfo.name);
            File screens = new File("target/screens");
            screens.mkdirs();
            for (int screen = 1; intent != null; screen++) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                // Files are numbered in visit order: a second screen of LoginActivity, for
                // example, becomes 2-LoginActivity.png.
                File png = new File(screens, screen + "-" + type.getSimpleName() + ".png");
                save(activity.getWindow().getDecorView(), png);
                System.out.println("screen " + screen + ": " + type.getSimpleName() + " -> " + png);
                // Runs the main-looper tasks due within three seconds, so delayed starts and
                // Retrofit callbacks can launch the next screen. getNextStartedActivity then takes
                // that intent off the queue.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                intent = shadowOf(app).getNextStartedActivity();
            }
        } finally {
            server.stop();
        }
    }

    private static void save(View view, File png) throws Exception {
        // Uses the view's size after setup; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
