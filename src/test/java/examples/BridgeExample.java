/*
 * Calls the bridge modules through ReactHost the way JS would, and prints what comes back. It
 * covers the utility module's log levels and log files, the VoIP module's readiness calls, and the
 * VPN module's start, status and stop. Numbers are passed as doubles, the type JS numbers arrive
 * as. For the VPN start, the test plays the activity that asks for consent and runs the probe
 * server the start checks. Each VPN call is followed by services.deliver() before its promise is
 * awaited.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import eu.calvinix.android.AppStateManager;
import eu.calvinix.android.MtxBridgePackage;

import host.ProbeServer;
import host.ReactHost;
import host.Services;
import host.ShadowVpnBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;

import mtxc.outline.OutlineVPNPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The bridge modules as JS calls them, with the app started:
 * mvn -B test -Dtest=BridgeExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class BridgeExample {
    @Test
    public void run() throws Exception {
        // Both packages load into one host, so module names must differ across them; a later
        // module with the same name replaces an earlier one.
        ReactHost host = new ReactHost(RuntimeEnvironment.getApplication())
                .load(new MtxBridgePackage())
                .load(new OutlineVPNPackage());

        // The loop writes once at each level from 0 to 4 under minimum 0, then two more writes run
        // under minimum 2, so the printed files show what each setting lets through.
        host.call("RCTMTXUtilityBridgeModule", "changeMinLogLevel", 0.0);
        for (int level = 0; level <= 4; level++) {
            host.call("RCTMTXUtilityBridgeModule", "write", (double) level, "message at level " + level);
        }
        host.call("RCTMTXUtilityBridgeModule", "changeMinLogLevel", 2.0);
        host.call("RCTMTXUtilityBridgeModule", "write", 1.0, "info after raising the level");
        host.call("RCTMTXUtilityBridgeModule", "write", 3.0, "error after raising the level");
        // getLogFilePaths takes a promise, so the future completes with its array; get() blocks
        // until then.
        ReadableArray paths = (ReadableArray) host.call("RCTMTXUtilityBridgeModule", "getLogFilePaths").get();
        for (int i = 0; i < paths.size(); i++) {
            System.out.println("--- " + paths.getString(i) + "\n" + new String(Files.readAllBytes(Paths.get(paths.getString(i)))));
        }

        host.call("RNVoIPHandlerBridge", "markBridgeLaunchStatusAsReady");
        System.out.println("react ready: " + AppStateManager.getInstance().isReactReady());
        host.call("RNVoIPHandlerBridge", "readyToReadMMKVState", "{\"login\":{}}");

        // The VPN module: the user consents in the activity, the service runs as Android starts it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resuming the context with this activity lets the consent request below be started from
        // it and found on its shadow.
        host.context.onHostResume(activity);
        Services services = new Services();
        try (ProbeServer probe = new ProbeServer("HTTP/1.1 200 OK")) {
            WritableMap config = Arguments.createMap();
            config.putString("host", "vpn.example");
            config.putInt("port", 443);
            var start = host.call("OutlineVPNModule", "start", config);
            // The request code read here is fed back with RESULT_OK, as a user accepting consent
            // would.
            ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
            System.out.println("consent asked with request code " + consent.requestCode);
            host.context.onActivityResult(activity, consent.requestCode, Activity.RESULT_OK, null);
            services.deliver();
            Services.await(start);
        }
        var isActive = host.call("OutlineVPNModule", "isActive", "0");
        services.deliver();
        Services.await(isActive);
        var stop = host.call("OutlineVPNModule", "stop", "0");
        services.deliver();
        Services.await(stop);
    }
}
