package com.midefen.apps.xvf;

import android.app.Activity;
import android.view.WindowManager;

// Keeps the screen on while an activity shows, or lets it lock again
public class preventScreenLock {
    public static void on(Activity activity, boolean keepOn) {
        if (keepOn)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
