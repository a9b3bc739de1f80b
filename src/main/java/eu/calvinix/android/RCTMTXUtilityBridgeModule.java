/*
 * Exposes native logging to JavaScript through the React Native bridge. JS calls write with a
 * numeric level and text, getLogFilePaths to get the log files as a string array or null, and
 * changeMinLogLevel to move the threshold, each forwarding to the shared Log class under the tag
 * "js".
 */
package eu.calvinix.android;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;

import eu.melvetra.android.logging_lib.Log;

import java.util.ArrayList;

public class RCTMTXUtilityBridgeModule extends ReactContextBaseJavaModule {
    private static final String TAG = "js";
    public RCTMTXUtilityBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void write(double logLevel, String message) {
        // JS numbers arrive as doubles, so the level is truncated to int before matching (2.9
        // becomes 2); a value matching none of the four Log constants is dropped without logging.
        switch ((int) logLevel) {
            case Log.LOG_LEVEL_DEBUG:
                Log.d(TAG, message);
                break;
            case Log.LOG_LEVEL_INFO:
                Log.i(TAG, message);
                break;
            case Log.LOG_LEVEL_WARNING:
                Log.w(TAG, message);
                break;
            case Log.LOG_LEVEL_ERROR:
                Log.e(TAG, message);
        }
    }

    @ReactMethod
    public void getLogFilePaths(Promise promise){
        ArrayList<String> logFilePaths = Log.getLogFilePaths();
        // Null and an empty list both resolve to null, so JS sees null rather than an empty array
        // when there are no log files.
        if (logFilePaths == null || logFilePaths.isEmpty()) {
            promise.resolve(null);
        } else {
            WritableArray logFilePathsArray =  Arguments.createArray();
            for (String logFilePath : logFilePaths) {
                logFilePathsArray.pushString(logFilePath);
            }
            promise.resolve(logFilePathsArray);
        }
    }

    @ReactMethod
    public void changeMinLogLevel(double logLevel) {
        Log.changeMinLogLevel((int) logLevel);
    }

    @NonNull
    @Override
    public String getName() {
        return "RCTMTXUtilityBridgeModule";
    }
}
