/*
 * Drives the Foto image viewer on three JPEGs of different widths, so the width of the bitmap
 * shown tells which image is on screen. A busq file lists the three names in order, and most tests
 * search "trip" from the main screen and tap a cell of the grid to reach Foto. The tests step
 * through images with keys, taps and swipes, and they read zoom and pan from the view's image
 * matrix. They also drive the long-press menu, the slideshow and panorama timers by advancing the
 * main looper's clock, trash classifying, and opening images that another app sends.
 */
package com.midefen.apps.xvf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class FotoTest extends AppTestCase {
    File pics;
    /**
     * Absolute paths of the three photos, in the order the busq file lists them.
     */
    String a, b, c;

    @Before
    public void photos() throws Exception {
        pics = folder(sd, "Pictures");
        // The widths 40, 30 and 50 differ, so shownWidth can tell the three images apart.
        a = jpeg(new File(pics, "trip_a.jpg"), 40, 30).getAbsolutePath();
        b = jpeg(new File(pics, "trip_b.jpg"), 30, 40).getAbsolutePath();
        c = jpeg(new File(pics, "trip_c.jpg"), 50, 20).getAbsolutePath();
        // The file at FName.busqfile for pics lists a, b and c, and the search for trip gives
        // Thumbs.files in that order.
        text(FName.busqfile(pics), "trip_a.jpg", "trip_b.jpg", "trip_c.jpg");
        imageFolders(pics);
    }

    // Taps a thumbnail of the grid of "trip"
    Foto open(int i) {
        Thumbs t = grid("trip");
        // Positions in the grid follow Thumbs.files, so 0 is trip_a, 1 is trip_b and 2 is trip_c.
        gridview(t).performItemClick(gridview(t).getChildAt(i), i, i);
        return next(t, Foto.class);
    }

    static TouchImageView image(Foto f) {
        return f.findViewById(R.id.foto);
    }

    static int shownWidth(Foto f) {
        // The width of the decoded bitmap, not of the view, so it names the image shown whatever
        // the zoom.
        return ((BitmapDrawable) image(f).getDrawable()).getBitmap().getWidth();
    }

    // A finger down at x0, moved to x1 and lifted after ms
    static void touch(Foto f, float x0, float x1, long ms) {
        // All events of one gesture share the down time t, and their event times are t, t + 50 and
        // t + ms.
        long t = SystemClock.uptimeMillis();
        TouchImageView v = image(f);
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // With equal x0 and x1 there is no move, so the gesture is a tap, or a hold when ms is
        // long.
        if (x1 != x0) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y, 0));
        // The clock moves on by ms between down and up, so 100 ms counts as a tap and 1000 ms as a
        // hold.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x1, y, 0));
    }

    static void touch(Foto f, float x0, float x1) {
        touch(f, x0, x1, 100);
    }

    @Test
    public void showsAndStepsThroughTheImages() {
        Foto f = open(1);
        assertEquals(b, Foto.filename);
        // The bitmap shows only after the app's threads post it, so the test waits for the width
        // of trip_b.
        waitFor(() -> shownWidth(f) == 30);
        // VOLUME_DOWN steps forward, from b to c.
        f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(c, Foto.filename);
        waitFor(() -> shownWidth(f) == 50);
        // A tap near the right edge steps forward and wraps from the last image, c, to the first,
        // a.
        touch(f, image(f).getWidth() * 0.95f, image(f).getWidth() * 0.95f);
        assertEquals(a, Foto.filename);
        new File(c).delete();
        // c is deleted first, so the tap near the left edge steps back from a, wraps to c, and
        // shows the filemissing drawable.
        touch(f, image(f).getWidth() * 0.05f, image(f).getWidth() * 0.05f);
        assertEquals(c, Foto.filename);
        int missing = BitmapFactory.decodeResource(app.getResources(), R.drawable.filemissing).getWidth();
        waitFor(() -> shownWidth(f) == missing);
        // A swipe to the right steps back, from c to b.
        touch(f, image(f).getWidth() * 0.2f, image(f).getWidth() * 0.8f);
        assertEquals(b, Foto.filename);
        // VOLUME_UP steps back, from b to a.
        f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(a, Foto.filename);
        waitFor(() -> shownWidth(f) == 40);
    }

    static float[] matrix(Foto f) {
        float[] m = new float[9];
        // Index 0 of a Matrix is the x scale and index 2 is the x translation.
        image(f).getImageMatrix().getValues(m);
        return m;
    }

    @Test
    public void tapInTheMiddleZoomsDragPansTapFitsAgainAndHoldingShowsTheMenu() {
        Foto f = open(0);
        TouchImageView v = image(f);
        float mid = v.getWidth() / 2f;
        touch(f, mid, mid);
        // A tap in the middle zooms to 1.5 times the fitted scale, and the matrix scale becomes
        // base scale x 1.5.
        assertEquals(1.5f, v.getScale(), 0.001f);
        assertEquals(v.getBaseScale() * 1.5f, matrix(f)[0], 0.001f);
        float x = matrix(f)[2];
        touch(f, mid, mid + 40);
        assertEquals(a, Foto.filename);
        // While zoomed, a 40 px drag moves the image 40 px and does not change the image shown.
        assertEquals(x + 40, matrix(f)[2], 0.001f);
        touch(f, mid, mid);
        assertEquals(1f, v.getScale(), 0.001f);
        // Another tap in the middle fits the image again.
        assertEquals(v.getBaseScale(), matrix(f)[0], 0.001f);
        touch(f, mid, mid, 1000);
        assertTrue(options().contains("Rename..."));
        // A 1000 ms hold opens the menu and leaves the zoom alone.
        assertEquals(1f, v.getScale(), 0.001f);
    }

    @Test
    public void menuCopiesRenamesMovesAndDeletes() throws Exception {
        File dest = folder(sd, "Best");
        Foto f = open(0);
        f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The MENU key opens the same options menu as a long press.
        assertEquals(Arrays.asList("Copy...", "Rename...", "Move...", "Delete", "EXIF", "Share...", "All in folder", "Slideshow",
                "Toggle fling", "Speed"), options());
        choose("Copy...");
        pick(f, dest);
        assertTrue(new File(dest, "trip_a.jpg").exists() && new File(a).exists());
        image(f).performLongClick();
        choose("Rename...");
        field().setText("sunset");
        ok();
        // The rename keeps .jpg, and it reaches Thumbs.files only after the app's threads run.
        waitFor(() -> Thumbs.files.get(0).equals(pics + "/sunset.jpg"));
        assertFalse(new File(a).exists());
        image(f).performLongClick();
        choose("Move...");
        pick(f, dest);
        // Move updates the path in Thumbs.files as well as moving the file.
        assertEquals(dest + "/sunset.jpg", Thumbs.files.get(0));
        assertTrue(new File(dest, "sunset.jpg").exists());
        image(f).performLongClick();
        choose("Delete");
        ok();
        assertFalse(new File(dest, "sunset.jpg").exists());
        assertEquals(Arrays.asList(b, c), Thumbs.files);
        // Deleting the first image takes it out of the list and shows the next one, b.
        assertEquals(b, Foto.filename);
    }

    @Test
    public void menuShowsExifSharesAndShowsAllInFolder() {
        Foto f = open(1);
        image(f).performLongClick();
        choose("EXIF");
        // The size is the file length divided by 1024 and rounded down, so a file of 2047 bytes
        // shows as 1 KB.
        assertEquals("trip_b.jpg\n\n30 x 40\n" + new File(b).length() / 1024 + " KB", lastToast());
        image(f).performLongClick();
        choose("Share...");
        Intent send = shadowOf(f).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(bytes(b), shared(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        image(f).performLongClick();
        choose("All in folder");
        assertTrue(f.isFinishing());
        // All in folder finishes Foto and leaves the image's folder in Thumbs.showallinfolder.
        assertEquals(pics.getAbsolutePath(), Thumbs.showallinfolder);
    }

    @Test
    public void slideshowStepsOnATimerAtTheChosenSpeedUntilTapped() {
        Thumbs t = grid("trip");
        // The sldsh button starts the slideshow on the first image.
        t.findViewById(R.id.sldsh).performClick();
        Foto f = next(t, Foto.class);
        assertEquals(a, Foto.filename);
        // Within 7.5 s of looper time, the default speed moves on one image.
        ShadowLooper.idleMainLooper(7500, TimeUnit.MILLISECONDS);
        assertEquals(b, Foto.filename);
        image(f).performLongClick();
        SeekBar speed = f.findViewById(R.id.newseekbar);
        // While the slideshow runs, a long press shows the speed bar.
        assertEquals(View.VISIBLE, speed.getVisibility());
        speed.setProgress(18);
        ShadowLooper.idleMainLooper(7500, TimeUnit.MILLISECONDS);
        assertEquals(c, Foto.filename);
        // At progress 18, c follows within 7.5 s and a within 3 s more.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(a, Foto.filename);
        image(f).performLongClick();
        f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // While the slideshow runs, the menu offers to stop it.
        assertTrue(options().contains("Stop slideshow"));
        touch(f, 100, 100);
        assertEquals("Animation stopped.", lastToast());
        ShadowLooper.idleMainLooper(10000, TimeUnit.MILLISECONDS);
        // After the tap stops the slideshow, 10 s of looper time leave a on screen.
        assertEquals(a, Foto.filename);
    }

    @Test
    public void panoramaAnimationPansUntilStopped() throws Exception {
        // trip_a is rewritten as a wide 1000 x 300 image, so the panorama has room to pan.
        jpeg(new File(a), 1000, 300);
        Foto f = open(0);
        f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        choose("Panorama animation");
        TouchImageView v = image(f);
        // The panorama starts at the base scale times the crop scale.
        assertEquals(v.getBaseScale() * v.getCropScale(), matrix(f)[0], 0.001f);
        float x = matrix(f)[2];
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // After 1 s the x translation has dropped by more than 100 px, so the image has moved
        // left.
        assertTrue(matrix(f)[2] < x - 100);
        f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        choose("Stop panorama animation");
        // 100 ms lets any step that is already posted run before the stopped position is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        float stopped = matrix(f)[2];
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(stopped, matrix(f)[2], 0.001f);
        f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        choose("Slideshow");
        // Choosing Slideshow after the panorama moves on to b at once.
        assertEquals(b, Foto.filename);
    }

    @Test
    public void deletingAnImageBeforeAVideoShowsTheNextImage() throws Exception {
        // The video is only text with an mp4 name, and the busq file puts it between a and b.
        text(new File(pics, "trip_av.mp4"), "video");
        text(FName.busqfile(pics), "trip_a.jpg", "trip_av.mp4", "trip_b.jpg");
        Foto f = open(0);
        image(f).performLongClick();
        choose("Delete");
        ok();
        assertEquals(b, Foto.filename);
        // Deleting a skips the video and shows b, and Foto stays open.
        assertFalse(f.isFinishing());
    }

    @Test
    public void trashClassifyMarksAndBackDeletesTheMarked() {
        Thumbs t = grid("trip");
        // The trash button on the grid opens Foto in classify mode.
        t.findViewById(R.id.trash).performClick();
        gridview(t).performItemClick(gridview(t).getChildAt(0), 0, 0);
        Foto f = next(t, Foto.class);
        assertEquals("1/3", text(f, R.id.count));
        View trash = f.findViewById(R.id.trash);
        trash.performClick();
        trash.performClick();
        trash.performClick();
        // Three trash taps leave the position at 1/3 and the count at 3.
        assertEquals("3", text(f, R.id.delcount));
        assertEquals("1/3", text(f, R.id.count));
        trash.performClick();
        assertEquals("2", text(f, R.id.delcount));
        // A fourth tap drops the count to 2 and moves on to 2/3.
        assertEquals("2/3", text(f, R.id.count));
        // The back gesture asks whether to delete, and OK deletes the marked files, b and c, keeps
        // a, and finishes Foto.
        back(f);
        ok();
        assertTrue(new File(a).exists());
        assertFalse(new File(b).exists() || new File(c).exists());
        assertEquals("2 files deleted.", lastToast());
        assertTrue(f.isFinishing());
    }

    @Test
    public void opensAnImageThatAnotherAppSends() throws Exception {
        File sent = jpeg(new File(sd, "Download/sent.jpg"), 60, 40);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(sent), "image/jpeg");
        // The manifest routes ACTION_VIEW of image/jpeg to Foto.
        assertEquals(Foto.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Foto f = start(Foto.class, view.setClass(app, Foto.class));
        // A file uri opens that file, and Foto.filename is its path.
        assertEquals(sent.getPath(), Foto.filename);
        assertEquals(60, shownWidth(f));
        // A content uri that the app's own provider gives for the same file also decodes to the 60
        // px wide image.
        Uri content = new SearchOut().getUriFromFile(app, app.getPackageName(), sent);
        Foto g = start(Foto.class, new Intent(Intent.ACTION_VIEW).setDataAndType(content, "image/jpeg").setClass(app, Foto.class));
        assertEquals(60, shownWidth(g));
        Foto none = start(Foto.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://other.app"), "image/jpeg").setClass(app, Foto.class));
        // A content uri of an authority the app cannot open gives this toast and finishes Foto.
        assertEquals("Image evaporated...?", lastToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void allInFolderOfASentThumbnailShowsItsPhotoFolder() throws Exception {
        // The sent image lies in a .thumb folder inside pics.
        File thumb = jpeg(new File(pics, ".thumb/gone.jpg"), 20, 20);
        Foto f = start(Foto.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(thumb), "image/jpeg").setClass(app, Foto.class));
        image(f).performLongClick();
        choose("All in folder");
        // All in folder hands over pics, the folder that holds .thumb, instead of the .thumb
        // folder itself.
        assertEquals(pics.getAbsolutePath(), shadowOf(f).getNextStartedActivity().getStringExtra("showallinfolder"));
    }
}
