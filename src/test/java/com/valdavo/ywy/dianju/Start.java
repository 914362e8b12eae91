/*
 * A Robolectric harness that plays the caller of one activity. It finds the activity by name among
 * the app's declared activities, fills the intent from system properties, grants storage and
 * camera permission and builds the activity through its start-up lifecycle. It then fires surface
 * callbacks that the emulation never fires itself and lets the main looper run. Finally it prints
 * the visible texts and any toasts, and writes a PNG of the window.
 */
package com.valdavo.ywy.dianju;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: does the calling app's part. It opens the screen named by -Dscreen with a string extra
 * for each -Dextra.NAME=VALUE, as a user who grants what the screen asks for, prints the texts it
 * shows and saves a screenshot as target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        String screen = System.getProperty("screen", "JDEditActivity");
        Intent intent = null;
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities)
        {
            // Matches either the full class name or its simple-name suffix; when several match,
            // the last one listed wins.
            if (info.name.equals(screen) || info.name.endsWith("." + screen))
            {
                intent = new Intent().setClassName(app, info.name);
            }
        }
        if (intent == null)
        {
            throw new IllegalArgumentException("no screen " + screen);
        }
        // Example: -Dextra.filepath=/a.pdf becomes the string extra filepath = /a.pdf, since
        // substring(6) drops the "extra." prefix.
        for (String name : System.getProperties().stringPropertyNames())
        {
            if (name.startsWith("extra."))
            {
                intent.putExtra(name.substring(6), System.getProperty(name));
            }
        }
        // Granted before the build, so permission checks made in onCreate already see them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the window's views exist
        // afterwards.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        startSurfaces(root);
        // Runs the tasks that fall due within two seconds of emulated time, such as delayed work
        // the screen posts after it shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("== " + screen + (activity.getActionBar() != null ? " — " + activity.getActionBar().getTitle() : ""));
        printTexts(root);
        for (Toast toast : shadowOf(app).getShownToasts())
        {
            // The shadow keeps the toast text in a private field, which is read here by
            // reflection.
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        // Needs a laid-out root, because a zero width or height makes createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png"))
        {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/" + screen + ".png");
    }

    /** A preview surface is created as the phone would once the window shows. */
    private static void startSurfaces(View view)
    {
        if (view instanceof SurfaceView)
        {
            // Robolectric never creates the surface itself, so each registered callback is told
            // directly, with the view's own holder.
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())
            {
                callback.surfaceCreated(((SurfaceView) view).getHolder());
            }
        }
        // Depth-first walk; the loop body runs only when the view is a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            startSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void printTexts(View view)
    {
        // isShown skips views hidden themselves or under a hidden parent, and empty texts are
        // skipped as well.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
        {
            System.out.println(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
