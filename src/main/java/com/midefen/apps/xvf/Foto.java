/*
 * Full-screen viewer that shows one image at a time from the shared path list Thumbs.files, at the
 * index Thumbs.position. pic(step) moves that index with wraparound, skips names with excluded
 * video or audio suffixes, decodes the image downsampled to fit the GPU texture limit, and shows
 * it with an optional slide animation. Taps, drags and volume keys call pic, and a long press
 * opens the options dialog built by buildcustommenu, which dispatches file operations and modes.
 * The slideshow and the panorama pan are Runnables that repost themselves on one main-looper
 * Handler; both read panoanimspeed and stop when their flag is set. In trash classification mode,
 * positions are marked in deletemodefiles and deleted together when leaving.
 */
package com.midefen.apps.xvf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

public class Foto extends Activity
{ static String filename;
  /**
   * Package name taken from the launching intent's component and passed to Share.sharefile.
   */
  String calledfrom;
  /**
   * Pixel offset of the panorama pan, counted from the end it is moving away from.
   */
  int iPano;
  /**
   * scale is the zoom used while panning; lim is how far the scaled image overflows the view, in
   * pixels.
   */
  float scale, lim;
  Matrix m;
  String notthesefolders;
  /**
   * Both flags come from intent extras, and allinfolder is also restored from saved state.
   */
  boolean allinfolder=false, playslideshow=false;
  Context context;
  ImageButton trash;
  TextView delcount, count;
  /**
   * In trash mode, deletemodefiles holds the marked indices into Thumbs.files, not paths.
   */
  boolean trashclassif=false;
  ArrayList<Integer> deletemodefiles = new ArrayList<>();
  Toast toastunique1,toastunique0;
  /**
   * lastToast0 records which of the two toasts infounique showed last.
   */
  boolean lastToast0=true, ispano=false;
  private TouchImageView foto;
  /**
   * Sign of the pan direction: -1 moves the image left, +1 moves it back right.
   */
  private int dir=1;
  private Bitmap myBitmap=null;
  private SeekBar speed;
  /**
   * withfling turns the slide-out/slide-in animation in pic on or off; imagefromuri is set when
   * the activity was opened with a data Uri.
   */
  private boolean withfling, imagefromuri=false;
  SharedPreferences foto_preferences;
  /**
   * Each Runnable checks its flag on every tick, so setting a flag stops that loop at its next
   * run.
   */
  private boolean SlideshowIsStopped=true, AnimatePanoramaIsStopped=true;
  Runnable handlerTask, panoTask; // slideshow, panorama animation

  /**
   * Upper bound for panoanimspeed and the seekbar maximum; lower panoanimspeed means faster.
   */
  final int speedlimit = 20;
  private long panoanimspeed;

  SearchOut SearchOut = new SearchOut();
  /**
   * Both Runnables post to this one handler, so removeCallbacksAndMessages(null) from either path
   * cancels pending ticks of both.
   */
  Handler handler;

  /**
   * Also drops any pending panorama tick, since the handler is shared.
   */
  public void SlideShowOff()
  { SlideshowIsStopped=true;
    handler.removeCallbacksAndMessages(null);
  }

  /**
   * Builds the slideshow Runnable once; if it already exists, pending posts are cleared first so
   * two repost chains never run at once.
   */
  public void SlideShowOn()
  { if (handlerTask == null)
	{ handlerTask = new Runnable()
    { @Override public void run()
	    { if (SlideshowIsStopped)
	      { SlideShowOff();
        }
	      else
        { pic(+1);
          // The delay is panoanimspeed times 1500 ms, e.g. speed 5 gives 7500 ms between images.
          handler.postDelayed(this,panoanimspeed*1500);
        }
      }
    };
	}
    else
	{ SlideShowOff(); // Clean it, so it can be initialized.
	}
    // The flag must be cleared before the first run, or that run would stop the loop at once.
    SlideshowIsStopped=false;
	// Called on the UI thread, runOnUiThread runs the task immediately, so the first advance
	// happens without a delay.
	this.runOnUiThread(handlerTask);
  }

