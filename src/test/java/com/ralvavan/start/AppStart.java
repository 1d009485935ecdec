/*
 * Runs the whole app inside one Robolectric test. A backend serves port 8080 for the length of the
 * test. The start intent is resolved to an activity class and built through its lifecycle. The
 * main looper is then idled in 50 ms steps for a settle period, and each activity the app starts
 * meanwhile is built in turn, the newest one becoming the one shown. At the end, that activity's
 * view tree is printed as text and drawn into a PNG.
 */
package com.ralvavan.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.stub.backend.PublisherBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The program's start under Robolectric (see README): starts the stand-in backend on 127.0.0.1:8080 (the port of the
 * certificate asset), lets Robolectric create the manifest's Application, launches the MAIN/LAUNCHER activity, or a
 * VIEW intent for the deep link given as -Dstart.uri, follows the activities it starts, runs the main looper until the
 * app settles, then prints the activity shown with its visible texts and saves a PNG of its window under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Only activities started within this period are followed. It can be set with
     * -Dstart.settleMillis.
     */
    private static final long SETTLE_MILLIS = Long.getLong("start.settleMillis", 8000);

    @Test
    public void start() throws Exception {
        PublisherBackend backend = new PublisherBackend().start(8080);
        try {
            Context context = RuntimeEnvironment.getApplication();
            String uri = System.getProperty("start.uri", "");
            // Without start.uri the package's launcher intent is used. It may be null, and launch
            // answers null with no activity.
            Intent intent = uri.isEmpty()
                    ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            System.out.println("Application: " + context.getClass().getName());
            Activity shown = launch(context, intent);
            long end = System.currentTimeMillis() + SETTLE_MILLIS;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // Each started intent is taken off the application's queue once, and the shadow
                // does not build the activity, so launch has to.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) {
                    Activity started = launch(context, next);
                    // An intent that yields no activity leaves the previous activity as the one
                    // shown.
                    shown = started != null ? started : shown;
                }
                Thread.sleep(10);
            }
            // One last idle, so that work posted by the latest launch runs before the views are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            if (shown == null) {
                System.out.println("No activity is shown");
                return;
            }
            System.out.println("Activity shown: " + shown.getClass().getName());
            View root = shown.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("Visible texts:" + texts);
            saveScreenshot(root, new File("target/start.png"));
        } finally {
            backend.stop();
        }
    }

    private static Activity launch(Context context, Intent intent) {
        if (intent == null) {
            return null;
        }
        // An intent with an explicit component is used as it is. Otherwise the package manager
        // must resolve it, and a failed resolution is reported and answered with null.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (intent.getComponent() == null && info == null) {
            System.out.println("No activity answers " + intent);
            return null;
        }
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : info.activityInfo.name;
        try {
            Class<? extends Activity> activityClass = Class.forName(name).asSubclass(Activity.class);
            System.out.println("Starting " + name);
            // setup takes the activity through create, start, resume and becoming visible, so its
            // views exist when it is returned.
            return Robolectric.buildActivity(activityClass, intent).setup().get();
        } catch (ClassNotFoundException e) {
            System.out.println("Not found: " + name);
            return null;
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown is false if this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped, and each other text goes on its own indented line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static void saveScreenshot(View root, File file) throws Exception {
        // A window that has not been measured has width or height 0, so a 480 by 800 bitmap is
        // drawn instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target/ is created if missing.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
