package examples;

import com.facebook.react.bridge.ReadableArray;

import eu.calvinix.android.AppStateManager;
import eu.calvinix.android.MtxBridgePackage;

import host.ReactHost;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The bridge modules as JS calls them, with the app started:
 * mvn -B test -Dtest=BridgeExample
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
    @Test
    public void run() throws Exception {
        ReactHost host = new ReactHost(RuntimeEnvironment.getApplication()).load(new MtxBridgePackage());

        host.call("RCTMTXUtilityBridgeModule", "changeMinLogLevel", 0.0);
        for (int level = 0; level <= 4; level++) {
            host.call("RCTMTXUtilityBridgeModule", "write", (double) level, "message at level " + level);
        }
        host.call("RCTMTXUtilityBridgeModule", "changeMinLogLevel", 2.0);
        host.call("RCTMTXUtilityBridgeModule", "write", 1.0, "info after raising the level");
        host.call("RCTMTXUtilityBridgeModule", "write", 3.0, "error after raising the level");
        ReadableArray paths = (ReadableArray) host.call("RCTMTXUtilityBridgeModule", "getLogFilePaths").get();
        for (int i = 0; i < paths.size(); i++) {
            System.out.println("--- " + paths.getString(i) + "\n" + new String(Files.readAllBytes(Paths.get(paths.getString(i)))));
        }

        host.call("RNVoIPHandlerBridge", "markBridgeLaunchStatusAsReady");
        System.out.println("react ready: " + AppStateManager.getInstance().isReactReady());
        host.call("RNVoIPHandlerBridge", "readyToReadMMKVState", "{\"login\":{}}");
    }
}
