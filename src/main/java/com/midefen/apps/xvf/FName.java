/*
 * Turns image paths into their thumbnail, original, folder and suffix forms. Thumbnails live in a
 * .thumb subfolder beside the originals, and addhp makes any relative result absolute under
 * Envirs.PHOTO_DIR.
 */
package com.midefen.apps.xvf;

import java.io.File;

public class FName {
    private static final String busqfilename = ".xvfImageIndex.txt";

    static String th(String fn) {
        String fff;
        // Example: /p/a/pic.png becomes /p/a/.thumb/pic.jpg. A path that already contains /.thumb
        // comes back with only its suffix removed.
        fff = fn.substring(0, fn.lastIndexOf("."));
        if (!fff.contains("/.thumb")) {
            String fii = fff.substring(0, fff.lastIndexOf("/"));
            fff = file(fff);
            fff =  fii + "/.thumb/" + fff + ".jpg";
        }
        return addhp(fff);
    }

    public static File busqfile(File dir) {
        return new File(dir, busqfilename);
    }

    public static File busqfile(String dir) {
        return new File(dir, busqfilename);
    }

    static String file(String fn) {
        return fn.substring(fn.lastIndexOf("/") + 1);
    }

    static String dir(String fn) {// full path
        return fn.substring(0, fn.lastIndexOf("/"));

    }

    /**
     * Returns null, not an empty string, when the name has no dot.
     */
    static String suffix(String fn) {
        if (fn.lastIndexOf(".") == - 1)
            return null;
        else
            return fn.substring(fn.lastIndexOf(".") + 1);
    }
    static String nosuffix(String fn) {
        if (fn.lastIndexOf(".") == - 1)
            return fn;
        else
            return fn.substring(0,fn.lastIndexOf("."));
    }

    static String noth(String fn) {
        // Drops a /.thumb segment only when a slash or the end of the string follows it, so
        // /p/.thumb/x.jpg becomes /p/x.jpg.
        String fff = fn.replaceAll("/\\.thumb(?=/|$)", "");
        return addhp(fff);
    }
    static String basedir(String file) {
        return noth(dir(file));
    }

    static String addhp(String fff){
        // if it comes with / then it is a full path
        return fff.startsWith("/") ? fff : Envirs.PHOTO_DIR.getAbsolutePath() + "/" + fff;
    }
}
