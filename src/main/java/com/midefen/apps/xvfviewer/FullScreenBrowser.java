/*
 * Shows one page in a WebView, taken from the "page" extra or, failing that, from a shared content
 * stream turned into a file URL. Pages starting with "file:" or "http" get a client that sends
 * every link load through handleUri; any other name is loaded from the app's assets. A spinner
 * appears after a delay while a page loads and is hidden in onPageFinished. Pull-to-refresh
 * reloads the page unless the URL matches noSwipeForReload. Back walks the WebView history and, at
 * its start, closes the task with finishAffinity.
 */
package com.midefen.apps.xvfviewer;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.midefen.apps.xvf.SearchOut;
import com.midefen.apps.xvf.preventScreenLock;

import java.util.Objects;
import java.util.regex.Pattern;

public class FullScreenBrowser extends AppCompatActivity {
    
    /**
     * A URL containing either word anywhere gets pull-to-refresh turned off.
     */
    Pattern noSwipeForReload = Pattern.compile("(windy|cptec)");
    /**
     * Static and tied to the main looper, so all instances share it; hideProgress clears every
     * pending post on it.
     */
    static Handler waitHandler = new Handler(Looper.getMainLooper());
    WebView myMsg;
    /**
     * Swipe state from before the last enableSwipe, restored when going back.
     */
    boolean prevswipe = true;
    ProgressBar waitcircle;
    SwipeRefreshLayout swipeLayout;

    public FullScreenBrowser() {
    }
    
    /**
     * Shows the spinner after ms milliseconds, but only when it is hidden; a page finishing sooner
     * cancels the post through hideProgress, so showProgress(1000) followed by onPageFinished at
     * 400 ms never shows it.
     */
    public void showProgress(int ms) {
        if(waitcircle.getVisibility() == View.GONE) {
            waitHandler.postDelayed(() -> waitcircle.setVisibility(View.VISIBLE),ms);
            waitcircle.bringToFront();     
        }
    }
    
    public void hideProgress() {
        waitcircle.setVisibility(View.GONE);
        waitHandler.removeCallbacksAndMessages(null);
    } 
    
    /**
     * Refresh handler: stops the swipe animation, shows the spinner at once and reloads through
     * JavaScript, which is why the asset branch also sets the JavaScript flag.
     */
    public void reload() {
        swipeLayout.setRefreshing(false);
        showProgress(0);
        myMsg.loadUrl("javascript:window.location.reload(true)");
    }
         
    public void enableSwipe(String url) {
        prevswipe = swipeLayout.isEnabled();
        // A null URL turns swipe off.
        swipeLayout.setEnabled(url != null && !noSwipeForReload.matcher(url).find());       
    }

