/*
 * Builds the text shown for an image, made of a caption taken from its file name and enriched from
 * the legend file, the pixel and file size, and the EXIF camera settings. It also builds a GPS
 * record for maps. Each entry point first maps a thumbnail path back to the original with
 * FName.noth, and translatename supplies the caption for both show and getgps.
 */
package com.midefen.apps.xvf;

import android.content.Context;
import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

class ImgInfo {
    private static final SearchOut SearchOut = new SearchOut();

    static void show(Context context, String imgname) {
        SearchOut.info(context, get(imgname));
    }

    private static String translatename(String file) { // translate file names
        // like photo_comment_iso-date
        String res = file.replaceAll(".*/", "");
        // A name like name_place-YYMMDD_rest splits into three parts: name, place and DD/MM/20YY.
        // A name that does not match stays whole and yields fewer than three parts.
        String[] trans = res.replaceAll(
                "(.*)_([^_]*)-([0-9]{2})([0-9]{2})([0-9]{2})[_-].*",
                "$1,$2,$5/$4/20$3").split(",");
        // If the legend file is missing or the name does not match, the caption is just the bare
        // file name.
        if (Envirs.LEG_FILE.exists() && trans.length == 3) {
            Pattern pat = Pattern.compile("^" + Pattern.quote(trans[1]) + ";.*");
            try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(new FileInputStream(
                                Envirs.LEG_FILE), Envirs.MyEncoding))) {
                String line;
                // Every line is read, so when several lines start with the same place, the last
                // one supplies the description. Lines are decoded with Envirs.MyEncoding.
                while ((line = br.readLine()) != null) {
                    if (pat.matcher(line).matches()) {
                        trans[1] = line.split(";", -1)[1]; // "place;" has an empty description
                    }
                }
            } catch (IOException e) {
                System.out.println("Error opening description file "
                        + Envirs.LEG_FILE.getAbsolutePath());
            }
            // Underscores in the first part become line breaks, so the caption reads: name lines,
            // then description, then date.
            res = trans[0].replaceAll("_", "\n") + "\n" + trans[1] + "\n"
                    + trans[2];
        }
        return res;
    }

    static String getsize(String imgname) {
        // full size
        String s = FName.noth(imgname);
        String msg = "";
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header dimensions and allocates no pixels. Width and height stay
        // non-positive when decoding fails, and then the size line is left out.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(s, options);
        int y = options.outHeight;
        int x = options.outWidth;
        if (x > 0 && y > 0)
            msg = x + " x " + y + "\n";
        // Gives whole kilobytes rounded down, so 2560000 bytes shows as 2500 KB, and a missing
        // file shows 0 KB.
        msg += (int) new File(s).length() / 1024 + " KB";
        return msg;
    }

    private static String get(String imgname) {
        String imgnament, msg = "";
        if (imgname == null)
            return "ERROR: Image name is null !!";
        imgnament = FName.noth(imgname);
        try {
            ExifInterface exif = new ExifInterface(imgnament);
            String fln, mod, fl = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
            // Focal length arrives as a rational such as 185/10, which becomes 18.5 and rounds to
            // 19 mm.
            if (fl != null && fl.contains("/")) {
                int b = fl.indexOf("/");
                float aa, bb;
                if (b > 0) {
                    aa = Float.parseFloat(fl.substring(0, b));
                    bb = Float.parseFloat(fl.substring(b + 1));
                } else {
                    aa = Float.parseFloat(fl);
                    bb = 1;
                }
                fln = String.valueOf(Math.round(aa / bb));
            } else
                fln = fl;
            mod = exif.getAttribute(ExifInterface.TAG_MODEL);
            if (mod != null)
                msg += "\n\nCamera: " + mod.replaceAll(" +$", "");
            msg += exif11(exif);
            if (fl != null)
                msg += "\nF.Length: " + fln + "mm";
        } catch (IOException e) {
            // If reading EXIF fails, an error line replaces the camera lines, but the name and
            // size are still shown.
            msg = "\nError reading EXIF data\n";
            e.printStackTrace();
        }
        return translatename(imgnament) + "\n\n" + getsize(imgnament) + msg;
    }

    private static String exif11(ExifInterface exif) {
        String exp, ape, iso, msg = "";
        exp = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
        ape = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
        iso = exif.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY);
        if (ape != null)
            msg += "\nAperture: F" + ape;
        if (exp != null) {
            // Exposures under one second are shown as a reciprocal, so 0.004 becomes 1/250s.
            float expf = Float.parseFloat(exp);
            if (expf < 1)
                msg += "\nExposure: 1/" + Math.round(1 / expf) + "s";
            else
                msg += "\nExposure: " + expf + "s";
        }
        if (iso != null)
            msg += "\nISO: " + iso;
        return msg;
    }

    static boolean hasgps(String imgname) {
        boolean hasgps = false;
        if (imgname == null)
            return false;
        String fl, s = FName.noth(imgname);
        try {
            ExifInterface exif = new ExifInterface(s);
            fl = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            // Requires three rationals for degrees, minutes and seconds, the same form that
            // dms2Dbl parses.
            if (fl != null
                    && fl.matches("[0-9]+/[0-9]+,[0-9]+/[0-9]+,[0-9]+/[0-9]+"))
                hasgps = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return hasgps;
    }

    static String getgps(String imgname) {
        String imgnament, lat, lon, latr, lonr;
        if (imgname == null)
            return null;
        imgnament = FName.noth(imgname);
        try {
            ExifInterface exif = new ExifInterface(imgnament);
            lat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            lon = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            latr = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            lonr = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            if (lat != null && lon != null
                    && lat.matches("[0-9]+/[0-9]+,[0-9]+/[0-9]+,[0-9]+/[0-9]+")
                    && lon.matches(
                    "[0-9]+/[0-9]+,[0-9]+/[0-9]+,[0-9]+/[0-9]+")) {
                // dms2Dbl returns 999 when parsing fails, so any value over 180 means the
                // coordinates are unreadable and the method returns null.
                double latitude = dms2Dbl(lat);
                if (latitude > 180)
                    return null;
                double longitude = dms2Dbl(lon);
                if (longitude > 180)
                    return null;
                // The reference letters set the sign, so south latitudes and west longitudes
                // become negative.
                if (latr != null && latr.contains("S"))
                    latitude = -latitude;
                if (lonr != null && lonr.contains("W"))
                    longitude = -longitude;
                // Joins the fields with ###, turns the caption's line breaks into <br>, and ends
                // with the thumbnail path of the name as given.
                return latitude + "###" + longitude + "###" + translatename(
                        imgnament).replaceAll("\n", "<br>") + "###" + FName
                        .th(imgname);
            } else
                return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static double dms2Dbl(String sDMS) {
        double dRV = 999.0;
        try {
            String[] s1 = null;
            String[] DMSs = sDMS.split(",", 3);
            String s = DMSs[0];
            s1 = s.split("/", 2);
            // Example: 38/1,42/1,3000/100 gives 38 + 42/60 + 30/3600, about 38.7083.
            dRV = Double.parseDouble(s1[0]) / Double.parseDouble(s1[1]);

            s = DMSs[1];
            s1 = s.split("/", 2);
            dRV += (Double.parseDouble(s1[0]) / Double.parseDouble(s1[1]) / 60);

            s = DMSs[2];
            s1 = s.split("/", 2);
            dRV += (Double.parseDouble(s1[0]) / Double.parseDouble(s1[1]) / 3600);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dRV;
    }
}
