package com.midefen.apps.xvf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SearchOut {
    private LinkedHashMap<String, String> places = null;
    private boolean placesLoaded = false;

    /**
     * Underline last 'n' characters of the TextView out
     *
     * @param out TextView to underline string on
     * @param n   number of characters to underline
     */
    public void underline(TextView out, Integer n) {
        // The text must be a Spannable, or the cast throws. n must not exceed the text length, or
        // setSpan gets a negative start.
        int end = out.getText().length();
        Spannable spannableText = (Spannable) out.getText();
        spannableText.setSpan(new UnderlineSpan(), end - n, end, 0);
    }


    public String firstgrep(String reg, File file) {
        String result = null;
        Pattern pat;
        String line;
        BufferedReader br;

        if (reg == null) return null;

        pat = topat(reg);
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        } catch (FileNotFoundException e) {
            return null;
        }
        try (br) {
            // The loop stops at the first matching line. null is returned for a null pattern, a
            // missing file, a read error or no match.
            while (((line = br.readLine()) != null) && (result == null)) {
                if (pat.matcher(line).matches()) {
                    result = line;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Equivalent to 'cat filename | grep pattern' on the index file of each directory
     *
     * @param reg    pattern to search for
     * @param dirs   directories to search in (newline separated)
     *
     * @return ArrayList containing all found files
     */
    public ArrayList<String> grep(Context context, String reg, String dirs) {
        ArrayList<String> result = new ArrayList<>();
        String busq, line;
        File biglist;
        BufferedReader br;
        Pattern pat;

        pat = topat(reg);

        // Runs of CR/LF count as one separator, so blank lines between entries give no empty
        // directory.
        for (String dir : dirs.split("[\r\n]+")) {
            biglist = FName.busqfile(dir);
            File bigdir = new File(dir);
            // A missing index only produces a warning for a directory that holds files. Empty
            // directories are skipped silently, and a missing path falls to the open below and is
            // skipped.
            if (!biglist.exists() && bigdir.isDirectory()) {
                File bigfiles[] = bigdir.listFiles();
                if (bigfiles != null && bigfiles.length > 0) {
                    info(context, "ERROR\n\nMissing index for\n\n" + dir + "\n\nPlease rebuild image index.");
                }
            } else {
                try {
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(biglist)));
                } catch (FileNotFoundException e) {
                    continue; // no index here: search the other folders
                }
                try {
                    // The MaxThumbsToDisplay limit counts results from all directories together.
                    // Once it is reached, later indexes are still opened but no lines are read.
                    while (((line = br.readLine()) != null) && (result.size() < Envirs.MaxThumbsToDisplay)) {
                        if (pat.matcher(line).matches()) {
                            // Index lines are names relative to their directory.
                            busq = dir + "/" + line;
                            result.add(busq);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Equivalent to 'cat filename | grep pattern'; from each matching line collects
     * the place-date tokens of the form name-dddddd
     *
     * @param reg pattern to search for
     *
     * @return result of the search
     */
    private SortedSet<String> grepa(String reg, File busq) {
        BufferedReader br;
        // Case-insensitive ordering makes tokens that differ only in case collapse to the first
        // one found. The result is sorted.
        SortedSet<String> where = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(busq)));
        } catch (FileNotFoundException e) {
            return where;
        }

        String line;
        Pattern pat = topat(reg);
        // Matches a run of letters, digits and dashes that ends with a dash and exactly six
        // digits. Several tokens can be taken from one line.
        Pattern wd = Pattern.compile("[\\da-zA-Z-]+-\\d{6}", Pattern.CASE_INSENSITIVE);
        Matcher matcher;

        try {
            while ((line = br.readLine()) != null) {
                if (pat.matcher(line).matches()) {
                    matcher = wd.matcher(line);
                    while (matcher.find()) {
                        where.add(matcher.group(0));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return where;
    }

    /**
     * Remove accents from input string
     * REPLACES:
     * apostrophes with nothing
     * 'ñ' with 'n'
     * 'áâã' with 'a'
     * 'éê' with 'e'
     * 'í' with 'i'
     * 'óôõ' with 'o'
     * 'ú' with 'u'
     * 'ç' with 'c'
     *
     * @param txt filter input
     */
    public String antiaccents(String txt) {
        return txt.replace("'", "")
                .replaceAll("[ñ]", "n")
                .replaceAll("[áâã]", "a")
                .replaceAll("[éê]", "e")
                .replaceAll("[í]", "i")
                .replaceAll("[óôõ]", "o")
                .replaceAll("[ú]", "u")
                .replaceAll("[ç]", "c");
    }

    /**
     * Constructs pattern for search from string
     *
     * @param reg string to construct pattern from
     *
     * @return pattern to be used in searches
     */
    public Pattern topat(String reg) {
        try {
            // Smart case: any capital letter in reg makes the search case-sensitive. The ".*"
            // wrapping is needed because callers use matches(), which must cover the whole line.
            // reg must not be null.
            if (reg.matches(".*[A-Z].*")) {
                return Pattern.compile(".*" + reg + ".*");
            } else {
                return Pattern.compile(".*" + reg + ".*", Pattern.CASE_INSENSITIVE);
            }
        } catch (PatternSyntaxException e) {
            // An invalid user pattern does not throw. It becomes a literal pattern that matches
            // only a line equal to "ERROR IN PATTERN", so searches normally find nothing.
            return Pattern.compile("ERROR IN PATTERN");
        }
    }

    /**
     * Turn separators into '|' and skim off initial and final ones
     *
     * @param str string to clean
     */
    public String cleanstring(String str) {
        // " a, b\nc| " becomes "a|b|c". Inner separators are not merged, so "a,,b" gives "a||b". A
        // null input is returned unchanged.
        return str != null ? str.trim().replaceAll(" *[,\n\r|] *", "|").replaceAll("[|]+$", "").replaceAll("^[|]+", "") : str;
    }

    /**
     * Clean searched text
     *
     * @param texto Widget containing searched text
     *
     * @return String to search for
     */
    public String gettexto(EditText texto) {
        // Spaces and commas become ".*", so the words must appear in order with anything between
        // them. In the character class, "+-/" is a range that keeps '+', ',', '-', '.' and '/'.
        // Uppercase accented letters are not changed by antiaccents and are removed here. "São
        // Paulo" becomes "Sao.*Paulo", and its capitals make topat case-sensitive.
        return antiaccents(texto.getText().toString())
                .replaceAll("[ ,]+", ".*")
                .replaceAll("[^A-Za-z\\d.*_+-/]", "");
    }

    /**
     * Copy text to clipboard
     *
     * @param context app context
     * @param txt     to copy
     */
    void setclip(Context context, String txt) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text/plain", txt));
        }
        infoshort(context, txt + "\n\nCopied to clipboard");
    }

    /**
     * Copy text from clipboard to a string
     *
     * @param context of application
     *
     * @return content of the clipboard or null if the clipboard is empty
     */
    String getclip(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || clipboard.getPrimaryClip() == null) {
            info(context, "Nothing in clipboard");
            return null;
        } else {
            // coerceToText also turns URI or intent items into text.
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            return item.coerceToText(context).toString();
        }
    }

    /**
     * Clean cache directory to avoid piling up
     *
     * @param context App context
     *
     * @return File object pointing at cache directory
     */
    public File cleanCacheDir(Context context) {
        // Only direct children are deleted; File.delete fails on non-empty subdirectories. The
        // result is null when external storage is unavailable.
        File dir = context.getExternalCacheDir();
        if (dir != null) {
            if (dir.exists() && dir.isDirectory()) {
                String[] children = dir.list();
                if (children != null) {
                    for (String child : children) {
                        new File(dir, child).delete();
                    }
                }
            } else {
                dir.mkdirs();
            }
        }
        return dir;
    }

    /**
     * Get path of a content://... file; if it has no data column, save it locally in App's cache dir
     *
     * @param context    of the application
     * @param contentURI the Uri to save
     *
     * @return the path of the file with contents of Uri
     */
    public String getRealPathFromURI(Context context, Uri contentURI) {
        // Non-content URIs are returned as their path without a lookup.
        String result = contentURI.getPath();
        if (ContentResolver.SCHEME_CONTENT.equals(contentURI.getScheme())) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(contentURI, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    // Throws when the provider has no data column. A null value fails in
                    // Uri.parse, and both cases lead to a local copy.
                    int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                    result = Uri.parse(cursor.getString(idx)).toString();
                } catch (IllegalArgumentException | NullPointerException e) { // no data column, or no value in it
                    e.printStackTrace();
                    FileOutputStream fos = null;
                    InputStream inStream = null;
                    try {
                        String mime = MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(contentURI));
                        // cleanCacheDir deletes earlier temporary copies, together with everything
                        // else directly in the external cache. Paths returned by earlier calls can
                        // therefore stop existing.
                        File file = File.createTempFile("xvftemp_", "." + mime, cleanCacheDir(context));
                        file.deleteOnExit();
                        inStream = cr.openInputStream(contentURI);
                        if (inStream != null) {
                            fos = new FileOutputStream(file);
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = inStream.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                            fos.flush();
                            fos.close();
                            inStream.close();
                            result = file.getAbsolutePath(); // only a whole copy
                        }
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } finally {
                        // Closing a second time after the normal close above has no effect on
                        // these streams.
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                            if (inStream != null) {
                                inStream.close();
                            }
                        } catch (IOException e2) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns true only after the whole file was copied. With silent set, no toast is shown.
     */
    boolean copyFile(Context context, File f1, File f2, Boolean silent) {
        int length;
        FileInputStream ipstr;
        FileOutputStream opstr;
        boolean ret = false;

        // Never overwrites: an existing target aborts the copy and returns false.
        if (f2.exists()) {
            if (!silent) {
                info(context, "Cannot copy:\nfile exists");
            }
        } else {
            try {
                ipstr = new FileInputStream(f1);
                opstr = new FileOutputStream(f2);
                byte[] buffer = new byte[1024];

                while ((length = ipstr.read(buffer)) > 0) {
                    opstr.write(buffer, 0, length);
                }

                ipstr.close();
                opstr.close();

                if (!silent) {
                    infoshort(context, "File successfully copied to\n" + f2.getParent());
                }

                ret = true;
            } catch (IOException e) {
                if (!silent) {
                    info(context, "File copy FAILED!");
                }
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Read entire text file into a string.
     * Lines are separated with "\n"
     *
     * @param file To be read
     *
     * @return String with contents
     *
     * @throws Exception IO Exception
     */
    public static String readTextFile(String file) throws Exception {
        StringBuilder sb = new StringBuilder();
        FileInputStream fIn = new FileInputStream(file);
        BufferedReader br = new BufferedReader(new InputStreamReader(fIn, Envirs.MyEncoding));

        // Read lines
        String theLine = br.readLine();
        while (theLine != null) {
            if (sb.length() > 0) {
                sb.append("\n");
            }

            sb.append(theLine);
            theLine = br.readLine();
        }
        br.close();
        fIn.close();
        return sb.toString();
    }

    public void QuickEdit(Context context, File file) {
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View qlayout = inflater.inflate(R.layout.quickedit, null);

            final EditText edit = qlayout.findViewById(R.id.quickedit);
            edit.setBackgroundColor(Color.TRANSPARENT);
            edit.setTextColor(Color.WHITE);
            edit.setTypeface(Typeface.MONOSPACE);
            edit.setText(SearchOut.readTextFile(file.getAbsolutePath()));
            edit.setTextSize(13);

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setView(qlayout)
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton("SAVE AND QUIT", (dialog1, which) -> appendtofile(context, file, false, edit.getText().toString(), "File edit FAILED!\n\nCheck permissions.", ""))
                    .setNegativeButton("CANCEL", null);
            AlertDialog dialog = builder.create();

            Window dialogWin = dialog.getWindow();
            if (dialogWin != null) {
                dialogWin.setWindowAnimations(R.style.AnimateDialog);
            }

            dialog.show();

            // Sized after show(), when the dialog window has already been laid out with its
            // default size.
            if (dialogWin != null) {
                dialogWin.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        } catch (Exception e) {
            info(context, "Cannot read file");
            e.printStackTrace();
        }
    }

    /**
     * @param context application context
     * @param file    where to append
     * @param add     True if data should be ADDED to file
     * @param append  line to append to file
     * @param errmsg  to display if problems are found. Use "" to supress.
     * @param okmsg   to display on success. Use "" to supress.
     *
     * @return True/False for action success/fail
     */
    public boolean appendtofile(Context context, File file, Boolean add, String append, String errmsg, String okmsg) {
        PrintWriter outf = null;
        boolean ret;
        try {
            // With add false the file is truncated, and with true the text is appended.
            outf = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, add), Envirs.MyEncoding));
            outf.println(append);

            if (okmsg != null && !okmsg.equals("")) {
                info(context, okmsg);
            }

            ret = true;
        } catch (IOException e) {
            // The storage state is checked only to make the error message more detailed.
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                errmsg = errmsg + "\n(card not accessible)";
            }

            if (errmsg != null && !errmsg.equals("")) {
                info(context, errmsg);
            }
            e.printStackTrace();
            ret = false;
        } finally {
            if (outf != null) {
                outf.close();
            }
        }
        return ret;
    }

    /**
     * Color last 'n' characters of the TextView out
     *
     * @param out TextView to color string on
     * @param n   number of characters to color
     * @param clr the desired RGB color as a HEX string
     */
    public void coltext(TextView out, Integer n, String clr) {
        int end = out.getText().length();
        Spannable spannableText = (Spannable) out.getText();
        // clr must be six hex digits without alpha; adding Color.BLACK (0xFF000000) makes the
        // colour opaque, so "ffed00" becomes 0xFFFFED00. Eight digits such as "ff000000" exceed
        // int range and make parseInt throw.
        spannableText.setSpan(new ForegroundColorSpan(Integer.parseInt(clr, 16) + Color.BLACK), end - n, end, 0);
    }

    /**
     * Show "no match" message
     *
     * @param out TextView to display message
     * @param txt text to display in the output TextView
     */
    public void nomatch(TextView out, String txt) {
        // An empty txt means a search is still running, not that nothing matched.
        String msg = txt + ((txt.length() > 0) ? ":\n\nno match" : "\nSearching...");

        out.setBackgroundResource(0);
        out.setText(msg);
        out.setVisibility(View.VISIBLE);
    }

    /**
     * "Clear" a TextView: empty text, plain white style
     *
     * @param out TextView to be cleared
     */
    private void clean(TextView out) {
        out.setTypeface(null, Typeface.NORMAL);
        out.setTextColor(Color.WHITE);
        out.setText("");
    }

    /**
     * @param context  Context
     * @param txt      Text to display
     * @param duration See Toast class
     */
    public void myToast(Context context, String txt, int duration) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View layout1 = inflater.inflate(R.layout.customtoast, null);
        TextView mytext = layout1.findViewById(R.id.textview);
        mytext.setText(txt);

        Toast toast = new Toast(context);

        toast.setView(layout1);
        toast.setDuration(duration);
        toast.show();
    }

    /**
     * Lengthy message to display
     *
     * @param context of the application
     * @param txt     text to be shown
     */
    public void info(Context context, String txt) {
        myToast(context, txt, Toast.LENGTH_LONG);
    }

    /**
     * Short message to display
     *
     * @param context of the application
     * @param txt     text to be shown
     */
    public void infoshort(Context context, String txt) {
        myToast(context, txt, Toast.LENGTH_SHORT);
    }

    /**
     * optionsDialog
     *
     * @param optDial    a Dialog instance
     * @param title      title for the dialog
     * @param icon       icon resource to be used for the dialog
     * @param adapter    Adapter to list choices
     * @param listener   OnItemClickListener to be used for special settings
     * @param fillscreen Stretch the dialog to full width if true.
     */
    public void optionsDialog(Dialog optDial, String title, Integer icon, ListAdapter adapter, AdapterView.OnItemClickListener listener, boolean fillscreen) {

        // Window features must be requested before setContentView, or Android throws.
        optDial.requestWindowFeature(Window.FEATURE_NO_TITLE);
        optDial.setContentView(R.layout.optionsdialog);
        optDial.setCancelable(true);
        optDial.setCanceledOnTouchOutside(true);
        TextView tv = optDial.findViewById(R.id.title);
        //Set title text and icon, colors
        if (title == null || title.length() == 0) {
            optDial.findViewById(R.id.sep).setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        } else {
            // A zero-width space after each '-', '_' and '.' lets long titles wrap there.
            // SPANNABLE is required because coltext casts the text to Spannable.
            tv.setText(title.replaceAll("-", "-\u200B").replaceAll("_", "_\u200B").replaceAll("\\.", ".\u200B"), TextView.BufferType.SPANNABLE);
            if (title.contains("\n")) {
                // The count runs from the first newline to the end of the displayed text, which
                // already holds the inserted zero-width spaces, so the newline and every later
                // line get the colour.
                coltext(tv, tv.length() - tv.getText().toString().indexOf("\n"), "bd93bd");
            }
            if (icon != null) {
                tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            }
        }
        // Padding values are in pixels.
        if (icon == null) {
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setPadding(5, 8, 5, 8);
        } else {
            tv.setPadding(10, 8, 5, 8);
        }
        tv.setTextSize(18);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

        ListView lv = optDial.findViewById(R.id.options);
        // Set divider
        int[] colors = {0xFF001111, 0xFF007788, 0xFF001111};
        GradientDrawable gD = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
        lv.setDivider(gD);
        lv.setDividerHeight(4);

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(listener);

        optDial.show();

        // Width is stretched after show() so the dialog's default size does not replace it.
        if (fillscreen) {
            Window w = optDial.getWindow();
            if (w != null) {
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    public String show(TextView out, TextView outinfo, File busq, String txt) {
        SortedSet<String> s;
        Iterator<String> i;
        String aux, info, place, prevPlace, date;

        loadplaces();
        clean(out);
        int count = 0;

        // Texts shorter than MinCharsToSearch return Envirs.AtLeast without reading busq.
        if (txt.length() >= Envirs.MinCharsToSearch) {
            out.setBackgroundResource(0);
            boolean first = true;
            s = grepa(txt, busq);
            i = s.iterator();
            if (i.hasNext()) {
                prevPlace = "";
                while (i.hasNext()) {
                    String sfull = i.next();
                    // Every token comes from the name-dddddd pattern, so the last six characters
                    // are the date and the seventh from the end is the dash. "Foo-Bar-123456"
                    // gives place "Foo-Bar" and date "123456".
                    date = sfull.substring(sfull.length() - 6);
                    place = sfull.substring(0, sfull.length() - 7);

                    // Get place description if possible
                    if (places != null) {
                        String aux2 = places.get(place);
                        if (aux2 != null) place = aux2;
                    }

                    // The comparison uses the description after lookup, so different keys with the
                    // same description share one line. Only consecutive entries in the sorted set
                    // are merged.
                    if (place.equals(prevPlace)) {     // same description
                        out.append(", " + date);
                    } else {
                        count++;
                        if (!first) {
                            out.append("\n");
                        }
                        // substitutions for friendly display
                        aux = place.replaceAll("-", ", ")
                                .replaceAll("([^ ])([A-Z][a-z])", "$1 $2")
                                .replaceAll("([^ ])([A-Z][a-z])", "$1 $2")
                                .replaceAll("([^ ])([A-Z][a-z])", "$1 $2")
                                .replaceAll("([^ ])([A-Z][a-z])", "$1 $2")
                                .replaceAll(" D([oae]s?) ", " d$1 ");

                        out.append(aux + ": ");
                        // The length includes the ": " just appended, so the separator gets the
                        // colour too.
                        coltext(out, aux.length() + 2, "ffed00");
                        out.append(date);
                        first = false;
                    }
                    prevPlace = place;
                }
            }

            // Adds a plural "s" when there is more than one.
            String pl = s.size() > 1 ? "s\n" : "\n";
            String plpl = count > 1 ? "s\n" : "\n";
            if (count > 0) {
                // count is the number of distinct description lines, while s.size() counts every
                // place-date token.
                info = txt + "\nmatches:\n\n" + count + " place" + plpl + s.size() + " date" + pl;
            } else {
                nomatch(outinfo, txt);
                info = "No places matching\n";
            }
        } else {
            info = Envirs.AtLeast;
        }
        return info;
    }

    /**
     * Loads at most once per instance. The flag is set before reading, so a missing or failed file
     * is not retried. places stays null when there is no file, and a read error discards the
     * partial map.
     */
    private void loadplaces() {
        if (placesLoaded) {
            return;
        }
        placesLoaded = true;

        if (Envirs.LEG_FILE.exists()) {
            places = new LinkedHashMap<>();
            try {
                FileInputStream fIn = new FileInputStream(Envirs.LEG_FILE);
                BufferedReader br = new BufferedReader(new InputStreamReader(fIn, Envirs.MyEncoding));
                String line;

                while ((line = br.readLine()) != null) {
                    String[] lp = line.split(";");
                    // Only the first two ';' fields are used. "key;" splits to a single field
                    // because trailing empty strings are dropped, so such lines are skipped.
                    if (lp.length > 1) places.put(lp[0], lp[1]); // skip blank lines and lines without a description
                }
                br.close();
                fIn.close();
            } catch (IOException e) {
                places = null;
            }
        }
    }

    public void showplaces(Context context, boolean fullscreen) {
        loadplaces();
        StringBuilder output = new StringBuilder();
        output.append("<html><head>\n</head><body bgcolor='black'>")
                .append("<table style='font-size:18px; border-spacing:5px'><tbody>\n");

        Iterator it = places == null ? Collections.emptyIterator() : places.entrySet().iterator(); // no places file
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();

            output.append("<tr><td style='vertical-align: top; text-align: center; color: #ffff00;'>")
                    .append(pairs.getKey())
                    .append("</td><td style='color: #ffffff;'>")
                    .append(pairs.getValue())
                    .append("</td></tr>\n");
        }
        output.append("</tbody></table></body></html>");

        viewHTML(context, output.toString(), fullscreen, true, false, false);
    }

    public boolean StorageIsNotPrepared(Context context) {
        boolean ret = false;

        try {
            // Looks for a running "/fsck" process in the ps output. Failing to run or read ps also
            // counts as not prepared.
            Process p = Runtime.getRuntime().exec("ps");
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("/fsck")) {
                    info(context, "\nStorage not ready!\n\nExiting.\n");
                    ret = true;
                    break;
                }
            }
            p.waitFor(); // after reading, so that ps never blocks on a full pipe
        } catch (IOException e1) {
            ret = true;
            e1.printStackTrace();
        } catch (InterruptedException e) {
            ret = true;
            e.printStackTrace();
        }
        return ret;
    }

    public void viewHTML(Context context, String page, Boolean fullscreenpref, Boolean fillscreen, Boolean wtitle, Boolean js) {
        viewHTML(context, page, fullscreenpref, fillscreen, wtitle, js, true);
    }

    public int versionCode(PackageInfo pInfo) {
        // getLongVersionCode exists from API 28 on; the cast keeps only the low 32 bits.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? pInfo.versionCode : (int) pInfo.getLongVersionCode();
    }

    /*
    @param context Of the app
    @param page HTML page (file name) or HTML content to display
    @param fullscreenpref Whether to hide the status bar
    @param fillscreen Whether the view should fill the whole screen
    @param wtitle Should caller's name and version be displayed in title
    @param js Whether to allow JavaScript
    @param overflow Whether scroll bars are enabled
     */
    public void viewHTML(Context context,
                         String page,
                         Boolean fullscreenpref,
                         Boolean fillscreen,
                         Boolean wtitle,
                         Boolean js,
                         Boolean overflow) {
        PackageInfo pp;
        String strname;
        String strversion = "?";
        strname = context.getPackageName();

        if (wtitle) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    pp = context.getPackageManager().getPackageInfo(strname, 0);
                } else {
                    pp = context.getPackageManager().getPackageInfo(strname, PackageManager.PackageInfoFlags.of(0));
                }
                strversion = pp.versionName + " (" + versionCode(pp) + ") " + Build.VERSION.SDK_INT;
                // "com.midefen.apps.xvf" becomes "Xvf". If the lookup fails, the full package name
                // and "?" are shown.
                strname = strname.substring(strname.lastIndexOf(".") + 1);
                strname = strname.substring(0, 1).toUpperCase(Locale.US) + strname.substring(1);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        WebView myMsg = new WebView(context);
        myMsg.getSettings().setJavaScriptEnabled(js);
        myMsg.setVerticalScrollBarEnabled(overflow);
        myMsg.setHorizontalScrollBarEnabled(overflow);

        // Strings ending in "html" are file names: with a "file:" prefix they open in an external
        // viewer, and otherwise they load from the app's assets. Any other string is treated as
        // HTML content.
        if (page.endsWith("html")) {
            if (page.startsWith("file:")) {
                Intent showthtml = new Intent(Intent.ACTION_VIEW);
                String auth = context.getPackageName();
                // Authority is the package name plus ".provider", as built in getUriFromFile.
                Uri uri = getUriFromFile(context, auth, new File(page.substring("file:".length())));
                showthtml.setDataAndType(uri, "text/html");
                showthtml.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                showthtml.putExtra("page", page);
                context.startActivity(showthtml);
                return;
            } else {
                myMsg.loadUrl("file:///android_asset/" + page);
            }
        } else {
            // Base64 keeps characters such as '#' and '%' in the content from being read as URL
            // syntax by loadData.
            String encodedHtml = Base64.encodeToString(page.getBytes(), Base64.NO_PADDING);
            myMsg.loadData(encodedHtml, "text/html", "base64");
        }
        myMsg.setBackgroundColor(Color.TRANSPARENT);
        myMsg.setSoundEffectsEnabled(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(myMsg)
                .setIcon(R.drawable.ic_launcher);
        if (wtitle) {
            builder.setTitle(strname + "  " + strversion);
        }
        AlertDialog dialog = builder.create();

        Window dialogWin = dialog.getWindow();
        if (dialogWin != null) {
            dialogWin.setWindowAnimations(R.style.AnimateDialog);
        }

        dialog.show();

        if (dialogWin != null) {
            dialogWin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (fillscreen) {
                dialogWin.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            if (fullscreenpref) {
                // WindowInsetsController exists from API 30; older versions use the fullscreen
                // flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController insetsController = dialogWin.getInsetsController();
                    if (insetsController != null) {
                        insetsController.hide(WindowInsets.Type.statusBars());
                    }
                } else {
                    dialogWin.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        }
    }

    public Uri getUriFromFile(Context context, String auth, File file) {
        Uri uri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, auth + ".provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * @param context App context
     *
     * @return parent of the last external files directory (the App folder on the removable card, if any)
     */
    public String getRemovableCardAppFiles(Context context) {
        File[] paths;
        String sdPath;

        paths = ContextCompat.getExternalFilesDirs(context, null);
        // The last entry is the removable card when one is mounted, and otherwise the only
        // storage. For ".../Android/data/pkg/files" the result is ".../Android/data/pkg".
        sdPath = paths[paths.length - 1].getParent();

        return sdPath;
    }

    /**
     * @param context App context
     *
     * @return array of all base folders (getExternalFilesDirs+ minus /Android)
     */
    public String[] getAllBaseFolders(Context context) {
        File[] paths;
        String[] ret;

        paths = ContextCompat.getExternalFilesDirs(context, null);
        ret = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            // "/storage/emulated/0/Android/data/pkg/files" becomes "/storage/emulated/0".
            ret[i] = paths[i].getAbsolutePath().replaceAll("/Android.*", "");
        }

        return ret;
    }

    /**
     * for cache purposes
     *
     * @param context App context
     *
     * @return directory to store App cache
     */
    public File getAppCache(Context context) {
        return context.getExternalCacheDir();
    }

    /**
     * logcat "-v time -d" of warnings and above, headed by the version of "pkg"
     *
     * @param packagename Package whose version heads the log
     *
     * @return Latest log content
     */
    public String getLogcat(Context context, String packagename) {
        StringBuilder log = new StringBuilder();
        try {
            long timesinceepoch = (System.currentTimeMillis() / 1000) - 1200;           // 20 min ago
            PackageInfo pp = getPackageInfo(packagename, context);
            log.append("\n ###### LogCat for ")
                    .append(packagename.substring(packagename.lastIndexOf(".") + 1))
                    .append(" ").append(pp.versionName).append(" (").append(versionCode(pp)).append(")")
                    .append(" running on API").append(Build.VERSION.SDK_INT).append(" ######\n\n");
            // -d dumps and exits, -t takes a start time in epoch seconds, and *:W keeps warnings
            // and above.
            Process process = Runtime.getRuntime().exec("logcat -v time -d -t " + timesinceepoch + ".0 *:W");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line).append("\n");
            }
            bufferedReader.close();
            process.destroy();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Keeps the last 500000 characters; a longer log loses the header first.
        return log.substring(Math.max(0, log.length() - 500000));
    }

    public PackageInfo getPackageInfo(String packagename, Context context) throws PackageManager.NameNotFoundException {
        PackageInfo pp;
        // S_V2 is API 32. The PackageInfoFlags overload exists from API 33, the same split as in
        // viewHTML.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            pp = context.getPackageManager().getPackageInfo(packagename, 0);
        } else {
            pp = context.getPackageManager().getPackageInfo(packagename, PackageManager.PackageInfoFlags.of(0));
        }
        return pp;
    }
}
