/*
 * Tests the React Native bridge modules from MtxBridgePackage through a host that loads the
 * package and calls module methods by name. Promise results come back as futures. Logging tests
 * write through the utility bridge and read the resulting log file. The VoIP test checks the
 * readiness flag held by the AppStateManager singleton.
 */
package eu.calvinix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableArray;

import eu.melvetra.android.logging_lib.Log;

import host.ReactHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MtxBridgePackageTest {
    /**
     * Each test instance loads a new host with the package's modules.
     */
    private final ReactHost host = new ReactHost(RuntimeEnvironment.getApplication()).load(new MtxBridgePackage());

    @After
    public void resetReactReady() {
        // AppStateManager is a singleton that outlives each test, so the ready flag is cleared to
        // keep tests independent.
        AppStateManager.getInstance().setReactReady(false);
    }

    @Test
    public void logBridgeWritesAtEachLevelAndFilters() throws Exception {
        // Minimum level 0 lets every level through. Levels 0 to 3 are written as DEBUG, INFO, WARN
        // and ERROR; level 4 is not written.
        host.call("RCTMTXUtilityBridgeModule", "changeMinLogLevel", 0.0);
        host.call("RCTMTXUtilityBridgeModule", "write", 0.0, "zero");
        host.call("RCTMTXUtilityBridgeModule", "write", 1.0, "one");
        host.call("RCTMTXUtilityBridgeModule", "write", 2.0, "two");
        host.call("RCTMTXUtilityBridgeModule", "write", 3.0, "three");
        host.call("RCTMTXUtilityBridgeModule", "write", 4.0, "four");
        // A threshold of 2.9 drops level 1 but keeps level 2. A double comparison would drop 2 as
        // well, so the threshold behaves as 2.
        host.call("RCTMTXUtilityBridgeModule", "changeMinLogLevel", 2.9);
        host.call("RCTMTXUtilityBridgeModule", "write", 1.0, "filtered");
        host.call("RCTMTXUtilityBridgeModule", "write", 2.0, "kept");

        // The method resolves a promise; get() blocks until it is settled.
        ReadableArray paths = (ReadableArray) host.call("RCTMTXUtilityBridgeModule", "getLogFilePaths").get();
        assertEquals(1, paths.size());
        String text = new String(Files.readAllBytes(Paths.get(paths.getString(0))));
        assertTrue(text.contains("[DEBUG] js zero"));
        assertTrue(text.contains("[INFO] js one"));
        assertTrue(text.contains("[WARN] js two"));
        assertTrue(text.contains("[ERROR] js three"));
        assertFalse(text.contains("four"));
        assertFalse(text.contains("filtered"));
        assertTrue(text.contains("[WARN] js kept"));
    }

    @Test
    public void logFilePathsResolveNullWhenThereAreNone() throws Exception {
        // Deleting every existing log file leaves nothing to list, and the promise then resolves
        // null rather than an empty array.
        for (String path : Log.getLogFilePaths()) {
            assertTrue(new File(path).delete());
        }
        assertNull(host.call("RCTMTXUtilityBridgeModule", "getLogFilePaths").get());
    }

    @Test
    public void voipBridgeMarksReactReadyAndResolvesStateRead() throws Exception {
        host.call("RNVoIPHandlerBridge", "markBridgeLaunchStatusAsReady");
        assertTrue(AppStateManager.getInstance().isReactReady());
        // The state read resolves true once the bridge is marked ready.
        assertEquals(true, host.call("RNVoIPHandlerBridge", "readyToReadMMKVState", "{}").get());
    }
}
