package com.midefen.apps.xvf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.WindowOnBackInvokedDispatcher;

import androidx.preference.PreferenceManager;

import com.midefen.apps.xvfviewer.XvfActivity;
import com.midefen.apps.xvfviewer.XvfPreferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

// What the tests share: the device's storage with real files, the settings, waiting for the app's threads
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTestCase.NullTextToast.class)
public abstract class AppTestCase {
    protected Application app;
    protected SharedPreferences prefs;
    protected File sd;

    // A device's Toast.makeText takes null text, which Foto gives it
    @Implements(Toast.class)
    public static class NullTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Null text becomes "", which the shadow accepts.
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants storage access up front, so no test meets a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // as on a device, the app's external files lie under the storage's Android folder
        sd = new File(app.getExternalFilesDir(null).getAbsolutePath().replaceAll("/Android/.*", ""));
        // Environment.getExternalStorageDirectory then returns sd, so the app and the tests see
        // the same folders.
        ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
        Envirs.newEnvirs(new File(sd, "fotoshp"));
        // the manifest's android:enableOnBackInvokedCallback, which Robolectric does not read
        for (Class<?> c : new Class<?>[] {XvfActivity.class, Foto.class}) {
            ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, c), 0);
            // Without this flag the window has no OnBackInvokedDispatcher of its own, and back()
            // would find no callback.
            info.privateFlags |= ActivityInfo.PRIVATE_FLAG_ENABLE_ON_BACK_INVOKED_CALLBACK;
            shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        }
        // Thumbs keeps these in static fields, which outlive a single test. Each test starts with
        // an empty list at position 0, ascending, not sorted by date.
        Thumbs.files = new ArrayList<>();
        Thumbs.position = 0;
        Thumbs.showallinfolder = "";
        Thumbs.ascending = 1;
        Thumbs.SortByDate = false;
    }

    // Settings as the app keeps them
    protected void setting(String key, Object value) {
        SharedPreferences.Editor e = prefs.edit();
        // Only Boolean, Long and String are handled. Any other type, such as an Integer, fails the
        // cast to String.
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else e.putString(key, (String) value);
        // commit, not apply, so the value is on disk before an activity reads it.
        e.commit();
    }

    // Image folders, all chosen, as Tools > Image folders saves them
    protected void imageFolders(File... dirs) {
        // One absolute path per line, e.g. "/sd/Docs\n/sd/Pics".
        String all = Arrays.stream(dirs).map(File::getAbsolutePath).collect(Collectors.joining("\n"));
        setting("PHOTO_DIR", all);
        setting("PHOTO_DIR_ALL", all);
    }

    // The main screen, started from the launcher
    protected static XvfActivity main() {
        return start(XvfActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    // Tools, from the main screen
    protected static XvfPreferences tools() {
        XvfActivity main = main();
        main.findViewById(com.midefen.apps.xvfviewer.R.id.mytoo).performClick();
        return next(main, XvfPreferences.class);
    }

    protected static File folder(File parent, String name) {
        File f = new File(parent, name);
        f.mkdirs();
        return f;
    }

    protected static File text(File f, String... lines) throws IOException {
        f.getParentFile().mkdirs();
        // UTF-8 with a line separator after each line, so lines() reads the same lines back.
        try (PrintWriter out = new PrintWriter(f, "UTF-8")) {
            for (String l : lines) out.println(l);
        }
        return f;
    }

    // A real JPEG of w x h pixels of noise (noise keeps it large on disk)
    protected static File jpeg(File f, int w, int h) throws IOException {
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The seed comes from the size, so the same w and h always give the same bytes. For 40 x
        // 30 the seed is 1270.
        Random r = new Random(w * 31L + h);
        int[] px = new int[w * h];
        // Alpha is always 0xff, so every pixel is opaque and random in colour.
        for (int i = 0; i < px.length; i++) px[i] = 0xff000000 | r.nextInt(0x1000000);
        b.setPixels(px, 0, w, 0, 0, w, h);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    protected static List<String> lines(File f) {
        try {
            return Files.readAllLines(f.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // The file that a shared content uri hands to the receiving app (FileProvider), as bytes
    protected static byte[] shared(Object uri) {
        // Reads through the ContentResolver as the receiving app would, so the uri must resolve
        // through the app's provider.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream((Uri) uri)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected static byte[] bytes(String file) {
        try {
            return Files.readAllBytes(new File(file).toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Runs the main looper, its clock 20 ms a step, until the app's background threads have posted what is expected
    protected static void waitFor(BooleanSupplier done) {
        // The 20 s limit is wall-clock time, because the background threads run on real time, not
        // on the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Advances the looper's clock, so delayed posts become due. The sleep then gives the
            // background threads real time to run.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // The texts of SearchOut's toasts, oldest first (plain toasts: ShadowToast.showedToast)
    protected static List<String> toasts() {
        List<String> out = new ArrayList<>();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            View v = t.getView();
            // Toasts without a custom view are left out.
            if (v != null) out.add(((TextView) v.findViewById(R.id.textview)).getText().toString());
        }
        return out;
    }

    protected static String lastToast() {
        List<String> t = toasts();
        // "" when no toast was shown, so an assertEquals reports the texts instead of throwing on
        // the index.
        return t.isEmpty() ? "" : t.get(t.size() - 1);
    }

    // Clicks the preference with that key in the list of a settings screen
    @SuppressWarnings("deprecation")
    protected static void click(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
                list.performItemClick(null, i, i);
                return;
            }
        fail("no preference " + key);
    }

    // Picks dir in the FileChooser folder picker that from started: taps Up, then folders, then Choose
    protected static void pick(Activity from, File dir) {
        // The same request intent goes back with the result. Robolectric matches it to the request
        // code that onActivityResult receives.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        FileChooser chooser = start(FileChooser.class, request);
        browse(chooser, dir);
        chooser.findViewById(R.id.choose).performClick();
        shadowOf(from).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    // Goes up from the FileChooser's folder and down into dir, as a user taps
    protected static void browse(FileChooser chooser, File dir) {
        // The chooser lists its first folder in the background, and basedir is set only then.
        waitFor(() -> !chooser.pop.isRunning && chooser.basedir != null);
        String path = dir.getAbsolutePath();
        // The trailing "/" keeps /sd/Docs2 from counting as inside /sd/Docs.
        while (!(path + "/").startsWith(chooser.basedir.getAbsolutePath() + "/")) {
            // Taken before the click, because the click changes basedir.
            File up = chooser.basedir.getParentFile();
            chooser.findViewById(R.id.up).performClick();
            waitFor(() -> shown(chooser, up.getAbsolutePath()));
        }
        while (!path.equals(chooser.basedir.getAbsolutePath())) {
            // The next name below basedir. With basedir /sd and path /sd/Docs/A_dir, this is
            // "Docs".
            String name = path.substring(chooser.basedir.getAbsolutePath().length() + 1).split("/")[0];
            File to = new File(chooser.basedir, name);
            ListView list = chooser.findViewById(R.id.fileitem);
            int i = 0;
            while (!name.equals(list.getAdapter().getItem(i))) i++;
            list.performItemClick(null, i, i);
            waitFor(() -> shown(chooser, to.getAbsolutePath()));
        }
    }

    // The text that a TextView of the activity shows
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // The FileChooser lists the folder path
    protected static boolean shown(FileChooser chooser, String path) {
        // The title is the path followed by " (" and the counts, as in "/sd/Docs (3/5)". The " ("
        // keeps /sd/Doc from matching /sd/Docs.
        return !chooser.pop.isRunning && text(chooser, R.id.dirname).startsWith(path + " (");
    }

    // The options of the latest SearchOut.optionsDialog menu
    protected static List<String> options() {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.options);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getItem(i).toString());
        return out;
    }

    // Taps an option of the latest menu
    protected static void choose(String option) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.options);
        int i = options().indexOf(option);
        if (i < 0) fail("no option " + option + " in " + options());
        // Passes a row view built by the adapter, as a real tap does.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    // The text field of the latest dialog
    protected static EditText field() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
    }

    protected static <V extends View> V find(View v, Class<V> cls) {
        // Depth first; returns the first match, or null when the tree has none.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V f = find(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) return f;
            }
        return null;
    }

    // A back gesture: Android hands it to the top OnBackInvokedCallback of the window
    protected static void back(Activity a) {
        ((WindowOnBackInvokedDispatcher) a.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher())
                .getTopCallback().onBackInvoked();
        // Runs what the callback posted, such as a dialog or finish().
        ShadowLooper.idleMainLooper();
    }

    // Taps OK (the positive button) of the latest dialog
    protected static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dismissal and whatever the click posted.
        ShadowLooper.idleMainLooper();
    }

    // Searches words from the main screen; the grid of the matches, once it shows them
    protected static Thumbs grid(String words) {
        XvfActivity main = main();
        ((EditText) main.findViewById(com.midefen.apps.xvfviewer.R.id.editText1)).setText(words);
        main.findViewById(com.midefen.apps.xvfviewer.R.id.button_s).performClick();
        Thumbs thumbs = next(main, Thumbs.class);
        // Done once every file found has a drawn thumbnail. Only cells that are laid out count, so
        // a result larger than the grid never gets there.
        waitFor(() -> cells(thumbs) == Thumbs.files.size());
        return thumbs;
    }

    protected static GridView gridview(Thumbs t) {
        return t.findViewById(R.id.gridview);
    }

    // Cells that show a thumbnail
    protected static int cells(Thumbs t) {
        int n = 0;
        for (int i = 0; i < gridview(t).getChildCount(); i++)
            if (((ImageView) gridview(t).getChildAt(i).findViewById(R.id.img)).getDrawable() != null) n++;
        return n;
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    // The activity that a started one asked for, started the way Android starts it
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        // Fails when nothing was started, or when a different activity was.
        if (i == null || i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName()))
            fail("expected " + cls.getSimpleName() + ", got " + i);
        // The new activity gets the very intent that was sent, extras included.
        return start(cls, i);
    }
}
