/*
 * For each folder in a newline-separated list, walks its tree in the background, collects the
 * media files whose names end in one of the configured image, video or audio suffixes, and writes
 * their relative paths to that folder's index file. doInBackground builds the suffix and
 * excluded-folder patterns once, and the recursive addfiles reads them, so addfiles must not run
 * before they are set. After writing, the lines of every PHOTO_DIR folder's index are totalled and
 * stored as numimages. onPostExecute then notifies the activity and, if asked, reports how many
 * files were written.
 */
package com.midefen.apps.xvf;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

// Writes the image index (FName.busqfile) of each folder: its media files, one path a line, relative to the folder
public class Rebuildbusqtot extends MyAsyncTask {

    // The activity that started the rebuild, told when it ends
    public interface OnRebuildFinished {
        void updateimagefolder(SharedPreferences xvf_preferences);
    }

    private final SharedPreferences xvf_preferences;
    private final String folders;
    private final boolean verbose;
    private Pattern media, notthesefolders;
    /**
     * Files written to indexes in this run, over all given folders; a folder whose index can't be
     * opened adds nothing.
     */
    private int indexed = 0;

    // folders: newline separated; null means the PHOTO_DIR setting
    public Rebuildbusqtot(Activity activity, String folders, boolean verbose) {
        super(activity);
        xvf_preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        this.folders = folders != null ? folders : xvf_preferences.getString("PHOTO_DIR", Envirs.PHOTO_DIR.getAbsolutePath());
        this.verbose = verbose;
    }

    /**
     * Depth-first, with entries sorted case-insensitively, so a folder's files and subfolders
     * interleave in name order, and subfolder paths get name + "/" prepended. A null list (not a
     * directory, or unreadable) adds nothing. Hidden folders and folders whose whole name matches
     * notthesefolders are skipped.
     */
    private void addfiles(File dir, String relative, ArrayList<String> found) {
        String[] names = dir.list();
        if (names == null) return;
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        for (String name : names) {
            File f = new File(dir, name);
            if (f.isDirectory()) {
                if (!name.startsWith(".") && (notthesefolders == null || !notthesefolders.matcher(name).matches()))
                    addfiles(f, relative + name + "/", found);
            } else if (media.matcher(name).matches()) {
                found.add(relative + name);
            }
        }
    }

    /**
     * On a read error, returns the lines counted before it.
     */
    private static int countlines(File index) {
        int n = 0;
        try (BufferedReader br = new BufferedReader(new FileReader(index))) {
            while (br.readLine() != null) n++;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return n;
    }

    @Override
    public void doInBackground() {
        SearchOut SearchOut = new SearchOut();
        String suffixes = SearchOut.cleanstring(xvf_preferences.getString("imgsuff", "jpg")) + "|"
                + SearchOut.cleanstring(xvf_preferences.getString("vidsuff", Envirs.VideoTypes)) + "|"
                + SearchOut.cleanstring(xvf_preferences.getString("audsuff", Envirs.AudioTypes));
        // Whole-name, case-insensitive match: with suffixes jpg|png, "A.PNG" matches but
        // "a.png.txt" does not.
        media = Pattern.compile("(?i).*\\.(" + suffixes + ")");
        String ntf = SearchOut.cleanstring(xvf_preferences.getString("notthesefolders", ""));
        // An empty setting excludes no folder.
        notthesefolders = ntf.isEmpty() ? null : Pattern.compile(ntf);
        // Trim and the run pattern drop blank lines, so "a\n\nb\n" gives a and b.
        for (String folder : folders.trim().split("[\r\n]+")) {
            ArrayList<String> found = new ArrayList<>();
            addfiles(new File(folder), "", found);
            try (PrintWriter out = new PrintWriter(FName.busqfile(folder), Envirs.MyEncoding)) {
                for (String f : found) out.println(f);
                indexed += found.size();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        long numimages = 0;
        // Counts over all PHOTO_DIR folders, not just the ones rebuilt, so numimages stays the
        // total when a single folder is redone.
        for (String dir : xvf_preferences.getString("PHOTO_DIR", folders).trim().split("[\r\n]+")) {
            File index = FName.busqfile(dir);
            if (index.exists()) numimages += countlines(index);
        }
        // commit writes synchronously, so the value is on disk before onPostExecute runs.
        xvf_preferences.edit().putLong("numimages", numimages).commit();
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (activity instanceof OnRebuildFinished)
            ((OnRebuildFinished) activity).updateimagefolder(xvf_preferences);
        if (verbose)
            new SearchOut().infoshort(activity, indexed + " images indexed");
    }
}
