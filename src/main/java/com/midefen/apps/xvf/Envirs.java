/*
 * Holds app-wide paths and settings as mutable statics with defaults under external storage.
 * newEnvirs swaps in a new photo folder and rederives every path from it, so path fields show the
 * current folder only when read after the last newEnvirs call.
 */
package com.midefen.apps.xvf;

import android.os.Environment;

import java.io.File;

public class Envirs { // with defaults

    public static String SD_DIR = Environment.getExternalStorageDirectory()
            .getAbsolutePath();// normally is "/sdcard" or "/storage/emulated/0"
    public static File PHOTO_DIR = new File(SD_DIR, "fotoshp");
    public static File BUSQ_FILE = FName.busqfile(PHOTO_DIR);
    public static File BUSQALL_FILE = new File(PHOTO_DIR, ".where.list");
    public static File LEG_FILE = new File(PHOTO_DIR, "legendas.txt");
    public static File PHOTO_BIRDS_DIR = new File(PHOTO_DIR, "birdindexframes");
    public static int MaxThumbsToDisplay = 2000;
    public static int MinCharsToSearch = 3;
    public static float MaxZoom = 8.0f;
    public static String MyEncoding = "UTF-8";
    /**
     * Built once when the class loads, so later changes to MinCharsToSearch leave this text
     * unchanged.
     */
    public static String AtLeast = "Need at least " + MinCharsToSearch
            + " characters to search";
    public static String VideoTypes = "mpg|mpeg|mp4|avi|mov|webm|swf";
    public static String AudioTypes = "mp3|m4a|wav|aac";

    public static void setEncoding(String enc) {
        MyEncoding = enc;
    }

    public static void newEnvirs(File dir) {
        PHOTO_DIR = dir;
        // Example: /storage/emulated/0/fotoshp gives /storage/emulated/0, while a top-level path
        // such as /fotoshp gives the empty string, which is replaced below.
        SD_DIR = getmntdir(dir.getAbsolutePath());
        if (SD_DIR.equals(""))
            SD_DIR = "/storage/emulated/0";
        BUSQ_FILE = FName.busqfile(PHOTO_DIR);
        BUSQALL_FILE = new File(PHOTO_DIR, ".where.list");
        // Falls back to the folder's own index file when the new folder has no .where.list.
        if (!BUSQALL_FILE.exists() && BUSQ_FILE.exists())
            BUSQALL_FILE = BUSQ_FILE;
        PHOTO_BIRDS_DIR = new File(PHOTO_DIR, "birdindexframes");
        LEG_FILE = new File(PHOTO_DIR, "legendas.txt");
        // The recursion runs at most once, because the fallback folder exists.
        if (!PHOTO_DIR.exists() && (new File(SD_DIR, "fotohp")).exists())
            newEnvirs(new File(SD_DIR, "fotohp"));
    }

    public static void newEnvirs(String dirs) {
        if(dirs == null)
            return;
        String ff;
        // The first line is the default. Any line under /mnt/ext or /storage/ext overrides it, and
        // the last such line wins. The first line whose folder holds legendas.txt wins outright
        // and ends the scan.
        String[] ds = dirs.split("[\r\n]+");
        ff = ds[0];
        for (String f : ds) {
            if (f.startsWith("/mnt/ext") || f.startsWith("/storage/ext"))
                ff = f;
            if ((new File(f, "legendas.txt")).exists()) {
                ff = f;
                break;
            }
        }
        newEnvirs(new File(ff));
    }

    public static String getmntdir(String file) {
        int i = file.lastIndexOf("/");
        // lastIndexOf starting at i finds the slash at i itself, so j equals i and the result is
        // the path up to its last slash.
        int j = file.lastIndexOf("/", i);
        return file.substring(0, j);
    }

}
