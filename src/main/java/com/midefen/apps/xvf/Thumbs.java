/*
 * Shows a list of media file paths as a grid of square thumbnails, lets the user sort it by name
 * or date and select several files, and offers per-file actions such as rename, copy, move,
 * delete, share, EXIF, GPS and opening a whole folder. The path list, the current index and the
 * sort settings are static fields, and every edit to the list goes through update, which re-sorts
 * it. ImageAdapter.getView takes bitmaps from an LruCache keyed by grid position, or starts a
 * MakeBitmap task that loads a saved thumbnail or decodes and crops the image. Scrolling and the
 * volume keys call cacheFuture to load positions ahead of time. onDestroy turns the rebuild flags
 * into a result code and may start Rebuildbusqtot.
 */
package com.midefen.apps.xvf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements Rebuildbusqtot.OnRebuildFinished only through the empty updateimagefolder, so a
 * finished rebuild changes nothing here.
 */
public class Thumbs extends Activity implements Rebuildbusqtot.OnRebuildFinished {

    ImageButton buttondn, buttonud, buttontr;
    CheckBox multisel;
    GridView gridview;
    /**
     * Static, so the list outlives the activity object. Every int position used in this class,
     * including the bitmap cache keys, indexes into this list as it is currently sorted.
     */
    static ArrayList<String> files = new ArrayList<>();
    String videotypes; String audiotypes;
    Pattern vidsuf, audsuf;
    /**
     * Folder waiting to be opened by showallinfolder; showallinfolder sets it back to "" once it
     * opens it, so later onResume calls do not repeat the listing.
     */
    static String showallinfolder = "";
    boolean allinfolder = false;
    boolean deloldthumbs = false, showActionBar=true;
    boolean missingimg = false;
    boolean yaaviso=false;
    /**
     * Set when a file is renamed, moved or deleted: rebuild when its path does not contain
     * "Thumbs", rebuildt when it does. onDestroy reads both to choose the result code.
     */
    static boolean rebuild, rebuildt;
    /**
     * Index into files that the single-file actions work on. It must be set before movefile,
     * reallydeletefile or update(file) runs, because those read or write files at this index.
     * showpic sets it to -1 for a slideshow.
     */
    static int position = 0;
    /**
     * Either 1 or -1. SortBy multiplies every comparison by it, so flipping the sign reverses the
     * order.
     */
    static int ascending = 1;
	private static final SearchOut SearchOut = new SearchOut();


    private MyBroadcastReceiver myBroadcastReceiver;
    boolean trashclassif=false;
    /**
     * Column count taken from the "maxcols" extra, 3 when that extra is missing. It is also the
     * divisor for thumbtruesize.
     */
    int ThXthGrid=3;
    /**
     * lastScroll holds the first visible position from the previous scroll state change, so
     * cacheFuture can tell the direction. numCached is how far past the visible range cacheFuture
     * loads.
     */
    int lastScroll=0, numCached=15;
    static Boolean SortByDate = false;
    @Override
    public void updateimagefolder(SharedPreferences xvf_preferences) {}

    /**
     * In multi-select mode with files already chosen, the trash button deletes those files after a
     * confirmation and keeps the mode unchanged. Otherwise it flips trashclassif, which showpic
     * passes to Foto, and updates the icon and the toast.
     */
    public void toggletrash() {
        if(multisel.isChecked()) {
            if(imgadapter.isChec.size()>0) {
                deletefileselected(imgadapter);
                return;
            } else trashclassif^=true;
        } else trashclassif^=true;
        infoshort(trashclassif ? "Batch delete mode ACTIVATED" : "Batch delete mode off");
        buttontr.setImageResource(trashclassif ? R.drawable.ic_baseline_trashclassif_24 : R.drawable.ic_baseline_notrashclassif_24);
    }
    public void slideshow() { showpic(-1); }
    public void sort() { ascending=-ascending; update(null); }
    /**
     * Turning on date sort also sets descending order (-1); going back to name sort sets ascending
     * (1). update then re-sorts the list and refreshes both button icons.
     */
    public void sortbydate() { SortByDate = !SortByDate; ascending=SortByDate ? -1 : 1; update(null); }

    static ImageAdapter imgadapter;
	Context context;
	private static LruCache<Integer, Bitmap> mMemoryCache;

	// Bitmap cache keyed by grid position
    public void loadcache() {
        // Heap limit in KB; the cache gets one sixth of it. sizeOf also returns KB, so both sides
        // use the same unit. Example: a 256 MB limit is 262144 KB, which gives a cache of 43690
        // KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 6;
        mMemoryCache = new LruCache<Integer, Bitmap>(cacheSize) {
            @Override
			protected int sizeOf(Integer key, Bitmap bitmap) { return bitmap.getByteCount() / 1024; }
        };
    }

    public void addBitmapToMemoryCache(Integer key, Bitmap bitmap) {
		// The first bitmap stored for a position stays until eviction. Null bitmaps are skipped
		// because LruCache.put does not accept null values.
		if (getBitmapFromMemCache(key) == null && bitmap != null) mMemoryCache.put(key, bitmap);
    }

    public Bitmap getBitmapFromMemCache(Integer key) { return mMemoryCache.get(key); }

