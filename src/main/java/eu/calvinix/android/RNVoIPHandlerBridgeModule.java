/*
 * Lets the JavaScript side signal readiness to native code: markBridgeLaunchStatusAsReady sets the
 * React-ready flag on the shared AppStateManager singleton, the only shared state this module
 * touches.
 */
package eu.calvinix.android;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import eu.melvetra.android.logging_lib.Log;

public class RNVoIPHandlerBridgeModule extends ReactContextBaseJavaModule {
    public RNVoIPHandlerBridgeModule(ReactApplicationContext context) {
        super(context);
    }

    @ReactMethod
    public void markBridgeLaunchStatusAsReady() {
        Log.d("RNVoipHandlerBridgeModule", "setting react ready to true");
        AppStateManager.getInstance().setReactReady(true);
    }

    @ReactMethod
    public void readyToReadMMKVState(String state, Promise promise) {
        // The state argument is ignored; the promise always resolves true.
        promise.resolve(true);
    }

    @NonNull
    @Override
    public String getName() {
        return "RNVoIPHandlerBridge";
    }
}
