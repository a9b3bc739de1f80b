/*
 * Builds a ReactApplicationContext, registers the modules of each loaded package by name, and
 * calls their @ReactMethod methods by reflection. Events the modules emit through the device event
 * emitter are printed and kept in events as "name data".
 */
package host;

import android.content.Context;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Plays React Native's part for the examples and tests: builds the React context, loads the
 * modules from a package and calls their methods by the names JS uses.
 */
public class ReactHost {
    public final ReactApplicationContext context;
    public final List<String> events = new ArrayList<>();
    /**
     * Keyed by getName(); a later module with the same name replaces an earlier one.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();

    public ReactHost(Context app) {
        context = new ReactApplicationContext(app);
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            System.out.println("event " + name + ": " + data);
            events.add(name + " " + data);
        });
    }

    public ReactHost load(ReactPackage reactPackage) {
        for (NativeModule module : reactPackage.createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        return this;
    }

    /** Calls module.method(args) as JS does; the future holds what its promise resolves, if any. */
    public CompletableFuture<Object> call(String module, String method, Object... args) throws Exception {
        // An unknown module name gives null here, and the getClass call then throws
        // NullPointerException.
        NativeModule target = modules.get(module);
        // Covers public methods, inherited ones included; the first with this name and
        // @ReactMethod is called, so overloads are not told apart.
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(method) || !m.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            CompletableFuture<Object> result = new CompletableFuture<>();
            Object[] callArgs = args;
            // One parameter more than the arguments means the method ends with a Promise, and the
            // appended one completes the future with the resolved value; getLogFilePaths called
            // with no arguments is such a case. Otherwise the future is returned incomplete, and
            // get() on it would block.
            if (m.getParameterCount() == args.length + 1) {
                callArgs = java.util.Arrays.copyOf(args, args.length + 1);
                callArgs[args.length] = (Promise) value -> {
                    System.out.println("promise " + module + "." + method + " resolved: " + value);
                    result.complete(value);
                };
            }
            m.invoke(target, callArgs);
            return result;
        }
        throw new NoSuchMethodException(module + "." + method);
    }
}
