/*
 * Starts the system chooser for one file or several, with an ACTION_SEND or ACTION_SEND_MULTIPLE
 * intent that carries content uris, grants the receiver read access, and titles the chooser with
 * the file's name or the file count.
 */
package com.midefen.apps.xvf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

// Sends files to other apps through the system's chooser
public class Share {

    public static void sharefile(Context context, String pkg, String file) {
        String suffix = FName.suffix(file);
        String mime = suffix == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix.toLowerCase(Locale.US));
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_STREAM, new SearchOut().getUriFromFile(context, pkg, new File(file)));
        send.setType(mime != null ? mime : "*/*");
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(send, "Share " + FName.file(file)));
    }

    public static void sharefiles(Context context, ArrayList<Uri> uris) {
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
        send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        send.setType("*/*");
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(send, "Share " + uris.size() + " files"));
    }
}
