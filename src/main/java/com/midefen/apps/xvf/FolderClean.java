/*
 * Runs on a background thread to remove a folder's search index file and every .thumb subfolder
 * beneath it. It counts the .thumb folders it removes, then shows that count on the UI thread.
 */
package com.midefen.apps.xvf;

import android.app.Activity;

import java.io.File;
import java.util.regex.Pattern;

public class FolderClean extends MyAsyncTask {
    /**
     * Matches the root alone or any path ending in /fotoshp or /sdcard, and such folders are never
     * cleaned.
     */
    private final Pattern baddirs = Pattern.compile("/|.*/(fotoshp|sdcard)");
    private final String fold;
    private Integer thdirdel = 0;
    private String msg;

    public FolderClean(Activity a, String pp) {
        super(a);
        this.fold = pp;
    }

    private void DeleteThumbsRecursive(File dir) {
        // Also skips any path with two or fewer slashes: /storage/emulated is skipped, but
        // /storage/emulated/0 has three slashes and is searched.
        if(!dir.isDirectory() || !dir.canExecute() || !dir.canRead() || dir == Envirs.PHOTO_DIR
            || dir.getAbsolutePath().replaceAll("[^/]", "").length() <= 2 || baddirs.matcher(dir.getAbsolutePath())
                                                                            .matches())
            return;
        // Descent stops at a .thumb folder, which is deleted whole rather than searched further.
        if(dir.getAbsolutePath().endsWith("/.thumb")) {
            DeleteFolder(dir);
            thdirdel += 1;
        } else {
            File[] faux = dir.listFiles();
            if(faux != null)
                for(File child : faux)
                    DeleteThumbsRecursive(child);
        }
    }

    private void DeleteFolder(File fileOrDirectory) {
        if(fileOrDirectory.isDirectory()) {
            File[] faux = fileOrDirectory.listFiles();
            if(faux != null)
                for(File child : faux)
                    DeleteFolder(child);
        }
        // Children are deleted first because File.delete removes a directory only when it is
        // empty.
        fileOrDirectory.delete();
    }

    @Override
    public void doInBackground() {
        if(!baddirs.matcher(fold).matches()) {
            File b = FName.busqfile(this.fold);
            if(b.exists())
                b.delete();
            DeleteThumbsRecursive(new File(this.fold));
        }
        msg = thdirdel + " .thumb folders deleted";
    }

    @Override
    public void onPostExecute() {
        // No message appears when no folder was deleted.
        if(msg != null && thdirdel > 0)
            new SearchOut().infoshort(activity, msg);
    }
}
