/*
 * Robolectric tests of the main screen. Each test builds folders and index files under the test
 * storage root sd, stores settings, and starts XvfActivity through main(). It then checks the
 * summary in outt, the toasts, the next activity started, and whether the activity is finishing.
 */
package com.midefen.apps.xvfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import com.midefen.apps.xvf.AppTestCase;
import com.midefen.apps.xvf.FName;

import org.junit.Test;

import java.io.File;

public class MainScreenTest extends AppTestCase {

    @Test
    public void startShowsTheImageFoldersSummary() throws Exception {
        File pics = folder(sd, "Pictures");
        File trip = folder(pics, "trip"), home = folder(pics, "home");
        jpeg(new File(trip, "beach_x-240101.jpg"), 40, 30);
        text(FName.busqfile(trip), "beach_x-240101.jpg");
        text(FName.busqfile(home));
        // The trip index is dated 5 seconds after its folder, so it counts as current and no toast
        // is expected; anIndexOlderThanItsFolderIsOutdated dates it earlier to get the warning.
        FName.busqfile(trip).setLastModified(trip.lastModified() + 5000);
        imageFolders(trip, home);
        // The "1 images" in the expected summary comes from this stored count, not from the one
        // jpeg on disk.
        setting("numimages", 1L);
        XvfActivity main = main();
        // Folder names follow the summary line, one per line, in the order they were given to
        // imageFolders.
        assertEquals("1 images in 2 image folder(s):\n\ntrip\nhome", text(main, R.id.outt));
        assertTrue(toasts().isEmpty());
    }

    @Test
    public void firstStartWithoutAUsableFolderOpensTools() {
        // PHOTO_DIR names a folder that is never created, so startup has no usable folder and goes
        // straight to the Tools screen.
        setting("PHOTO_DIR", new File(sd, "gone").getAbsolutePath());
        XvfActivity main = main();
        next(main, XvfPreferences.class);
    }

    @Test
    public void anIndexOlderThanItsFolderIsOutdated() throws Exception {
        File trip = folder(folder(sd, "Pictures"), "trip");
        text(FName.busqfile(trip), "a.jpg");
        // The index is 60 seconds older than its folder, which is what triggers the outdated
        // warning toast.
        FName.busqfile(trip).setLastModified(trip.lastModified() - 60000);
        imageFolders(trip);
        main();
        assertEquals("Image index outdated!\nPlease rebuild (Tools)", lastToast());
    }

    @Test
    public void backTwiceExits() {
        XvfActivity main = main();
        // The first back press only toasts and leaves the activity running; the second one
        // finishes it.
        back(main);
        assertEquals("Tap again to exit", lastToast());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitIsRefusedWhileADecFolderIsMounted() {
        // A PHOTO_DIR whose name ends in .dec blocks exit from myext while that folder exists;
        // once it is deleted, the same click finishes the activity.
        File dec = folder(sd, "vault.dec");
        setting("PHOTO_DIR", dec.getAbsolutePath());
        XvfActivity main = main();
        main.findViewById(R.id.myext).performClick();
        assertEquals("\nCannot quit!\n\nUnmount encrypted volumes first.\n", lastToast());
        assertFalse(main.isFinishing());
        dec.delete();
        main.findViewById(R.id.myext).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void volumeKeysChangeTheTextSizeWhichIsKept() {
        XvfActivity main = main();
        // Two volume-down presses bring the text size to 28 px; the fresh main() after exiting
        // shows the same size, so the size was stored.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(28f, ((TextView) main.findViewById(R.id.outt)).getTextSize(), 0.01f);
        main.findViewById(R.id.myext).performClick();
        assertEquals(28f, ((TextView) main().findViewById(R.id.outt)).getTextSize(), 0.01f);
    }
}
