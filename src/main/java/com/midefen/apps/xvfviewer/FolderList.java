/*
 * Shows an editable list of image folders in one of two modes, chosen by the "checks" extra: a
 * tick mode where the user picks which folders are searched for images, and a plain "My Folders"
 * mode where tapping a name browses that folder in FileChooser. onCreate reads newline-joined path
 * lists from the default shared preferences, turns them into short display names with
 * relativepath, and gives them sorted to FLAdapter. fullpath maps a list position back to an
 * absolute path. Row clicks change the ticked set `folders`, and SetPrefs, run from onDestroy,
 * writes the lists and the image count back to preferences.
 */
package com.midefen.apps.xvfviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.midefen.apps.xvf.Envirs;
import com.midefen.apps.xvf.FName;
import com.midefen.apps.xvf.FileChooser;
import com.midefen.apps.xvf.FolderClean;
import com.midefen.apps.xvf.Rebuildbusqtot;
import com.midefen.apps.xvf.SearchOut;
import com.midefen.apps.xvf.preventScreenLock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FolderList extends Activity implements Rebuildbusqtot.OnRebuildFinished {

    /**
     * Counts on a background thread the lines of each listed folder's search file and stores the
     * sum as "numimages"; the blocking commit runs on that thread, not the caller's.
     */
    public static void updateTotImgNum(final SharedPreferences.Editor editor, final String alldirs) {
        new Thread(()-> {
                    int tot = 0;
                    // The regex treats any run of CR and LF characters as one separator, so blank
                    // lines add no folder.
                    for (String dir : alldirs.split("[\r\n]+")) {
                        tot = updateImgNum(dir, tot);
                    }
                    editor.putLong("numimages", tot);
                    editor.commit();
        }).start();
    }

    /**
     * Returns num plus the line count of the folder's search file, or num unchanged when the file
     * is missing or unreadable; e.g. num 10 and a 25-line file give 35.
     */
    public static int updateImgNum(String dir, Integer num) {
        int ret = num;
        File busqfile = FName.busqfile(dir);
        if (!busqfile.exists()) return ret;

        try {
            LineNumberReader lnr = new LineNumberReader(new FileReader(busqfile));
            // Skipping to the end makes the reader pass every line terminator, so getLineNumber
            // then holds the number of terminators read.
            lnr.skip(Long.MAX_VALUE);
            ret = num + lnr.getLineNumber();
            lnr.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * In tick mode stores every listed folder as PHOTO_DIR_ALL, the ticked ones as PHOTO_DIR and
     * their summed line counts as numimages; in plain mode stores the list as MY_DIRS.
     * synchronized keeps it from running at the same time as onActivityResult, which also changes
     * the adapter.
     */
    public synchronized void SetPrefs() {
        final SharedPreferences.Editor editor = xvf_preferences.edit();
        if (checksb) {
            String ALLDIRS = null;
            String PHOTO_DIR = null;
            int imgsnum = 0;
            // Walks the rows in display order, turning each back into an absolute path and joining
            // them with newlines.
            for (int i = 0; i < adapter.getCount(); i++) {
                String dir = fullpath(i);
                if (i == 0) {
                    ALLDIRS = dir;
                } else {
                    ALLDIRS += "\n" + dir;
                }
                // folders holds display names, so membership is tested with the adapter item and
                // not with the absolute path.
                if (folders.contains(adapter.getItem(i))) { // the ticked folders, shown or not
                    imgsnum = updateImgNum(dir, imgsnum);
                    PHOTO_DIR = (PHOTO_DIR == null ? dir : PHOTO_DIR + "\n" + dir);
                }
            }
            Envirs.newEnvirs(ALLDIRS);

            // With no folder ticked, PHOTO_DIR is still null here; the default folder from Envirs
            // replaces it and the count restarts from zero with that folder alone.
            if (PHOTO_DIR == null || PHOTO_DIR.length() <= 2) {
                PHOTO_DIR = Envirs.PHOTO_DIR.getAbsolutePath();
                imgsnum = updateImgNum(PHOTO_DIR, 0);
            }
            editor.putLong("numimages", imgsnum);
            editor.putString("PHOTO_DIR", PHOTO_DIR);
            editor.putString("PHOTO_DIR_ALL", ALLDIRS);
            editor.apply();
            if (!mounting) {
                XvfPreferences.testimagefolders(xvf_preferences);
            }
        } else {
            String ALLDIRS = null;
            for (int i = 0; i < adapter.getCount(); i++) {
                String dir = fullpath(i);
                if (i == 0) {
                    ALLDIRS = dir;
                } else {
                    ALLDIRS += "\n" + dir;
                }
            }
            // In plain mode the removable card's root is added to MY_DIRS; the regex cuts the
            // app-files path at "/Android/", so "/storage/ABCD-1234/Android/data/x/files" becomes
            // "/storage/ABCD-1234".
            String SD = SearchOut.getRemovableCardAppFiles(context);
            if (SD != null) {
                SD = SD.replaceAll("/Android/.*", "");
                // contains is a substring test, so a listed folder below the card root already
                // counts as present and the root is not added again.
                if (ALLDIRS == null || !ALLDIRS.contains(SD)) {
                    ALLDIRS = (ALLDIRS == null ? SD : ALLDIRS + "\n" + SD);
                }
            }
            editor.putString("MY_DIRS", ALLDIRS);
            editor.apply();
        }
    }

    String relativepath(String alldir) {
        // Removes the first base folder's prefix, renames the bare first base folder "0-Internal"
        // and the last base folder "/SD"; an empty input gives "0-Internal". Works on a whole
        // newline-joined list because replaceAll hits every line. E.g. with first base
        // "/storage/emulated/0", "/storage/emulated/0/DCIM" becomes "DCIM".
        String s = (alldir.length() == 0 ? "0-Internal" : alldir.replaceAll(allbasefolders[0] + "/", "").trim().replaceAll(allbasefolders[0], "0-Internal").trim().replaceAll(allbasefolders[allbasefolders.length - 1], "/SD").trim());
        if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Reverses relativepath for row i: "0-Internal" or an empty name becomes the first base
     * folder, a name without a leading slash is placed under it, and "/SD..." is rebased on the
     * last base folder; e.g. "DCIM" becomes allbasefolders[0] + "/DCIM".
     */
    String fullpath(Integer i) {
        String dir = lv_folderlist.getItemAtPosition(i).toString();
        if (dir.length() == 0 || dir.equals("0-Internal")) {
            dir = allbasefolders[0];
        }
        if (!dir.startsWith("/")) {
            dir = allbasefolders[0] + "/" + dir;
        }
        if (dir.startsWith("/SD")) {
            dir = allbasefolders[allbasefolders.length - 1] + dir.substring("/SD".length());
        }
        if (dir.endsWith("/")) {
            dir = dir.substring(0, dir.length() - 1);
        }
        return dir;
    }

    /**
     * Display names of the ticked folders; created only in tick mode, so it stays null in plain
     * mode and getView checks for that.
     */
    Set<String> folders = null;
    private ListView lv_folderlist;
    private FLAdapter adapter;
    private boolean mounting = false;
    private Context context;
    private SharedPreferences xvf_preferences;
    String[] allbasefolders;
    /**
     * True selects tick mode, taken from saved state or the "checks" extra.
     */
    boolean checksb = false;

    /**
     * Row text size, moved in steps of 2 by the volume keys and stored as fontsize_FL.
     */
    Integer fontsize_FL = 24;
    SearchOut SearchOut = new SearchOut();
    /**
     * encexe is run through su to unmount volumes that have a ".vol" file beside their ".dec"
     * folder.
     */
    String encexe, encexecdir;

    /**
     * Volume up and down resize the row text by 2 and redraw the visible rows; every key returns
     * true, marking it as handled.
     */
    public boolean onKeyDown(final int keyCode, final @NonNull KeyEvent event) {

        super.onKeyDown(keyCode, event);

        boolean changed = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            fontsize_FL += 2;
            changed = true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            fontsize_FL -= 2;
            changed = true;
        }

        if (changed) {
            lv_folderlist.invalidateViews();
            final SharedPreferences.Editor editor = xvf_preferences.edit();
            editor.putInt("fontsize_FL", fontsize_FL);
            editor.apply();
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(final Bundle onOreintChange) {
        super.onSaveInstanceState(onOreintChange);
        // Keeps the mode across recreation, so a rotation restores it instead of reading the
        // intent again.
        onOreintChange.putBoolean("checks", checksb);
    }

    public void onCreate(final Bundle onOreintChange) {
        super.onCreate(onOreintChange);
        preventScreenLock.on(this, true);
        encexecdir = "/data/data/com.spartacusrex.spartacuside/files/bin/";
        encexe = encexecdir + "luks";
        xvf_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (xvf_preferences.getBoolean("fullscreen", false)) {
            setTheme(com.midefen.apps.xvf.R.style.MyTheme);
        }
        setContentView(R.layout.folderlist);
        context = getApplicationContext();
        allbasefolders = SearchOut.getAllBaseFolders(context);
        fontsize_FL = xvf_preferences.getInt("fontsize_FL", 24);

        // Saved state takes precedence over the intent extra; with neither, the mode stays plain.
        if (onOreintChange != null) {
            checksb = onOreintChange.getBoolean("checks");
        } else {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                checksb = extras.getBoolean("checks", false);
            }
        }

        final ImageButton btna = findViewById(R.id.add);
        // The add button opens FileChooser for folders only, without files; the picked folder
        // comes back in onActivityResult under request code 1.
        btna.setOnClickListener(v -> {
                    final Intent fc = new Intent(FolderList.this, FileChooser.class);
                    fc.putExtra("withfiles", false);
                    fc.putExtra("fontsize_FL", fontsize_FL);
                    fc.putExtra("fullscreen", xvf_preferences.getBoolean("fullscreen", false));
                    startActivityForResult(fc, 1);
        });

        // PHOTO_DIR falls back to Envirs.PHOTO_DIR and PHOTO_DIR_ALL falls back to PHOTO_DIR, so a
        // first run lists only the default folder.
        final String PHOTO_DIR = xvf_preferences.getString("PHOTO_DIR", Envirs.PHOTO_DIR.getAbsolutePath());
        String ALLDIRS = xvf_preferences.getString("PHOTO_DIR_ALL", PHOTO_DIR);
        Envirs.newEnvirs(ALLDIRS);

        if (checksb) {
            // Converts the stored ticked paths to display names so they match the adapter items.
            folders = new HashSet<>(Arrays.asList(relativepath(PHOTO_DIR).split("[\r\n]+")));
        } else {
            ((TextView) findViewById(com.midefen.apps.xvf.R.id.title)).setText("My Folders");
            ALLDIRS = xvf_preferences.getString("MY_DIRS", PHOTO_DIR);
        }

        final String[] foldersall = relativepath(ALLDIRS).split("[\r\n]+");
        // Sorted case-insensitively only here; folders added later are appended at the end.
        Arrays.sort(foldersall, String.CASE_INSENSITIVE_ORDER);
        adapter = new FLAdapter(this, R.layout.folderlistitem, new ArrayList<>(Arrays.asList(foldersall)));
        lv_folderlist = findViewById(R.id.folderlist);
        lv_folderlist.setAdapter(adapter);
        lv_folderlist.setOnItemClickListener((parent, view, position, id) -> {
            // Left empty: clicks are handled by the row views in FLAdapter
        });
        // The mod button leaves through onDestroy, which saves with SetPrefs and then finishes.
        findViewById(R.id.mod).setOnClickListener(v -> MyOnDestroy());
    }

    @Override
    public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 serves both the add button and row browsing: a result carrying "dir" adds
        // that folder unless a row with the same display name exists, any other result only
        // redraws the rows.
        if (requestCode == 1) {

            if ((data != null) && data.hasExtra("dir")) {
                String dir = relativepath(data.getStringExtra("dir"));
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItem(i).equals(dir)) {
                        SearchOut.infoshort(getBaseContext(), "Folder\n" + dir + "\nalready in list");
                        return;
                    }
                }
                adapter.addItem(dir);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Saves the list whenever the activity is destroyed, including through the mod button.
        SetPrefs();
        finish();
    }

    public void MyOnDestroy() {
        onDestroy();
    }

    @Override
    public void updateimagefolder(final SharedPreferences prefs) {

    }

    /**
     * Holds display names in dirs and a parallel checks array of the same length; every add or
     * removal recreates checks all false, and getView refills entries from folders.
     */
    public class FLAdapter extends BaseAdapter {
        private final Context context;
        private final ArrayList<String> dirs;
        private boolean[] checks;
        private final int rowResourceId;

        // Constructor
        FLAdapter(final Context context, final int folderListitem, final ArrayList<String> dirs) {
            this.context = context;
            this.dirs = dirs;
            this.checks = new boolean[dirs.size()];
            rowResourceId = folderListitem;
        }

        public int getCount() {
            return dirs.size();
        }

        /**
         * A position past the end yields null instead of throwing.
         */
        public Object getItem(final int position) {
            if (position < dirs.size()) {
                return dirs.get(position);
            }
            return null;
        }

        public long getItemId(final int position) {
            return position;
        }

        void addItem(final String item) {
            dirs.add(item);
            this.checks = new boolean[dirs.size()];
            notifyDataSetChanged();
        }

        void delItem(final int pp) {
            new AlertDialog.Builder(FolderList.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Really??").setMessage(dirs.get(pp) + "\n\n  Exclude folder from list?")
                    .setPositiveButton("Yes!", (dialog, which) -> {
                        // fullpath reads the row by position, so it must run before dirs.remove;
                        // the confirmed folder is passed to FolderClean as an absolute path.
                        new FolderClean(FolderList.this, fullpath(pp)).execute();
                        dirs.remove(pp);
                        checks = new boolean[dirs.size()];
                        notifyDataSetChanged();
                    })
                    .setNegativeButton("CANCEL", null).show();
        }

        // Keeps references to the row views (CheckBox, TextView and remove button) for re-use.
        class ViewHolder {
            CheckBox cbox;
            TextView text;
            ImageButton deli;
        }

        /**
         * Builds one row, reusing the ViewHolder kept in the view's tag; listeners are set again
         * on every call because a reused row may now show another position.
         */
        public View getView(final int ppp, View convertView, final @NonNull ViewGroup parent) {
            ViewHolder holder;

            // fill up variables for display.
            if (convertView == null) {
                holder = new ViewHolder();
                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    convertView = inflater.inflate(rowResourceId, parent, false);
                    holder.cbox = convertView.findViewById(R.id.cbox);
                    holder.text = convertView.findViewById(R.id.text);
                    holder.text.setTextSize(fontsize_FL);
                    holder.deli = convertView.findViewById(R.id.remove);
                    if (!checksb) {
                        holder.cbox.setVisibility(View.GONE);
                        holder.text.setPadding(0, 0, 0, 0);
                    }
                    convertView.setTag(holder);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.text.setTextSize(fontsize_FL);
            }

            // Plain mode: tapping a name browses that folder in FileChooser with settings from
            // preferences and selection off; the result returns with request code 1 and only
            // redraws the rows.
            if (!checksb) {
                //for text in foldersall
                holder.text.setOnClickListener(v -> {
                    final Intent fc = new Intent(context, FileChooser.class);
                    fc.putExtra("createthumbs", xvf_preferences.getBoolean("createthumbs", false));
                    fc.putExtra("deloldthumbs", xvf_preferences.getBoolean("deloldthumbs", false));
                    fc.putExtra("maxcols", xvf_preferences.getString("maxcols", "3"));
                    fc.putExtra("fullscreen", xvf_preferences.getBoolean("fullscreen", false));
                    fc.putExtra("basedir", fullpath(ppp));
                    fc.putExtra("noselect", true);
                    fc.putExtra("fontsize_FL", fontsize_FL);
                    fc.putExtra("imgsuff", SearchOut.cleanstring(xvf_preferences.getString("imgsuff", "jpg")));
                    startActivityForResult(fc, 1);
                });
            } else {
                // Effectively final copy of holder for use inside the lambdas.
                ViewHolder holder1 = holder;
                //for check button
                holder.cbox.setOnClickListener(v -> {
                    checks[ppp] = holder1.cbox.isChecked();
                    String dir = fullpath(ppp);
                    File dird = new File(dir);

                    // A ".dec" name counts as a mounted decrypted folder: ticking it is undone,
                    // unticking unmounts it through su. If a ".vol" file shares its base name,
                    // encexe unmounts by the last path segment, e.g. "/x/a.dec" beside "/x/a.vol"
                    // runs encexe + " unmount a"; otherwise plain umount runs.
                    if (dir.endsWith(".dec")) {
                        // unmounting
                        final String encdir = dir.substring(0, dir.lastIndexOf("."));
                        boolean luks = (new File(encdir + ".vol")).exists();
                        if (checks[ppp]) {
                            //it is decrypted so ignore
                            holder1.cbox.setChecked(false);
                            checks[ppp] = false;
                        } else {
                            String comm = "umount " + dir;
                            if (luks) {
                                comm = encexe + " unmount " + encdir.replaceAll(".*/", "");
                            }
                            Process umount;
                            try {
                                umount = XvfPreferences.runsu(comm);
                                // Waits for the command to end so that its exit code can be read.
                                if (umount != null) umount.waitFor();
                                String msg = dir + "\n\nunmounted.";
                                if (umount == null || umount.exitValue() != 0) { // su could not run, or the command failed
                                    lv_folderlist.setItemChecked(ppp, true);
                                    msg = dir + "\n\nunmounting FAILED!\nDevice in use??\nPermissions??";
                                } else {
                                    // For a plain umount the emptied mount folder is deleted; a
                                    // ".vol" volume keeps its folder.
                                    if (!luks) {
                                        dird.delete();
                                    }
                                    folders.remove(dirs.get(ppp));
                                }
                                notifyDataSetChanged();
                                SearchOut.infoshort(getBaseContext(), msg);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // not a .dec folder:
                        if (checks[ppp]) {
                            // Ticking a normal folder: a missing folder is refused and unticked;
                            // otherwise its search file is rebuilt on a background task when it is
                            // absent or older than the folder.
                            if (!dird.exists()) {
                                SearchOut.info(getBaseContext(), "Cannot find directory\n\n" + dir);
                                holder1.cbox.setChecked(false);
                                checks[ppp] = false;
                            } else {
                                // rebuild the search file if missing or older than the folder
                                final File busqf = FName.busqfile(dir);
                                if (!busqf.exists() || dird.lastModified() > busqf.lastModified()) {
                                    new Rebuildbusqtot(FolderList.this, dir, true).execute();
                                }
                                folders.add(dirs.get(ppp));
                            }
                        } else {
                            // Unticking only drops the folder from the set; its search file is
                            // kept.
                            folders.remove(dirs.get(ppp));
                        }
                        notifyDataSetChanged();
                    }
                });

                //for text in foldersall
                holder.text.setOnClickListener(v -> holder1.cbox.performClick());
            }

            //for delete buttons
            holder.deli.setOnClickListener(v -> adapter.delItem(ppp));

            // The checks entry is derived again from folders on each draw, so the array mirrors
            // the set; in plain mode folders is null and the entry is left as it was.
            final String dirname = dirs.get(ppp);
            if (null != folders)
                checks[ppp] = folders.contains(dirname);

            holder.cbox.setChecked(checks[ppp]);

            final File dirf = new File(fullpath(ppp));
            final boolean isdir = dirf.isDirectory();
            final boolean endswithdec = dirname.endsWith(".dec");
            // Grey for an existing non-".dec" folder, a ticked existing folder, or a missing
            // unticked ".dec" name; red otherwise. In tick mode a grey candidate without ".dec"
            // and without a search file turns orange. E.g. an existing "DCIM" with no search file
            // shows orange, and a folder that no longer exists shows red.
            if ((isdir && !endswithdec) || (isdir && checks[ppp]) || (!isdir && endswithdec && !checks[ppp])) {
                if (!(checksb && !endswithdec && !(FName.busqfile(dirf)).exists()))
                    holder.text.setTextColor(0xffcccccc);
                else
                    holder.text.setTextColor(0xffe59244);
            }
            else {
                holder.text.setTextColor(0xffff174d);
            }

            holder.text.setText(dirname);

            return convertView;
        }
    }
}
