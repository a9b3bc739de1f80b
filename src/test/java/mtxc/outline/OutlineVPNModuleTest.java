/*
 * Drives OutlineVPNModule the way JS would, through ReactHost.call, and checks the numbers its
 * promises resolve with and the status events it emits. The module reaches VpnTunnelService only
 * through started intents, so each test that needs the service calls services.deliver after the
 * call and then Services.await, which idles the main looper until the broadcasts come back.
 * Consent is played by feeding activity results into the React context, and the probe the service
 * makes is answered by a ProbeServer opened around the start.
 */
package mtxc.outline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import host.ProbeServer;
import host.ReactHost;
import host.Services;
import host.ShadowVpnBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.fenvevel.vpn.VpnTunnelService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class OutlineVPNModuleTest {
    /**
     * One host and one Services per test instance, so events and running services never carry over
     * between tests.
     */
    private final ReactHost host = new ReactHost(RuntimeEnvironment.getApplication()).load(new OutlineVPNPackage());
    private final Services services = new Services();

    private static WritableMap config() {
        WritableMap config = Arguments.createMap();
        config.putString("host", "vpn.example");
        config.putInt("port", 443);
        return config;
    }

    @Test
    public void startAfterConsentThenIsActiveAndStop() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The module asks for VPN consent through the current activity, so one must be resumed
        // before start is called.
        host.context.onHostResume(activity);
        try (ProbeServer probe = new ProbeServer("HTTP/1.1 200 OK")) {
            CompletableFuture<Object> start = host.call("OutlineVPNModule", "start", config());
            // The consent request appears as an activity started for result; echoing its own
            // request code back with RESULT_OK plays the user accepting.
            host.context.onActivityResult(activity, shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, null);
            // The start intent reaches VpnTunnelService only here; without this call await would
            // wait out its forty seconds.
            services.deliver();
            assertEquals(VpnTunnelService.ErrorCode.NO_ERROR.value, Services.await(start));
        }
        // By the time start resolves, exactly one event has been emitted: the connected update,
        // status 3, for tunnel "0".
        assertEquals(List.of("onVPNStatusUpdate {status=3, tunnelId=0}"), host.events);

        CompletableFuture<Object> isActive = host.call("OutlineVPNModule", "isActive", "0");
        services.deliver();
        assertEquals(true, Services.await(isActive));

        CompletableFuture<Object> stop = host.call("OutlineVPNModule", "stop", "0");
        services.deliver();
        assertEquals(true, Services.await(stop));
        // Stopping adds a second event, status 1, so the list now holds two entries.
        assertEquals("onVPNStatusUpdate {status=1, tunnelId=0}", host.events.get(1));
    }

    @Test
    public void startFailsWithoutConsentOrActivity() throws Exception {
        // No activity has been resumed yet, so start resolves at once and get needs no looper
        // idling.
        assertEquals(VpnTunnelService.ErrorCode.VPN_START_FAILURE.value, host.call("OutlineVPNModule", "start", config()).get());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.context.onHostResume(activity);
        CompletableFuture<Object> start = host.call("OutlineVPNModule", "start", config());
        // The test assumes the module's consent request code is 100; cancelling it resolves to
        // VPN_PERMISSION_NOT_GRANTED.
        host.context.onActivityResult(activity, 100, Activity.RESULT_CANCELED, null);
        assertEquals(VpnTunnelService.ErrorCode.VPN_PERMISSION_NOT_GRANTED.value, start.get());
    }

    @Test
    public void unknownErrorCodesFailAndUnknownValuesThrow() throws Exception {
        CompletableFuture<Object> stop = host.call("OutlineVPNModule", "stop", "0");
        // A fake stop reply, scoped by the package-name category as the service's own broadcasts
        // are, carrying error code 42, which is not a known code; stop then resolves to false.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("onServiceStop")
                .addCategory(RuntimeEnvironment.getApplication().getPackageName()).putExtra("error_code", 42));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, stop.get());

        // Neither 42 as a status nor -10 as an error code maps to a value, so both helpers throw.
        assertThrows(IllegalArgumentException.class, () -> VpnTunnelHelpers.statusFromValue(42));
        assertThrows(IllegalArgumentException.class, () -> VpnTunnelHelpers.vpnTunnelServiceErrorFromValue(-10));
        assertEquals(VpnTunnelService.TunnelStatus.RECONNECTING, VpnTunnelHelpers.statusFromValue(2));
        // Tunnel status value 2 is RECONNECTING, yet its update value sent to JS is 4, so the two
        // numberings differ.
        assertEquals(4, VpnTunnelHelpers.updateStatusFromTunnelStatus(VpnTunnelService.TunnelStatus.RECONNECTING));
    }
}
