/*
 * Sets up the shared logging library at info level when the app process starts.
 */
package eu.calvinix.android;

import android.app.Application;

import eu.melvetra.android.logging_lib.Log;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.init(this, Log.LOG_LEVEL_INFO);
    }
}
