/*
 * Main search screen for image indexes. Text typed in the field is searched by SearchOut.grep over
 * the PHOTO_DIR folders, and the matches open in Thumbs; the where button instead prints matching
 * lines from a local or global index file into the scrollable output. The tools screen and the
 * file chooser are started with request code 1, so on return onActivityResult rebuilds the folder
 * summary through warnimgdirs. The static preferences and font size are set in onCreate before any
 * other method reads them, and onDestroy writes the font size back. Leaving takes two back
 * presses, and is refused while a mounted ".dec" folder is configured.
 */
package com.midefen.apps.xvfviewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.preference.PreferenceManager;

import com.midefen.apps.xvf.Envirs;
import com.midefen.apps.xvf.FName;
import com.midefen.apps.xvf.FileChooser;
import com.midefen.apps.xvf.SearchOut;
import com.midefen.apps.xvf.Thumbs;
import com.midefen.apps.xvf.preventScreenLock;

import java.io.File;
import java.util.ArrayList;

public class XvfActivity extends Activity {
    /**
     * Current output text size, read from "fontsize" in onCreate (default 32), changed in steps of
     * 2 by the volume keys within 12..32, and saved again in onDestroy.
     */
    static Integer fontsize;
    /**
     * Static and assigned only in onCreate; the static getmounteddec dereferences it, so calling
     * it before any onCreate throws NullPointerException.
     */
    static SharedPreferences xvf_preferences;
    private ImageButton buttonc;
    private ImageButton buttons;
    private ImageButton buttonw;
    TextView outinfo;
    private ScrollView scrolltext;
    private HorizontalScrollView scrolltexth;
    EditText texto;
    private TextView out;
    SearchOut SearchOut = new SearchOut();
    Context context;
    /**
     * Armed by the first back press when no ".dec" folder is mounted; the next back press exits,
     * while clean() disarms it again.
     */
    private Boolean backpressed = false;
    private InputMethodManager imm;

    /**
     * Validates the configured image folders; a null result means nothing to do, a non-empty
     * second entry sends the user to the tools screen (or destroys the activity if storage is not
     * ready), otherwise the environment and the total image count are set up from the first entry.
     */
    public void PreLoadAll() {
        String[] testflds = XvfPreferences.testimagefolders(xvf_preferences);
        if (testflds == null) {
            return;
        }
        if (testflds.length > 0 && testflds[1].length() > 0) {
            if (this.SearchOut.StorageIsNotPrepared(this.context)) {
                onDestroy();
                return;
            } else {
                clean();
                startActivityForResult(new Intent(this, XvfPreferences.class), 1);
                return;
            }
        }
        // When "PHOTO_DIR_ALL" was never stored, the literal "NO_FOLDER" is passed on as the
        // folder.
        String allImagesFolder = xvf_preferences.getString("PHOTO_DIR_ALL", "NO_FOLDER");
        Envirs.newEnvirs(allImagesFolder);
        FolderList.updateTotImgNum(xvf_preferences.edit(), testflds[0]);
    }

    public void showImages() {
        clean();
        String toSearch = this.SearchOut.gettexto(this.texto);
        // Terms shorter than Envirs.MinCharsToSearch are not searched; the user only gets the
        // Envirs.AtLeast message.
        if (toSearch.length() >= Envirs.MinCharsToSearch) {
            ArrayList<String> imgfiles = this.SearchOut.grep(this.context, toSearch, xvf_preferences.getString("PHOTO_DIR", "NO_FOLDER"));
            if (imgfiles.size() > 0) {
                hidekeyboard();
                Intent streg = new Intent(this.context, Thumbs.class);
                streg.putExtra("files", imgfiles);
                streg.putExtra("createthumbs", xvf_preferences.getBoolean("createthumbs", false));
                streg.putExtra("deloldthumbs", xvf_preferences.getBoolean("deloldthumbs", false));
                streg.putExtra("maxcols", xvf_preferences.getString("maxcols", "3"));
                startActivity(streg);
                String msg = imgfiles.size() + " images matching '" + toSearch + "'";
                // A result count exactly equal to Envirs.MaxThumbsToDisplay is reported as the cap
                // being reached, so the user knows more matches may exist.
                if (imgfiles.size() == Envirs.MaxThumbsToDisplay) {
                    msg = msg + "\n    ==>  Max reached! <==";
                }
                this.SearchOut.infoshort(getBaseContext(), msg);
                return;
            }
            // Output is reset a second time before printing the no-match message into outinfo.
            clean();
            this.SearchOut.nomatch(this.outinfo, toSearch);
            return;
        }
        info(Envirs.AtLeast);
    }

