/*
 * Robolectric tests that drive the Thumbs grid over three generated JPEGs in a Pictures folder.
 * They cover thumbnail caching, sorting, the long-press item menu, multi-select and batch delete.
 * The @Before method creates the images, writes the folder's index file and its place
 * descriptions, and registers the folder; each test then opens the grid for "trip" and acts
 * through clicks, long presses and dialog choices. Results are read from files on disk, the static
 * Thumbs.files list and Thumbs.position, the clipboard, the last toast and the intents the
 * activity starts.
 */
package com.midefen.apps.xvf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;

// Thumbs (a test class named after it would put "Thumbs" in the test folders, which Thumbs treats apart)
public class ImageGridTest extends AppTestCase {
    /**
     * Folder holding the test images, its index file, legendas.txt and any .thumb subfolder.
     */
    File pics;
    /**
     * Absolute paths kept as strings, so they compare directly with entries of Thumbs.files.
     */
    String praia, dunas, rio;

    @Before
    public void photos() throws Exception {
        pics = folder(sd, "Pictures");
        // Praia and Rio are 400x300 and Dunas is 300x400; the six-digit part of each name is a
        // date, and the sort test relies on 240101 > 230505 > 220707.
        praia = jpeg(new File(pics, "trip_Praia-240101-1.jpg"), 400, 300).getAbsolutePath();
        dunas = jpeg(new File(pics, "trip_Dunas-230505-1.jpg"), 300, 400).getAbsolutePath();
        rio = jpeg(new File(pics, "trip_Rio-220707-1.jpg"), 400, 300).getAbsolutePath();
        // The index lists Praia, Dunas, Rio in that order; deleteAsksAndLeavingReindexes later
        // checks that this file is rewritten.
        text(FName.busqfile(pics), FName.file(praia), FName.file(dunas), FName.file(rio));
        // Maps the place "Praia" to "Praia do Forte", which shows up in the EXIF toast and the GPS
        // GOTO caption.
        text(new File(pics, "legendas.txt"), "Praia;Praia do Forte");
        imageFolders(pics);
    }

    /**
     * Reads the bitmap width in cell i's R.id.img view, which tells a 150-pixel generated
     * thumbnail from the 7x7 file the tests write over it; the cast fails if that view holds any
     * drawable other than a BitmapDrawable.
     */
    static int thumbwidth(Thumbs t, int i) {
        return ((BitmapDrawable) ((ImageView) gridview(t).getChildAt(i).findViewById(R.id.img)).getDrawable()).getBitmap().getWidth();
    }

