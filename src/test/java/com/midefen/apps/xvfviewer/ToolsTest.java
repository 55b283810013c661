/*
 * Tests of the Tools screen, XvfPreferences. photos() builds a Pictures tree mixing image,
 * thumbnail, excluded-folder and non-image files, registers it as the only image folder and
 * excludes skip and other. The tests click preferences, wait with waitFor for the index rebuild to
 * finish, and then check the index lines, summaries and toasts.
 */
package com.midefen.apps.xvfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.midefen.apps.xvf.AppTestCase;
import com.midefen.apps.xvf.FName;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;

/**
 * CheckBoxPreference and EditTextPreference are deprecated framework classes.
 */
@SuppressWarnings("deprecation")
public class ToolsTest extends AppTestCase {
    File pics;

    @Before
    public void photos() throws Exception {
        pics = folder(sd, "Pictures");
        jpeg(new File(pics, "a.jpg"), 20, 20);
        jpeg(new File(pics, "sub/b.JPG"), 20, 20);
        // With the default suffixes the index gets only a.jpg, clip.mp4 and sub/b.JPG. The suffix
        // match ignores case, while c.png, the .thumb and skip copies and notes.txt are left out.
        // clip.mp4 still counts toward the "3 image files".
        jpeg(new File(pics, "sub/deeper/c.png"), 20, 20);
        jpeg(new File(pics, ".thumb/a.jpg"), 20, 20);
        jpeg(new File(pics, "skip/d.jpg"), 20, 20);
        text(new File(pics, "notes.txt"), "not media");
        text(new File(pics, "clip.mp4"), "video");
        imageFolders(pics);
        // "skip" is one of the folders on disk; "other" names none here.
        setting("notthesefolders", "skip, other");
    }

    @Test
    public void rebuildImageIndexListsTheMediaFiles() throws Exception {
        XvfPreferences tools = tools();
        click(tools, "rebuildindex");
        // The rebuild finishes later, so the test polls the PHOTO_DIR summary before asserting.
        waitFor(() -> tools.findPreference("PHOTO_DIR").getSummary().toString().startsWith("3 image"));
        assertEquals("3 image files in 1 folder", tools.findPreference("PHOTO_DIR").getSummary().toString());
        assertEquals(Arrays.asList("a.jpg", "clip.mp4", "sub/b.JPG"), lines(FName.busqfile(pics)));
        assertEquals("3 images indexed", lastToast());
    }

    @Test
    public void aNewImageSuffixRebuildsTheIndex() throws Exception {
        XvfPreferences tools = tools();
        click(tools, "imgsuff");
        ((EditTextPreference) tools.findPreference("imgsuff")).getEditText().setText("png, jpg");
        ok();
        waitFor(() -> FName.busqfile(pics).exists() && tools.findPreference("PHOTO_DIR").getSummary().toString().startsWith("4 image"));
        assertEquals(Arrays.asList("a.jpg", "clip.mp4", "sub/b.JPG", "sub/deeper/c.png"), lines(FName.busqfile(pics)));
        assertEquals("png, jpg", tools.findPreference("imgsuff").getSummary());
    }

    @Test
    public void thumbnailsSettingAndNoRootOptions() {
        XvfPreferences tools = tools();
        CheckBoxPreference thumbs = (CheckBoxPreference) tools.findPreference("createthumbs");
        assertEquals("Generated thumbnails are saved\nin .thumb subfolders (faster load times)", thumbs.getSummary());
        click(tools, "createthumbs");
        // The setting defaults to true; one click clears it and switches the summary text.
        assertEquals(false, prefs.getBoolean("createthumbs", true));
        assertEquals("Generated thumbnails are not saved\n(slower load times, but less disk space)", thumbs.getSummary());
        // No preference with either key exists on this screen.
        assertNull(tools.findPreference("root"));
        assertNull(tools.findPreference("legendas"));
    }

    @Test
    public void foldersThatAreGoneAreReportedAndNotIndexed() {
        File gone = new File(sd, "Gone");
        // Gone is never created, so opening Tools toasts an error that lists it.
        imageFolders(pics, gone);
        XvfPreferences tools = tools();
        assertEquals("ERROR!!!\n\nThe following directories\nDO NOT EXIST OR ARE NOT WRITABLE:\n\n" + gone
                + "\n\n--->  FIX  Image folders !!  <---\n", lastToast());
        click(tools, "rebuildindex");
        // With a bad folder the rebuild does not start and the summary names the folder instead.
        assertEquals(" -==##  WRONG FOLDERS: FIX THEM!!  ##==-\n" + gone, tools.findPreference("PHOTO_DIR").getSummary());
        // This condition always holds, so there is no rebuild to wait for; the next line checks
        // that even the existing folder pics got no index.
        waitFor(() -> true);
        assertFalse(FName.busqfile(pics).exists());
    }
}
