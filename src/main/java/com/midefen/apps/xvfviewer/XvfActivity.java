package com.midefen.apps.xvfviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
    static Integer fontsize;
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
    private Boolean backpressed = false;
    private InputMethodManager imm;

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
        String allImagesFolder = xvf_preferences.getString("PHOTO_DIR_ALL", "NO_FOLDER");
        Envirs.newEnvirs(allImagesFolder);
        FolderList.updateTotImgNum(xvf_preferences.edit(), testflds[0]);
    }

    public void showImages() {
        clean();
        String toSearch = this.SearchOut.gettexto(this.texto);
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
                String threeDotsMessage = String.valueOf(imgfiles.size()) + " images matching '" + toSearch + "'";
                if (imgfiles.size() == Envirs.MaxThumbsToDisplay) {
                    threeDotsMessage = threeDotsMessage + "\n    ==>  Max reached! <==";
                }
                this.SearchOut.infoshort(getBaseContext(), threeDotsMessage);
                return;
            }
            clean();
            this.SearchOut.nomatch(this.outinfo, toSearch);
            return;
        }
        info(Envirs.AtLeast);
    }

    public void CheckIndexDates() {
        boolean outdt = false;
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

    public void warnimgdirs() {
        cleantexto();
        String[] fldarr = xvf_preferences.getString("PHOTO_DIR", "NO_FOLDER").trim().split("[\r\n]+");
        String pref = xvf_preferences.getString("PHOTO_DIR", "NO_FOLDER").trim();
        String allImagesFolder = Envirs.PHOTO_DIR.getAbsolutePath();
        if (pref.equals(allImagesFolder)) {
            this.out.setTypeface(null, 0);
            this.out.setTextColor(-1);
            this.out.setText("");
            this.outinfo.setText("");
            this.outinfo.setVisibility(0);
            return;
        }
        this.outinfo.setVisibility(8);
        String str = Envirs.SD_DIR;
        this.out.setText(this.context.getResources().getString(com.midefen.apps.xvf.R.string.repfol,
                String.valueOf(xvf_preferences.getLong("numimages", -1L)),
                String.valueOf(fldarr.length),
                pref.replaceAll(str + "/", "")));
    }

    public void where(File busqf) {
        String outs;
        if (busqf == null) {
            info("File is null.");
            return;
        }
        if (!busqf.isFile()) {
            String outs2 = "File " + busqf.getAbsolutePath() + "\nnot found.";
            info(outs2);
            return;
        }
        String term = this.SearchOut.gettexto(this.texto);
        if (term.length() >= Envirs.MinCharsToSearch) {
            clean();
            this.outinfo.setVisibility(8);
            hidekeyboard();
            String wheree = "locally";
            if (busqf == Envirs.BUSQALL_FILE) {
                wheree = "globally";
            }
            outs = this.SearchOut.show(this.out, this.outinfo, busqf, term) + " (" + wheree + ")";
        } else {
            outs = Envirs.AtLeast;
        }
        info(outs);
    }

    public void MyExit() {
        String stillmounted = stillmounteddec();
        if (stillmounted == null) {
            onDestroy();
            finish();
        }
    }

    public void MyTools() {
        clean();
        hidekeyboard();
        startActivityForResult(new Intent(this, XvfPreferences.class), 1);
    }

    public void MyBrowse() {
        Intent fci = new Intent(this.context, FileChooser.class);
        fci.putExtra("createthumbs", xvf_preferences.getBoolean("createthumbs", false));
        fci.putExtra("deloldthumbs", xvf_preferences.getBoolean("deloldthumbs", false));
        fci.putExtra("maxcols", xvf_preferences.getString("maxcols", "3"));
        fci.putExtra("fullscreen", xvf_preferences.getBoolean("fullscreen", false));
        fci.putExtra("fontsize_FL", xvf_preferences.getInt("fontsize_FL", 24));
        fci.putExtra("basedir", getmounteddec());
        fci.putExtra("noselect", true);
        String imgsuff = this.SearchOut.cleanstring(xvf_preferences.getString("imgsuff", "jpg"));
        fci.putExtra("imgsuff", imgsuff);
        startActivityForResult(fci, 1);
    }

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

    public String stillmounteddec() {
        String decfol = getmounteddec();
        if (decfol != null) {
            info("\nCannot quit!\n\nUnmount encrypted volumes first.\n");
        }
        return decfol;
    }

    public void clean() {
        this.scrolltext.fullScroll(33);
        this.scrolltexth.fullScroll(17);
        this.out.setTypeface(null, 0);
        this.out.setTextColor(-1);
        this.out.setText("");
        this.outinfo.setText("");
        this.outinfo.setVisibility(0);
        this.backpressed = false;
    }

    public void cleantexto() {
        EditText editText = this.texto;
        if (editText != null && editText.length() > 0) {
            this.texto.getText().clear();
        }
    }

    public void hidekeyboard() {
        EditText editText = this.texto;
        if (editText != null) {
            this.imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(-16777216);
        }
    }

    public void showkeyboard() {
        this.imm.showSoftInput(this.texto, 1);
    }

    void info(String text) {
        this.SearchOut.info(getBaseContext(), text);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        super.onKeyDown(keyCode, msg);
        System.out.println("###---## KEYCODE: " + keyCode);
        if (keyCode == 24) {
            if (fontsize.intValue() < 32) {
                Integer valueOf = Integer.valueOf(fontsize.intValue() + 2);
                fontsize = valueOf;
                this.out.setTextSize(valueOf.intValue());
            }
            return true;
        } else if (keyCode == 25) {
            if (fontsize.intValue() > 12) {
                Integer valueOf2 = Integer.valueOf(fontsize.intValue() - 2);
                fontsize = valueOf2;
                this.out.setTextSize(valueOf2.intValue());
            }
            return true;
        } else {
            if (Build.VERSION.SDK_INT < 33 && keyCode == 4) {
                if (this.backpressed.booleanValue()) {
                    onDestroy();
                } else if (stillmounteddec() == null) {
                    this.backpressed = true;
                    info("Tap again to exit");
                }
            }
            return false;
        }
    }

    public void checkMMPerms() {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
            if (checkSelfPermission(permissions[0]) != 0) {
                requestPermissions(permissions, 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0 || grantResults[0] != 0) {
            new AlertDialog.Builder(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle("ERROR!").setMessage("XVF precisa escrever no cartão de memória para funcionar corretamente." +
                    "Ative estas permissões através das configurações de aplicativos do celular.").setPositiveButton("OK", (dialog, which) -> onDestroy()).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        hidekeyboard();
    }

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
            setTheme(com.midefen.apps.xvf.R.style.MyTheme);
        }
        setContentView(R.layout.main);
        fontsize = Integer.valueOf(xvf_preferences.getInt("fontsize", 32));
        this.texto = (EditText) findViewById(R.id.editText1);
        TextView textView = (TextView) findViewById(R.id.outt);
        this.out = textView;
        textView.setTextSize(fontsize.intValue());
        TextView textView2 = (TextView) findViewById(R.id.outinfo);
        this.outinfo = textView2;
        textView2.setBackgroundResource(com.midefen.apps.xvf.R.drawable.florit_foto_big);
        this.outinfo.getBackground().setAlpha(180);
        this.buttonw = (ImageButton) findViewById(R.id.button_w);
        this.buttonc = (ImageButton) findViewById(R.id.button_c);
        this.buttons = (ImageButton) findViewById(R.id.button_s);
        this.scrolltext = (ScrollView) findViewById(R.id.scrollView1);
        this.scrolltexth = (HorizontalScrollView) findViewById(R.id.scrollView1h);
        this.imm = (InputMethodManager) getSystemService("input_method");
        PreLoadAll();
        if (!Envirs.BUSQALL_FILE.exists() && !Envirs.BUSQ_FILE.exists()) {
            this.buttonw.setVisibility(8);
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
                boolean psearch = XvfActivity.this.texto.length() >= Envirs.MinCharsToSearch;
                XvfActivity.this.buttonc.setVisibility(XvfActivity.this.texto.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                if (Envirs.BUSQALL_FILE.exists() || Envirs.BUSQ_FILE.exists()) {
                    XvfActivity.this.buttonw.setVisibility(psearch ? View.VISIBLE : View.INVISIBLE); // Where needs an index
                    XvfActivity.this.buttons.setVisibility(!psearch ? View.INVISIBLE : View.VISIBLE);
                }
            }
        });
        this.buttons.setOnClickListener(v -> showImages());
        findViewById(R.id.mybro).setOnClickListener(v -> MyBrowse());
        findViewById(R.id.mytoo).setOnClickListener(v -> MyTools());
        findViewById(R.id.myext).setOnClickListener(v -> MyExit());
        checkMMPerms();
        clean();
        CheckIndexDates();
        warnimgdirs();
        this.texto.requestFocus();
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, () -> {
                if (XvfActivity.this.backpressed.booleanValue()) {
                    XvfActivity.this.onDestroy();
                } else if (XvfActivity.this.stillmounteddec() == null) {
                    XvfActivity.this.backpressed = true;
                    XvfActivity.this.info("Tap again to exit");
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.texto.postDelayed(new Runnable() {
            @Override
            public void run() {
                XvfActivity.this.showkeyboard();
            }
        }, 80L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences.Editor xvf_preferences_editor = xvf_preferences.edit();
        try {
            xvf_preferences_editor.putInt("fontsize", fontsize.intValue());
            xvf_preferences_editor.apply();
            hidekeyboard();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        finish();
    }
}
