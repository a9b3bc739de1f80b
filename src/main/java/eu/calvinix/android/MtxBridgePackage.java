/*
 * Tells React Native which native modules this app exposes to JavaScript: a utility bridge module
 * and a VoIP handler module, both bound to the given context, and no custom view managers.
 */
package eu.calvinix.android;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's bridge modules with React Native.
 */
public class MtxBridgePackage implements ReactPackage {
    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Each call builds new module instances bound to the context passed in, so no module
        // object is shared between calls.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new RCTMTXUtilityBridgeModule(reactContext));
        modules.add(new RNVoIPHandlerBridgeModule(reactContext));
        return modules;
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
