/*
 * Tests the full-screen HTML viewer, the About dialog, the places page and the LogCat mail. Setup
 * writes a two-entry legendas.txt and HP/index.html, whose link points into HP/photo. Dialog pages
 * are reached through web(), which finds the WebView in a dialog's window, and places(), which
 * decodes the Base64 data loaded into it.
 */
package com.midefen.apps.xvfviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.midefen.apps.xvf.AppTestCase;
import com.midefen.apps.xvf.FileChooser;
import com.midefen.apps.xvf.Share;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;

// The HTML viewer, About, places and LogCat
public class InfoTest extends AppTestCase {
    File pics;

    @Before
    public void photos() throws Exception {
        pics = folder(sd, "Pictures");
        text(new File(pics, "legendas.txt"), "Praia;Praia do Forte", "Rio;Rio de Janeiro");
        text(new File(pics, "HP/index.html"), "<html><body><a href='HP/photo/a.html'>a</a></body></html>");
        imageFolders(pics);
    }

    static WebView web(AlertDialog d) {
        // Searches the dialog's decor view for its WebView.
        return find(d.getWindow().getDecorView(), WebView.class);
    }

    @Test
    public void anHtmlFileOpensInTheViewer() throws Exception {
        XvfActivity main = main();
        main.findViewById(R.id.mybro).performClick();
        FileChooser fc = next(main, FileChooser.class);
        browse(fc, new File(pics, "HP"));
        ((ListView) fc.findViewById(com.midefen.apps.xvf.R.id.fileitem)).performItemClick(null, 0, 0);
        Intent view = shadowOf(fc).getNextStartedActivity();
        // The VIEW intent from the file chooser resolves to FullScreenBrowser, and its data yields
        // the file's bytes.
        assertEquals(FullScreenBrowser.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        assertArrayEquals(bytes(pics + "/HP/index.html"), shared(view.getData()));
        FullScreenBrowser browser = start(FullScreenBrowser.class, view.setClass(app, FullScreenBrowser.class));
        WebView page = browser.findViewById(R.id.webview);
        assertEquals("file:///" + pics + "/HP/index.html", shadowOf(page).getLastLoadedUrl());
        // A link into HP/photo is intercepted (true is returned) and loaded from fotoshp in the
        // pictures folder instead, so HP/photo/a.html becomes fotoshp/a.html.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file://" + pics + "/HP/photo/a.html"));
        assertEquals("file://" + pics + "/fotoshp/a.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void anHtmlFileSentByAnotherApp() {
        XvfActivity main = main();
        // Shares the page to this app's own package, as another app would send it.
        Share.sharefile(main, app.getPackageName(), pics + "/HP/index.html");
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(FullScreenBrowser.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        FullScreenBrowser browser = start(FullScreenBrowser.class, send.setClass(app, FullScreenBrowser.class));
        String page = shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(page.startsWith("file://"));
        assertArrayEquals(bytes(pics + "/HP/index.html"), bytes(page.substring(7)));
    }

    @Test
    public void anAppPageReloadsAndHidesTheSpinnerWhenLoaded() {
        Intent show = new Intent(app, FullScreenBrowser.class).putExtra("page", "AboutXvf.html");
        FullScreenBrowser browser = start(FullScreenBrowser.class, show);
        WebView page = browser.findViewById(R.id.webview);
        assertEquals("file:///android_asset/AboutXvf.html", shadowOf(page).getLastLoadedUrl());
        browser.reload();
        // Runs the work posted by reload() so the spinner state can be read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.waitcircle).getVisibility());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        // Reporting the page as finished hides the spinner.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, browser.findViewById(R.id.waitcircle).getVisibility());
    }

    @Test
    public void withoutAPageTheViewerClosesCleanly() {
        // An intent with no page or data makes the activity finish during setup; destroy() then
        // runs the rest of the lifecycle, so a failure in teardown would fail the test.
        ActivityController<FullScreenBrowser> c = Robolectric.buildActivity(FullScreenBrowser.class, new Intent()).setup();
        assertTrue(c.get().isFinishing());
        c.destroy();
    }

    @Test
    public void aboutShowsItsPageWithTheVersion() throws Exception {
        click(tools(), "about");
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title joins the app name, version name, version code and SDK level.
        assertEquals("Xvfviewer  3.10 (162) 35", shadowOf(about).getTitle().toString());
        assertEquals("file:///android_asset/AboutXvf.html", shadowOf(web(about)).getLastLoadedUrl());
        assertTrue(new String(app.getAssets().open("AboutXvf.html").readAllBytes()).contains("XVF viewer"));
    }

    // The page of Tools > Show places
    static String places(XvfPreferences tools) {
        click(tools, "legendas");
        // The places page is loaded as Base64 data, decoded here with the default flags (0) and
        // read as UTF-8.
        return new String(Base64.decode(shadowOf(web((AlertDialog) ShadowDialog.getLatestDialog())).getLastLoadData().data, 0),
                StandardCharsets.UTF_8);
    }

    @Test
    public void placesShowTheDescriptionsAsATable() throws Exception {
        // The empty line and "Sol" have no ";" and are left out, so the Praia row runs straight
        // into the Rio row.
        text(new File(pics, "legendas.txt"), "Praia;Praia do Forte", "", "Sol", "Rio;Rio de Janeiro");
        String html = places(tools());
        assertTrue(html, html.contains("text-align: center; color: #ffff00;'>Praia</td><td style='color: #ffffff;'>Praia do Forte</td></tr>\n"
                + "<tr><td style='vertical-align: top; text-align: center; color: #ffff00;'>Rio</td><td style='color: #ffffff;'>Rio de Janeiro</td>"));
        // Opened before the file is deleted, so the second places() call reads its absence.
        XvfPreferences tools = tools();
        new File(pics, "legendas.txt").delete();
        html = places(tools);
        // Without legendas.txt, the table body is empty.
        assertTrue(html, html.contains("<tbody>\n</tbody>"));
    }

    @Test
    public void logcatIsSentByEmail() {
        XvfPreferences tools = tools();
        // The logcat preference starts a mail SEND with type message/rfc822.
        click(tools, "logcat");
        Intent mail = shadowOf(tools).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n ###### LogCat for xvfviewer 3.10 (162) running on API35 ######\n"));
    }
}