    /**
     * Flags the index as outdated when any non-".dec" folder was modified after its index file;
     * for example, a folder last modified at 2000 ms with an index at 1000 ms triggers the
     * warning, while a folder or index that does not exist is skipped.
     */
    public void CheckIndexDates() {
        boolean outdt = false;
        // PHOTO_DIR holds one folder per line; trimming and splitting on runs of CR/LF keeps blank
        // lines from becoming empty entries.
        String[] fldarr = xvf_preferences.getString("PHOTO_DIR", "NO_FOLDER").trim().split("[\r\n]+");
        for (String folder : fldarr) {
            if (!folder.endsWith(".dec")) {
                File photoDir = new File(folder);
                File curFIma = FName.busqfile(folder);
                if (photoDir.exists() && curFIma.exists()) {
                    long lastmf = photoDir.lastModified();
                    long lastm = curFIma.lastModified();
                    if (lastmf > lastm) {
                        outdt = true;
                    }
                }
            }
        }
        if (outdt) {
            info("Image index outdated!\nPlease rebuild (Tools)");
        }
    }

    /**
     * Clears the search text, then shows either a blank screen when PHOTO_DIR is exactly the
     * all-images folder, or a summary of image count, folder count and folder paths.
     */
    public void warnimgdirs() {
        cleantexto();
        String[] fldarr = xvf_preferences.getString("PHOTO_DIR", "NO_FOLDER").trim().split("[\r\n]+");
        String pref = xvf_preferences.getString("PHOTO_DIR", "NO_FOLDER").trim();
        String allImagesFolder = Envirs.PHOTO_DIR.getAbsolutePath();
        if (pref.equals(allImagesFolder)) {
            this.out.setTypeface(null, Typeface.NORMAL);
            this.out.setTextColor(Color.WHITE);
            this.out.setText("");
            this.outinfo.setText("");
            this.outinfo.setVisibility(View.VISIBLE);
            return;
        }
        this.outinfo.setVisibility(View.GONE);
        // numimages shows -1 when never stored; the folder count comes from the split, so "a\nb"
        // gives 2; the SD_DIR prefix plus slash is removed from each path.
        this.out.setText(this.context.getResources().getString(com.midefen.apps.xvf.R.string.repfol,
                String.valueOf(xvf_preferences.getLong("numimages", -1L)),
                String.valueOf(fldarr.length),
                pref.replaceAll(Envirs.SD_DIR + "/", "")));
    }

    /**
     * Prints the lines of the given index file that match the search term, after rejecting a null
     * or non-file argument and a term shorter than the minimum.
     */
    public void where(File busqf) {
        String outs;
        if (busqf == null) {
            info("File is null.");
            return;
        }
        if (!busqf.isFile()) {
            info("File " + busqf.getAbsolutePath() + "\nnot found.");
            return;
        }
        String term = this.SearchOut.gettexto(this.texto);
        if (term.length() >= Envirs.MinCharsToSearch) {
            clean();
            this.outinfo.setVisibility(View.GONE);
            hidekeyboard();
            String wheree = "locally";
            // Reference comparison: only the Envirs.BUSQALL_FILE object itself is labelled
            // "globally"; any other File, even one with the same path, counts as "locally".
            if (busqf == Envirs.BUSQALL_FILE) {
                wheree = "globally";
            }
            outs = this.SearchOut.show(this.out, this.outinfo, busqf, term) + " (" + wheree + ")";
        } else {
            outs = Envirs.AtLeast;
        }
        info(outs);
    }

    /**
     * Exits only when no ".dec" folder is mounted; otherwise stillmounteddec has already shown the
     * warning and the activity stays.
     */
    public void MyExit() {
        if (stillmounteddec() == null) {
            onDestroy();
            finish();
        }
    }

    public void MyTools() {
        clean();
        hidekeyboard();
        // Request code 1 makes onActivityResult refresh the folder summary on return.
        startActivityForResult(new Intent(this, XvfPreferences.class), 1);
    }

