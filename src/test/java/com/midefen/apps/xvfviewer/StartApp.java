/*
 * Runs the app under Robolectric instead of checking it. start() redirects external storage to a
 * chosen folder, grants the permission, builds XvfActivity from a launcher intent and drains the
 * main looper. It then draws the decor view into a PNG and walks it with texts() to print every
 * visible text. The printout adds the toasts and the first activity the start launched.
 */
package com.midefen.apps.xvfviewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

// The app's start, not a test (README): mvn test -Dtest=StartApp -Dstorage=DIR
// Launches XvfActivity from the launcher, as Android does, with DIR as the device's storage and the
// storage permission granted, writes target/xvf-start.png of the screen and prints the texts shown.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Walks the views depth first and appends one line for each visible text. A view that is not
     * VISIBLE hides its whole subtree, because the return comes before the recursion. An EditText
     * prints its hint in brackets even when it is empty, while other empty TextViews are skipped.
     */
    static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) out.append("[").append(((EditText) v).getHint()).append("] ").append(((EditText) v).getText()).append("\n");
        else if (v instanceof TextView && ((TextView) v).length() > 0) out.append(((TextView) v).getText()).append("\n");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void start() throws Exception {
        // Without -Dstorage the folder is target/storage under the working directory; it is made
        // absolute so the printed path is unambiguous.
        File storage = new File(System.getProperty("storage", "target/storage")).getAbsoluteFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the activity is built, so the startup code already sees
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // the user taps Allow
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, XvfActivity.class);
        Activity main = Robolectric.buildActivity(XvfActivity.class, launch).setup().get();
        // Runs any work posted during startup, such as toasts or delayed UI updates, before the
        // screen is captured.
        ShadowLooper.idleMainLooper();
        View screen = main.getWindow().getDecorView();
        // This relies on setup() having laid out the window; a zero width or height would make
        // createBitmap throw.
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        File out = new File("target/xvf-start.png").getAbsoluteFile();
        try (FileOutputStream f = new FileOutputStream(out)) {
            // The quality argument has no effect for PNG, which is lossless.
            png.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        StringBuilder shown = new StringBuilder();
        texts(screen, shown);
        // Toasts without a view are skipped, since texts() needs a view to read from.
        for (Toast t : shadowOf(app).getShownToasts())
            if (t.getView() != null) texts(t.getView(), shown.append("(toast) "));
        // getNextStartedActivity returns one pending intent, so at most one started activity is
        // printed.
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) shown.append("(started) ").append(next.getComponent().getShortClassName()).append("\n");
        System.out.println("\n" + main.getTitle() + ", storage " + storage + ":\n" + shown + "screen: " + out);
    }
}
