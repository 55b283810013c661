/*
 * Shows the app's settings screen and keeps each entry's summary in step with the stored shared
 * preferences. onCreate loads the preferences, checks the image folders held under "PHOTO_DIR" and
 * attaches a listener to each entry. Changing a filter, or tapping the rebuild entry, checks the
 * folders again and starts a Rebuildbusqtot task, with this activity as its callback, only when
 * every folder passes. When a root shell looks available, the screen also offers switching the
 * media scanner receiver on or off through "pm" via runsu, and checkMS then refreshes the titles.
 * The static folders and wrongfolders strings are shared state: testimagefolders fills them, and
 * rebuild and updateimagefolder read them afterwards.
 */
package com.midefen.apps.xvfviewer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.midefen.apps.xvf.Envirs;
import com.midefen.apps.xvf.Rebuildbusqtot;
import com.midefen.apps.xvf.SearchOut;
import com.midefen.apps.xvf.preventScreenLock;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class XvfPreferences extends PreferenceActivity implements Rebuildbusqtot.OnRebuildFinished {
    
    /**
     * prefs is the "scan" entry and prefe the "enablescan" entry; both are assigned late in
     * onCreate, so checkMS must not run before that.
     */
    Preference prefs, prefe;
    /**
     * Holds "enable" or "disable", chosen by checkMS from the receiver's current state and
     * inserted into the pm command.
     */
    String mediascanaction;
    static SharedPreferences xvf_preferences;
    static SharedPreferences.Editor editor;
    /**
     * Raw PHOTO_DIR value with one folder per line; wrongfolders lists each failing folder
     * followed by a newline and is empty when all pass.
     */
    static String folders="";
    static String wrongfolders="";
    static Preference photodir;
    SearchOut SearchOut = new SearchOut();
    
    // Runs a command in a root shell and waits for it to finish
    public static Process runsu(String comm) {
    	Process process = null;
    	try {
    	    // The command is followed by "exit" on the shell's input; without it the shell keeps
    	    // reading and waitFor would not return.
    	    process = Runtime.getRuntime().exec("su");
    	    DataOutputStream os = new DataOutputStream(process.getOutputStream());
    	    os.writeBytes(comm+"\n");
    	    os.flush();
    	    os.writeBytes("exit\n");
    	    os.flush();
    	    process.waitFor();
    	} catch (IOException ex) {
    		ex.printStackTrace();
    	} catch (InterruptedException ex) {
    		ex.printStackTrace();
    	}
    	// Null when exec throws, so callers must null-check before reading the exit value.
    	return process;
    }
    
    /**
     * A null bol means "use the stored createthumbs value, default true"; the change listener
     * passes the new value instead, since the framework has not stored it yet when
     * onPreferenceChange runs.
     */
    protected void update(Preference pref, Boolean bol) {
        if (bol==null)
        	bol = xvf_preferences.getBoolean("createthumbs", true);
        if (bol)
        	pref.setSummary("Generated thumbnails are saved\nin .thumb subfolders (faster load times)");
        else
        	pref.setSummary("Generated thumbnails are not saved\n(slower load times, but less disk space)");
    }
    
    public void updateimagefolder(SharedPreferences xvf_preferences) {
    	String summ;
    	// Splitting on runs of CR/LF skips blank lines; for example "/a\n\n/b" gives two entries
    	// and the summary "N image files in 2 folders".
    	String[] fs = folders.split("[\r\n]+");
    	String addS = fs.length>1? "s" : "";
     	if (wrongfolders.length()==0)
     		summ = (xvf_preferences.getLong("numimages", 0))+" image files in "+fs.length+" folder"+addS;
     	else
    		summ = " -==##  WRONG FOLDERS: FIX THEM!!  ##==-\n"+wrongfolders.trim();
		// photodir is null until onCreate looks it up, so earlier calls only build the text.
		if (photodir!=null) photodir.setSummary(summ);
    }
    
    public static String[] testimagefolders(SharedPreferences xvf_preferences) {
		// Falls back to the Envirs.PHOTO_DIR path when the key is unset; an empty stored value
		// returns null and leaves wrongfolders as the previous call left it.
		folders = xvf_preferences.getString("PHOTO_DIR", Envirs.PHOTO_DIR.getAbsolutePath());
		if (folders.isEmpty())
			return null;
		File nf;
		StringBuilder bld = new StringBuilder();
		for (String file: folders.split("[\r\n]+")) {
			nf = new File(file);
			// A folder passes only if it exists and is writable; for "/a\n/b" with /b missing,
			// wrongfolders becomes "/b\n".
			if (nf.exists() && nf.canWrite()) continue;
			bld.append(file).append("\n");
		}
        wrongfolders = bld.toString();
        return new String[] {folders, wrongfolders};
    }
    
    public void rebuild() {
        testimagefolders(xvf_preferences);
        // Any wrong folder blocks the rebuild, and the summary lists the failing folders instead.
        if (wrongfolders.length()==0) {
			photodir.setSummary(" ### Rebuilding image index...");
        	new Rebuildbusqtot(this, folders, true).execute();
        }
        else
        	updateimagefolder(xvf_preferences);
    }
    
	public void checkMS() {
    	ComponentName sc = new ComponentName("com.android.providers.media", "com.android.providers.media.MediaScannerReceiver");
        // From KITKAT on, the scan entry is disabled here, and the state branches below leave it
        // alone on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            prefs.setSummary("Function disabled in Android >= 4.4");
            prefs.setEnabled(false);
            prefs.setSelectable(false);
        }
        // Any state other than DISABLED, including the default state, is treated as enabled.
        final int enabled = getPackageManager().getComponentEnabledSetting(sc);
        
        // If currently disabled
        if (enabled==PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
        	mediascanaction = "enable";
        	prefe.setTitle("Enable media scan");
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	            prefs.setEnabled(false);
	            prefs.setSelectable(false);
	        }
        }
        else { // If currently enabled
        	mediascanaction = "disable";
        	prefe.setTitle("Disable media scan");
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	            prefs.setEnabled(true);
	            prefs.setSelectable(true);
	        }
        }
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preventScreenLock.on(this, true);
        xvf_preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = xvf_preferences.edit();
        
        // The XML must be inflated before findPreference; the folder test runs first so that
        // updateimagefolder below shows current results.
        addPreferencesFromResource(R.xml.preferences);
        testimagefolders(xvf_preferences);
        if (wrongfolders.length()>0)
        	SearchOut.info(getBaseContext(), "ERROR!!!\n\n"+"The following directories\nDO NOT EXIST OR ARE NOT WRITABLE:\n\n"+wrongfolders+"\n--->  FIX  Image folders !!  <---\n");
        photodir = findPreference("PHOTO_DIR");
        
        updateimagefolder(xvf_preferences);
        
        photodir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference arg0) {
				// The summary is cleared while FolderList is open, and the "checks" extra is
				// passed as true.
				photodir.setSummary("");
				Intent FL = new Intent(getBaseContext(), FolderList.class);
				FL.putExtra("checks", true);
				startActivity(FL);
				return false;
			}});
        
        Preference pref;
        String val;
        for (final String prf : new String[] {"notthesefolders", "imgsuff", "vidsuff", "audsuff"}) {
        	pref = findPreference(prf);
        	val = "NOT_SET";
        	// Video and audio defaults are shown as comma lists by replacing the "|" separators in
        	// Envirs; the other keys show "NOT_SET" when unset.
        	if (prf.equals("vidsuff")) val = Envirs.VideoTypes.replace("|", ",");
        	if (prf.equals("audsuff")) val = Envirs.AudioTypes.replace("|", ",");
        	pref.setSummary(xvf_preferences.getString(prf, val));
        	pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    			public boolean onPreferenceChange(Preference pp, Object newValue) {
    				// The value is stored and applied before rebuild runs; returning true also
    				// lets the framework persist it.
    				editor.putString(prf, (String)newValue);
    				editor.apply();
    				pp.setSummary((String)newValue);
    				rebuild();
    				return true;
    			}
    		});
        }
        
        pref = findPreference("rebuildindex");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference arg0) {
		        rebuild();
				return false;
			}});
        
        pref = findPreference("createthumbs");
        update(pref, null);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference pp, Object newValue) {
				update(pp, (Boolean)newValue);
				return true;
			}
		});
        
        pref = findPreference("legendas");
        // The entry is removed from the "general" category when LEG_FILE is absent, so no listener
        // is attached in that case.
        if (!Envirs.LEG_FILE.exists())
        ((PreferenceCategory)findPreference("general")).removePreference(pref);
        else
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference arg0) {
				SearchOut.showplaces(XvfPreferences.this, false);
				return false;
			}});
        
        pref = findPreference("logcat");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference arg0) {
				String name = getBaseContext().getPackageName();
				Intent intent = new Intent(Intent.ACTION_SEND);            
				intent.putExtra(Intent.EXTRA_TITLE, "Send LogCat via e-mail:");
				intent.putExtra(Intent.EXTRA_SUBJECT, "Xvf LogCat");
				// The mail body carries the app's log text, collected by SearchOut.getLogcat for
				// this package.
				intent.putExtra(Intent.EXTRA_TEXT, SearchOut.getLogcat(XvfPreferences.this, name));
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@xvf.example" });
				intent.setType("message/rfc822");
				startActivity(intent);
				return false;
			}});
        
        pref = findPreference("about");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference arg0) {
				SearchOut.viewHTML(XvfPreferences.this, "AboutXvf.html", false, false, true, false, false);
				return false;
			}});
        
        prefe = findPreference("enablescan");
        prefs = findPreference("scan");
        
        // Root options are offered only with Superuser.apk installed or on CyanogenMod
        boolean found=false;
        
        BufferedReader reader = null;
		String version = "";
        try {
			// Only the first line of /proc/version is read; on any failure version stays empty,
			// and only the Superuser check can then enable the root options.
			reader = new BufferedReader(new FileReader("/proc/version"), 256);
			version = reader.readLine();
		}
		catch(Exception ex) {}
        finally {
			try { if (reader!=null) reader.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        
        if ((new File ("/system/app/Superuser.apk")).exists() || version.contains("cyanogenmod")) found=true;
        
        if (!found)
        	getPreferenceScreen().removePreference(findPreference("root"));
        else {
        	checkMS();
	        prefe.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference pp) {
					String msg = "ERROR setting Media Scan";
					// On exit code 0, a disable also sends TERM to the running media process, and
					// checkMS flips the title and mediascanaction for the next tap.
					Process process = runsu("pm "+mediascanaction+" com.android.providers.media/com.android.providers.media.MediaScannerReceiver"); 
					if (process!=null && process.exitValue()==0) {	// Success (null: su could not run)
						if (mediascanaction.equals("disable"))
							runsu("pkill -TERM android.process.media");
						checkMS();
						msg=null;
					}
					if (msg!=null)
						SearchOut.info(getBaseContext(), msg);
					return true;
				}
			});
	        
	        prefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) {
					// Broadcasts MEDIA_MOUNTED for the external storage root to ask for a rescan.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
					return false;
				}
			});
        }
    }
    
	@Override
    public void onDestroy() {
    	super.onDestroy();
    	setResult(1);
    }
}
