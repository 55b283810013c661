/*
 * Shows the contents of one folder at a time and lets the user browse, open, select, rename, copy,
 * move, delete and create entries, or return a chosen folder or file(s) to the caller as the
 * activity result. A Populate task lists basedir into four name lists: folders, files, and the
 * entries of each kind that match the hide pattern. reloadAdapter merges these lists into
 * allvisiblefiles, which FCAdapter renders. Folder changes go through startPopulating, which
 * either starts the task or cancels the running one so that onPostExecute restarts it on the
 * newest target. Renames, deletions and new folders patch the lists and counters in place, while
 * in browse mode a FileObserver triggers a full relist when the folder changes on disk.
 */
package com.midefen.apps.xvf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class FileChooser extends Activity {
    FCAdapter adapter;
    /**
     * Name lists of the current folder, filled by Populate in case-insensitive order. dirs and
     * files hold entries not matching tohide, and dirshidden and fileshidden hold the matching
     * ones. reloadAdapter rebuilds allvisiblefiles, the adapter's backing list, from them.
     */
    ArrayList<String> dirs, files, dirshidden, fileshidden;
    File basedir;
    /**
     * Row index of the entry whose long-click menu was opened last. onActivityResult uses it for
     * the single-entry copy and move under request codes 2 and 3.
     */
    Integer position;
    Context context;
    TextView dirname;
    ListView filelist;
    CheckBox multisel;
    ImageButton im, togglefilter, togglefiles, trash, niu;
    /**
     * allnum counts every entry of basedir, hidden ones included, and is -1 when the folder could
     * not be listed. dirnum counts folders of both kinds. The title shows dirnum and allnum -
     * dirnum, and trash() keys on allnum being 0.
     */
    Integer allnum, dirnum;
    /**
     * Regex matched against whole entry names through tohide: names starting with a dot,
     * lost+found, and LOST.DIR, where the unescaped dot matches any character. onCreate puts a
     * caller-supplied alternative in front.
     */
    String notthesefolders = "\\..*|lost\\+found|LOST.DIR";
    String imgsuff = "jpg", calledfrom;
    /**
     * noselect selects browse mode, where taps open files. getcontent marks a content request,
     * coming from ACTION_GET_CONTENT or the extra. nohayimagen stays true until Populate meets a
     * name passing isimg. withfilter, while true, keeps hidden entries out of the list.
     */
    Boolean noselect = false, getcontent, withfiles = false, nohayimagen, withfilter = true, showdetails = false;
    ArrayList<String> allvisiblefiles = new ArrayList<>();
    Boolean fullscreen = false, forcemenu = false;
    private Boolean createthumbs, deloldthumbs;
    /**
     * fontsize_FL is the configured size, and fmax, two less, is the size rows actually use. The
     * volume keys move fmax in steps of 2.
     */
    Integer fontsize_FL = 24, fmax = fontsize_FL - 2;
    HashMap<String, Integer> mimetypedrawable = new HashMap<>();
    /**
     * Compiled from notthesefolders in onCreate. Used when listing, and again when renameFile and
     * the new-folder dialog decide which name list an entry belongs to.
     */
    Pattern tohide;
    /**
     * lastposition holds the first visible row, saved when entering a subfolder. uppressed tells
     * onPostExecute to restore that row after Up goes to the parent. Only one level is kept:
     * entering a deeper folder overwrites it.
     */
    protected int lastposition;
    boolean uppressed;
    /**
     * Folder requested while a listing was still running. onPostExecute picks it up after the
     * cancelled run ends.
     */
    File changedir = null;
    /**
     * Set by the FileObserver before a relist, so that onPostExecute keeps the scroll position and
     * leaves the current watcher in place. onPostExecute resets it.
     */
    boolean dirmodified = false;
    FileObserver observer = null;
    /**
     * True after Thumbs was started from here. While it is true, onDestroy leaves the folder
     * watcher running; onResume clears it.
     */
    private Boolean thumbsactivity = false;
    private String maxcols = "3";
    SearchOut SearchOut = new SearchOut();
    private View waitcircle;
    /**
     * Static, so one Handler on the main looper is shared by all instances. It delays showing the
     * wait spinner by 500 ms, so a quick listing never shows it.
     */
    static Handler waitHandler = new Handler(Looper.getMainLooper());
    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
    /**
     * Created once at the end of onCreate and reused for every listing. startPopulating reads its
     * isRunning and isCancelled flags.
     */
    Populate pop;

    /**
     * Acts only on API levels M through S_V2. It asks for both external storage permissions when
     * either one is not yet granted, and the answer arrives in onRequestPermissionsResult under
     * request code 0.
     */
    public void checkMMPerms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            if (checkSelfPermission(perms[0]) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(perms[1]) == PackageManager.PERMISSION_GRANTED) {
            } else {
                requestPermissions(perms, 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, the write permission, is checked. An empty array counts as
        // refused. The dialog can only be closed with OK, which finishes the activity.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("ERROR!")
                    .setMessage(getResources().getString(R.string.app_name) + " precisa escrever no cartão de memoria para funcionar corretamente.\nAtive estas permissões através das configurações do dispositivo.")
                    .setPositiveButton("OK", (dialog, which) -> finish()
                    )
                    .show();
        }
    }

    /**
     * Appends toadd to big and refreshes the two toggle buttons. The file toggle shows only while
     * the folder has visible files; the filter toggle shows only while it has hidden entries of
     * either kind.
     */
    protected void addData(ArrayList<String> big, ArrayList<String> toadd) {
        big.addAll(toadd);
        togglefiles.setVisibility(files.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        togglefilter.setVisibility(dirshidden.size() + fileshidden.size() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Inserts toadd before the first element that is not smaller in case-insensitive order, which
     * keeps the order Populate sorted with. Example: into [alpha, Gamma], beta compares above
     * alpha and not above Gamma, so it goes to index 1. An equal name goes before its twin, and a
     * name larger than all goes at the end.
     */
    protected void addAndSortData(ArrayList<String> big, String toadd) {
        for (int i = 0; i < big.size(); i++) {
            if (big.get(i).compareToIgnoreCase(toadd) >= 0) {
                big.add(i, toadd);
                return;
            }
        }
        big.add(toadd);
    }

    /**
     * Used by the file toggle to append the visible files without relisting the folder.
     */
    protected void loadAdapterData(ArrayList<String> arch) {
        addData(allvisiblefiles, arch);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds allvisiblefiles in a fixed order: visible folders, then hidden folders when the
     * filter is off. If files are shown, hidden files follow when the filter is off, then visible
     * files. Before Populate's first run the lists are null and nothing happens.
     */
    protected void reloadAdapter() {
        if (files == null || dirs == null) {
            return;
        }
        allvisiblefiles.clear();
        addData(allvisiblefiles, dirs);
        if (!withfilter) addData(allvisiblefiles, dirshidden);
        if (withfiles) {
            if (!withfilter) addData(allvisiblefiles, fileshidden);
            addData(allvisiblefiles, files);
        }
        // Title example: 12 entries of which 5 are folders give "path (5/7)". An unlistable
        // folder, with allnum -1 and dirnum 0, gives "(0/-1)".
        String msg = basedir.getAbsolutePath() + " (" + dirnum + "/" + (allnum - dirnum) + ")";
        dirname.setText(msg);
        adapter.notifyDataSetChanged();
        // Refreshes the empty-folder delete button, since a rename, delete or new folder may have
        // changed allnum.
        trash();
    }

    /**
     * Removes every occurrence of each name in arch from the shown list. The file and filter
     * toggles use it to hide entries again.
     */
    protected void unloadAdapterData(ArrayList<String> arch) {
        allvisiblefiles.removeAll(arch);
        adapter.notifyDataSetChanged();
    }

    /**
     * Lists basedir in doInBackground and applies the result in onPostExecute. It also ends a
     * cancelled run by restarting on changedir.
     */
    class Populate extends MyAsyncTask {

        public Populate(Activity activity) {
            super(activity);
        }

        @Override
        public void doInBackground() {
            // The old lists are emptied before being replaced by new ones. allvisiblefiles is only
            // emptied, because the adapter holds that same list object.
            if (dirs != null) dirs.clear();
            if (dirshidden != null) dirshidden.clear();
            if (fileshidden != null) fileshidden.clear();
            if (files != null) files.clear();
            if (allvisiblefiles != null) allvisiblefiles.clear();
            dirs = new ArrayList<>();
            files = new ArrayList<>();
            dirshidden = new ArrayList<>();
            fileshidden = new ArrayList<>();
            // Reset for each run: nohayimagen turns false at the first image name, and dirnum is
            // recounted after the loop.
            nohayimagen = true;
            dirnum = 0;
            final String LoadingMsg = "LOADING " + basedir.getName() + "...";
            // UI changes are posted to the main thread. The new-folder button follows write
            // access, the image button hides until the listing is known, and the spinner appears
            // only if the listing is still running after 500 ms.
            runOnUiThread(() -> {
                synchronized (this) {
                    niu.setVisibility(basedir.canWrite() ? View.VISIBLE : View.GONE);
                    dirname.setText(LoadingMsg);
                    im.setVisibility(View.GONE);
                    filelist.setFastScrollEnabled(true);
                    filelist.setVerticalScrollBarEnabled(false);
                    adapter.notifyDataSetChanged();
                    waitHandler.postDelayed(() -> waitcircle.setVisibility(View.VISIBLE), 500);
                }
            });
            // list() returns null when the folder cannot be listed. allnum -1 records that for
            // onPostExecute, which reports it and then shows an empty list.
            String[] allfiles = basedir.list();
            if (allfiles == null) {
                allnum = -1;
                return;
            }
            // Sorting the whole array first makes each of the four lists come out already ordered,
            // which addAndSortData relies on later.
            Arrays.sort(allfiles, String.CASE_INSENSITIVE_ORDER);
            runOnUiThread(() -> dirname.setText(LoadingMsg + "+"));
            allnum = allfiles.length;
            // isCancelled is checked for each entry, so startPopulating can stop a long listing
            // early. The next run clears the partial lists.
            for (int i = 0; i < allnum && !isCancelled; i++) {
                String thisfile = allfiles[i];
                // isDirectory is also false for entries that vanished, so anything that is not a
                // folder is handled as a file. Each kind is then split by whether its whole name
                // matches tohide.
                if (new File(basedir, thisfile).isDirectory()) {
                    if (tohide.matcher(thisfile).matches()) {
                        dirshidden.add(thisfile);
                    } else {
                        dirs.add(thisfile);
                    }
                } else {
                    // Only the first image needs finding; once nohayimagen is false, later names
                    // skip isimg.
                    if (nohayimagen && isimg(thisfile)) {
                        nohayimagen = false;
                    }
                    if (tohide.matcher(thisfile).matches()) {
                        fileshidden.add(thisfile);
                    } else {
                        files.add(thisfile);
                    }
                }
            }
            dirnum = dirshidden.size() + dirs.size();
        }

        @Override
        public void onPostExecute() {
            // Drops the pending spinner post, which keeps the spinner from ever appearing when the
            // listing took under 500 ms.
            waitHandler.removeCallbacksAndMessages(null);
            waitcircle.setVisibility(View.GONE);
            if (!isCancelled) {
                if (allnum == -1) {
                    SearchOut.info(context, "Cannot list folder contents:\nPermission denied");
                }
                reloadAdapter();
                // The image button appears in browse mode only, and only when at least one name
                // passed isimg.
                if (!nohayimagen && noselect && im.getVisibility() != View.VISIBLE) {
                    im.setVisibility(View.VISIBLE);
                }
                // Scroll choice: after Up, restore the row saved when the child folder was
                // entered. After a watcher-triggered relist, keep the current position. Otherwise
                // start at the top.
                if (uppressed) {
                    filelist.setSelection(lastposition);
                    lastposition = 0;
                    uppressed = false;
                } else if (!dirmodified) {
                    filelist.setSelection(0);
                }
                // In browse mode, a normal listing re-arms the watcher on the new folder. A relist
                // caused by the watcher keeps the existing watcher and only clears dirmodified.
                if (noselect && !dirmodified) {
                    watchdir(basedir);
                } else {
                    dirmodified = false;
                }
                // Fast scroll replaces the plain scrollbar for lists longer than 40 rows. It was
                // switched on during loading and gets its final state here.
                boolean fastscroll = allvisiblefiles.size() > 40;
                filelist.setFastScrollEnabled(fastscroll);
                filelist.setVerticalScrollBarEnabled(!fastscroll);
            } else {
                // Cancelled run: nothing is shown. If a folder was requested meanwhile and still
                // is a folder, the task starts again on it, so rapid taps end on the last target.
                uppressed = false;
                if (changedir != null && changedir.isDirectory()) {
                    basedir = changedir;
                    changedir = null;
                    execute();
                }
            }
            isRunning = false;
            isCancelled = false;
        }

    }

    /**
     * While a listing runs, this only records the target and asks the task to cancel;
     * onPostExecute then restarts on that target. Otherwise it sets basedir and starts the task at
     * once.
     */
    public void startPopulating(File dir) {
        if (pop.isRunning) {
            changedir = dir;
            pop.isCancelled = true;
        } else {
            changedir = null;
            basedir = dir;
            pop.execute();
        }
    }

    /**
     * Shown only for an empty folder with allnum 0, never for an unlistable one with allnum -1.
     */
    void trash() {
        trash.setVisibility(allnum == 0 ? View.VISIBLE : View.GONE);
    }

    private CharSequence dateFile(File obj) {
        return DateFormat.format("dd/MM/yyyy, kk:mm", new Date(obj.lastModified()));
    }

    /**
     * Decimal units with two truncated decimals: length is cut to hundredths of the unit as an
     * int, then divided by 100f. Example: 1234567 gives 123 hundredths, so "1.23 MB", and 1500
     * gives "1.5 KB". With inbytes, any positive length becomes the exact count, as "1234567
     * bytes". Zero or negative lengths give "empty".
     */
    private String HumanReadableSize(long length, boolean inbytes) {
        String size;
        if (length >= 1000000000) {
            int intpart = (int) (length / 10000000);
            size = intpart / 100f + " GB";
        } else if (length >= 1000000) {
            int intpart = (int) (length / 10000);
            size = intpart / 100f + " MB";
        } else if (length >= 1000) {
            int intpart = (int) (length / 10);
            size = intpart / 100f + " KB";
        } else if (length > 0) {
            size = length + " B";
        } else {
            size = "empty";
        }
        if (inbytes && length > 0) {
            size = length + " bytes";
        }
        return size;
    }

    /**
     * Returns the extension with its dot, lower-cased, or null when the name has no dot. A query
     * part from ? is dropped first, then anything from % or / after the dot. Example:
     * "Photo.JPG?size=2" gives ".jpg", and "dir.d/file" gives ".d".
     */
    private String fileExt(String url) {
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        }
        String ext = url.substring(url.lastIndexOf("."));
        if (ext.contains("%")) {
            ext = ext.substring(0, ext.indexOf("%"));
        }
        if (ext.contains("/")) {
            ext = ext.substring(0, ext.indexOf("/"));
        }
        return ext.toLowerCase(Locale.US);
    }

    /**
     * Returns the extension without its dot, lower-cased, with jpeg and jpe folded into jpg, or an
     * empty string when there is no dot. Example: "IMG.JPEG" gives "jpg", and "README" gives "".
     */
    private String fileExtMio(String filename) {
        int i = filename.lastIndexOf(".");
        if (i == -1) return "";
        String s = filename.substring(i + 1).toLowerCase(Locale.US);
        return (s.equals("jpeg") || s.equals("jpe")) ? "jpg" : s;
    }

    /**
     * Asks Android's MimeTypeMap about the extension without its dot. No dot and an unknown
     * extension both give application/octet-stream, so the result is never null.
     */
    public String getMimeType(String filename) {
        String ext = fileExt(filename);
        if (ext == null) {
            return "application/octet-stream";
        }
        String mime = mimeTypeMap.getMimeTypeFromExtension(ext.substring(1));
        return mime != null ? mime : "application/octet-stream";
    }

    /**
     * Picks the row icon. Readable and enterable folders get the closed folder, other folders the
     * forbidden folder. Files get the icon mapped to their lower-cased suffix, dot-names ending in
     * rc the text icon, and all other files the unknown icon. Entries that no longer exist get the
     * cancel icon. FCAdapter compares against two of these ids to skip listing folders.
     */
    private Integer getDrawableId(String filename) {
        Integer d;
        String filesuf = FName.suffix(filename);
        if (filesuf != null)
            filesuf = filesuf.toLowerCase(Locale.US);
        File file = new File(basedir, filename);
        if (file.exists()) {
            if (file.isDirectory()) {
                if (file.canExecute() && file.canRead()) {
                    d = R.drawable.folder_closed_64;
                } else {
                    d = R.drawable.folder_forbidden_64;
                }
            } else {
                if (filesuf != null && mimetypedrawable.containsKey(filesuf)) {
                    d = mimetypedrawable.get(filesuf);
                } else if (filename.matches("^\\..*rc")) {
                    d = R.drawable.mimetype_txt2;
                } else {
                    d = R.drawable.mimetype_unknown;
                }
            }
        } else {
            d = R.drawable.file_cancel;
        }
        return d;
    }

    /**
     * imgsuff is placed in a group after .*, so the extension has to end with it; an imgsuff such
     * as jpg|png tests each alternative. The default jpg also covers jpeg and jpe through
     * fileExtMio.
     */
    private boolean isimg(String filename) {
        return fileExtMio(filename).matches(".*(" + imgsuff + ")");
    }

    /**
     * Opens Thumbs on the whole current folder and passes the thumbnail options received in
     * onCreate. thumbsactivity keeps the folder watcher alive through onDestroy.
     */
    private void showimages() {
        Intent showthumbs = new Intent(context, Thumbs.class);
        showthumbs.putExtra("createthumbs", createthumbs);
        showthumbs.putExtra("deloldthumbs", deloldthumbs);
        showthumbs.putExtra("maxcols", maxcols);
        showthumbs.putExtra("allinfolder", false);
        showthumbs.putExtra("showallinfolder", basedir.getAbsolutePath());
        thumbsactivity = true;
        startActivity(showthumbs);
    }

    /**
     * Returns the path as the dir extra with RESULT_OK and closes. Copy and move pickers started
     * from here deliver their target to onActivityResult this way.
     */
    private void selectdir(String dir) {
        Intent FiCh = new Intent();
        FiCh.putExtra("dir", dir);
        setResult(RESULT_OK, FiCh);
        finish();
    }

    /**
     * Keeps one watcher at a time by stopping the previous watcher before making a new one for
     * dir. API Q and later take a File; older levels take the path string.
     */
    private void watchdir(File dir) {
        if (observer != null) {
            observer.stopWatching();
            observer = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            observer = new FileObserver(dir) {
                @Override
                public void onEvent(int event, @Nullable String path) {
                    // Masking with ALL_EVENTS removes flag bits added to the event, such as the
                    // folder marker, so the comparisons see the plain event type. Only creation,
                    // deletion and moves in or out change the listing, and events that arrive
                    // during a running listing are ignored.
                    int etype = event & FileObserver.ALL_EVENTS;
                    if ((etype == FileObserver.DELETE || etype == FileObserver.CREATE ||
                            etype == FileObserver.MOVED_FROM || etype == FileObserver.MOVED_TO) &&
                            !pop.isRunning) {
                        // FileObserver calls onEvent on its own thread, so the relist is posted to
                        // the UI thread.
                        runOnUiThread(() -> {
                            dirmodified = true; //keeps the scroll position and the current watcher
                            startPopulating(dir);
                        });
                    }
                }
            };
        } else {
            //noinspection deprecation
            observer = new FileObserver(dir.getAbsolutePath()) {
                @Override
                public void onEvent(int event, @Nullable String path) {
                    // Same filtering as the File-based watcher above, for older API levels.
                    int etype = event & FileObserver.ALL_EVENTS;
                    if ((etype == FileObserver.DELETE || etype == FileObserver.CREATE ||
                            etype == FileObserver.MOVED_FROM || etype == FileObserver.MOVED_TO) &&
                            !pop.isRunning) {
                        runOnUiThread(() -> {
                            dirmodified = true; //keeps the scroll position and the current watcher
                            startPopulating(dir);
                        });
                    }
                }
            };
        }
        observer.startWatching();
    }

    // Returns {files, folders, total size, unreadable folders, failed deletions}
    private long[] DirStuff(File dir, boolean recursive, boolean delete) {
        // Counts the entries of dir, descending into subfolders when recursive. dir itself and any
        // nested folder that is not readable and enterable adds to problem. Anything that is not a
        // regular file counts as a folder. Example: a folder holding a.txt of 100 bytes and sub
        // with b.txt of 50, scanned recursively, gives {2, 1, 150, 0, 0}.
        long filenums = 0, dirnums = 0, totalsize = 0, problem = 0, problemdeleting = 0;
        if (!dir.isDirectory() || !dir.canRead() || !dir.canExecute()) {
            problem++;
        } else {
            File[] subFiles = dir.listFiles();
            if (subFiles != null) {
                for (File file : subFiles) {
                    if (file.isFile()) {
                        filenums++;
                        totalsize += file.length();
                    } else {
                        dirnums++;
                        if (recursive) {
                            long[] newdata = DirStuff(file, true, delete);
                            filenums += newdata[0];
                            dirnums += newdata[1];
                            totalsize += newdata[2];
                            problem += newdata[3];
                        }
                    }
                    // With delete, each child is removed right after it is counted, and a
                    // subfolder only after its own contents, so folders empty from the bottom up.
                    // dir itself stays for the caller to delete.
                    if (delete && !file.delete()) {
                        problemdeleting++;
                    }
                }
            }
        }
        return new long[]{filenums, dirnums, totalsize, problem, problemdeleting};
    }

    /**
     * Deletes oldfile when newfile is null; otherwise it renames or moves oldfile to newfile. On
     * success it patches the name lists and counters instead of relisting, then calls
     * reloadAdapter. The what argument completes the toast, as "delete" giving "File successfully
     * deleted". Messages are suppressed while a multi-selection exists, and the return value says
     * whether the file system call succeeded.
     */
    private boolean renameFile(File oldfile, File newfile, String what) {
        // The watcher is paused so that this change does not trigger a full relist on top of the
        // in-place update. It restarts at the end of every path.
        if (noselect && observer != null) {
            observer.stopWatching();
        }
        boolean ret = false, here;
        String msg = null;
        boolean oldisdir = oldfile.isDirectory();
        String oldname = oldfile.getName();
        if (newfile == null) {
            if (oldfile.delete()) {
                ret = true;
                if (oldisdir) {
                    dirnum--;
                    // The list to remove from is chosen by the same tohide test Populate used, so
                    // the name is looked up where the listing put it.
                    if (tohide.matcher(oldname).matches()) {
                        dirshidden.remove(oldname);
                    } else {
                        dirs.remove(oldname);
                    }
                } else {
                    if (tohide.matcher(oldname).matches()) {
                        fileshidden.remove(oldname);
                    } else {
                        files.remove(oldname);
                    }
                }
                allnum--;
            } else {
                msg = "Deletion failed!";
                // listFiles explains a failed delete: a folder that is not empty, or a folder
                // whose contents cannot be read. A plain file yields null and adds no extra line.
                File[] faux = oldfile.listFiles();
                if (faux != null && faux.length > 0) {
                    msg += "\nDirectory not empty";
                } else if (faux == null && oldisdir) {
                    msg += "\n Failed to get files from \n " + oldfile.getAbsolutePath();
                }
            }
        } else if (!newfile.exists()) {
            String newname = newfile.getName();
            try {
                // here is true when newfile stays in the shown folder. The comparison uses
                // canonical paths, so links and .. parts do not matter. Staying entries are
                // re-inserted under the new name in sorted position; leaving ones drop out of the
                // counts. If canonicalisation fails, the entry is treated as staying.
                here = newfile.getParentFile() != null && newfile.getParentFile().getCanonicalPath().equals(basedir.getCanonicalPath());
            } catch (IOException e) {
                here = true;
                e.printStackTrace();
            }
            // renameTo can fail across file systems. For files, onActivityResult falls back to
            // copy and delete when this method returns false.
            if (oldfile.renameTo(newfile)) {
                ret = true;
                if (oldisdir) {
                    if (tohide.matcher(oldname).matches()) {
                        dirshidden.remove(oldname);
                        if (here) {
                            addAndSortData(dirshidden, newname);
                        } else {
                            dirnum--;
                            allnum--;
                        }
                    } else {
                        dirs.remove(oldname);
                        if (here) {
                            addAndSortData(dirs, newname);
                        } else {
                            dirnum--;
                            allnum--;
                        }
                    }
                } else {
                    if (tohide.matcher(oldname).matches()) {
                        fileshidden.remove(oldname);
                        if (here) {
                            addAndSortData(fileshidden, newname);
                        } else {
                            allnum--;
                        }
                    } else {
                        files.remove(oldname);
                        if (here) {
                            addAndSortData(files, newname);
                        } else {
                            allnum--;
                        }
                    }
                }
            } else {
                msg = "Operation failed!\n\nCheck file/dir permissions?";
            }
        } else {
            msg = "Opeartion failed because\n\n" + newfile + "\n\nalready exists!";
        }
        if (ret) {
            if (adapter.isChec.isEmpty()) {
                SearchOut.infoshort(context, "File successfully " + what + "d");
            }
            reloadAdapter();
        } else {
            if (adapter.isChec.isEmpty()) {
                SearchOut.info(context, msg);
            }
        }
        if (noselect && observer != null) {
            observer.startWatching();
        }
        return ret;
    }

    /**
     * Hands the file to another app with ACTION_VIEW and the given MIME type, granting read and
     * write access to the URI from SearchOut.getUriFromFile. A missing handler, or a
     * NullPointerException while building the request, shows a message naming the MIME type.
     */
    public void openDefault(File file, String mime) {
        try {
            Uri uri = SearchOut.getUriFromFile(context, context.getPackageName(), file);
            Intent deflt = new Intent();
            deflt.setAction(Intent.ACTION_VIEW);
            deflt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            deflt.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            deflt.setDataAndType(uri, mime);
            startActivity(deflt);
        } catch (ActivityNotFoundException e) {
            SearchOut.info(context, "Don't know how\nto handle this file.\nMIME: " + mime);
            e.printStackTrace();
        } catch (NullPointerException e) {
            SearchOut.info(context, "Don't know how\nto handle this file.\nMIME: " + mime);
            e.printStackTrace();
        }
    }

    /**
     * Builds URIs for the selected names that still exist in basedir as readable regular files.
     * Selected folders and vanished entries are skipped, so the list can be shorter than isChec,
     * or empty.
     */
    public ArrayList<Uri> getSelectedFilesToArray() {
        ArrayList<Uri> urilist = new ArrayList<>();
        for (String f : adapter.isChec) {
            File ff = new File(basedir, f);
            if (ff.exists() && ff.isFile() && ff.canRead()) {
                urilist.add(SearchOut.getUriFromFile(this, calledfrom, ff));
            }
        }
        return urilist;
    }

    /**
     * Menu for the multi-selection, opened by long-clicking a checked row or the multisel box.
     * Move and Delete appear only when basedir is writable. Copy and Move open another FileChooser
     * limited to folders, starting at basedir's parent, and its answer reaches onActivityResult
     * under request codes 4 and 5.
     */
    public void buildmultidialog() {
        ArrayList<String> lst = new ArrayList<>();
        lst.add("Copy...");
        if (basedir.canWrite()) {
            lst.add("Move...");
            lst.add("Delete");
        }
        lst.add("Share...");
        ListAdapter itemlist = new ArrayAdapter<>(this, R.layout.optionsdialogitem, lst.toArray(new String[0]));
        Dialog dial = new Dialog(this);
        AdapterView.OnItemClickListener listener = (parent, clickedView, index, id) -> {
            // The option is identified by the clicked row's text, so these case labels must match
            // the strings added to lst.
            final String opt = (String) ((TextView) clickedView).getText();
            dial.dismiss();
            switch (opt) {
                case "Copy...": {
                    Intent chooseDir = new Intent(this, FileChooser.class);
                    chooseDir.putExtra("withfiles", false);
                    chooseDir.putExtra("fullscreen", fullscreen);
                    chooseDir.putExtra("basedir", basedir.getParent());
                    startActivityForResult(chooseDir, 4);
                    break;
                }
                case "Move...": {
                    Intent chooseDir = new Intent(this, FileChooser.class);
                    chooseDir.putExtra("withfiles", false);
                    chooseDir.putExtra("fullscreen", fullscreen);
                    chooseDir.putExtra("basedir", basedir.getParent());
                    startActivityForResult(chooseDir, 5);
                    break;
                }
                case "Delete": {
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("DELETE files/folders")
                            .setMessage("REALLY Delete " + adapter.isChec.size() + " files/folders???")
                            .setPositiveButton("OK", (dialog, which) -> {
                                // Folders are emptied with DirStuff first, because renameFile
                                // removes entries with File.delete, which cannot remove a folder
                                // that still has contents. renameFile stays silent while isChec is
                                // non-empty, and the selection is cleared only after the loop.
                                for (String f : adapter.isChec) {
                                    File obj = new File(basedir, f);
                                    if (obj.isDirectory()) {
                                        DirStuff(obj, true, true);
                                    }
                                    renameFile(obj, null, "delete");
                                }
                                adapter.isChec.clear();
                                adapter.notifyDataSetChanged();
                            })
                            .setNegativeButton("CANCEL", null)
                            .show();
                    break;
                }
                case "Share...":
                    // Only readable regular files among the selection are shared, as filtered by
                    // getSelectedFilesToArray.
                    Share.sharefiles(this, getSelectedFilesToArray());
                    break;
                default:
                    break;
            }
        };
        // The dialog title counts all selected names, folders included.
        SearchOut.optionsDialog(dial, adapter.isChec.size() + " selected files", null, itemlist, listener, false);
    }

    /**
     * Shows a text file as HTML. Each line is escaped, every run of two spaces becomes two
     * non-breaking spaces plus a space so indentation survives, and each line ends with <br>.
     * Example: four spaces then x become "&nbsp;&nbsp; &nbsp;&nbsp; x". A read error shows a
     * message instead.
     */
    public void readfile(File obj) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(obj), Envirs.MyEncoding));
            try {
                String line = br.readLine();
                while (line != null) {
                    sb.append(TextUtils.htmlEncode(line).replaceAll(" {2}", "&nbsp;&nbsp; ")).append("<br>");
                    line = br.readLine();
                }
            } finally {
                // Closed in finally, so the reader is released even when readLine throws.
                br.close();
            }
            String txt = "<html lang='pt'><head></head><body style='background-color:black; font-family: sans-serif-condensed; color: white;'>" + sb + "</body></html>";
            SearchOut.viewHTML(context, txt, fullscreen, true, false, false);
        } catch (IOException e) {
            SearchOut.info(context, "Cannot read file");
            e.printStackTrace();
        }
    }

    /**
     * Receives the folder chosen by a child FileChooser. Request code 2 copies and 3 moves the
     * entry at position; 4 copies and 5 moves every selected name. A result without a dir extra,
     * such as a picker left without choosing, only shows a message.
     */
    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String dir = null;
        if (data != null && data.hasExtra("dir")) {
            dir = data.getStringExtra("dir");
        }
        if (dir == null) {
            SearchOut.info(context, "Cannot copy or move a file\nto a null folder");
            return;
        }
        File orifile, newfile;
        switch (requestCode) {
            case 2:
                orifile = new File(basedir, allvisiblefiles.get(position));
                newfile = new File(dir, allvisiblefiles.get(position));
                SearchOut.copyFile(context, orifile, newfile, false);
                break;
            case 3:
                orifile = new File(basedir, allvisiblefiles.get(position));
                newfile = new File(dir, allvisiblefiles.get(position));
                // A move tries renameFile first. If that fails and the source is a regular file,
                // the file is copied and then the original is deleted, with a message when only
                // the delete fails. Folders get no copy fallback.
                if (!renameFile(orifile, newfile, "move") && orifile.isFile()) {
                    if (SearchOut.copyFile(context, orifile, newfile, false)) {
                        if (!orifile.delete()) {
                            SearchOut.info(context, "File copied, but failed to delete");
                        }
                    }
                }
                break;
            case 4:
                for (String f : adapter.isChec) {
                    orifile = new File(basedir, f);
                    newfile = new File(dir, f);
                    if (orifile.isFile()) {
                        // Only regular files are copied. The last argument passes whether more
                        // than three names are selected.
                        SearchOut.copyFile(context, orifile, newfile, adapter.isChec.size() > 3);
                    }
                }
                break;
            case 5:
                for (String f : adapter.isChec) {
                    orifile = new File(basedir, f);
                    newfile = new File(dir, f);
                    if (!renameFile(orifile, newfile, "move") && orifile.isFile()) {
                        if (SearchOut.copyFile(context, orifile, newfile, adapter.isChec.size() > 3)) {
                            if (!orifile.delete()) {
                                SearchOut.info(context, "File copied, but failed to delete");
                            }
                        }
                    }
                }
                // A batch move clears the selection afterwards; a batch copy keeps it.
                adapter.isChec.clear();
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Maps lower-case suffixes to row icons for getDrawableId. Several suffixes share one icon, as
     * jpg, jpeg and jpe do.
     */
    void loadMimeTypes() {
        mimetypedrawable.put("aiff", R.drawable.mimetype_aiff);
        mimetypedrawable.put("aif", R.drawable.mimetype_aiff);
        mimetypedrawable.put("apk", R.drawable.mimetype_apk);
        mimetypedrawable.put("asf", R.drawable.mimetype_asf);
        mimetypedrawable.put("au", R.drawable.mimetype_au);
        mimetypedrawable.put("avi", R.drawable.mimetype_avi);
        mimetypedrawable.put("bak", R.drawable.mimetype_bak);
        mimetypedrawable.put("bmp", R.drawable.mimetype_bmp);
        mimetypedrawable.put("bz2", R.drawable.mimetype_bz2);
        mimetypedrawable.put("c", R.drawable.mimetype_c);
        mimetypedrawable.put("cfg", R.drawable.mimetype_txt2);
        mimetypedrawable.put("conf", R.drawable.mimetype_txt2);
        mimetypedrawable.put("css", R.drawable.mimetype_css);
        mimetypedrawable.put("csv", R.drawable.mimetype_csv);
        mimetypedrawable.put("doc", R.drawable.mimetype_doc);
        mimetypedrawable.put("dvi", R.drawable.mimetype_dvi);
        mimetypedrawable.put("epub", R.drawable.mimetype_epub);
        mimetypedrawable.put("gif", R.drawable.mimetype_gif);
        mimetypedrawable.put("gz", R.drawable.mimetype_gz);
        mimetypedrawable.put("html", R.drawable.mimetype_html);
        mimetypedrawable.put("iso", R.drawable.mimetype_iso);
        mimetypedrawable.put("java", R.drawable.mimetype_java);
        mimetypedrawable.put("jpg", R.drawable.mimetype_jpg);
        mimetypedrawable.put("jpeg", R.drawable.mimetype_jpg);
        mimetypedrawable.put("jpe", R.drawable.mimetype_jpg);
        mimetypedrawable.put("dng", R.drawable.mimetype_dng);
        mimetypedrawable.put("webp", R.drawable.mimetype_genericimage);
        mimetypedrawable.put("js", R.drawable.mimetype_exe);
        mimetypedrawable.put("list", R.drawable.mimetype_txt);
        mimetypedrawable.put("log", R.drawable.mimetype_log);
        mimetypedrawable.put("m3u", R.drawable.mimetype_m3u);
        mimetypedrawable.put("m3u8", R.drawable.mimetype_m3u);
        mimetypedrawable.put("mid", R.drawable.mimetype_mid);
        mimetypedrawable.put("mod", R.drawable.mimetype_mod);
        mimetypedrawable.put("mov", R.drawable.mimetype_mov);
        mimetypedrawable.put("mp3", R.drawable.mimetype_mp3);
        mimetypedrawable.put("m4a", R.drawable.mimetype_au);
        mimetypedrawable.put("mp4", R.drawable.mimetype_mpg);
        mimetypedrawable.put("mpg", R.drawable.mimetype_mpg);
        mimetypedrawable.put("opus", R.drawable.mimetype_opus);
        mimetypedrawable.put("ogg", R.drawable.mimetype_ogg);
        mimetypedrawable.put("pbm", R.drawable.mimetype_pbm);
        mimetypedrawable.put("pdf", R.drawable.mimetype_pdf);
        mimetypedrawable.put("pgm", R.drawable.mimetype_pgm);
        mimetypedrawable.put("php", R.drawable.mimetype_php);
        mimetypedrawable.put("pl", R.drawable.mimetype_pl);
        mimetypedrawable.put("png", R.drawable.mimetype_png);
        mimetypedrawable.put("pnm", R.drawable.mimetype_pnm);
        mimetypedrawable.put("ppm", R.drawable.mimetype_ppm);
        mimetypedrawable.put("ppt", R.drawable.mimetype_ppt);
        mimetypedrawable.put("ps", R.drawable.mimetype_ps);
        mimetypedrawable.put("pyc", R.drawable.mimetype_pyc);
        mimetypedrawable.put("py", R.drawable.mimetype_py);
        mimetypedrawable.put("rar", R.drawable.mimetype_rar);
        mimetypedrawable.put("rc", R.drawable.mimetype_txt2);
        mimetypedrawable.put("readme", R.drawable.mimetype_readme);
        mimetypedrawable.put("rss", R.drawable.mimetype_html);
        mimetypedrawable.put("rtf", R.drawable.mimetype_rtf);
        mimetypedrawable.put("sh", R.drawable.mimetype_sh);
        mimetypedrawable.put("swf", R.drawable.mimetype_swf);
        mimetypedrawable.put("tar", R.drawable.mimetype_tar);
        mimetypedrawable.put("tex", R.drawable.mimetype_tex);
        mimetypedrawable.put("tgz", R.drawable.mimetype_tgz);
        mimetypedrawable.put("tif", R.drawable.mimetype_tif);
        mimetypedrawable.put("tiff", R.drawable.mimetype_tif);
        mimetypedrawable.put("txt", R.drawable.mimetype_txt);
        mimetypedrawable.put("unknown", R.drawable.mimetype_unknown);
        mimetypedrawable.put("flv", R.drawable.mimetype_genericvideo);
        mimetypedrawable.put("video", R.drawable.mimetype_genericvideo);
        mimetypedrawable.put("wav", R.drawable.mimetype_wav);
        mimetypedrawable.put("wmv", R.drawable.mimetype_wmv);
        mimetypedrawable.put("webm", R.drawable.mimetype_genericvideo);
        mimetypedrawable.put("xbm", R.drawable.mimetype_xbm);
        mimetypedrawable.put("xls", R.drawable.mimetype_xls);
        mimetypedrawable.put("xml", R.drawable.mimetype_xml);
        mimetypedrawable.put("xpm", R.drawable.mimetype_xpm);
        mimetypedrawable.put("zip", R.drawable.mimetype_zip);
        mimetypedrawable.put("z", R.drawable.mimetype_gz);
    }

    /**
     * Forces the soft keyboard open when the dialog's text field gains focus. The rename and
     * new-folder dialogs use it.
     */
    void showKeyboardOnFocus(AlertDialog dialog, Boolean hasFocus) {
        if (hasFocus) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    /**
     * Volume up and down change the row text size by 2 points per press. Setting the adapter again
     * discards recycled rows, which is needed because getView applies fmax only when it inflates a
     * new row. Every key returns true after the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        boolean changed = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            fmax += 2;
            changed = true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            fmax -= 2;
            changed = true;
        }
        if (changed) {
            adapter.notifyDataSetChanged();
            filelist.setAdapter(adapter);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle onOreintChange) {
        super.onSaveInstanceState(onOreintChange);
        onOreintChange.putString("basedir", basedir.getAbsolutePath());
    }

    /**
     * Reads the mode from the extras, builds the UI and its listeners, picks the start folder and
     * starts the first listing. Without extras, files are shown and the field defaults apply.
     */
    @Override
    public void onCreate(Bundle onOreintChange) {
        super.onCreate(onOreintChange);
        // Files are shown unless the withfiles extra turns them off, and noselect turns them back
        // on.
        withfiles = true;
        Intent main = getIntent();
        Bundle extras = main.getExtras();
        ComponentName caux = getIntent().getComponent();
        // calledfrom is the package named in the launching intent's component, or null when there
        // is none.
        calledfrom = (caux == null) ? null : caux.getPackageName();
        getcontent = main.getAction() != null && main.getAction().equals(Intent.ACTION_GET_CONTENT);
        preventScreenLock.on(this, true);
        if (extras != null) {
            fullscreen = extras.getBoolean("fullscreen");
            if (fullscreen) {
                setTheme(R.style.MyTheme);
            }
            String ntf = extras.getString("notthesefolders");
            if (ntf != null && !ntf.isEmpty()) {
                // The extra is passed through SearchOut.cleanstring and placed in front of the
                // default pattern as one more alternative.
                notthesefolders = SearchOut.cleanstring(ntf) + "|" + notthesefolders;
            }
            noselect = extras.getBoolean("noselect");
            if (extras.containsKey("withfiles")) {
                withfiles = extras.getBoolean("withfiles");
            }
            if (noselect)
                withfiles = true;
            createthumbs = extras.getBoolean("createthumbs");
            deloldthumbs = extras.getBoolean("deloldthumbs");
            fontsize_FL = extras.getInt("fontsize_FL", 24);
            fmax = fontsize_FL - 2;
            imgsuff = extras.getString("imgsuff", "jpg");
            maxcols = extras.getString("maxcols", "3");
            forcemenu = extras.getBoolean("forcemenu", false);
            if (extras.containsKey("getcontent")) {
                getcontent = extras.getBoolean("getcontent");
            }
        } else {
            withfiles = true;
        }
        checkMMPerms();
        loadMimeTypes();
        // tohide has to be compiled after the extra is merged and before the first listing uses
        // it.
        tohide = Pattern.compile(notthesefolders);
        setContentView(R.layout.filechooser);
        context = this;
        ImageButton dets = findViewById(R.id.dets);
        // Toggling details rebuilds the list, so every row shows or hides its size and date line.
        dets.setOnClickListener(view -> {
            showdetails = !showdetails;
            reloadAdapter();
        });
        togglefiles = findViewById(R.id.togglefiles);
        togglefiles.setVisibility(View.INVISIBLE);
        // Showing files appends only the visible ones and scrolls to the first file row. Hiding
        // files removes both visible and hidden files.
        togglefiles.setOnClickListener(view -> {
            withfiles = !withfiles;
            if (withfiles) {
                loadAdapterData(files);
                filelist.setSelection(dirs.size());
            } else {
                unloadAdapterData(files);
                unloadAdapterData(fileshidden);
            }
        });
        togglefilter = findViewById(R.id.togglefilter);
        togglefilter.setVisibility(View.INVISIBLE);
        // Turning the filter off rebuilds the whole list, so hidden entries take their sorted
        // places. Turning it on just removes them.
        togglefilter.setOnClickListener(view -> {
            withfilter = !withfilter;
            if (!withfilter) {
                reloadAdapter();
                filelist.setSelection(dirs.size());
            } else {
                unloadAdapterData(dirshidden);
                unloadAdapterData(fileshidden);
            }
        });
        waitcircle = findViewById(R.id.waitcircle);
        String ooc = null, es = null;
        if (extras != null) es = extras.getString("basedir");
        if (onOreintChange != null) ooc = onOreintChange.getString("basedir");
        // Start folder priority: the folder saved in onSaveInstanceState, then the basedir extra,
        // then Envirs.SD_DIR. A folder that is missing, or not readable and enterable, is replaced
        // by the external storage root.
        if (ooc != null) basedir = new File(ooc);
        else if (es != null) basedir = new File(es);
        else basedir = new File(Envirs.SD_DIR);
        if (!basedir.exists() || !basedir.isDirectory() || !basedir.canExecute() || !basedir.canRead()) {
            basedir = Environment.getExternalStorageDirectory();
        }
        dirname = findViewById(R.id.dirname);
        // The adapter holds allvisiblefiles itself, so every change to that list shows after
        // notifyDataSetChanged.
        adapter = new FCAdapter(this, R.layout.filechooseritem, allvisiblefiles);
        filelist = findViewById(R.id.fileitem);
        filelist.setAdapter(adapter);
        // Tap on a row: a folder is entered if it is readable and enterable, after saving the
        // first visible row for Up. A file is opened in browse mode and returned to the caller
        // otherwise.
        filelist.setOnItemClickListener((view, v, pos, rowId) -> {
            File dir = new File(basedir, allvisiblefiles.get(pos));
            boolean isFileReadable = dir.canRead();
            if (!dir.exists()) {
                SearchOut.info(getBaseContext(), "ERROR:\nFile missing!!!!!");
            } else if (dir.isDirectory()) {
                if (dir.canExecute() && isFileReadable) {
                    lastposition = filelist.getFirstVisiblePosition();
                    startPopulating(dir);
                } else {
                    SearchOut.infoshort(getBaseContext(), "Permission denied");
                }
            } else {
                final String dirpath = dir.getAbsolutePath();
                // Browse mode without a content request: images go to Thumbs, plain text to
                // readfile and HTML to the built-in viewer. Anything else goes to another app.
                if (noselect && !getcontent) {
                    if (!isFileReadable) {
                        SearchOut.info(context, "Cannot open file:\nread permission denied");
                    } else {
                        String mime = getMimeType(dirpath);
                        if (mime != null && mime.startsWith("image/")) {
                            ArrayList<String> ffs = new ArrayList<>();
                            ffs.add(dirpath);
                            Intent showthumbs = new Intent(context, Thumbs.class);
                            showthumbs.putExtra("allinfolder", true);
                            showthumbs.putExtra("files", ffs);
                            thumbsactivity = true;
                            startActivity(showthumbs);
                        } else if (mime != null && mime.equals("text/plain")) {
                            readfile(dir);
                        } else if (mime != null && mime.equals("text/html")) {
                            SearchOut.viewHTML(context, "file:///" + dirpath, true, true, false, true);
                        } else {
                            openDefault(dir, mime);
                        }
                    }
                } else {
                    Intent intent = new Intent();
                    // With two or more names checked, the readable selected files go back as
                    // ClipData with the generic type. Otherwise the tapped file goes back as data,
                    // typed by the content resolver, with its path in the dir extra.
                    if (multisel.isChecked() && adapter.isChec.size() >= 2) {
                        ClipData clipData = null;
                        for (Uri u : getSelectedFilesToArray()) {
                            if (clipData == null) {
                                // The first URI creates the ClipData; each later URI is added to
                                // it.
                                clipData = ClipData.newRawUri(null, u);
                            } else {
                                clipData.addItem(new ClipData.Item(u));
                            }
                        }
                        intent.setClipData(clipData);
                        intent.setType("application/octet-stream");
                    } else {
                        Uri uri = SearchOut.getUriFromFile(this, context.getPackageName(), dir);
                        intent.setDataAndType(uri, getContentResolver().getType(uri));
                        intent.putExtra("dir", dirpath);
                    }
                    // The read and write grants let the receiving app open the returned URIs.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        // Long press: in browse mode, or with forcemenu, it opens the options menu, or the batch
        // menu if the row is checked in multi-selection. In picker mode it returns a long-pressed
        // folder as the choice unless content was requested, and reports the press as not handled.
        filelist.setOnItemLongClickListener((parent, v, pos, id) -> {
            final String file = allvisiblefiles.get(pos);
            File obj = new File(basedir, file);
            final String objpath = obj.getAbsolutePath();
            boolean isdir = obj.isDirectory();
            boolean isParentWritable = basedir.canWrite();
            boolean isFileWritable = obj.canWrite();
            boolean isFileReadable = obj.canRead();
            boolean isFileExecutable = obj.canExecute();
            if (noselect || forcemenu) {
                position = pos;
                if (multisel.isChecked() && adapter.isChec.contains(file)) {
                    buildmultidialog();
                } else {
                    // Options depend on permissions. Rename and Move need a writable parent
                    // folder, and Delete also needs a writable entry. Copy and Share need a
                    // readable file. Read needs a readable entry with a text or audio/x-mpegurl
                    // MIME type, and Quick edit also needs write access to the entry and its
                    // folder.
                    ArrayList<String> lst = new ArrayList<>();
                    lst.add("Name to clipboard");
                    lst.add("Path to clipboard");
                    lst.add("Rename w/clipboard");
                    if (isParentWritable) lst.add("Rename");
                    if (!isdir && isFileReadable) lst.add("Copy");
                    if (isParentWritable) lst.add("Move");
                    if (isParentWritable && isFileWritable) lst.add("Delete");
                    // Plain details count only direct contents. The recursive variant walks the
                    // whole tree and is offered only for enterable folders.
                    if (!isdir || isFileExecutable) lst.add("Details");
                    if (isdir && isFileExecutable) lst.add("Details (recursive)");
                    if (isFileReadable && (getMimeType(file).startsWith("text/") || getMimeType(file).equals("audio/x-mpegurl"))) {
                        lst.add("Read");
                        if (isFileWritable && isParentWritable) lst.add("Quick edit");
                    }
                    if (!isdir && isFileReadable) lst.add("Share...");
                    String[] options = new String[lst.size()];
                    options = lst.toArray(options);
                    ListAdapter itemlist = new ArrayAdapter<>(context, R.layout.optionsdialogitem, options);
                    Dialog dial = new Dialog(context);
                    AdapterView.OnItemClickListener listener = (parent1, clickedView, index, rowId) -> {
                        final String opt = (String) ((TextView) clickedView).getText();
                        dial.dismiss();
                        switch (opt) {
                            case "Name to clipboard":
                                SearchOut.setclip(context, file);
                                break;
                            case "Path to clipboard":
                                SearchOut.setclip(context, objpath);
                                break;
                            case "Rename w/clipboard": {
                                String clip = SearchOut.getclip(context);
                                if (clip != null) {
                                    // For files, the clipboard text loses its suffix before
                                    // Thumbs.renamefile receives it.
                                    if (!isdir) clip = FName.nosuffix(clip);
                                    Thumbs.renamefile(this, objpath, clip);
                                }
                                break;
                            }
                            case "Rename": {
                                // Files are offered their name without the suffix; renameConfirmed
                                // adds the suffix back.
                                String name = isdir ? file : FName.nosuffix(file);
                                EditText texto = new EditText(context);
                                texto.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                texto.setText(name);
                                texto.setSelectAllOnFocus(true);
                                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle("Rename")
                                        .setView(texto)
                                        .setPositiveButton("OK", null)
                                        .setNegativeButton("CANCEL", null);
                                final AlertDialog dialog = builder.create();
                                dialog.show();
                                // The OK listener is replaced after show(), when getButton no
                                // longer returns null. Unlike a builder listener it does not close
                                // the dialog, so renameConfirmed can keep it open after a failed
                                // rename.
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                                        (confirmView) -> renameConfirmed(texto, file, isdir, obj, dialog, confirmView)
                                );
                                texto.setOnFocusChangeListener((v1, hasFocus) -> showKeyboardOnFocus(dialog, hasFocus));
                                break;
                            }
                            case "Copy": {
                                Intent chooseDir = new Intent(this, FileChooser.class);
                                // A child chooser limited to folders, opened at the parent of
                                // basedir. Its answer arrives under request code 2.
                                chooseDir.putExtra("withfiles", false);
                                chooseDir.putExtra("fullscreen", fullscreen);
                                chooseDir.putExtra("basedir", basedir.getParent());
                                startActivityForResult(chooseDir, 2);
                                break;
                            }
                            case "Move": {
                                Intent chooseDir = new Intent(this, FileChooser.class);
                                chooseDir.putExtra("withfiles", false);
                                chooseDir.putExtra("fullscreen", fullscreen);
                                chooseDir.putExtra("basedir", basedir.getParent());
                                startActivityForResult(chooseDir, 3);
                                break;
                            }
                            case "Delete": {
                                String que;
                                // que completes "Delete f" to "Delete folder" or "Delete file".
                                if (isdir) que = "older";
                                else que = "ile";
                                new AlertDialog.Builder(context)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle("Delete f" + que)
                                        .setMessage("REALLY delete f" + que + "\n" + file + " ?")
                                        .setPositiveButton("OK", (dialog1, which) -> {
                                            if (isdir) {
                                                // Contents are deleted first; renameFile then
                                                // deletes the folder itself.
                                                DirStuff(obj, true, true);
                                            }
                                            renameFile(obj, null, "delete");
                                        })
                                        .setNegativeButton("CANCEL", null)
                                        .show();
                                break;
                            }
                            case "Details":
                            case "Details (recursive)": {
                                // Files show their exact byte size and MIME type. Folders show
                                // counts and content size from DirStuff, plus a warning in
                                // singular or plural when some folders could not be read.
                                String details = "Modified: " + dateFile(obj) + "\n";
                                if (obj.isFile()) {
                                    long length = obj.length();
                                    String mime = getMimeType(objpath);
                                    if (mime == null) {
                                        mime = (length > 0) ? "unknown file type" : "empty";
                                    }
                                    details += "Size: " + HumanReadableSize(length, true) + "\nMIME type: " + mime;
                                } else {
                                    // opt.contains("ecursive") tells the recursive option apart
                                    // from the plain one.
                                    long[] dirdata = DirStuff(obj, opt.contains("ecursive"), false);
                                    details += "Folders: " + dirdata[1] + "\nFiles: " + dirdata[0] + "\nContent size: " + HumanReadableSize(dirdata[2], false);
                                    if (dirdata[3] > 0) {
                                        String s = dirdata[3] == 1 ? "" : "s";
                                        details += "\n\n     ***** WARNING *****\n\nError reading " + dirdata[3] + " folder" + s;
                                    }
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                        .setTitle(file)
                                        .setIcon(getDrawableId(file))
                                        .setMessage(details);
                                final AlertDialog dialog = builder.create();
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                                break;
                            }
                            case "Read":
                                readfile(obj);
                                break;
                            case "Quick edit":
                                SearchOut.QuickEdit(context, obj);
                                break;
                            case "Share...":
                                Share.sharefile(context, calledfrom, objpath);
                                break;
                            default:
                                break;
                        }
                    };
                    SearchOut.optionsDialog(dial, file, getDrawableId(file), itemlist, listener, false);
                }
            } else {
                if (isdir && !getcontent) {
                    selectdir(objpath);
                }
                return false;
            }
            return true;
        });
        ImageButton up = findViewById(R.id.up);
        // When basedir is one of the base folders from SearchOut.getAllBaseFolders, Up moves to
        // the next one, wrapping round: with two base folders, Up at the second goes to the first.
        // Otherwise it goes to the parent with uppressed set, so the old scroll position returns.
        up.setOnClickListener(view -> {
            String[] bases = SearchOut.getAllBaseFolders(context);
            String basedirAbsolutePath = basedir.getAbsolutePath();
            String gotothis = basedir.getParentFile() == null ? bases[0] : null; // up from the root: the first base folder
            for (int i = 0; i < bases.length; i++) {
                if (basedirAbsolutePath.equals(bases[i])) {
                    gotothis = bases[(i + 1) % bases.length];
                    break;
                }
            }
            if (gotothis == null) {
                uppressed = true;
                startPopulating(basedir.getParentFile());
            } else {
                uppressed = false;
                startPopulating(new File(gotothis));
            }
        });
        im = findViewById(R.id.showimages);
        im.setOnClickListener(view -> showimages());
        im.setVisibility(View.GONE);
        trash = findViewById(R.id.trash);
        // Visible only for an empty folder, as set by trash(). It deletes basedir itself and, on
        // success, lists the parent.
        trash.setOnClickListener(view -> {
            String res = "Folder " + basedir.getName();
            if (basedir.delete()) {
                res += " deleted";
                startPopulating(basedir.getParentFile());
            } else {
                res += ":\n\ndeletion FAILED!";
            }
            SearchOut.info(context, res);
        });
        trash.setVisibility(View.GONE);
        niu = findViewById(R.id.niu);
        // Creates a folder in basedir; the button shows only when basedir is writable. An existing
        // name is refused. A new name is sorted into its matching list and counted without
        // relisting, with the watcher paused around mkdir.
        niu.setOnClickListener(view -> {
            EditText texto = new EditText(context);
            texto.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Add new folder")
                    .setView(texto)
                    .setPositiveButton("OK", (dialog1, which) -> {
                        String res = texto.getText().toString();
                        if (!res.isEmpty()) {
                            File newdir = new File(basedir, res);
                            if (newdir.exists()) {
                                SearchOut.info(context, "Folder creation failed:\n\n" + res + " exists");
                            } else {
                                if (noselect && observer != null) {
                                    observer.stopWatching();
                                }
                                if (newdir.mkdir()) {
                                    if (tohide.matcher(res).matches()) {
                                        addAndSortData(dirshidden, res);
                                    } else {
                                        addAndSortData(dirs, res);
                                    }
                                    dirnum++;
                                    allnum++;
                                    reloadAdapter();
                                    SearchOut.infoshort(context, "Folder " + res + " created");
                                } else {
                                    SearchOut.info(context, "Folder creation FAILED!!\n\nCheck permissions.");
                                }
                                if (noselect && observer != null) {
                                    observer.startWatching();
                                }
                            }
                        }
                    })
                    .setNegativeButton("CANCEL", null);
            AlertDialog dialog = builder.create();
            dialog.show();
            texto.setOnFocusChangeListener((v, hasFocus) -> showKeyboardOnFocus(dialog, hasFocus));
        });
        multisel = findViewById(R.id.multisel);
        // Turning multi-selection off drops the selection. Setting the adapter again rebuilds the
        // rows, since checkbox visibility is set only when a row is inflated, and the saved first
        // row keeps the scroll position.
        multisel.setOnClickListener(view -> {
            int lp = filelist.getFirstVisiblePosition();
            if (!multisel.isChecked()) adapter.isChec.clear();
            adapter.notifyDataSetChanged();
            filelist.setAdapter(adapter);
            filelist.setSelection(lp);
        });
        // Long press on the box: with nothing selected it selects every visible, non-hidden file,
        // and with a selection it opens the batch menu. When the box is unchecked, it clears the
        // selection.
        multisel.setOnLongClickListener((v) -> {
            if (multisel.isChecked()) {
                if (adapter.isChec.size() == 0) {
                    adapter.isChec.addAll(files);
                } else {
                    buildmultidialog();
                }
            } else {
                adapter.isChec.clear();
            }
            adapter.notifyDataSetChanged();
            return true;
        });
        ImageButton select = findViewById(R.id.choose);
        select.setOnClickListener((v) -> selectdir(basedir.getAbsolutePath()));
        // The choose-folder button shows in plain picker mode, and also when getcontent and
        // noselect are both set. Multi-selection is hidden in both cases.
        if ((!getcontent && !noselect) || (getcontent && noselect)) {
            select.setVisibility(View.VISIBLE);
            multisel.setVisibility(View.GONE);
        }
        // pop must exist before startPopulating runs, because startPopulating reads its isRunning
        // flag.
        pop = new Populate(this);
        startPopulating(basedir);
    }

    // OK button of the rename dialog; the dialog stays open if renaming fails
    void renameConfirmed(EditText texto, String file, boolean isdir, File obj, AlertDialog dialog1, View confirmView) {
        String res = texto.getText().toString();
        if (!res.isEmpty()) {
            String sufff = FName.suffix(file);
            // A file keeps its suffix when the new name has no dot: the suffix from FName.suffix
            // is appended after a dot. A name that already contains a dot is used as typed. An
            // empty name does nothing and leaves the dialog open.
            if (!isdir && sufff != null && !res.contains(".")) {
                res += "." + sufff;
            }
            // The dialog closes only when renameFile succeeds; otherwise it stays open for another
            // try.
            if (renameFile(obj, new File(basedir, res), "rename")) {
                dialog1.dismiss();
            }
        }
    }

    /**
     * Row adapter over allvisiblefiles. It also owns isChec, the names checked in multi-selection,
     * which the activity reads and clears for batch operations.
     */
    public class FCAdapter extends ArrayAdapter<String> {
        private final Resources res = getResources();
        /**
         * Holds names rather than positions, so a selection survives list rebuilds.
         */
        private final List<String> isChec = new ArrayList<>();
        private final ArrayList<String> allfiles;
        private final int rowResourceId;
        private final LayoutInflater inflater;

        FCAdapter(Context context, int textViewResourceId, ArrayList<String> allfiles) {
            super(context, textViewResourceId, allfiles);
            this.allfiles = allfiles;
            this.rowResourceId = textViewResourceId;
            this.inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Row views cached in the row's tag, so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView text;
            TextView dets;
            ImageView imvi;
            CheckBox cbox;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String filename;
            // A position past the end of the list gets a fixed placeholder name instead of
            // throwing.
            if (allfiles == null || allfiles.size() <= position) {
                filename = "NULLLL";
            } else {
                filename = allfiles.get(position);
            }
            ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(rowResourceId, parent, false);
                holder = new ViewHolder();
                holder.imvi = convertView.findViewById(R.id.lviv);
                holder.text = convertView.findViewById(R.id.lvtv);
                // Text size and checkbox visibility are applied only here, at inflation. onKeyDown
                // and the multisel listener reset the adapter so that changes take effect.
                holder.text.setTextSize(fmax);
                holder.dets = convertView.findViewById(R.id.details);
                holder.cbox = convertView.findViewById(R.id.cbox);
                holder.cbox.setVisibility(multisel.isChecked() ? View.VISIBLE : View.GONE);
                // The checkbox reads the name from the row's text, which is reset on every bind,
                // so a recycled row adds or removes the name it currently shows.
                holder.cbox.setOnClickListener((v) -> {
                    final String tt = (String) holder.text.getText();
                    if (holder.cbox.isChecked()) {
                        isChec.add(tt);
                    } else {
                        isChec.remove(tt);
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.text.setText(filename);
            // The checked state is restored from isChec on every bind, because a recycled row
            // keeps the state of the name it showed before.
            if (multisel.isChecked()) {
                holder.cbox.setChecked(isChec.contains(filename));
            }
            int d = getDrawableId(filename);
            // Details line: size for files, item count for folders that can be listed, then the
            // date. Folders with the forbidden or missing icon skip the count.
            if (showdetails) {
                String msg = "";
                File f = new File(basedir, filename);
                if (f.isFile()) {
                    msg = HumanReadableSize(f.length(), false) + "; ";
                } else {
                    if (d != R.drawable.folder_forbidden_64 && d != R.drawable.file_cancel) {
                        File[] faux = f.listFiles();
                        if (faux != null) {
                            msg = faux.length + " items; ";
                        } else {
                            msg = "Error: cannot get file list";
                        }
                    }
                }
                msg += dateFile(f);
                holder.dets.setText(msg);
                holder.dets.setVisibility(View.VISIBLE);
            } else {
                holder.dets.setVisibility(View.GONE);
            }
            // The activity theme is passed on Lollipop and later; older levels pass null.
            holder.imvi.setImageDrawable(ResourcesCompat.getDrawable(this.res, d, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getTheme() : null));
            return convertView;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from Thumbs: clearing the flag lets a later onDestroy stop the watcher again.
        thumbsactivity = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The watcher is kept when Thumbs was started from here.
        if (noselect && observer != null && !thumbsactivity) {
            observer.stopWatching();
            observer = null;
        }
        // The handler is static and shared, so this removes pending spinner posts of every
        // instance.
        waitHandler.removeCallbacksAndMessages(null);
    }

}
