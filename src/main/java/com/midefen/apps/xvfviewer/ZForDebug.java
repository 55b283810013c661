package com.midefen.apps.xvfviewer;

import android.app.Application;
import android.os.StrictMode;

public class ZForDebug extends Application {

	/**
	 * Field initializers run before the constructor body, so this value decides.
	 */
	boolean isEnabled = false; // Set to true to turn on StrictMode checks
	
    public ZForDebug() {
        if (isEnabled) 
        StrictMode.enableDefaults();
    }
}