    public void MyBrowse() {
        Intent fci = new Intent(this.context, FileChooser.class);
        fci.putExtra("createthumbs", xvf_preferences.getBoolean("createthumbs", false));
        fci.putExtra("deloldthumbs", xvf_preferences.getBoolean("deloldthumbs", false));
        fci.putExtra("maxcols", xvf_preferences.getString("maxcols", "3"));
        fci.putExtra("fullscreen", xvf_preferences.getBoolean("fullscreen", false));
        fci.putExtra("fontsize_FL", xvf_preferences.getInt("fontsize_FL", 24));
        // basedir is the first mounted ".dec" folder, or null when none is mounted.
        fci.putExtra("basedir", getmounteddec());
        fci.putExtra("noselect", true);
        String imgsuff = this.SearchOut.cleanstring(xvf_preferences.getString("imgsuff", "jpg"));
        fci.putExtra("imgsuff", imgsuff);
        startActivityForResult(fci, 1);
    }

    /**
     * Returns the first PHOTO_DIR line that ends in ".dec" and is an existing directory; null when
     * the preference is missing, empty or has no such line.
     */
    public static String getmounteddec() {
        String testdircl = xvf_preferences.getString("PHOTO_DIR", null);
        if (testdircl == null || testdircl.isEmpty()) {
            return null;
        }
        String[] fldarr = testdircl.split("[\r\n]+");
        for (String fold2test : fldarr) {
            if (fold2test.endsWith(".dec") && new File(fold2test).isDirectory()) {
                return fold2test;
            }
        }
        return null;
    }

    /**
     * Same lookup as getmounteddec, but also warns the user; a non-null result means quitting must
     * be blocked.
     */
    public String stillmounteddec() {
        String decfol = getmounteddec();
        if (decfol != null) {
            info("\nCannot quit!\n\nUnmount encrypted volumes first.\n");
        }
        return decfol;
    }

    /**
     * Resets the output to its initial state: scrolled to top-left, plain white text, both views
     * empty, outinfo visible, and the back-press flag cleared.
     */
    public void clean() {
        this.scrolltext.fullScroll(View.FOCUS_UP);
        this.scrolltexth.fullScroll(View.FOCUS_LEFT);
        this.out.setTypeface(null, Typeface.NORMAL);
        this.out.setTextColor(Color.WHITE);
        this.out.setText("");
        this.outinfo.setText("");
        this.outinfo.setVisibility(View.VISIBLE);
        this.backpressed = false;
    }

    public void cleantexto() {
        if (this.texto != null && this.texto.length() > 0) {
            this.texto.getText().clear();
        }
    }

    /**
     * Besides hiding the soft keyboard, forces a black navigation bar on API 21 and above, where
     * that call exists.
     */
    public void hidekeyboard() {
        if (this.texto != null) {
            this.imm.hideSoftInputFromWindow(this.texto.getWindowToken(), 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
    }

    public void showkeyboard() {
        this.imm.showSoftInput(this.texto, InputMethodManager.SHOW_IMPLICIT);
    }

    void info(String text) {
        this.SearchOut.info(getBaseContext(), text);
    }

    /**
     * The superclass always sees the key first; volume keys return true so they resize text
     * instead of reaching the system.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        System.out.println("###---## KEYCODE: " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (fontsize < 32) {
                fontsize += 2;
                this.out.setTextSize(fontsize);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (fontsize > 12) {
                fontsize -= 2;
                this.out.setTextSize(fontsize);
            }
            return true;
        } else {
            // Back is handled here only below API 33; from API 33 the callback registered in
            // onCreate does the same two-step exit.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && keyCode == KeyEvent.KEYCODE_BACK) {
                if (this.backpressed) {
                    onDestroy();
                } else if (stillmounteddec() == null) {
                    this.backpressed = true;
                    info("Tap again to exit");
                }
            }
            // Every key other than the volume keys returns false, including back.
            return false;
        }
    }

    /**
     * Runtime permission checks exist from API 23 only; earlier versions get the permission at
     * install time.
     */
    public void checkMMPerms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array (request interrupted) is treated like a denial; the dialog cannot
        // be dismissed, and its OK button destroys the activity.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle("ERROR!").setMessage("XVF precisa escrever no cartão de memória para funcionar corretamente." +
                    "Ative estas permissões através das configurações de aplicativos do celular.").setPositiveButton("OK", (dialog, which) -> onDestroy()).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        hidekeyboard();
    }