    /**
     * Calls the long-click listener directly, passing i as both position and id, which opens the
     * item menu that options() and choose() read; cell i must be laid out, or getChildAt returns
     * null.
     */
    static void longPress(Thumbs t, int i) {
        GridView g = gridview(t);
        g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(i), i, i);
    }

    /**
     * Throws NullPointerException if nothing has been put on the clipboard.
     */
    String clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void thumbnailsAreSavedAndReadBack() throws Exception {
        setting("createthumbs", true);
        Thumbs t = grid("trip");
        assertEquals(3, cells(t));
        File thumb = new File(pics, ".thumb/trip_Praia-240101-1.jpg");
        // Thumbnails appear on disk only after grid() returns, so the test polls for them.
        waitFor(() -> thumb.exists() && new File(pics, ".thumb/trip_Rio-220707-1.jpg").exists());
        // A 400-pixel-wide source yields a 150-pixel-wide thumbnail.
        assertEquals(150, thumbwidth(t, 0));
        // Overwriting the cached thumbnail with a 7x7 image shows, once the grid is reopened, that
        // the grid reads the .thumb file instead of rebuilding it.
        jpeg(thumb, 7, 7);
        Thumbs again = grid("trip");
        assertEquals(7, thumbwidth(again, 0));
    }

    @Test
    public void thumbnailsAreNotSavedWhenSetSo() {
        setting("createthumbs", false);
        grid("trip");
        assertFalse(new File(pics, ".thumb").exists());
    }

    @Test
    public void sortsByNameOrDateUpOrDown() {
        Thumbs t = grid("trip");
        t.findViewById(R.id.byupdown).performClick();
        // The first up/down click gives names descending: Rio, Praia, Dunas.
        assertEquals(Arrays.asList(rio, praia, dunas), Thumbs.files);
        t.findViewById(R.id.bydatename).performClick();
        // The date/name switch orders by the date part, newest first: 240101, 230505, 220707.
        assertEquals(Arrays.asList(praia, dunas, rio), Thumbs.files);
        t.findViewById(R.id.byupdown).performClick();
        // Up/down again reverses that to oldest first.
        assertEquals(Arrays.asList(rio, dunas, praia), Thumbs.files);
    }

    @Test
    public void tapAndSlideshowOpenFoto() {
        Thumbs t = grid("trip");
        // Tapping cell 1 (Dunas) opens Foto on that file.
        gridview(t).performItemClick(gridview(t).getChildAt(1), 1, 1);
        Foto foto = next(t, Foto.class);
        assertEquals(dunas, Foto.filename);
        assertFalse(foto.isFinishing());
        t.findViewById(R.id.sldsh).performClick();
        Intent show = shadowOf(t).getNextStartedActivity();
        // The slideshow button starts an activity with playslideshow set and resets
        // Thumbs.position to -1.
        assertTrue(show.getBooleanExtra("playslideshow", false));
        assertEquals(-1, Thumbs.position);
    }

    @Test
    public void menuCopiesNamesAndRenames() throws Exception {
        Thumbs t = grid("trip");
        longPress(t, 0);
        // Praia has no GPS tags, so "GPS GOTO" is not among these eleven entries.
        assertEquals(Arrays.asList("Name to clipboard", "Path to clipboard", "Rename w/clipboard", "Rename...", "Copy...", "Move...",
                "Delete", "EXIF", "Share...", "All in folder", "Update Thumb"), options());
        choose("Name to clipboard");
        // The name is copied without its extension.
        assertEquals("trip_Praia-240101-1", clipboard());
        longPress(t, 0);
        choose("Path to clipboard");
        assertEquals(praia, clipboard());
        longPress(t, 0);
        choose("Rename...");
        field().setText("sunset");
        ok();
        // The list updates after the rename, so the test polls; the renamed file keeps .jpg and
        // stays at index 0.
        waitFor(() -> Thumbs.files.get(0).endsWith("/sunset.jpg"));
        assertFalse(new File(praia).exists());
        assertTrue(new File(pics, "sunset.jpg").exists());
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "trip_Rio-220707-1"));
        longPress(t, 0);
        choose("Rename w/clipboard");
        // The clipboard text comes back with "1" appended, so "trip_Rio-220707-1" becomes
        // "trip_Rio-220707-11", which differs from Rio's existing name.
        assertEquals("trip_Rio-220707-11", field().getText().toString());
        ok();
        assertTrue(new File(pics, "trip_Rio-220707-11.jpg").exists());
    }

    @Test
    public void menuCopiesAndMovesIntoAPickedFolder() throws Exception {
        File dest = folder(sd, "Best");
        Thumbs t = grid("trip");
        longPress(t, 0);
        choose("Copy...");
        pick(t, dest);
        assertTrue(new File(dest, FName.file(praia)).exists());
        // Copy leaves the source in place.
        assertTrue(new File(praia).exists());
        longPress(t, 1);
        choose("Move...");
        pick(t, dest);
        assertFalse(new File(dunas).exists());
        // After a move, the list entry at the same index points to the new location.
        assertEquals(new File(dest, FName.file(dunas)).getAbsolutePath(), Thumbs.files.get(1));
        assertEquals(FName.file(dunas) + "\n\nmoved to\n\n" + dest, lastToast());
    }

    @Test
    public void deleteAsksAndLeavingReindexes() throws Exception {
        Thumbs t = grid("trip");
        longPress(t, 2);
        choose("Delete");
        // Delete goes through a confirmation dialog before the file is removed.
        ok();
        assertFalse(new File(rio).exists());
        // The list now holds Dunas before Praia, not index-file order.
        assertEquals(Arrays.asList(dunas, praia), Thumbs.files);
        t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Leaving the grid with Back rewrites the index to the two remaining names; the write
        // finishes later, hence the poll.
        waitFor(() -> lines(FName.busqfile(pics)).size() == 2);
        assertEquals(Arrays.asList(FName.file(dunas), FName.file(praia)), lines(FName.busqfile(pics)));
    }

    @Test
    public void exifGpsShareAndUpdateThumb() throws Exception {
        ExifInterface exif = new ExifInterface(praia);
        // The trailing spaces are set on purpose: the toast shows the model trimmed to "Pixel 7".
        exif.setAttribute(ExifInterface.TAG_MODEL, "Pixel 7  ");
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
        // 0.004 s appears as "1/250s", and "49/2" (24.5 mm) below appears rounded as "25mm".
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.004");
        exif.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, "100");
        exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "49/2");
        // 12°30' with ref S gives -12.5, and 38°15' with ref W gives -38.25, as the goto extra
        // checks.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "12/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "38/1,15/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();
        setting("createthumbs", true);
        Thumbs t = grid("trip");
        longPress(t, 1);
        // Dunas has no GPS tags, so its menu offers no GPS GOTO.
        assertFalse(options().contains("GPS GOTO"));
        longPress(t, 0);
        choose("EXIF");
        // Toast layout: the "trip" label, the place description, the date from 240101 as
        // 01/01/2024, the dimensions, and the size in whole KB by integer division by 1024.
        assertEquals("trip\nPraia do Forte\n01/01/2024\n\n400 x 300\n" + new File(praia).length() / 1024 + " KB"
                + "\n\nCamera: Pixel 7\nAperture: F2.8\nExposure: 1/250s\nISO: 100\nF.Length: 25mm", lastToast());
        longPress(t, 0);
        choose("GPS GOTO");
        Intent ave = shadowOf(t).getNextStartedActivity();
        assertEquals("com.midefen.apps.ave.ViewMap", ave.getComponent().getClassName());
        // The goto extra joins latitude, longitude, a caption with <br> line breaks, and the
        // thumbnail path, using "###" as the separator.
        assertEquals("-12.5###-38.25###trip<br>Praia do Forte<br>01/01/2024###" + pics + "/.thumb/trip_Praia-240101-1.jpg",
                ave.getStringExtra("goto"));
        longPress(t, 0);
        choose("Share...");
        // Share starts a chooser whose EXTRA_INTENT is the SEND intent; the streamed content must
        // match the file byte for byte.
        Intent send = shadowOf(t).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertArrayEquals(bytes(praia), shared(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        File thumb = new File(pics, ".thumb/trip_Praia-240101-1.jpg");
        waitFor(thumb::exists);
        jpeg(thumb, 7, 7);
        longPress(t, 0);
        choose("Update Thumb");
        // Update Thumb replaces the 7x7 file with a fresh 150-pixel-wide thumbnail.
        waitFor(() -> thumb.exists() && thumbwidth(t, 0) == 150);
    }

    @Test
    public void exifOfAPlaceWithAnEmptyDescription() throws Exception {
        text(new File(pics, "legendas.txt"), "Praia;");
        Thumbs t = grid("trip");
        longPress(t, 0);
        choose("EXIF");
        // An empty description after ";" leaves an empty line between "trip" and the date.
        assertTrue(lastToast(), lastToast().startsWith("trip\n\n01/01/2024\n\n400 x 300\n"));
    }

    @Test
    public void gpsGotoWithoutTheAveApp() throws Exception {
        // Only the coordinates are set, without refs, and the menu still offers GPS GOTO.
        ExifInterface exif = new ExifInterface(dunas);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "12/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "38/1,15/1,0/1");
        exif.saveAttributes();
        // With checkActivities on, Robolectric rejects starting activities that nothing resolves,
        // which is what triggers the missing-app toast.
        shadowOf(app).checkActivities(true);
        Thumbs t = grid("trip");
        longPress(t, 1);
        choose("GPS GOTO");
        assertEquals("This action requires AVE app", lastToast());
    }

    @Test
    public void allInFolderShowsEveryImageOfTheFolder() throws Exception {
        // JPEG data saved under a .png name; "All in folder" still lists it.
        String other = jpeg(new File(pics, "other.png"), 50, 50).getAbsolutePath();
        Thumbs t = grid("trip");
        longPress(t, 0);
        choose("All in folder");
        // Every image in the folder is shown, sorted by file name, so "other" comes before the
        // "trip_" files.
        assertEquals(Arrays.asList(other, dunas, praia, rio), Thumbs.files);
        assertEquals("4 images in folder\n" + pics, lastToast());
        longPress(t, 0);
        // Once every image in the folder is shown, the entry is no longer offered.
        assertFalse(options().contains("All in folder"));
    }

    @Test
    public void multiSelectCopiesSharesAndDeletes() throws Exception {
        File dest = folder(sd, "Best");
        Thumbs t = grid("trip");
        View multisel = t.findViewById(R.id.multisel);
        multisel.performClick();
        multisel.performLongClick();
        multisel.performLongClick();
        // After the mode click and two long clicks, the menu offers four batch actions; the copy
        // that follows puts all three images in dest.
        assertEquals(Arrays.asList("Copy...", "Move...", "Delete", "Share..."), options());
        choose("Copy...");
        pick(t, dest);
        assertEquals(3, dest.list().length);
        multisel.performLongClick();
        choose("Share...");
        Intent send = shadowOf(t).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Several files are shared as one SEND_MULTIPLE intent with one URI per file.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
        multisel.performLongClick();
        choose("Delete");
        ok();
        assertFalse(new File(praia).exists() || new File(dunas).exists() || new File(rio).exists());
    }

    @Test
    public void trashButtonDeletesTheSelectionOrSwitchesBatchDelete() {
        Thumbs t = grid("trip");
        t.findViewById(R.id.trash).performClick();
        // With nothing selected, the trash button switches batch delete mode on instead of
        // deleting.
        assertEquals("Batch delete mode ACTIVATED", lastToast());
        gridview(t).performItemClick(gridview(t).getChildAt(0), 0, 0);
        // In batch delete mode, a tap starts an activity flagged trashclassif rather than opening
        // Foto.
        assertTrue(shadowOf(t).getNextStartedActivity().getBooleanExtra("trashclassif", false));
        View multisel = t.findViewById(R.id.multisel);
        multisel.performClick();
        multisel.performLongClick();
        t.findViewById(R.id.trash).performClick();
        // Once a selection exists, trash deletes it after confirmation.
        ok();
        assertFalse(new File(praia).exists() || new File(dunas).exists() || new File(rio).exists());
    }
}
