/*
 * Tests for the image-folder list under Tools: ticking, adding, removing and saving folders into
 * the PHOTO_DIR, PHOTO_DIR_ALL and numimages preferences. Setup leaves Pictures with one image, an
 * index naming it, and the folder registered. row() waits until the list view holds a child for
 * every adapter item, then finds a row by its label text, and box() takes that row's checkbox.
 */
package com.midefen.apps.xvfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.midefen.apps.xvf.AppTestCase;
import com.midefen.apps.xvf.FName;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

public class FolderListTest extends AppTestCase {
    File pics;

    @Before
    public void photos() throws Exception {
        pics = folder(sd, "Pictures");
        jpeg(new File(pics, "a.jpg"), 20, 20);
        text(FName.busqfile(pics), "a.jpg");
        imageFolders(pics);
    }

    // Tools > Image folders
    FolderList imagefolders() {
        XvfPreferences tools = tools();
        // Clicking the PHOTO_DIR preference starts the FolderList that the tests drive.
        click(tools, "PHOTO_DIR");
        return next(tools, FolderList.class);
    }

    View row(FolderList list, String name) {
        ListView lv = list.findViewById(R.id.folderlist);
        // Rows are matched through child views, so matching waits until every adapter item has
        // one.
        waitFor(() -> lv.getChildCount() == lv.getAdapter().getCount());
        for (int i = 0; i < lv.getChildCount(); i++)
            if (((TextView) lv.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(name)) return lv.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    CheckBox box(FolderList list, String name) {
        return row(list, name).findViewById(R.id.cbox);
    }

    @Test
    public void addTickUntickAndSaveImageFolders() throws Exception {
        File trip = folder(sd, "Trip");
        jpeg(new File(trip, "x.jpg"), 20, 20);
        jpeg(new File(trip, "y.jpg"), 20, 20);
        FolderList list = imagefolders();
        assertTrue(box(list, "Pictures").isChecked());
        list.findViewById(R.id.add).performClick();
        pick(list, trip);
        // A newly added folder starts unticked.
        assertFalse(box(list, "Trip").isChecked());
        box(list, "Trip").performClick();
        // Ticking Trip creates its index file in the background.
        waitFor(() -> FName.busqfile(trip).exists());
        box(list, "Pictures").performClick();
        assertTrue(box(list, "Trip").isChecked());
        assertFalse(box(list, "Pictures").isChecked());
        list.findViewById(R.id.mod).performClick();
        assertTrue(list.isFinishing());
        // PHOTO_DIR keeps only the ticked folder, while PHOTO_DIR_ALL lists every folder,
        // newline-separated, in list order.
        assertEquals(trip.getAbsolutePath(), prefs.getString("PHOTO_DIR", null));
        assertEquals(pics + "\n" + trip, prefs.getString("PHOTO_DIR_ALL", null));
        // Two images: Trip's x.jpg and y.jpg; the unticked Pictures folder is not counted.
        assertEquals(2, prefs.getLong("numimages", 0));
    }

    @Test
    public void savingRightAfterAnAddKeepsTheTickedFolders() {
        File trip = folder(sd, "Trip");
        File zoo = folder(sd, "Zoo");
        setting("PHOTO_DIR_ALL", pics + "\n" + trip);
        setting("PHOTO_DIR", trip.getAbsolutePath());
        FolderList list = imagefolders();
        list.findViewById(R.id.add).performClick();
        pick(list, zoo);
        // Saving straight after the add keeps Trip ticked and appends Zoo to the full list.
        list.findViewById(R.id.mod).performClick();
        assertEquals(trip.getAbsolutePath(), prefs.getString("PHOTO_DIR", null));
        assertEquals(pics + "\n" + trip + "\n" + zoo, prefs.getString("PHOTO_DIR_ALL", null));
    }

    @Test
    public void removingAFolderDeletesItsThumbsAndIndex() throws Exception {
        jpeg(new File(pics, ".thumb/a.jpg"), 20, 20);
        // A nested .thumb folder, so the count in the toast covers subfolders too.
        jpeg(new File(pics, "sub/.thumb/b.jpg"), 20, 20);
        jpeg(new File(pics, "sub/b.jpg"), 20, 20);
        FolderList list = imagefolders();
        row(list, "Pictures").findViewById(R.id.remove).performClick();
        ok();
        // Removal runs in the background; the toast counts the two .thumb folders it deleted.
        waitFor(() -> lastToast().equals("2 .thumb folders deleted"));
        assertFalse(FName.busqfile(pics).exists() || new File(pics, ".thumb").exists() || new File(pics, "sub/.thumb").exists());
        // Only the index and thumbnail folders go; the images remain.
        assertTrue(new File(pics, "a.jpg").exists() && new File(pics, "sub/b.jpg").exists());
        assertEquals(0, ((ListView) list.findViewById(R.id.folderlist)).getAdapter().getCount());
    }

    @Test
    public void aFolderThatIsGoneCannotBeTicked() {
        // Listed in the preferences but never created on disk.
        File gone = new File(sd, "Gone");
        setting("PHOTO_DIR_ALL", pics + "\n" + gone);
        FolderList list = imagefolders();
        box(list, "Gone").performClick();
        assertEquals("Cannot find directory\n\n" + gone, lastToast());
        // The tick is refused and the box stays clear.
        assertFalse(box(list, "Gone").isChecked());
    }

    @Test
    public void unmountingADecFolderThatIsInUseFails() {
        File dec = folder(sd, "vault.dec");
        imageFolders(pics, dec);
        FolderList list = imagefolders();
        // For a folder whose name ends in ".dec", clicking the box reports a failed unmount and
        // leaves the folder in place.
        box(list, "vault.dec").performClick();
        assertEquals(dec + "\n\nunmounting FAILED!\nDevice in use??\nPermissions??", lastToast());
        assertTrue(dec.exists());
    }
}