  /**
   * Pans a wide image horizontally at crop scale, back and forth, slowing near each end; calling
   * it while a pan runs restarts it.
   */
  public void AnimatePanorama()
  { AnimatePanoramaIsStopped=false;
    float breaksFactor=50;
    dir = -1;
    iPano = 0;

    // Fields scale, lim and m are refreshed on every call, and the Runnable reads them on each
    // tick.
    scale = foto.getBaseScale() * foto.getCropScale();
    m = foto.matrix;
    int w = foto.getViewWidth();
    // Example: scale 2, image width 1000, view width 720 gives lim = 2000 - 720 = 1280 pixels of
    // travel.
    lim = scale * foto.getImageWidth() - w;
    float[] f = new float[9];
    m.getValues(f);
    // If the image already sits at the pan scale, the pan resumes from its current position: with
    // dir -1 the offset term is 0, so a translation of -300 gives iPano 300.
    if (f[0] == scale) { iPano = (int) (dir * (lim * (dir + 1) / 2f + f[Matrix.MTRANS_X])); }

    if (panoTask == null)
    { panoTask = new Runnable()
      { @Override public void run()
        { if (AnimatePanoramaIsStopped)
          { handler.removeCallbacksAndMessages(null);
            // Allow the TouchImage class to get back to scale 1
            foto.setScale(foto.getCropScale());
          }
          else
          { if (iPano >= lim)
            { dir = -dir;
              iPano = 0;
            }
            // off is 0 for dir -1 and lim for dir +1, so the translation dir*iPano - off runs from
            // 0 to -lim one way and from -lim back to 0 the other.
            int off = (int) (lim * (dir + 1) / 2.0f);
            // fs is the distance to the nearer end, as a fraction of the view width.
            float fs = Math.min(iPano, lim - iPano) / w;
            // Slow down near both ends of the panorama
            double dDelay = breaksFactor * ((fs < 1f / 8f) ? Math.pow(1.0 - 4.0 * Math.sqrt(fs * (1.0f - 4.0 * fs)), 4.0) : 0.0);

            // Example: panoanimspeed 5 in mid pan gives 3*(5+0) = 15 ms per 4-pixel step.
            handler.postDelayed(this, 3L * (panoanimspeed + (long) dDelay));
            m.setScale(scale, scale);
            m.postTranslate(dir * iPano - off, 0);
            foto.setImageMatrix(m);
            iPano += 4;
          }
        }
      };
	}
    else
    { AnimatePanoramaIsStopped=true;
      handler.removeCallbacksAndMessages(null);
      // Allow the TouchImage class to get back to scale 1
      foto.setScale(foto.getCropScale());
    }
    AnimatePanoramaIsStopped=false;
    this.runOnUiThread(panoTask);
  }

  /**
   * The bar shows speed inverted: panoanimspeed 5 sets progress 15 of 20.
   */
  void setpanospeed()
  { speed.setVisibility(View.VISIBLE);
    speed.setProgress(speedlimit-(int)panoanimspeed);
  }