    /**
     * On API 30 and up hides the status bar through the activity window's insets controller; older
     * versions set the fullscreen flag on the given window.
     */
    public void fs(Window dialogWin) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars());
            }
        } else {
            //noinspection deprecation
            dialogWin.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                              WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preventScreenLock.on(this, true);
        setContentView(R.layout.fullscreenwebview);
        
        Window dialogWin = getWindow();
        if (dialogWin == null) {
            finish();
        }
        assert dialogWin != null;
        
        // Back first walks page history, hiding the spinner and restoring the earlier swipe state.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (myMsg.canGoBack()) {
                    hideProgress();
                    myMsg.goBack();
                    swipeLayout.setEnabled(prevswipe);
                } else {
                    finishAffinity();
                }
            }
        });
        
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            SearchOut SO = new SearchOut();
            String page = extras.getString("page");
            // The null default keeps a missing stream null rather than the text "null".
            String contentstream = Objects.toString(extras.get(Intent.EXTRA_STREAM), null);
            if (page == null && contentstream != null) page = "file://"
                    + SO.getRealPathFromURI(getBaseContext(),
                                            Uri.parse(contentstream));
            if (page == null) {
                finish();
            } else {
                // Every display option defaults to true when its extra is absent.
                boolean overflow = extras.getBoolean("overflow", true);
                boolean js = extras.getBoolean("js", true);
                boolean fillscreen = extras.getBoolean("fillscreen", true);
                boolean fullscreenpref = extras.getBoolean("fullscreenpref", true);
                if (fillscreen) {
                    dialogWin.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                }
                if (fullscreenpref) {
                    fs(dialogWin);
                }
                boolean withimages = extras.getBoolean("withimages", true);
                swipeLayout = findViewById(R.id.swipeRefreshLayout);
                // The pull must travel 200 pixels before a refresh fires.
                swipeLayout.setDistanceToTriggerSync(200);
                swipeLayout.setOnRefreshListener(this::reload);
                waitcircle = findViewById(R.id.waitcircle);
                myMsg = findViewById(R.id.webview);
                myMsg.setVerticalScrollBarEnabled(overflow);
                myMsg.setHorizontalScrollBarEnabled(overflow);
                myMsg.canGoBack();
                if (page.startsWith("file:") || page.startsWith("http")) {
                    WebSettings myMsgSet = myMsg.getSettings();
                    myMsgSet.setJavaScriptEnabled(js);
                    myMsgSet.setAllowContentAccess(true);
                    myMsgSet.setAllowFileAccess(true);
                    // File pages may read files and content URIs but may not reach other origins
                    // from file URLs.
                    myMsgSet.setAllowFileAccessFromFileURLs(false);
                    myMsgSet.setAllowUniversalAccessFromFileURLs(false);
                    myMsgSet.setBuiltInZoomControls(true);
                    myMsgSet.setDisplayZoomControls(false);
                    myMsgSet.setLoadsImagesAutomatically(withimages);
                    // Shrinks text to 82% of its current zoom, e.g. 100 becomes 82, with the cast
                    // dropping any fraction.
                    myMsgSet.setTextZoom((int)(myMsgSet.getTextZoom()*0.82));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        myMsgSet.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    }
                    // Both shouldOverrideUrlLoading overloads go to handleUri, which covers both
                    // the older string callback and the newer request callback.
                    myMsg.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            return handleUri(view, url);
                        }
                        
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            hideProgress();
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            return handleUri(view, request.getUrl().toString());
                        }

                        // Updates swipe, shows the spinner after one second except for URLs
                        // containing "HP/" or "fotoshp", and loads "HP/photo" URLs with that part
                        // rewritten to "fotoshp".
                        public boolean handleUri(WebView view, final String url) {
                            enableSwipe(url);
                            if (!url.contains("HP/") && !url.contains("fotoshp"))
                                showProgress(1000);
                            if (url.contains("HP/photo")) {
                                view.loadUrl(url.replaceAll("HP/photo", "fotoshp"));
                                return true;
                            }
                            if (!url.startsWith("http") && url.lastIndexOf ("/") >= url.lastIndexOf ("."))
                                try {
                                    view.loadDataWithBaseURL(url,
                                            SearchOut.readTextFile (url.replace ("file://", "")),
                                            "text/html",
                                            "utf-8",
                                            "");
                                    return true; // loaded here: the WebView must not load the raw file too
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            return false; // let the WebView load the URL itself
                        }
                    });
                } else {
                    page = "file:///android_asset/" + page;
                    myMsg.getSettings().setJavaScriptEnabled(js); // for the reload script
                    myMsg.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            hideProgress();
                        }
                    });
                }
                // Sets the swipe state for the first page before it loads.
                enableSwipe(page);
                myMsg.loadUrl(page);
                myMsg.setBackgroundColor(Color.TRANSPARENT);
                myMsg.setSoundEffectsEnabled(true);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // waitcircle is assigned only when a page was found, so an early finish leaves it null and
        // hideProgress is skipped.
        if (waitcircle != null) hideProgress();
        super.onDestroy();
    }
}
