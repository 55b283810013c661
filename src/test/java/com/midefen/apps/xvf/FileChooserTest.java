/*
 * Drives FileChooser the way a user does and checks what the taps lead to: listings, dialogs,
 * toasts, files on disk and the intents it starts. Each test builds a Docs folder that holds
 * visible and hidden folders and files, a real JPEG, and a file with an unknown suffix. The test
 * then reaches the chooser through the main screen's Browse button, through FolderList, or with a
 * GET_CONTENT intent. The helpers wait until the chooser's pop task is no longer running before
 * they read rows, because the listing is filled in after the taps return.
 */
package com.midefen.apps.xvf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.midefen.apps.xvfviewer.FolderList;
import com.midefen.apps.xvfviewer.XvfActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserTest extends AppTestCase {
    /**
     * The Docs folder under sd, built again before each test.
     */
    File docs;

    /**
     * Docs ends up with three folders (A_dir, b_dir, .hidden_dir) and five files (z.txt, .secret,
     * page.html, tune.qqq, a.jpg), and it is saved as the only chosen image folder.
     */
    @Before
    public void files() throws Exception {
        docs = folder(sd, "Docs");
        folder(docs, "b_dir");
        text(new File(docs, "A_dir/one.txt"), "one");
        // With the newline that println adds, this file holds 12 bytes and one.txt holds 4, which
        // gives the 16 B that the recursive details of A_dir report.
        text(new File(docs, "A_dir/two.txt"), "two  spaces");
        folder(docs, ".hidden_dir");
        text(new File(docs, "z.txt"), "zed");
        text(new File(docs, ".secret"), "s");
        text(new File(docs, "page.html"), "<html><body>page</body></html>");
        text(new File(docs, "tune.qqq"), "?");
        // A real 30 x 20 JPEG, so the file opens in the image viewer and its details give an image
        // MIME type.
        jpeg(new File(docs, "a.jpg"), 30, 20);
        imageFolders(docs);
    }

    // The Browse button of the main screen, then taps down to dir
    FileChooser browser(File dir) {
        // Every test that uses this helper starts at the main screen and follows the FileChooser
        // that the Browse button asks for.
        XvfActivity main = main();
        main.findViewById(com.midefen.apps.xvfviewer.R.id.mybro).performClick();
        FileChooser fc = next(main, FileChooser.class);
        browse(fc, dir);
        return fc;
    }

    static ListView list(FileChooser fc) {
        return fc.findViewById(R.id.fileitem);
    }

    /**
     * Reads the adapter's items rather than the row views, so it also counts rows that are not
     * laid out yet; each item is the entry's name as a String.
     */
    static List<String> listed(FileChooser fc) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list(fc).getAdapter().getCount(); i++) out.add((String) list(fc).getAdapter().getItem(i));
        return out;
    }

    static View row(FileChooser fc, String name) {
        ListView l = list(fc);
        // Rows are matched by the text they show, so the wait lasts until the listing is done and
        // every adapter item has a child view.
        waitFor(() -> !fc.pop.isRunning && l.getChildCount() == l.getAdapter().getCount());
        for (int i = 0; i < l.getChildCount(); i++)
            if (((TextView) l.getChildAt(i).findViewById(R.id.lvtv)).getText().toString().equals(name)) return l.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    static void tap(FileChooser fc, String name) {
        int i = listed(fc).indexOf(name);
        // The row view is passed along with its adapter position, so the item click listener gets
        // the same arguments as a real tap.
        list(fc).performItemClick(row(fc, name), i, i);
    }

    static void longPress(FileChooser fc, String name) {
        int i = listed(fc).indexOf(name);
        // Calls the long-click listener directly with the row and its position, as a long press on
        // that row would.
        list(fc).getOnItemLongClickListener().onItemLongClick(list(fc), row(fc, name), i, i);
    }

    static String message(Dialog d) {
        return shadowOf((AlertDialog) d).getMessage().toString();
    }

    static String html(Dialog d) {
        WebView web = find(d.getWindow().getDecorView(), WebView.class);
        // The dialog shows its text in a WebView, and the test decodes the Base64 data of its last
        // load back to UTF-8.
        return new String(Base64.decode(shadowOf(web).getLastLoadData().data, 0), StandardCharsets.UTF_8);
    }

    @Test
    public void browseListsFoldersThenFilesAndToggles() {
        FileChooser fc = browser(sd);
        assertTrue(listed(fc).contains("Docs"));
        tap(fc, "Docs");
        waitFor(() -> shown(fc, docs.getAbsolutePath()));
        // The counts 3 and 5 match Docs' folders and files with the hidden ones included, although
        // only four of the files are listed.
        assertEquals(docs + " (3/5)", text(fc, R.id.dirname));
        // Folders come before files, and names that start with a dot are left out.
        assertEquals(Arrays.asList("A_dir", "b_dir", "a.jpg", "page.html", "tune.qqq", "z.txt"), listed(fc));
        fc.findViewById(R.id.togglefilter).performClick();
        // The filter toggle brings back the dot entries: the hidden folder comes after the other
        // folders, and the hidden file comes before the other files.
        assertEquals(Arrays.asList("A_dir", "b_dir", ".hidden_dir", ".secret", "a.jpg", "page.html", "tune.qqq", "z.txt"), listed(fc));
        fc.findViewById(R.id.togglefiles).performClick();
        // The files toggle leaves only the folders, and the hidden one stays because the filter is
        // still off.
        assertEquals(Arrays.asList("A_dir", "b_dir", ".hidden_dir"), listed(fc));
        fc.findViewById(R.id.dets).performClick();
        String details = ((TextView) row(fc, "A_dir").findViewById(R.id.details)).getText().toString();
        // The details line of A_dir begins with its item count, which is 2 for its two text files.
        assertTrue(details, details.startsWith("2 items; "));
        fc.findViewById(R.id.up).performClick();
        waitFor(() -> shown(fc, sd.getAbsolutePath()));
        // A second Up must still end on the listing of sd.
        fc.findViewById(R.id.up).performClick();
        waitFor(() -> shown(fc, sd.getAbsolutePath()));
    }

    @Test
    public void browseOpensAtTheMountedDecFolder() {
        File dec = folder(sd, "vault.dec");
        // PHOTO_DIR lists docs and then a folder whose name ends in .dec, and the chooser must
        // finish with that folder as its basedir.
        setting("PHOTO_DIR", docs + "\n" + dec);
        FileChooser fc = browser(dec);
        assertEquals(dec, fc.basedir);
    }

    @Test
    public void tappingAFileOpensIt() throws Exception {
        FileChooser fc = browser(docs);
        tap(fc, "a.jpg");
        // Tapping a JPEG goes through Thumbs, which then starts Foto on that file.
        Thumbs one = next(fc, Thumbs.class);
        Foto foto = next(one, Foto.class);
        assertEquals(docs + "/a.jpg", Foto.filename);
        assertFalse(foto.isFinishing());
        tap(fc, "z.txt");
        // A text file opens in an HTML dialog, where each line is followed by <br>.
        assertTrue(html(ShadowDialog.getLatestDialog()).contains(">zed<br>"));
        tap(fc, "tune.qqq");
        Intent other = shadowOf(fc).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("application/octet-stream", other.getType());
        // The unknown suffix gets ACTION_VIEW with application/octet-stream, and reading its data
        // uri through the content resolver must give the file's bytes.
        assertArrayEquals(bytes(docs + "/tune.qqq"), shared(other.getData()));
        fc.findViewById(R.id.showimages).performClick();
        // Show images hands the current folder to the next activity in the showallinfolder extra.
        assertEquals(docs.getAbsolutePath(), shadowOf(fc).getNextStartedActivity().getStringExtra("showallinfolder"));
    }

    @Test
    public void menuClipboardRenameAndDetails() throws Exception {
        FileChooser fc = browser(docs);
        longPress(fc, "z.txt");
        choose("Path to clipboard");
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the entry's full path, not only its name.
        assertEquals(docs + "/z.txt", clip.getPrimaryClip().getItemAt(0).getText().toString());
        longPress(fc, "z.txt");
        choose("Rename");
        field().setText("page.html");
        ok();
        // A name that is already taken leaves the rename dialog open and shows a toast, worded
        // exactly as the app writes it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Opeartion failed because\n\n" + docs + "/page.html\n\nalready exists!", lastToast());
        field().setText("last");
        ok();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The name was typed without a suffix, and the file became last.txt, so the old suffix is
        // kept.
        assertTrue(new File(docs, "last.txt").exists());
        assertTrue(listed(fc).contains("last.txt"));
        clip.setPrimaryClip(ClipData.newPlainText("", "from clip.txt"));
        longPress(fc, "last.txt");
        choose("Rename w/clipboard");
        // OK is pressed without typing, so the new name comes from the clipboard text.
        ok();
        // The renamed entry only shows after the listing task reloads the folder.
        waitFor(() -> !fc.pop.isRunning && listed(fc).contains("from clip.txt"));
        longPress(fc, "A_dir");
        choose("Details (recursive)");
        // A_dir holds no folders and two files of 4 + 12 = 16 bytes.
        assertTrue(message(ShadowDialog.getLatestDialog()).endsWith("\nFolders: 0\nFiles: 2\nContent size: 16 B"));
        longPress(fc, "a.jpg");
        choose("Details");
        assertTrue(message(ShadowDialog.getLatestDialog()).endsWith("\nMIME type: image/jpeg"));
    }

    @Test
    public void menuCopiesMovesAndDeletes() throws Exception {
        File dest = folder(sd, "Dest");
        FileChooser fc = browser(docs);
        longPress(fc, "z.txt");
        choose("Copy");
        // The copy asks for a target folder with another FileChooser, which pick answers with
        // dest.
        pick(fc, dest);
        // Copy leaves the source file in place.
        assertTrue(new File(dest, "z.txt").exists() && new File(docs, "z.txt").exists());
        longPress(fc, "a.jpg");
        choose("Move");
        pick(fc, dest);
        assertTrue(new File(dest, "a.jpg").exists());
        // Move takes the file out of the current listing.
        assertFalse(listed(fc).contains("a.jpg"));
        longPress(fc, "A_dir");
        choose("Delete");
        // The confirmation names the folder, and OK deletes it even though it still holds two
        // files.
        assertEquals("REALLY delete folder\nA_dir ?", message(ShadowDialog.getLatestDialog()));
        ok();
        assertFalse(new File(docs, "A_dir").exists());
        assertFalse(listed(fc).contains("A_dir"));
    }

    @Test
    public void menuReadsQuickEditsAndShares() throws Exception {
        FileChooser fc = browser(docs);
        longPress(fc, "z.txt");
        choose("Read");
        assertTrue(html(ShadowDialog.getLatestDialog()).contains(">zed<br>"));
        longPress(fc, "z.txt");
        choose("Quick edit");
        TextView edit = ShadowDialog.getLatestDialog().findViewById(R.id.quickedit);
        assertEquals("zed", edit.getText().toString());
        edit.setText("new text");
        ok();
        // The quick edit replaces the file's content with the single line typed.
        assertEquals(Arrays.asList("new text"), lines(new File(docs, "z.txt")));
        longPress(fc, "z.txt");
        choose("Share...");
        // The chooser intent carries the actual send intent in EXTRA_INTENT.
        Intent send = shadowOf(fc).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A .txt file is shared as text/plain, and its stream uri must give the file's bytes.
        assertEquals("text/plain", send.getType());
        assertArrayEquals(bytes(docs + "/z.txt"), shared(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void newFolderAndDeletingAnEmptyOne() {
        FileChooser fc = browser(docs);
        // The niu button opens a dialog that asks for a new folder's name.
        fc.findViewById(R.id.niu).performClick();
        field().setText("Fresh");
        ok();
        assertTrue(new File(docs, "Fresh").isDirectory());
        assertTrue(listed(fc).contains("Fresh"));
        fc.findViewById(R.id.niu).performClick();
        field().setText("Fresh");
        ok();
        // Creating a folder with the same name again fails with this toast.
        assertEquals("Folder creation failed:\n\nFresh exists", lastToast());
        // The trash button is gone in Docs and shows in the empty Fresh folder, where it deletes
        // the folder and goes back up to Docs.
        assertEquals(View.GONE, fc.findViewById(R.id.trash).getVisibility());
        tap(fc, "Fresh");
        waitFor(() -> shown(fc, docs + "/Fresh"));
        assertEquals(View.VISIBLE, fc.findViewById(R.id.trash).getVisibility());
        fc.findViewById(R.id.trash).performClick();
        waitFor(() -> shown(fc, docs.getAbsolutePath()));
        assertFalse(new File(docs, "Fresh").exists());
        assertEquals("Folder Fresh deleted", lastToast());
    }

    @Test
    public void multiSelectActsOnTheSelection() throws Exception {
        File dest = folder(sd, "Dest");
        FileChooser fc = browser(new File(docs, "A_dir"));
        CheckBox multisel = fc.findViewById(R.id.multisel);
        multisel.performClick();
        // After the click and the long click on the checkbox, the box of one.txt is checked, and
        // the later actions each work on both of A_dir's files.
        multisel.performLongClick();
        assertTrue(((CheckBox) row(fc, "one.txt").findViewById(R.id.cbox)).isChecked());
        longPress(fc, "one.txt");
        // With a selection, the long-press menu offers only the actions that work on the selected
        // files.
        assertEquals(Arrays.asList("Copy...", "Move...", "Delete", "Share..."), options());
        choose("Copy...");
        pick(fc, dest);
        assertEquals(2, dest.list().length);
        longPress(fc, "one.txt");
        choose("Share...");
        Intent send = shadowOf(fc).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Both selected files go out in one send, as two stream uris.
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        longPress(fc, "one.txt");
        choose("Delete");
        ok();
        // Delete with a selection empties A_dir.
        assertEquals(0, new File(docs, "A_dir").list().length);
    }

    @Test
    public void getContentReturnsTheTappedFile() {
        Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        // The manifest routes a GET_CONTENT request for any openable type to FileChooser.
        assertEquals(FileChooser.class.getName(), app.getPackageManager().resolveActivity(get, 0).activityInfo.name);
        // The class is set on the intent so that Robolectric builds the chooser itself.
        FileChooser fc = start(FileChooser.class, get.setClass(app, FileChooser.class));
        browse(fc, docs);
        tap(fc, "z.txt");
        assertEquals(Activity.RESULT_OK, shadowOf(fc).getResultCode());
        Intent result = shadowOf(fc).getResultIntent();
        assertEquals(docs + "/z.txt", result.getStringExtra("dir"));
        assertArrayEquals(bytes(docs + "/z.txt"), shared(result.getData()));
        // Tapping a file answers the request at once with RESULT_OK, the file's path in the dir
        // extra and a content uri as data, and then the chooser finishes.
        assertTrue(fc.isFinishing());
    }

    @Test
    public void myFoldersListAddRemoveAndOpen() throws Exception {
        File music = folder(sd, "Music");
        // MY_DIRS holds one folder path per saved folder and starts here with Docs only.
        setting("MY_DIRS", docs.getAbsolutePath());
        FolderList my = start(FolderList.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ListView folders = my.findViewById(com.midefen.apps.xvfviewer.R.id.folderlist);
        assertEquals("My Folders", text(my, R.id.title));
        assertEquals(1, folders.getAdapter().getCount());
        my.findViewById(com.midefen.apps.xvfviewer.R.id.add).performClick();
        pick(my, music);
        // The list shows folder names, with the picked Music added after Docs.
        assertEquals(Arrays.asList("Docs", "Music"), Arrays.asList(folders.getAdapter().getItem(0), folders.getAdapter().getItem(1)));
        // Items reach the adapter before their row views are laid out, hence the wait before a
        // row's button is tapped.
        waitFor(() -> folders.getChildCount() == 2);
        folders.getChildAt(0).findViewById(com.midefen.apps.xvfviewer.R.id.remove).performClick();
        // Removing a folder asks first, and OK removes it from the list.
        ok();
        waitFor(() -> folders.getChildCount() == 1);
        folders.getChildAt(0).findViewById(com.midefen.apps.xvfviewer.R.id.text).performClick();
        FileChooser fc = next(my, FileChooser.class);
        waitFor(() -> shown(fc, music.getAbsolutePath()));
        // A chooser that is opened from My Folders has noselect set.
        assertTrue(fc.noselect);
        my.findViewById(com.midefen.apps.xvfviewer.R.id.mod).performClick();
        // The mod button saves the list that is left, which is only Music's path.
        assertEquals(music.getAbsolutePath(), prefs.getString("MY_DIRS", null));
    }

    @Test
    public void upFromTheRootGoesToTheFirstBaseFolder() {
        // The only saved folder is sd's parent, so browsing can go up to the root.
        setting("MY_DIRS", sd.getParent());
        FolderList my = start(FolderList.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ((ListView) my.findViewById(com.midefen.apps.xvfviewer.R.id.folderlist)).getChildAt(0)
                .findViewById(com.midefen.apps.xvfviewer.R.id.text).performClick();
        FileChooser fc = next(my, FileChooser.class);
        browse(fc, new File("/"));
        // Up at / must land on sd instead of staying at the root.
        fc.findViewById(R.id.up).performClick();
        waitFor(() -> shown(fc, sd.getAbsolutePath()));
    }

    @Test
    public void volumeKeysChangeTheFontSize() {
        FileChooser fc = browser(docs);
        float size = ((TextView) row(fc, "z.txt").findViewById(R.id.lvtv)).getTextSize();
        fc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Each VOLUME_UP press makes the rows' text 2 px larger.
        assertEquals(size + 2, ((TextView) row(fc, "z.txt").findViewById(R.id.lvtv)).getTextSize(), 0.01f);
    }
}