    /**
     * Both the tools screen and the file chooser use request code 1; the result code and data are
     * ignored.
     */
    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            warnimgdirs();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preventScreenLock.on(this, true);
        this.context = getApplicationContext();
        xvf_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (xvf_preferences.getBoolean("fullscreen", false)) {
            // The theme has to be set before setContentView, so the fullscreen preference is read
            // first.
            setTheme(com.midefen.apps.xvf.R.style.MyTheme);
        }
        setContentView(R.layout.main);
        fontsize = xvf_preferences.getInt("fontsize", 32);
        this.texto = findViewById(R.id.editText1);
        this.out = findViewById(R.id.outt);
        this.out.setTextSize(fontsize);
        this.outinfo = findViewById(R.id.outinfo);
        this.outinfo.setBackgroundResource(com.midefen.apps.xvf.R.drawable.florit_foto_big);
        this.outinfo.getBackground().setAlpha(180);
        this.buttonw = findViewById(R.id.button_w);
        this.buttonc = findViewById(R.id.button_c);
        this.buttons = findViewById(R.id.button_s);
        this.scrolltext = findViewById(R.id.scrollView1);
        this.scrolltexth = findViewById(R.id.scrollView1h);
        this.imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs after the views are bound, because its path to the tools screen calls clean(),
        // which uses the output and scroll views.
        PreLoadAll();
        // Without any index file the where button is hidden; a tap prefers the global index, and a
        // long press prefers the local one.
        if (!Envirs.BUSQALL_FILE.exists() && !Envirs.BUSQ_FILE.exists()) {
            this.buttonw.setVisibility(View.GONE);
        } else {
            this.buttonw.setOnClickListener(v -> {
                File busq_file;
                if (Envirs.BUSQALL_FILE.exists()) {
                    busq_file = Envirs.BUSQALL_FILE;
                } else {
                    busq_file = Envirs.BUSQ_FILE;
                }
                where(busq_file);
            });
            this.buttonw.setOnLongClickListener(v -> {
                File busq_file;
                if (Envirs.BUSQ_FILE.exists()) {
                    busq_file = Envirs.BUSQ_FILE;
                } else {
                    busq_file = Envirs.BUSQALL_FILE;
                }
                where(busq_file);
                return true;
            });
        }
        this.buttonc.setOnClickListener(v -> {
            cleantexto();
            showkeyboard();
            clean();
            outinfo.setBackgroundResource(com.midefen.apps.xvf.R.drawable.florit_foto_big);
            outinfo.getBackground().setAlpha(180);
            outinfo.setVisibility(View.VISIBLE);
        });
        // Any editor action, such as the keyboard's enter or search key, starts an image search
        // regardless of actionId.
        this.texto.setOnEditorActionListener((v, actionId, event) -> {
            showImages();
            return true;
        });
        this.texto.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With a minimum of, say, 3, typing "ab" shows only the clear button, and "abc"
                // also shows where and search; those two change only when an index file exists.
                boolean psearch = texto.length() >= Envirs.MinCharsToSearch;
                buttonc.setVisibility(texto.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                if (Envirs.BUSQALL_FILE.exists() || Envirs.BUSQ_FILE.exists()) {
                    buttonw.setVisibility(psearch ? View.VISIBLE : View.INVISIBLE); // Where needs an index
                    buttons.setVisibility(!psearch ? View.INVISIBLE : View.VISIBLE);
                }
            }
        });
        this.buttons.setOnClickListener(v -> showImages());
        findViewById(R.id.mybro).setOnClickListener(v -> MyBrowse());
        findViewById(R.id.mytoo).setOnClickListener(v -> MyTools());
        findViewById(R.id.myext).setOnClickListener(v -> MyExit());
        // Order matters: clean resets the output, CheckIndexDates may raise the outdated warning,
        // and warnimgdirs then fills in the folder summary.
        checkMMPerms();
        clean();
        CheckIndexDates();
        warnimgdirs();
        this.texto.requestFocus();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Same logic as the KEYCODE_BACK branch of onKeyDown, for API 33 and above.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                if (this.backpressed) {
                    onDestroy();
                } else if (stillmounteddec() == null) {
                    this.backpressed = true;
                    info("Tap again to exit");
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the keyboard after an 80 ms delay on the text field's queue instead of during
        // onResume itself.
        this.texto.postDelayed(new Runnable() {
            @Override
            public void run() {
                showkeyboard();
            }
        }, 80L);
    }

    /**
     * Also called directly by exit and error paths; it saves the font size, hides the keyboard and
     * then finishes the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences.Editor xvf_preferences_editor = xvf_preferences.edit();
        // A null fontsize would throw NullPointerException on unboxing in putInt; it is caught and
        // printed, so finish still runs.
        try {
            xvf_preferences_editor.putInt("fontsize", fontsize);
            xvf_preferences_editor.apply();
            hidekeyboard();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        finish();
    }
}
