/*
 * Runs doInBackground on a new thread, then posts onPostExecute to the activity's UI thread, and
 * publishProgress likewise posts onProgressUpdate there. The base onPostExecute clears the
 * isRunning flag that execute sets.
 */
package com.midefen.apps.xvf;

import android.app.Activity;

public abstract class MyAsyncTask {
    public final Activity activity;
    public boolean isCancelled;
    public boolean isRunning;

    public MyAsyncTask(Activity activity) {
        this.activity = activity;
        this.isCancelled = false;
        this.isRunning = false;
    }

    public abstract void doInBackground();

    public void execute() {
        startBackground();
    }

    private void startBackground() {
        isRunning = true;
        isCancelled = false;
        // The result is posted through the activity, so the activity must stay valid until the
        // work ends.
        new Thread(() -> {
            // This runs in a background thread
            doInBackground();
            // This runs in the UI thread
            activity.runOnUiThread(this::onPostExecute);
        }).start();
    }

    public void publishProgress() {
        activity.runOnUiThread(this::onProgressUpdate);
    }

    public void onProgressUpdate() {
        // Override this function if needed
    }

    public void onPostExecute() {
        isRunning = false;
        isCancelled = false;
    }
}