  /**
   * Options depend on state: file operations appear only with the slideshow stopped and outside
   * trash mode. The listener matches the tapped text against the same labels, so labels must stay
   * distinct.
   */
  public void buildcustommenu()
  { speed.setVisibility(View.GONE); // Otherwise, if it is visible, changing an image with FLING does not hide it
    ArrayList<String> lst = new ArrayList<>();

    if (SlideshowIsStopped && !trashclassif)
    { lst.add("Copy...");
      lst.add("Rename...");
      lst.add("Move...");
      lst.add("Delete");
    }
    if (ImgInfo.hasgps(filename)) { lst.add(getString(R.string.gpsgoto));}
    lst.add("EXIF");
    lst.add(getString(R.string.share));
    if (SlideshowIsStopped && !allinfolder) { lst.add(getString(R.string.Allinfolder)); }
    // A slideshow is offered only when the list has more than one file.
    if (Thumbs.files.size()>1) {if (SlideshowIsStopped) lst.add(getString(R.string.Slideshow)); else lst.add(getString(R.string.Stopslideshow)); }
    // Wide images get the panorama toggle; other images get the fling toggle instead, and trash
    // mode gets neither.
    if (ispano && !trashclassif) {if (AnimatePanoramaIsStopped) lst.add(getString(R.string.Panoramaanimation)); else lst.add(getString(R.string.Stoppanoanimation)); }
    else if (!trashclassif) { lst.add(getString(R.string.Togglefling)); }
    if (Thumbs.files.size()>1 || ispano) { lst.add(getString(R.string.Speed)); }
    String[] options = new String[lst.size()];
    lst.toArray(options);
    ListAdapter itemlist = new ArrayAdapter<>(this,R.layout.optionsdialogitem,options);
    Dialog dial = new Dialog(this);
    AdapterView.OnItemClickListener listener = (parent,view,position,id) ->
    { String opt = (String) ((TextView) view).getText();
      dial.dismiss();
      if (opt.equals(getString(R.string.Togglefling)))
      { withfling = !withfling;
      }
      else if (opt.equals(getString(R.string.Panoramaanimation)))
      { AnimatePanorama();
      }
      else if (opt.equals(getString(R.string.Stoppanoanimation)))
      { AnimatePanoramaIsStopped=true;
      }
      else if (opt.equals(getString(R.string.Speed)))
      { setpanospeed();
      }
      else if (opt.equals(getString(R.string.Allinfolder)))
      { if (imagefromuri)
        { Intent popup = new Intent(context,Thumbs.class);
          popup.putExtra("allinfolder",false);
          popup.putExtra("createthumbs",foto_preferences.getBoolean("createthumbs",false));
          popup.putExtra("deloldthumbs",foto_preferences.getBoolean("deloldthumbs",false));
          popup.putExtra("showallinfolder",FName.basedir(filename));
          startActivity(popup);
        }
        else { Thumbs.showallinfolder = FName.basedir(filename); }
        finish();
      }
      else if (opt.equals(getString(R.string.Slideshow)))
      { SlideShowOn();
      }
      else if (opt.equals(getString(R.string.Stopslideshow)))
      { SlideShowOff();
      }
      else if (opt.equals(getString(R.string.gpsgoto)))
      { Thumbs.gotogps(context,filename);
      }
      else if (opt.equals("EXIF"))
      { showexif();
      }
      else if (opt.equals(getString(R.string.share)))
      { Share.sharefile(Foto.this,calledfrom,filename);
      }
      else if (opt.equals("Rename..."))
      { foto.fitScreen();
        Thumbs.renamefile(Foto.this,filename,null);
      }
      else if (opt.equals("Copy..."))
      { Intent fc = new Intent(Foto.this,FileChooser.class);
        fc.putExtra("withfiles",false);
        fc.putExtra("fullscreen",true);
        fc.putExtra("notthesefolders",notthesefolders);
        fc.putExtra("basedir", FName.dir(filename));
        startActivityForResult(fc,2);
      }
      else if (opt.equals("Move..."))
      { Intent fc = new Intent(context,FileChooser.class);
        fc.putExtra("withfiles",false);
        fc.putExtra("fullscreen",true);
        fc.putExtra("basedir", FName.basedir(filename));
        fc.putExtra("notthesefolders",notthesefolders);
        startActivityForResult(fc,1);
      }
      else if (opt.equals("Delete"))
      { foto.fitScreen(); // Give a good size back to the image
        String msg="Are you sure you want to delete the file\n"+filename+"?";
        // Names not starting with "/" get the extra reminder about the database.
        if (!filename.startsWith("/"))
        { msg=msg+"\n\n         -- REMINDER:\n\nSince this file belongs to the main " +
                  "image folder, rebuild the database if you actually delete it.";
        }
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.Deletefile)
            .setMessage(msg)
            .setPositiveButton("OK",(dialog1,which) -> deletefile(filename,true))
            .setNegativeButton("CANCEL",null).show();
      }
    };
    // The dialog header is the file name followed by its size info, with newlines turned into
    // commas.
    SearchOut.optionsDialog(dial,FName.file(filename)+"\n"+ ImgInfo.getsize(filename).replaceAll("\n",", "),null,itemlist,listener,false);
  }

  /**
   * Removes the thumbnail file, then its folder if that is left empty, then the image. On success
   * it removes the entry at Thumbs.position, so callers must first set that index to the entry for
   * f.
   */
  public void deletefile(String f, boolean verbose)
  { File thumb=new File(FName.th(f));
    File thumbp=thumb.getParentFile();
    if (thumb.exists()&&thumb.isFile()) { thumb.delete();}
    if (thumbp!=null && thumbp.exists())
    { String[] faux = thumbp.list();
      if (faux!=null && faux.length==0) { thumbp.delete(); }
    }
    String msg;
    if(new File(f).delete())
    { msg="deleted.";
      Thumbs.files.remove(Thumbs.position);
      sendBroadcast(new Intent("Thumbs-update-empty"));
      Thumbs.rebuild=true;
      // pic(0) shows whatever slid into the freed index, wrapping to 0 if the last entry was
      // removed.
      if (verbose) { if (Thumbs.files.isEmpty()) {finish();} else {pic(0);}}
    }
    else { msg="FAILED."; }
    if (verbose) { SearchOut.info(Foto.this,"    File\n\n"+f+"\n\n    "+msg); }
  }

  /**
   * Handles the folder chosen in FileChooser; the request code decides whether the file is copied
   * or moved.
   */
  @Override public synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
  { super.onActivityResult(requestCode,resultCode,data);
    if (data!=null&&data.hasExtra("dir") && filename != null && data.getStringExtra("dir") != null)
    { String mdir = data.getStringExtra("dir");
      File ofile = new File(filename);
      if (mdir == null)
      { SearchOut.info(getBaseContext(),"Cannot copy or move a file\nto a null folder");
        return;
      }
      File newdir = new File(mdir);
      File nfile = new File(newdir, ofile.getName());
      // A target equal to the current parent folder is refused for both copy and move.
      if (mdir.equals(ofile.getParent()))
      { SearchOut.info(getBaseContext(),"Cannot copy or move a file\nto its own folder");
        return;
      }

      if (requestCode==2)
      { SearchOut.copyFile(context,ofile,nfile,false);
      }
      // Move
      if (requestCode==1)
      { try
        { if (ofile.renameTo(nfile))
          { File newthumbdir = new File(newdir, ".thumb");
            File oldthumb = new File(FName.th(filename));
            // filename changes before the list is updated, so the list entry set below gets the
            // new path.
            filename=nfile.getAbsolutePath();
            if (oldthumb.exists() && newthumbdir.exists())
            { if (!oldthumb.renameTo(new File(newthumbdir, ofile.getName()))) { oldthumb.delete(); }
              else { oldthumb.delete(); }
            }
            // Update slider
            if (allinfolder)
            { Thumbs.files.remove(Thumbs.position);
              sendBroadcast(new Intent("Thumbs-update-empty"));
            }
            else { Thumbs.files.set(Thumbs.position,filename); }
            // Paths containing "Thumbs" set rebuildt instead of rebuild, and no message is shown
            // for them.
            if (!filename.contains("Thumbs"))
            { Thumbs.rebuild=true;
              SearchOut.info(getBaseContext(),ofile.getName()+"\n\nmoved to\n\n"+newdir);
            }
            else { Thumbs.rebuildt=true;}
          }
          else
          { SearchOut.info(getBaseContext(),ofile.getName()+"\n\nmove FAILED!!");
          }
        }
        catch(Exception e) { e.printStackTrace(); }
      }
    }
  }

  /**
   * One-based counter, e.g. position 0 of 12 files gives "1/12".
   */
  String countleg() { return (Thumbs.position+1)+"/"+Thumbs.files.size(); }

  /**
   * step is -1, 0 or +1. Each try moves the index once with wraparound, e.g. 3 files, position 2,
   * step +1 gives 3, which wraps to 0. The tries budget equals the list size, so an empty or fully
   * excluded list finishes the activity instead of looping.
   */
  void pic(int step)
  { String nameaux=null;
    File fileaux=null;
    int tries=Thumbs.files.size(), s=step;
    do
    { if (tries--==0) { finish(); return; } // nothing to show, or every name excluded
      Thumbs.position+=s;
      // The first try adds step itself (0 for pic(0)); later tries add 1 so an excluded entry is
      // passed over.
      s=step==0?1:step; // an excluded name at pic(0): go on to the next
      // Wraparound only checks -1 and size, which is enough because each move is a single step.
      if (Thumbs.position==-1) { Thumbs.position=Thumbs.files.size()-1; }
      if (Thumbs.position==Thumbs.files.size()) { Thumbs.position=0; }
      nameaux = Thumbs.files.get(Thumbs.position);
      fileaux = new File(nameaux);
    }
    while (nameaux==null||(excludeSuffixes!=null && excludeSuffixes.matcher(nameaux).matches())); // skip names with an excluded suffix
    // The listed name may differ from the image path; when the listed file exists but the path
    // from FName.noth does not, the listed name itself is shown.
    filename=FName.noth(nameaux);
    File imgfile=new File(filename);
    if (fileaux.exists() && fileaux.isFile())
    { if (!imgfile.exists()||!fileaux.isFile()) {filename=nameaux; }
    }
    if (filename.isEmpty()) return;

    File imgfile1=new File(filename);
    if (imgfile1.exists())
    { if (!imgfile1.canRead())
      { SearchOut.info(getBaseContext(),"Cannot read file.\nCheck permissions.");
        return;
      }
      System.gc();
      boolean outofmemory;
      // The first decode reads only the dimensions, so no pixels are allocated for the size check.
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(filename, options);
      // ratio is the longer side over the texture limit. Example: 10000 px against 2048 gives
      // 4.88; log2 is 2.29, rounded up to 3, so inSampleSize is 8.
      double ratio = Math.max(options.outWidth, options.outHeight) / ((double) maxTextureSize);
      options.inJustDecodeBounds=false;
      options.inSampleSize=1;

      if (ratio > 1)
      { options.inSampleSize = (int)Math.pow( 2, (int)Math.ceil(Math.log( ratio )/Math.log( 2 )) );
      }

      outofmemory=true;
      // Each OutOfMemoryError doubles the sample size and retries the full decode.
      while (outofmemory)
      { try
        { myBitmap = BitmapFactory.decodeFile(filename, options);
          outofmemory = false;
        }
        catch (OutOfMemoryError e)
        { options.inSampleSize *= 2;
        }
      }

      // It has died in the loop
      if (options.inSampleSize >= 1000000000)
      { SearchOut.info(getBaseContext(),"Error decoding file:\n\nOut of memory!\n\nClean your device.");
      }
      else
      { if (myBitmap == null) // ¿When the bitmap comes from a file corrupted?
        { infounique("Error decoding file\n\n" + filename);
        }
        else
        { if (options.inSampleSize > 1&&SlideshowIsStopped)
          { infounique("Image too big: resized to 1/" + options.inSampleSize);
          }
        }
      }
    }
    else // File does not exist: show a placeholder image
    { myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.filemissing);
    }

    if (myBitmap == null) return;
    // An image counts as a panorama when width is more than 2.5 times height, e.g. 5000×1800:
    // 10000 > 9000.
    ispano=myBitmap.getWidth()*2>myBitmap.getHeight()*5;
    if (ispano) { fs(); }
    // Animates only when actually moving, with more than one file, fling on and trash mode off.
    if (step!=0&&Thumbs.files.size()!=1&&withfling&&!trashclassif)
    { Animation anima, anima2;
      // Going back slides the old image out to the right and the new one in from the left; forward
      // does the reverse.
      if(step==-1)
      { anima = AnimationUtils.loadAnimation(this,R.anim.out_right);
        anima2 = AnimationUtils.loadAnimation(this,R.anim.in_left);
      }
      else
      { anima = AnimationUtils.loadAnimation(this,R.anim.out_left);
        anima2 = AnimationUtils.loadAnimation(this,R.anim.in_right);
      }
      final Animation finalAnima2=anima2;
      // The new bitmap is set only when the outgoing animation ends, so the old image slides out
      // first.
      anima.setAnimationListener(new Animation.AnimationListener()
      { @Override public void onAnimationStart(Animation animation) {}
        @Override public void onAnimationRepeat(Animation animation) {}
        @Override public void onAnimationEnd(Animation animation)
        { foto.setImageBitmap(myBitmap);
          foto.fitScreen();
          foto.startAnimation(finalAnima2);
        }
      });
      foto.startAnimation(anima);
    }
    else
    { if (trashclassif) { count.setText(countleg());
      trash.setImageResource(deletemodefiles.contains(Thumbs.position)?
      R.drawable.ic_baseline_trashclassif_24:R.drawable.ic_baseline_notrashclassif_24); }
      foto.setImageBitmap(myBitmap);
      foto.fitScreen();
    }
  }

  /**
   * Hides the status bar: Android 11 and newer through the insets controller, older versions
   * through the fullscreen window flag.
   */
  void fsInit()
  { if (android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.R)
    { WindowInsetsController insetsController = getWindow().getInsetsController();
      if (insetsController != null)
      { insetsController.hide (WindowInsets.Type.statusBars());
      }
    }
    else { getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN); }
  }

  /**
   * Immersive mode for panoramas: system UI flags below Android 11, the compat insets controller
   * from 11 on; below KitKat nothing changes.
   */
  void fs()
  { if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
    { if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.R)
      { Window window=getWindow();
        int nOptions=View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        nOptions|=View.SYSTEM_UI_FLAG_FULLSCREEN;
        nOptions|=View.SYSTEM_UI_FLAG_IMMERSIVE;
        nOptions|=View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        nOptions|=View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        nOptions|=View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        window.getDecorView().setSystemUiVisibility(nOptions);
      }
      else
      { WindowInsetsControllerCompat wic = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (wic==null) return;
        getWindow().setDecorFitsSystemWindows(false);
        wic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        wic.hide(WindowInsetsCompat.Type.systemBars());
        wic.hide(WindowInsetsCompat.Type.statusBars());
        wic.hide(WindowInsetsCompat.Type.navigationBars());
      }
    }
  }

  /**
   * The handler is bound to the main looper, so both Runnables always run on the UI thread.
   */
  public Foto()
  { handler = new Handler(Looper.getMainLooper());
  }

  /**
   * Appends File2Show to the shared list Thumbs.files.
   */
  public Foto(String File2Show)
  { handler = new Handler(Looper.getMainLooper());
    Thumbs.files.add(File2Show);
  }

  /**
   * Stays null when no suffix list is long enough, so pic then skips nothing.
   */
  Pattern excludeSuffixes = null;
  /**
   * Alternates two Toast objects and cancels the other one, so a new message replaces the last
   * instead of queuing behind it. Both toasts are created in onCreate, which must run first.
   */
  void infounique(String msg)
  { if (lastToast0)
    { toastunique0.cancel();
      toastunique1.setDuration(Toast.LENGTH_SHORT);
      toastunique1.setText(msg);
      toastunique1.show();
      lastToast0=false;
    }
    else
    { toastunique1.cancel();
      toastunique0.setDuration(Toast.LENGTH_SHORT);
      toastunique0.setText(msg);
      toastunique0.show();
      lastToast0=true;
    }
  }

  /**
   * Returns false when the confirmation dialog was shown, since its buttons finish the activity;
   * returns true otherwise, including while a slideshow runs.
   */
  boolean showmultideletemenu()
  { if (SlideshowIsStopped)
    { if (!deletemodefiles.isEmpty())
      { new AlertDialog.Builder(this)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setTitle("Multi delete")
          .setMessage("Do you REALLY want\nto delete " + deletemodefiles.size() + " files??")
          .setPositiveButton("YES", (dialog1, which) ->
          { Collections.sort(deletemodefiles,Collections.reverseOrder());
            int before=Thumbs.files.size();
            for (Integer index:deletemodefiles)
            { Thumbs.position=index;
              deletefile(Thumbs.files.get(index),false);
            }
            // The count comes from the change in list size, so failed deletions are not counted.
            SearchOut.info(getBaseContext(),(before-Thumbs.files.size())+" files deleted.");
            deletemodefiles.clear();
            finish();
            onDestroy();
          })
          .setNeutralButton("CANCEL", null)
          .setNegativeButton("NO", (dialog1, which) ->
          { SearchOut.info(getBaseContext(),"No files deleted.");
            finish();
            onDestroy();
          }).show();
        return false;
      }
      else { finish(); onDestroy(); }
    }
    return true;
  }

  /**
   * deletemodefiles is always saved but restored only when trash mode is restored.
   */
  @Override protected void onSaveInstanceState(Bundle savedState)
  { super.onSaveInstanceState(savedState);
    savedState.putBoolean("allinfolder",allinfolder);
    savedState.putInt("maxTextureSize",maxTextureSize);
    savedState.putBoolean("trashclassif",trashclassif);
    savedState.putIntegerArrayList("deletemodefiles",deletemodefiles);
  }

  /**
   * With the slideshow stopped, volume up and down move back and forward. While it runs they
   * change panoanimspeed within 1..speedlimit and show it inverted, e.g. panoanimspeed 5 shows
   * "Speed: 16".
   */
  @Override public boolean onKeyDown(int keyCode,KeyEvent event)
  { if (keyCode!=KeyEvent.KEYCODE_BACK) super.onKeyDown(keyCode,event); // a tracked back key would finish on its key up
    if (keyCode==KeyEvent.KEYCODE_VOLUME_UP)
    { if (SlideshowIsStopped)
      { pic(-1);
      }
      else
      { if (panoanimspeed>1) { panoanimspeed--; SearchOut.infoshort(getBaseContext(),"Speed: "+(speedlimit-panoanimspeed+1)); }
        else SearchOut.infoshort(getBaseContext(),"Max speed reached");
      }
      return true;
    }

    if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN)
    { if (SlideshowIsStopped)
      { pic(+1);
      }
      else
      { if (panoanimspeed<speedlimit) { panoanimspeed++; SearchOut.infoshort(getBaseContext(),"Speed: "+(speedlimit-panoanimspeed+1)); }
        else SearchOut.infoshort(getBaseContext(),"Min speed reached");
      }
      return true;
    }

    if (keyCode==KeyEvent.KEYCODE_MENU)
    { buildcustommenu();
      return true;
    }

    if (keyCode==KeyEvent.KEYCODE_BACK)
    { // Android 13 and newer use the back callback registered in onCreate.
      if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.TIRAMISU)
      { if (showmultideletemenu()) { finish(); }
        return true;
      }
      else return true;
    }
    // Any other key is reported as not handled.
    return false;
  }

  /**
   * Used until onCreate queries the GPU limit.
   */
  private int maxTextureSize=2048; // Safe value
  /**
   * Order matters: preferences and the suffix pattern come before any pic call, and trash views
   * are looked up before pic or countleg touch them.
   */
  @Override public void onCreate(Bundle savedState)
  { super.onCreate(savedState);
    setContentView(R.layout.foto);
    context=getApplicationContext();
    preventScreenLock.on(this,true);
    fsInit();
    foto_preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Defaults are speed 5 and fling on.
    panoanimspeed = foto_preferences.getLong("panoanimspeed",5);
    withfling = foto_preferences.getBoolean("withfling",true);
    notthesefolders = SearchOut.cleanstring(foto_preferences.getString("notthesefolders",".thumb"));

    toastunique0=Toast.makeText(getBaseContext(),null,Toast.LENGTH_SHORT);
    toastunique1=Toast.makeText(getBaseContext(),null,Toast.LENGTH_SHORT);
    String videotypes = SearchOut.cleanstring(foto_preferences.getString("vidsuff",Envirs.VideoTypes));
    String audiotypes = SearchOut.cleanstring(foto_preferences.getString("audsuff",Envirs.AudioTypes));
    String exclude="";
    // A suffix list counts only when it is longer than two characters.
    boolean hayvideo=videotypes!=null&&videotypes.length()>2;
    boolean hayaudio=audiotypes!=null&&audiotypes.length()>2;
    // The two lists are joined with "|" into one alternation; with "mp4|mp3", the pattern below
    // matches "clip.MP4" regardless of case.
    if (hayvideo)
    { if (hayaudio)
      { exclude=videotypes+"|"+audiotypes;
      }
      else { exclude=videotypes; }
    }
    else if (hayaudio) { exclude=audiotypes; }
    // Matches names ending in one of the excluded suffixes
    if (exclude.length()>2) { excludeSuffixes=Pattern.compile("(?i)^.*\\.(" + exclude+")$"); }

    // Largest texture the device can draw; bigger images are decoded downsampled
    final int[] textures = new int[1];
    GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE,textures,0);
    maxTextureSize=textures[0];
    if (maxTextureSize<=0)
    { // If the query fails, fall back to 2048
      maxTextureSize=2048;
    }

    if (savedState!=null)
    { // Restore the saved state
      allinfolder=savedState.getBoolean("allinfolder");
      // A restored activity takes the saved texture limit in place of the value just queried.
      maxTextureSize=savedState.getInt("maxTextureSize");
      trashclassif=savedState.getBoolean("trashclassif");
      if (trashclassif) { deletemodefiles = savedState.getIntegerArrayList("deletemodefiles"); }
    }

    else // The first time it reaches that point
    { Uri uri=getIntent().getData();
      ComponentName cn = getIntent().getComponent();
      if (cn!=null) { calledfrom = cn.getPackageName(); }

      if (uri!=null) // Try first with incoming uri data
      { imagefromuri=true;
        Thumbs.position=0;
        if (Thumbs.files != null) { Thumbs.files.clear(); }
        // Get the path from the Uri
        String pn=SearchOut.getRealPathFromURI(context,uri);
        if (pn!=null&&!pn.isEmpty()) { Thumbs.files.add(pn);}
        else SearchOut.info(getBaseContext(),"Image evaporated...?");
      }
      else // Normal init procedure
      { Bundle extras=getIntent().getExtras();
        // Without a Uri or extras there is nothing to show, so the activity finishes.
        if (extras!=null)
        { trashclassif=extras.getBoolean("trashclassif",false);
          allinfolder=extras.getBoolean("allinfolder",false);
          playslideshow=extras.getBoolean("playslideshow",false);
        }
        else { finish(); }
      }
    }
    // Trash mode shows the marked count, the position counter and a trash button that toggles the
    // mark.
    if (trashclassif)
    { delcount=findViewById(R.id.delcount);
      count=findViewById(R.id.count);
      delcount.setVisibility(View.VISIBLE);
      count.setVisibility(View.VISIBLE);
      delcount.setText(String.valueOf(deletemodefiles.size()));
      count.setText(countleg());
      trash = findViewById(R.id.trash);
      trash.setVisibility(View.VISIBLE);
      trash.setOnClickListener(f->totrash());
    }
    foto = findViewById(R.id.foto);
    speed = findViewById(R.id.newseekbar);
    // Progress p maps to panoanimspeed max(1, 20-p), so the far right (20) gives the fastest
    // speed, 1.
    speed.setMax(speedlimit);
    speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    { @Override public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
      { panoanimspeed = Math.max(1,speedlimit-speed.getProgress());
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) { }

      @Override public void onStopTrackingTouch(SeekBar seekBar)
      { speed.setVisibility(View.GONE);
      }
    });

    // While an animation or slideshow runs, a long press shows the speed bar; otherwise the menu
    // opens only at base scale and outside zoom mode. The press is always consumed.
    foto.setOnLongClickListener(w ->
    { // While an animation or slideshow runs, a long press shows the speed bar.
      if (!AnimatePanoramaIsStopped || !SlideshowIsStopped)
      { setpanospeed();
        return true;
      }
      if (foto.getScale()==1&&foto.getMode()!=TouchImageView.ZOOM)
      { buildcustommenu();
        return true;
      }
      else { return true; }
    });

    // A tap first stops any animation. Otherwise a drag past a quarter of the width moves against
    // the drag direction, and a plain tap near an edge navigates while a tap in the middle zooms.
    foto.setOnClickListener(f ->
    { speed.setVisibility(View.GONE);
      if (!AnimatePanoramaIsStopped || !SlideshowIsStopped)
      { SearchOut.info(getBaseContext(), "Animation stopped.");
        AnimatePanoramaIsStopped = true;
        SlideShowOff();
      }
      else
      { int width=foto.getViewWidth();
        int mode=foto.getMode();
        // Example: width 1080, draggedout -300: 300 > 270, so pic(+1) runs.
        if (mode==TouchImageView.NONE&&Math.abs(foto.draggedout)>width/4f)
        { pic((int)-Math.signum(foto.draggedout)); }
        else
        { if (mode==TouchImageView.CLICK)
          { float coef;
            // Normal mode uses the outer 20% on each side as tap zones; trash mode widens them to
            // 40%.
            if (trashclassif) { coef=0.6f; } else { coef=0.8f; }
            float x=(foto.last.x/width);
            if ((x>coef||x<1-coef)&&!imagefromuri)
            { if(x>coef) { pic(1); }
              else { pic(-1); }
            }
            else
            { if (!trashclassif) { foto.zoomSmart(1.5f); }
            }
          }
        }
      }
    });

    // The slideshow's first run calls pic(+1), so pic(0) is not needed here.
    if (playslideshow)
    { speed.setVisibility(View.GONE); // Nothing visible that way
      SlideShowOn();
    }
    else { pic(0); }

    // From Android 13 back goes through this callback; onKeyDown then consumes the back key
    // without acting.
    if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.TIRAMISU)
    { getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
      () -> { if (showmultideletemenu()) { finish(); onDestroy(); } } );
    }
  }

  /**
   * Toggles the mark on the current position; the Integer cast makes remove drop that value, not
   * the element at that index. It then moves forward.
   */
  public void totrash()
  { if (deletemodefiles.contains(Thumbs.position)) deletemodefiles.remove((Integer)Thumbs.position);
    else deletemodefiles.add(Thumbs.position);
    delcount.setText(String.valueOf(deletemodefiles.size()));
    pic(1);
  }

  public void showexif() { ImgInfo.show(getBaseContext(),filename); }

  // Frees the bitmap currently shown
  public void recycleBmp()
  { Drawable drawable=foto.getDrawable();
    if (drawable instanceof BitmapDrawable)
    { BitmapDrawable bitmapDrawable=(BitmapDrawable)drawable;
      Bitmap bitmap=bitmapDrawable.getBitmap();
      if (bitmap!=null&&!bitmap.isRecycled())
      { foto.setImageBitmap(null);
        bitmap.recycle();
      }
    }
  }

  /**
   * Stops both loops and saves speed and fling, since either may change while the activity is
   * shown.
   */
  @Override public void onPause()
  { super.onPause();
    // We need to store it again in preferences, cause the speed can be changed after launching options dialog
    AnimatePanoramaIsStopped=true;
    SlideShowOff(); // Paranoic check
    SlideShowOff();
    SharedPreferences foto_preferences = PreferenceManager.getDefaultSharedPreferences(Foto.this);
    SharedPreferences.Editor editor = foto_preferences.edit();
    editor.putLong("panoanimspeed", panoanimspeed);
    editor.putBoolean("withfling",withfling);
    editor.apply();
  }

  /**
   * Clears pending handler posts and frees the bitmap shown.
   */
  @Override public void onDestroy()
  { super.onDestroy();
    SlideShowOff();
    recycleBmp();
  }
}