	/**
	 * The MIME type comes from the text after the last dot. The file URI comes from
	 * SearchOut.getUriFromFile, called with this app's package name taken from the launching
	 * intent's component. If that component is null, nothing starts. If no app can handle the
	 * intent, the MIME type is shown in a message.
	 */
	public void playMedia(String file) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.substring(file.lastIndexOf(".")+1));
		File f = new File(file);
		try {
			ComponentName caux = getIntent().getComponent();
			if (caux != null) {
				Intent deflt = new Intent();
				deflt.setAction(Intent.ACTION_VIEW);
				deflt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				deflt.setDataAndType(SearchOut.getUriFromFile(context, caux.getPackageName(), f), type);
				startActivity(deflt);
			}
		} catch (ActivityNotFoundException e) {
			info("Don't know how\nto handle this file.\nMIME: "+type);
			e.printStackTrace();
		}
	}
    /**
     * A negative pos starts a slideshow from the first file with position -1. Otherwise position
     * is set to pos. Video and audio checks run only when the matching suffix list is longer than
     * two characters. A path that plays is handed to playMedia; any other file opens Foto.
     */
    public void showpic(int pos) {
        String fn, fne;
        boolean playslideshow = false;
        if(pos<0) {
            pos=0;
            position=-1;
            playslideshow = true;
        } else position = pos;
        fn=files.get(pos);
		fn = FName.noth(fn);
		// Base name between the last slash and the last dot, for example "/x/y/clip.mp4" gives
		// "clip". It is used to find a file with that name in the same folder when the listed path
		// does not exist.
		fne = fn.substring(fn.lastIndexOf("/")+1, fn.lastIndexOf("."));
		if(videotypes!=null && videotypes.length()>2) {
			if(!new File(fn).exists()) {
				File videodir = new File(FName.dir(fn));
				// Only the first entry returned by the directory listing is tested against the
				// video pattern. File.list gives no fixed order, so when several names contain
				// fne, any one of them may be the one tested.
				String[] imgs = videodir.list((dir, name) -> name.contains(fne));
				if(imgs!=null && imgs.length>0) {
					if(vidsuf.matcher(imgs[0]).matches()) {
						playMedia(videodir+"/"+imgs[0]);
						return;
					}
				}
			} else {
				if(vidsuf.matcher(fn).matches()) {
					playMedia(fn);
					return;
				}
			}
		}
		if(audiotypes!=null && audiotypes.length()>2) {
			if(!new File(fn).exists()) {
				File audiodir = new File(FName.dir(fn));
				String[] imgs = audiodir.list((dir, name) -> name.contains(fne));
				if(imgs!=null && imgs.length>0) {
					if(audsuf.matcher(imgs[0]).matches()) {
						playMedia(audiodir+"/"+imgs[0]);
						return;
					}
				}
			} else {
				if(audsuf.matcher(fn).matches()) {
					playMedia(fn);
					return;
				}
			}

		}

		Intent FotoIntent = new Intent(context, Foto.class);

        FotoIntent.putExtra("trashclassif", trashclassif);
        FotoIntent.putExtra("allinfolder",allinfolder);
        FotoIntent.putExtra("playslideshow", playslideshow);
        startActivity(FotoIntent);
    }

    /**
     * Replaces the list with the images in one folder. The allinfolder guard means this runs at
     * most once per activity; a null or empty folder does nothing. The grid is rebuilt only when
     * gridview already exists. During onCreate the grid does not exist yet, so onCreate builds it
     * afterwards from the new list.
     */
    public void showallinfolder(String folder) {

        // Created here but started only at the end of the method. It deletes each file in
        // folder/.thumb whose FName.noth path no longer exists, and counts them so the user sees
        // how many were removed.
        MyAsyncTask rmoldthumbs = new MyAsyncTask(this) {
            Integer deleted = 0;
            @Override
            public void doInBackground() {
                File thumbdir = new File(folder + "/.thumb");
                if (thumbdir.exists() && thumbdir.isDirectory()) {
                    File[] faux = thumbdir.listFiles();
                    if (faux != null) {
                        for (File th : faux)
                            if (!new File(FName.noth(th.getAbsolutePath())).exists()) {
                                th.delete();
                                deleted++;
                            }
                    }
                }
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                if(deleted>0) {
                    String s = deleted > 1 ? "s" : "";
                    Thumbs.this.infoshort(deleted + " orphan thumb"+s+" deleted.");
                }
            }
        };

        String[] imgs;
        File dir;
        boolean deleteot=true;
        if (allinfolder || folder==null || folder.length()==0) { return;}
        allinfolder = true;
        Thumbs.showallinfolder = "";
        dir = new File(folder);
        // Hides the trash button when the folder cannot be written, so no batch delete can be
        // started there.
        if(!dir.canWrite()) buttontr.setVisibility(View.GONE);
        // Case-insensitive extension filter, so "IMG.JPG" and "a.Png" are both kept.
        imgs = dir.list((d,name) -> {
                String s = name.toLowerCase(Locale.US);
                return (s.endsWith(".jpg") || s.endsWith(".jpeg") || s.endsWith(".png") || s.endsWith(".gif"));
        });
        if(imgs==null || imgs.length==0) {
            String msg = "No images in folder\n"+folder;
            info(msg);
            return;
        }
        // Case-insensitive name order is the starting order. The update call below then re-sorts
        // the list with sortby when the buttons exist.
        Arrays.sort(imgs, String.CASE_INSENSITIVE_ORDER);

        Thumbs.files = new ArrayList<>();
        position = 0;
        for (String img : imgs) {
            Thumbs.files.add(dir.getAbsolutePath() + "/" + img);
            // deleteot stays true only if every name ends in lowercase "jpg". A single "b.png",
            // "c.JPG" or "d.jpeg" turns off the orphan clean-up.
            if(!img.endsWith("jpg")) deleteot=false;
        }
        info(Thumbs.files.size()+ " images in folder\n"+dir.getAbsolutePath());

        if (gridview!=null) {
            buildgridview();
            update(null); gridview.setSelection(0);
        }

        // The clean-up needs the deloldthumbs option, an all-jpg folder, and a folder path that
        // does not contain Envirs.PHOTO_DIR's path.
        if(deloldthumbs && deleteot && !folder.contains(Envirs.PHOTO_DIR.getAbsolutePath())) rmoldthumbs.execute();
    }
    /**
     * Request codes come from the FileChooser launches: 1 moves one file, 2 copies one file, 4
     * copies the selection, 5 moves the selection. A result without a "dir" extra is ignored.
     */
    @Override
    public synchronized void onActivityResult(final int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if(data==null || !data.hasExtra("dir")) return;
        final String dir = data.getStringExtra("dir");
        if(dir==null) {
            info("Cannot copy or move a file\nto a null folder");
            return;
        }
        File ofile = null, nfile = null;
        // For the single-file codes, the target is built from files at position, and a copy or
        // move into the file's own folder is refused.
        if(requestCode<=2) {
            ofile = new File(files.get(position));
            nfile = new File(new File(dir), ofile.getName());
            if (dir.equals(ofile.getParent())) {
                info("Cannot " + (requestCode == 1 ? "move" : "copy") + " a file\nto its own folder");
                return;
            }
        }
        switch(requestCode) {
            case 1: movefile(files.get(position), dir, true); break;
            case 2: SearchOut.copyFile(getBaseContext(), ofile, nfile, false); break;
            // position is set for each file. The last argument is true when more than three files
            // are selected; its effect lies inside SearchOut.copyFile.
            case 4: for (String f : imgadapter.isChec) {
                position = files.indexOf(f);
                File newfile = new File(dir,f.replaceAll(".*/",""));
                SearchOut.copyFile(context, new File(f), newfile,imgadapter.isChec.size()>3);
            } break;
            // movefile removes or rewrites entries of files but never touches isChec, so this loop
            // keeps working. The selection is cleared only after every file has been tried.
            case 5: for (String f : imgadapter.isChec) {
                position = files.indexOf(f);
                movefile(f, dir,false);
            } imgadapter.isChec.clear(); imgadapter.notifyDataSetChanged();break;
        }
    }
    /**
     * Lists of up to 12 files use 2 columns. The cell width is the screen width minus 42 px,
     * divided by the column count. Example: width 1080 with 3 columns gives (1080-42)/3 = 346 px
     * and a spacing of 36/3 = 12 px; with 2 columns the cell is 519 px and the spacing 18 px.
     */
    public void buildgridview() {
        int col = ThXthGrid;
        if(files.size()<=12) col=2;
        thumbsize = (getScreenSize()[0] - 14 * 3) / col;
        gridview.setNumColumns(col);
        gridview.setColumnWidth(thumbsize);
        gridview.setHorizontalSpacing(12*3/col);
        gridview.setVerticalSpacing(12*3/col);
    }
    /**
     * A non-empty file is written into files at position before sorting, and "" or null only
     * re-sorts. When the buttons are not there yet, the method returns without sorting. The whole
     * cache is evicted because its keys are positions, which sorting may change. The first visible
     * index is kept so the view does not jump.
     */
    public void update(String file) {
        if(files==null || files.isEmpty()) return;
        if(file!=null && !file.isEmpty()) files.set(position,file);
        if(buttondn==null || buttonud==null) return;

        buttondn.setImageResource(SortByDate ? R.drawable.ic_baseline_access_time_24 : R.drawable.ic_baseline_sort_by_alpha_24);
        buttonud.setImageResource(ascending==1 ? R.drawable.ic_baseline_keyboard_arrow_up_24 : R.drawable.ic_baseline_keyboard_arrow_down_24);

        Collections.sort( Thumbs.files, sortby );

        if(imgadapter!=null) {
            mMemoryCache.evictAll();
            int i = gridview.getFirstVisiblePosition();
            imgadapter.notifyDataSetChanged();
            gridview.setSelection(i);
        }
    }
    // Preloads up to numCached bitmaps beyond the visible range, in the scroll direction
    void cacheFuture(int lastScroll, int first, int last) {
        int sign = (int) Math.signum(first-lastScroll);
        if(sign==0) return;
        int ini = sign>=0 ? last : first;
        for(int i=ini+sign; i>=0 && i<Thumbs.files.size() && (i-ini)*sign<=numCached; i+=sign) {
            if(getBitmapFromMemCache(i)==null && !cacheFutureKeys.contains(i)) new MakeBitmap(i, null).execute();
        }
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			gridview.setScrollbarFadingEnabled(false);
			int i = gridview.getFirstVisiblePosition();
			int j = gridview.getLastVisiblePosition();
			// Moves the selection back by about one screen. Example: first 20, last 31, 3 columns
			// gives 2*20-31+3 = 12. The prefetch call that follows runs backward from max(2i-j,0)
			// = 9, so it loads 8 down to 0.
			if (i > 1) gridview.setSelection(i * 2 - j + ThXthGrid);
			cacheFuture(i, Math.max(i*2-j,0), i-1);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			gridview.setScrollbarFadingEnabled(false);
			int i = gridview.getFirstVisiblePosition();
			int j = gridview.getLastVisiblePosition();
			// Jumps so the last visible item becomes the selection. The range passed to
			// cacheFuture ends at min(2j-i, size), and loading goes forward from there. Example: i
			// 0, j 11, 100 files gives positions 23 to 37.
			if (files.size() > i) gridview.setSelection(j);
			cacheFuture(j, j+1, Math.min(j*2-i, files.size()));
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The Back key is consumed and handled by calling onDestroy directly, which sets the
			// result and may start a rebuild.
			onDestroy();
			return true;
		}
        return false;
    }
    /**
     * Menu for the multi-selection. Copy and Move open FileChooser with request codes 4 and 5,
     * which onActivityResult handles. Share sends only the selected paths that exist, are regular
     * files and can be read.
     */
    public void buildmultidialog() {
        ArrayList<String> lst = new ArrayList<>();
        lst.add("Copy...");
        lst.add("Move...");
        lst.add("Delete");
        lst.add("Share...");
        ListAdapter itemlist = new ArrayAdapter<>(this, R.layout.optionsdialogitem, lst.toArray(new String[0]));
        final Dialog dial = new Dialog(this);
        AdapterView.OnItemClickListener listener = (parent, view, index, id) -> {
            String SelectedOption = (String) ((TextView) view).getText();
            dial.dismiss();
            switch (SelectedOption) {
                case "Copy...":
                    Intent chooseDir = new Intent(this, FileChooser.class);
                    chooseDir.putExtra("withfiles", false);
                    startActivityForResult(chooseDir, 4); break;
                case "Move...":
                    chooseDir = new Intent(this, FileChooser.class);
                    chooseDir.putExtra("withfiles", false);
                    startActivityForResult(chooseDir, 5); break;
                case "Delete":
                    deletefileselected(imgadapter); break;
                case "Share...":
                    ComponentName caux = getIntent().getComponent();
                    if (caux != null) {
						String pkg = caux.getPackageName();
						ArrayList<Uri> urilist = new ArrayList<>();
						for (String f : imgadapter.isChec) {
							File ff = new File(f);
							if (ff.exists() && ff.isFile() && ff.canRead()) {
								urilist.add(SearchOut.getUriFromFile(this, pkg, ff));
							}
						}
						Share.sharefiles(this, urilist);
					}
                    break;
            }
        };
        SearchOut.optionsDialog(dial, imgadapter.isChec.size()+" selected files", null, itemlist, listener,false);
    }
    /**
     * Works on the source path: "/.thumb" is removed, so a thumbnail path renames the file it
     * belongs to. A directory keeps no suffix. A proposed name that is already taken gets the
     * first free number appended, for example "beach" becomes "beach1", then "beach2". A path that
     * does not start with "/" adds a rebuild reminder to the dialog.
     */
    public static String renamefile(final Context cont, String fileori, String name) {
        String file = fileori.replaceAll("/.thumb","");
        String suf, dir = FName.dir(file), msg=null;
        String presuf = FName.suffix(file);
        boolean isdir = (new File(fileori)).isDirectory();
        suf = isdir || presuf==null || presuf.length()==0 ? "" : "."+FName.suffix(file);
        final String[] returned = {null};
        String aux = FName.file(file);
        if(!isdir) aux = FName.nosuffix(aux);
        if(!file.startsWith("/"))
            msg = "            -- REMINDER:\n\nSince this file belongs to the main image folder, rebuild the database if you actually rename it.";
        if(name!=null && !name.equals("")) {
            File f = new File(dir, name+suf);
            if(!f.exists()) aux = name;
            else {
                int i=1;
                while((f = new File(dir, name+i+suf)).exists()) i++;
                aux = name+i;
            }
        }
        final String filepur = aux;
        final EditText texto = new EditText(cont);
        texto.setText(filepur);
        texto.setSelectAllOnFocus(true);
        texto.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_CLASS_TEXT);
        AlertDialog.Builder builder = new AlertDialog.Builder(cont);
        builder
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Rename file")
            .setMessage(msg)
            .setView(texto)
            .setNegativeButton("CANCEL",null)
            .setPositiveButton("OK", null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The OK listener is replaced after show, so clicking OK on a rejected name leaves the
        // dialog open.
        Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(v -> {
            String newfilename;
            String res = texto.getText().toString();
            String failed="File\n\n" + filepur + suf+"\n\nwas NOT renamed, because file\n\n"+res + suf+"\n\nalready exists.";
            // Empty input is ignored. Unchanged input is ignored too, but only when no name was
            // proposed; a proposed name may equal the old one.
            if(res.isEmpty() || (name==null || name.equals("")) && res.equals(filepur)) return;
            newfilename = dir+"/"+res;
            if(suf.length()>1) newfilename += suf;
            File newfile = new File(newfilename);
            if(newfile.exists()) {
				SearchOut.info(cont, failed);
				return;
			}
			// When the renamed file has a suffix, its thumbnail gets the new name inside
			// dir/.thumb. Foto.filename is set and "Thumbs-update" is broadcast, so the receiver
			// writes the new path into files at position and re-sorts.
			if(new File(file).renameTo(newfile)) {
                if(suf.length()>1) {
                    File thumb = new File(FName.th(file));
                    if (thumb.exists() && thumb.isFile()) thumb.renameTo(new File(dir + "/.thumb/" + res + suf));
					Foto.filename = newfilename;
					cont.sendBroadcast(new Intent("Thumbs-update"));
					if(!file.contains("Thumbs")) rebuild=true;
					else rebuildt =true;
				}
				returned[0] = newfilename;
            } else SearchOut.info(cont, "Renaming failed!\n\nCheck file/dir permissions?");
            dialog.dismiss();
        });
		final AlertDialog dialogRef = dialog;
		// Asks for the soft keyboard whenever the name field gets focus, so the preselected name
		// can be typed over at once.
		texto.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				Window w = dialogRef.getWindow();
				if (w != null) {
					w.setSoftInputMode (
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
					);
				}
			}
		});
        return returned[0];
    }
    /**
     * Moves the file into dir under the same name with File.renameTo, which can fail across
     * storage volumes. The thumbnail moves only when the target folder already has a .thumb
     * directory. If that rename fails, the old thumbnail is deleted; if there is no such
     * directory, it stays where it is. The caller must set position first.
     */
    public void movefile(String f, String dir, Boolean confirm) {
		File oldthumb, newthumbdir;
		File ofile = new File(f);
		File newdir = new File(dir);
		File nfile = new File(newdir, ofile.getName());
		try {
			if (ofile.renameTo(nfile)) {
				newthumbdir = new File(newdir, ".thumb");
				oldthumb = new File(FName.th(f));
				if (oldthumb.exists() && newthumbdir.exists() && !oldthumb.renameTo(new File(newthumbdir,ofile.getName())))
					oldthumb.delete();
				// In folder mode the moved file leaves the list; otherwise the list entry follows
				// the file to its new path.
				if(allinfolder) {
					files.remove(position);
					update("");
				} else files.set(position,nfile.getAbsolutePath());
				if(!f.contains("Thumbs")) {
					rebuild=true;
					if(confirm) info(ofile.getName()+"\n\nmoved to\n\n"+newdir);
				} else rebuildt =true;
			} else if(confirm) info(ofile.getName()+"\n\nmove FAILED!!");
		} catch(Exception e) { e.printStackTrace(); }
    }

	/**
	 * After confirmation, position is set to each selected file's index so reallydeletefile
	 * removes the right list entry. The selection is cleared once all files have been processed.
	 */
	public void deletefileselected(ImageAdapter adapter) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("DELETE "+adapter.isChec.size()+" images")
                .setMessage("REALLY delete selected images??")
                .setPositiveButton("OK", (dialog, which) -> {
                    for(String f : adapter.isChec) {
                        position = Thumbs.files.indexOf(f);
                        reallydeletefile(Thumbs.this, f, false);
                    }
                    adapter.isChec.clear();
                    imgadapter.notifyDataSetChanged();
                })
                .setNegativeButton("CANCEL",null)
                .show();
    }
    /**
     * The thumbnail goes first, then its folder if that is now empty. The list entry at position
     * is removed only when the file itself is deleted, so a failed delete leaves the list
     * unchanged.
     */
    public void reallydeletefile(Context context, String file, Boolean confirm) {
        File thumb = new File(FName.th(file)), thumbp = thumb.getParentFile();
        if(thumb.exists() && thumb.isFile()) thumb.delete();
        if(thumbp!=null && thumbp.exists()) {
            String[] faux = thumbp.list();
            if (faux != null && faux.length==0) thumbp.delete();
        }
        if(new File(file).delete()) {
            files.remove(position);
            update("");
            if(!file.contains("Thumbs")) {
                rebuild=true;
                if(confirm) SearchOut.info(context,"    File\n\n" + file + "\n\n    deleted.");
            } else rebuildt =true;
        } else if(confirm) {
            SearchOut.info(context,"    File\n\n" + file + "\n\n    deletion FAILED!");
        }
    }
    /**
     * With confirm false the file is deleted at once and no message is shown.
     */
    public void deletefile(Context context, String file, Boolean confirm) {
        String msg;
        if(confirm) {
            msg = "Are you sure you want to delete the file\n" + file + "?";
            if(!file.startsWith("/"))
                msg += "\n\n         -- REMINDER:\n\nSince this file belongs to the main image folder, rebuild the database if you actually delete it.";
            new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Delete file")
                .setMessage(msg)
                .setPositiveButton("OK", (dialog, which) -> reallydeletefile(context, file, true))
                .setNegativeButton("CANCEL",null)
                .show();
        } else reallydeletefile(context, file, false);
    }
    /**
     * Date mode compares the six digits between dashes when both paths have them. Example:
     * "a-230415-x" against "b-230401-y" gives 14. Otherwise it compares modification times in
     * whole seconds. Name mode compares the part after the last slash, ignoring case; if either
     * path has no slash, the pair counts as equal.
     */
    static class SortBy implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            int ret=0,o1n=0,o2n=0;
            Matcher matcher;

			if(SortByDate) {
                Pattern p = Pattern.compile("-\\d{6}-");
                matcher = p.matcher(o1);
                if (matcher.find()) o1n = matcher.start() + 1;
                matcher = p.matcher(o2);
                if (matcher.find()) o2n = matcher.start() + 1;
                if (o1n != 0 && o2n != 0) ret = Integer.parseInt(o1.substring(o1n, o1n + 6)) - Integer.parseInt(o2.substring(o2n, o2n + 6));
                else ret = (int) ((new File(o1).lastModified()-new File(o2).lastModified())/1000);
            } else {
                Pattern p = Pattern.compile("[^/]*$");
                matcher = p.matcher(o1);
                if (matcher.find()) o1n = matcher.start();
                matcher = p.matcher(o2);
                if (matcher.find()) o2n = matcher.start();
                if (o1n != 0 && o2n != 0) ret = o1.substring(o1n).compareToIgnoreCase(o2.substring(o2n));
            }
			return Thumbs.ascending * ret;
        }
    }
    static SortBy sortby;
    boolean createthumbs = false;

    void info(String msg) { SearchOut.info(getBaseContext(),msg); }
    void infoshort(String msg) { SearchOut.infoshort(getBaseContext(),msg); }
    /**
     * Returns {width, height} in pixels. On API 30 and above, the system-bar insets are subtracted
     * from the window bounds; older versions use the display metrics.
     */
    public Integer[] getScreenSize() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            final WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            final Insets insets = windowMetrics.getWindowInsets()
                .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return new Integer[]{ windowMetrics.getBounds().width() - insets.left - insets.right, windowMetrics.getBounds().height() - insets.top - insets.bottom };
        }
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return new Integer[]{ displayMetrics.widthPixels, displayMetrics.heightPixels };
    }
    /**
     * Positions with a MakeBitmap task in progress, so cacheFuture does not start a second one for
     * the same position.
     */
    final Set<Integer> cacheFutureKeys = Collections.synchronizedSet(new HashSet<>()); // tasks add to it on their threads
	/**
	 * Builds one position's bitmap on a background thread and stores it in the cache. With a
	 * holder it also shows the bitmap in that view; with a null holder it only prefetches.
	 */
	private class MakeBitmap extends MyAsyncTask {
		private Bitmap myBitmap = null;
		private final int mPosition;
		private final ViewHolder mHolder;

		MakeBitmap(final int position, final ViewHolder mHolder) {
			super(Thumbs.this);
			this.mPosition = position;
			this.mHolder = mHolder;
		}
		@Override
		public void doInBackground() {
			cacheFutureKeys.add(mPosition);
			String fi = files.get(mPosition), fith = FName.th(fi);
			File thfile = new File(fith);

			// Order of sources: a non-empty saved thumbnail file, then a video or audio
			// placeholder icon, then a new thumbnail made from the image. An empty path leaves the
			// bitmap null, and null is not cached.
			if(!fi.isEmpty()) {
				if (thfile.isFile() && thfile.length()>0) myBitmap = BitmapFactory.decodeFile(fith);
				else if (vidsuf.matcher(fi).matches()) {
					myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.emblem_videos);
				} else if (audsuf.matcher(fi).matches()) {
					myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mimetype_au);
				} else myBitmap = CreateThumbnail(FName.addhp(fi), thfile, fith, false);
			}

			addBitmapToMemoryCache(mPosition, myBitmap);
		}

		@Override
		public void onPostExecute() {
			cacheFutureKeys.remove(mPosition);
			// A recycled view may already show another position, so the bitmap is set only when
			// holder.pos still matches.
			if (mHolder != null && mHolder.img!=null && mHolder.pos == mPosition) mHolder.img.setImageBitmap(myBitmap);
			// yaaviso limits the missing-file warning to one per activity. missingimg is set by
			// CreateThumbnail.
			if(missingimg && !yaaviso) {
				yaaviso=true;
				info("File(s) missing!\n\nRebuild image index");
			}
		}

		/**
		 * The first decode reads only the size. The sample size is the largest power of two that
		 * keeps the shorter side at or above thumbtruesize. Example: 4000x3000 with 346 gives
		 * 3000/346 = 8.67, so 8, and the decode is 500x375, then center-cropped to 375x375.
		 */
		Bitmap CreateThumbnail(String image, File thfile, String fith, Boolean thnewer) {
			Bitmap bitmap;
			File imagefile = new File(image);

			if (!imagefile.isFile()) {
				missingimg = true;
				return BitmapFactory.decodeResource(getResources(), R.drawable.filemissing);
			}

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(image, options);
			float minproportion = (float)Math.min(options.outHeight,options.outWidth) / thumbtruesize;

			if(minproportion>1) options.inSampleSize = (int)Math.pow(2,Math.floor(Math.log(minproportion)/Math.log(2)));

			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(image, options);
			if(bitmap==null) return BitmapFactory.decodeResource(getResources(), R.drawable.filemissing);
			int minsizeth = Math.min(bitmap.getHeight(), bitmap.getWidth());
			bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth()-minsizeth)/2,(bitmap.getHeight()-minsizeth)/2, minsizeth, minsizeth);
			// Saving needs the createthumbs option and a path with no "Thumbs" or ".thumb" in it.
			// The image must also be over 25000 bytes, or downsampled, or already have a thumbnail
			// file when thnewer is false.
			if((imagefile.length() > 25000 || options.inSampleSize > 1 || (thfile.exists() && !thnewer)) && !fith.contains("Thumbs") && !image.contains(".thumb")) {
				if(createthumbs) SaveThumbnail(bitmap, thfile);
			}
			return bitmap;
		}

		/**
		 * mkdir creates only the last folder level, and saving is skipped if that fails. The file
		 * is written as JPEG at quality 80, and a partly written file is deleted when anything
		 * throws.
		 */
		void SaveThumbnail(Bitmap bitmap, File thfile) {
			String dir = thfile.getParent();
			if(dir!=null) {
				File thumbdir = new File(dir);
				if(!thumbdir.exists()) {
					if(!thumbdir.mkdir()) return;
				}
			}
			FileOutputStream out;
			try {
				out = new FileOutputStream(thfile);
				try {
					if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
						throw new Exception("Failed to save the image as a JPEG");
					}
				} finally {
					try { out.close(); } catch (IOException ex) { ex.printStackTrace(); }
				}
			} catch(Throwable t) {
				thfile.delete();
				t.printStackTrace();
			}
		}
	}

	/**
	 * Cached in each cell's tag. pos and filenameh are set again on every getView so listeners and
	 * tasks see the cell's current item.
	 */
	private static class ViewHolder {
		String filenameh;
		ImageView img;
		CheckBox chk;
		int pos;
	}
	/**
	 * isChec holds paths, not positions, so the selection stays correct after a re-sort.
	 */
	class ImageAdapter extends BaseAdapter {

		private final List<String> isChec = new ArrayList<>();
		private final LayoutInflater inflater;

		ImageAdapter(final Context context) {
			inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() { return Thumbs.files.size(); }
		@Override
		public Object getItem(final int pos) { return null; }
		@Override
		public long getItemId(final int pos) { return 0; }
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.thumbcheckitem, parent, false);
				holder = new ViewHolder();
				holder.img = convertView.findViewById(R.id.img);
				holder.chk = convertView.findViewById(R.id.chk);

				// Checkbox visibility is set only when a cell is inflated. The multisel click
				// handler calls setAdapter again so that every cell is inflated again with the new
				// visibility.
				holder.chk.setVisibility(!multisel.isChecked() ? View.INVISIBLE : View.VISIBLE);
			// Reads holder.filenameh when clicked, so a recycled cell adds or removes the file it
			// shows now; an already listed path is not added twice.
			holder.chk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (holder.chk.isChecked()) {
						if(!isChec.contains(holder.filenameh)) isChec.add(holder.filenameh);
					} else isChec.remove(holder.filenameh);
				}
			});

				// Makes each cell a square of thumbsize pixels, to match the column width set in
				// buildgridview.
				convertView.findViewById(R.id.container).setLayoutParams(new AbsListView.LayoutParams(thumbsize, thumbsize));

				convertView.setTag(holder);
			}
			else holder = (ViewHolder) convertView.getTag();
			holder.pos = pos;
			holder.filenameh = files.get(pos);
			if(multisel.isChecked()) holder.chk.setChecked(isChec.contains(holder.filenameh));
			Bitmap bitmapcache = getBitmapFromMemCache(pos);

			if (bitmapcache != null) {
				holder.img.setImageBitmap(bitmapcache);
			} else {
				// Only cells with no saved thumbnail are blanked. A cell that has one keeps its
				// old image until MakeBitmap replaces it. A task starts on every cache miss.
				if(!new File(FName.th(files.get(pos))).isFile()) {
					holder.img.setImageBitmap(null);
				}
				new MakeBitmap(pos, holder).execute();
			}
			return convertView;
		}
	}

	/**
	 * "Thumbs-update-empty" only re-sorts. "Thumbs-update" writes Foto.filename into files at
	 * position first.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if(action!=null) {
				if (action.equals("Thumbs-update-empty")) {
					update("");
				} else if (action.equals("Thumbs-update")) {
					update(Foto.filename);
				}
			}
		}
	}
	/**
	 * Opens a map activity in the app "com.midefen.apps.ave", passing the string from
	 * ImgInfo.getgps. Nothing happens unless that string is longer than 10 characters, and a
	 * message is shown when that app is missing.
	 */
	public static void gotogps(Context context, String img) {
        Intent fc = new Intent("android.intent.action.MAIN");
        fc.setComponent(new ComponentName("com.midefen.apps.ave", "com.midefen.apps.ave.ViewMap"));
        fc.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String GOTO = ImgInfo.getgps(img);
        if(GOTO!=null && GOTO.length()>10) {
            fc.putExtra("goto", GOTO);
            try {
                context.startActivity(fc);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                SearchOut.info(context, "This action requires AVE app");
            }
        }
    }
	/**
	 * A list with at most one file closes the activity. A folder stored in showallinfolder is
	 * opened here.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if(files!=null && files.size()<=1) {
			onDestroy();
			finish();
		}
		if(gridview!=null) gridview.setScrollbarFadingEnabled(true);

		showallinfolder(Thumbs.showallinfolder);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {context.unregisterReceiver(myBroadcastReceiver); } catch(Exception e) {}
        if(allinfolder) {
            if(rebuildt || rebuild) setResult(10);
        } else {
            if (rebuildt) { rebuildt = false; setResult(9); }
            if (rebuild) { rebuild = false; setResult(9); new Rebuildbusqtot(this, null, false).execute(); }
        }
	}
	@Override
	protected void onSaveInstanceState (Bundle onOreintChange) {
		super.onSaveInstanceState(onOreintChange);
		onOreintChange.putStringArrayList("files",files);
		onOreintChange.putBoolean("deloldthumbs", deloldthumbs);
		onOreintChange.putBoolean("showActionBar", showActionBar);
		onOreintChange.putBoolean("createthumbs", createthumbs);
		onOreintChange.putBoolean("allinfolder", allinfolder);
		onOreintChange.putString("showallinfolder", showallinfolder);
		onOreintChange.putInt("gridpos", gridview.getFirstVisiblePosition());
	}
	/**
	 * Both receivers are registered as not exported. The suffix patterns match the end of a path
	 * without regard to case. State comes from the saved bundle or from the intent extras. With no
	 * extras at all, the activity finishes and the process exits with code 2.
	 */
	@Override
	public void onCreate(Bundle onOreintChange) {
		super.onCreate(onOreintChange);
		setContentView(R.layout.thumbs);
		context = getApplicationContext();

		preventScreenLock.on(this, true);
		buttontr = findViewById(R.id.trash);
		buttondn = findViewById(R.id.bydatename);
		buttonud = findViewById(R.id.byupdown);
		sortby = new SortBy();

        myBroadcastReceiver = new MyBroadcastReceiver();

		ContextCompat.registerReceiver(context, myBroadcastReceiver, new IntentFilter("Thumbs-update-empty"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(context, myBroadcastReceiver, new IntentFilter("Thumbs-update"), ContextCompat.RECEIVER_NOT_EXPORTED);
		SharedPreferences xvf_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		videotypes = SearchOut.cleanstring(xvf_preferences.getString("vidsuff", Envirs.VideoTypes));
		audiotypes = SearchOut.cleanstring(xvf_preferences.getString("audsuff", Envirs.AudioTypes));
		vidsuf = Pattern.compile("(?i).*\\.("+videotypes+")$");
		audsuf = Pattern.compile("(?i).*\\.("+audiotypes+")$");


		if(onOreintChange!=null) {
			files = onOreintChange.getStringArrayList("files");
			deloldthumbs = onOreintChange.getBoolean("deloldthumbs");
			showActionBar = onOreintChange.getBoolean("showActionBar");
			createthumbs = onOreintChange.getBoolean("createthumbs");
			allinfolder = onOreintChange.getBoolean("allinfolder");
			showallinfolder = onOreintChange.getString("showallinfolder");
		} else {
			Bundle extras;
			extras = getIntent().getExtras();
			if (extras != null) {
				files = extras.getStringArrayList("files");
				deloldthumbs = extras.getBoolean("deloldthumbs",false);
                showActionBar = extras.getBoolean("showActionBar",true);
                createthumbs = extras.getBoolean("createthumbs",false);
                allinfolder = extras.getBoolean("allinfolder",false);
                showallinfolder = extras.getString("showallinfolder");
                String aux = extras.getString("maxcols");
                if(aux==null || aux.length()==0) aux = "3";
                ThXthGrid = Integer.parseInt(aux);

            } else {
				finish();
				System.exit(2);
			}
		}
		Integer[] ssize = getScreenSize();
		// Uses the shorter screen side. Example: 1080x2280 with 3 columns gives (1080-42)/3 = 346
		// px, the target size for decoding images.
		thumbtruesize = (Math.min(ssize[0], ssize[1]) - 14 * 3) / ThXthGrid;
		rebuild = rebuildt = false;
		if(!showActionBar) findViewById(R.id.actionbar).setVisibility(View.GONE);
		buttontr.setOnClickListener(v -> toggletrash());
		buttonud.setOnClickListener(v -> sort());
		buttondn.setOnClickListener(v -> sortbydate());
		findViewById(R.id.sldsh).setOnClickListener(v -> slideshow());
		multisel = findViewById(R.id.multisel);
		// Unchecking clears the selection. setAdapter is called again so every cell is inflated
		// with the new checkbox visibility, and the scroll position is kept.
		multisel.setOnClickListener(v -> {
			int lp = gridview.getFirstVisiblePosition();
			if(!multisel.isChecked()) imgadapter.isChec.clear();
			imgadapter.notifyDataSetChanged(); gridview.setAdapter(imgadapter);
			gridview.setSelection(lp);
		});
		// With multi-select on, a long press selects every file when none is selected and
		// otherwise opens the selection menu. With it off, the selection is cleared.
		multisel.setOnLongClickListener(v -> {
			if(multisel.isChecked()) {
				if (imgadapter.isChec.size()==0) imgadapter.isChec.addAll(files);
				else buildmultidialog();
			} else imgadapter.isChec.clear();
			imgadapter.notifyDataSetChanged();
			return true;
		});
		// Runs before gridview exists, so it only replaces the list; the grid below is then built
		// from the new list.
		showallinfolder(Thumbs.showallinfolder);
		// An empty list closes the activity and a single file opens directly. Only a longer list
		// gets the grid, adapter and cache.
		if (files == null || files.size()==0) finish();
		else if(files.size()==1) showpic(0);
        else {
			imgadapter = new ImageAdapter(this);

			gridview = findViewById(R.id.gridview);
            buildgridview();
            loadcache();

            // The first screen is loaded through getView, and this call prefetches positions 15 to
            // 29 after it.
            cacheFuture(-1, 0, 14);

            gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {}
                // Prefetches only when scrolling stops, and lastScroll is updated on every state
                // change.
                public void onScrollStateChanged(AbsListView v, int state) {
                    if (state== SCROLL_STATE_IDLE)
                        cacheFuture(lastScroll, v.getFirstVisiblePosition(),v.getLastVisiblePosition());
                    lastScroll = v.getFirstVisiblePosition();
                }
            });
			gridview.setOnItemClickListener((parent, v, pos, id) -> {
				if (files.get(pos).isEmpty()) return;
				showpic(pos);
			});
			// A long press on a selected file in multi-select mode opens the selection menu
			// instead. The single-file menu offers rename and move only in a writable folder,
			// delete only when the file can also be written, and GPS only when ImgInfo.hasgps is
			// true.
			gridview.setOnItemLongClickListener((parent, v, pos, id) -> {
				String fn = files.get(pos);
				position = pos;
				if(multisel.isChecked() && imgadapter.isChec.contains(fn)) buildmultidialog();
				else {
					if (fn.isEmpty()) return true;
					String fno = FName.file(fn) + "\n" + ImgInfo.getsize(fn).replaceAll("\n", ", ");
					boolean isParentWritable = new File(FName.basedir(fn)).canWrite();
					boolean isFileWritable = new File(fn).canWrite();
					ArrayList<String> lst = new ArrayList<>();
					lst.add("Name to clipboard");
					lst.add("Path to clipboard");
					if(isParentWritable) {
						lst.add("Rename w/clipboard");
						lst.add("Rename...");
					}
					lst.add("Copy...");
					if(isParentWritable) lst.add("Move...");
					if(isParentWritable && isFileWritable) lst.add("Delete");
					if(ImgInfo.hasgps(fn)) lst.add("GPS GOTO");
					lst.add("EXIF");
					lst.add("Share...");
					if(!allinfolder) lst.add("All in folder");
					lst.add("Update Thumb");
					String[] options = new String[lst.size()];
					options = lst.toArray(options);

					ListAdapter itemlist = new ArrayAdapter<>(this, R.layout.optionsdialogitem, options);
					final Dialog dial = new Dialog(this);
					AdapterView.OnItemClickListener listener = (adapterParent, view, index, rowId) -> {
                        String opt = (String) ((TextView) view).getText();
                        String clip;
                        dial.dismiss();
                        switch (opt) {
                            case "Share...":
                                ComponentName caux = getIntent().getComponent();
                                if (caux != null) Share.sharefile(this, caux.getPackageName(), FName.noth(fn));
                                break;
                            case "Name to clipboard":
                                SearchOut.setclip(context,FName.nosuffix(FName.file(fn)));
                                break;
                            case "Path to clipboard":
                                SearchOut.setclip(context,fn); break;
                            case "Rename w/clipboard":
                                if((clip = SearchOut.getclip(context))!=null) renamefile(this, fn, clip);
                                break;
                            case "Rename...":
                                renamefile(this, fn, null); break;
                            case "Copy...":
                                Intent fc = new Intent(this, FileChooser.class);
                                fc.putExtra("withfiles", false);
                                fc.putExtra("fullscreen", true);
                                fc.putExtra("notthesefolders", xvf_preferences.getString("notthesefolders", null));
                                fc.putExtra("basedir", FName.dir(files.get(position)));
                                startActivityForResult(fc, 2); break;
                            case "Move...":
                                fc = new Intent(context, FileChooser.class);
                                fc.putExtra("withfiles", false);
                                fc.putExtra("fullscreen", true);
                                fc.putExtra("notthesefolders", xvf_preferences.getString("notthesefolders", null));
                                fc.putExtra("basedir", FName.dir(files.get(position)));
                                startActivityForResult(fc, 1); break;
                            case "Delete":
                                deletefile(this, fn, true); break;
                            // Deleting the saved thumbnail and calling update evicts the cache, so
                            // getView builds a new thumbnail.
                            case "Update Thumb":
                                File thumb = new File(FName.th(fn));
                                if (thumb.exists() && thumb.isFile()) {
                                    thumb.delete();
                                    update(null);
                                }
                                break;
                            case "EXIF":ImgInfo.show(getBaseContext(),fn); break;
                            case "GPS GOTO":
                                gotogps(context, fn);
                                break;
                            // Opens the file's folder through FName.basedir; this option is not
                            // listed when already in folder mode.
                            case "All in folder":
                                showallinfolder = FName.basedir(fn);
                                showallinfolder(showallinfolder);
                                break;
                        }
                    };
					SearchOut.optionsDialog(dial, fno, null, itemlist, listener,false);
				}
				return true;
			});
			gridview.setAdapter(imgadapter);
			if (onOreintChange != null) gridview.setSelection(onOreintChange.getInt("gridpos", 0));
		}
		// ascending is static and may still be -1 from a previous instance; in that case the new
		// list is re-sorted. With 1 the list keeps the order it arrived in.
		if(ascending==-1) update(null);
	}
	/**
	 * thumbsize is the grid cell width in pixels; thumbtruesize is the shorter side that images
	 * are decoded down to.
	 */
	int thumbsize, thumbtruesize;
}
