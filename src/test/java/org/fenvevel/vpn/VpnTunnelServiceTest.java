/*
 * Runs VpnTunnelService directly under Robolectric, sending it start, is_active, stop, system and
 * autostart intents, and checks what it reports. Results are read back from broadcasts, the last
 * posted notification and VpnTunnelStore, so the service's background work is awaited by polling
 * broadcasts while idling the main looper. A ProbeServer answering 200 or 503 decides whether the
 * start finds the operator's network; the boot test checks that VpnServiceStarter restarts the
 * service only for a stored CONNECTED status.
 */
package org.fenvevel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;

import host.ProbeServer;
import host.ShadowVpnBuilder;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class VpnTunnelServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent awaitBroadcast(String action) throws InterruptedException {
        // Up to 4000 rounds of 10 ms, about forty seconds, idling the main looper each round so
        // work the service posts there runs.
        for (int i = 0; i < 4000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent intent : sent) {
                // The broadcast list holds everything sent in this test, so the first matching
                // broadcast is returned, even one seen by an earlier call.
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    private Notification lastNotification() {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Throws IndexOutOfBoundsException when no notification has been posted.
        return all.get(all.size() - 1);
    }

    private ServiceController<VpnTunnelService> start(Intent intent) {
        // startId 1 here; later commands on the same controller use 2 and 3.
        return Robolectric.buildService(VpnTunnelService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void startOnOperatorNetworkConnectsThenStopDisconnects() throws Exception {
        ServiceController<VpnTunnelService> service;
        try (ProbeServer probe = new ProbeServer("HTTP/1.1 200 OK")) {
            service = start(new Intent("start").putExtra("config", "{\"host\":\"vpn.example\"}"));
            Intent started = awaitBroadcast("onServiceStart");
            // The default -10 is not a valid error code, as the module test shows, so a missing
            // extra fails the check instead of passing.
            assertEquals(VpnTunnelService.ErrorCode.NO_ERROR.value, started.getIntExtra("error_code", -10));
            // Broadcasts carry the package name as a category, which the module's receiver matches
            // on.
            assertTrue(started.hasCategory(app.getPackageName()));
        }
        // The status broadcast is awaited after the probe server closes, so it must have been sent
        // already or arrive without the probe.
        Intent status = awaitBroadcast("onStatusChange");
        assertEquals(VpnTunnelService.TunnelStatus.CONNECTED.value, status.getIntExtra("payload", -10));
        assertEquals("0", status.getStringExtra("tunnelId"));
        assertEquals("Nimbus Enhanced Security is Active", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        VpnTunnelStore store = new VpnTunnelStore(app);
        // A successful start stores both the CONNECTED status and the exact config string it was
        // given.
        assertEquals(VpnTunnelService.TunnelStatus.CONNECTED, store.getTunnelStatus());
        assertEquals("{\"host\":\"vpn.example\"}", store.getTunnelConfig());

        service.withIntent(new Intent("is_active")).startCommand(0, 2);
        assertTrue(awaitBroadcast("onIsActiveRequest").getBooleanExtra("is_active_value", false));

        // The stop names tunnel "7" while the running tunnel is "0", and the test still expects
        // NO_ERROR.
        service.withIntent(new Intent("stop").putExtra("tunnel_id", "7")).startCommand(0, 3);
        assertEquals(VpnTunnelService.ErrorCode.NO_ERROR.value, awaitBroadcast("onServiceStop").getIntExtra("error_code", -10));
        assertEquals(VpnTunnelService.TunnelStatus.DISCONNECTED, store.getTunnelStatus());
        assertEquals("Nimbus Enhanced Security is Inactive", lastNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void startOffOperatorNetworkFailsWithUnavailableAlert() throws Exception {
        try (ProbeServer probe = new ProbeServer("HTTP/1.1 503 Service Unavailable")) {
            // A 503 answer counts as not on the operator's network, so even an empty config fails
            // with VPN_START_FAILURE.
            start(new Intent("start").putExtra("config", "{}"));
            assertEquals(VpnTunnelService.ErrorCode.VPN_START_FAILURE.value, awaitBroadcast("onServiceStart").getIntExtra("error_code", -10));
        }
        assertEquals("Nimbus Enhanced Security is Unavailable", lastNotification().extras.getString(Notification.EXTRA_TITLE));
        // A failed start leaves the stored status INVALID rather than DISCONNECTED.
        assertEquals(VpnTunnelService.TunnelStatus.INVALID, new VpnTunnelStore(app).getTunnelStatus());
    }

    @Test
    public void systemStartShowsOpenAppAlertAndStartsNothing() {
        // The action the system uses when it starts a VpnService itself, rather than the app.
        start(new Intent(VpnService.SERVICE_INTERFACE));
        assertEquals("Nimbus Enhanced Security Notification", lastNotification().extras.getString(Notification.EXTRA_TITLE));
        // No start, stop or status broadcast is sent for a system start.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void bootRestartsOnlyAConnectedTunnel() {
        VpnTunnelStore store = new VpnTunnelStore(app);
        store.setTunnelStatus(VpnTunnelService.TunnelStatus.DISCONNECTED);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With DISCONNECTED stored, boot starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());

        store.setTunnelStatus(VpnTunnelService.TunnelStatus.CONNECTED);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VpnTunnelService.class.getName(), started.getComponent().getClassName());
        // With CONNECTED stored, boot starts VpnTunnelService with the autostart flag set.
        assertTrue(started.getBooleanExtra(VpnServiceStarter.AUTOSTART_EXTRA, false));
    }

    @Test
    public void autostartBringsTheStoredConfigUp() throws Exception {
        VpnTunnelStore store = new VpnTunnelStore(app);
        store.setTunnelConfig("{\"host\":\"vpn.example\"}");
        try (ProbeServer probe = new ProbeServer("HTTP/1.1 200 OK")) {
            // The intent has no action; only the autostart flag makes the service load the config
            // stored above.
            start(new Intent().putExtra(VpnServiceStarter.AUTOSTART_EXTRA, true));
            assertEquals(VpnTunnelService.ErrorCode.NO_ERROR.value, awaitBroadcast("onServiceStart").getIntExtra("error_code", -10));
        }
        assertEquals(VpnTunnelService.TunnelStatus.CONNECTED, store.getTunnelStatus());
    }

    @Test
    public void probeCountsOnlyAnAnswerSayingOk() throws IOException {
        try (ProbeServer probe = new ProbeServer("HTTP/1.1 200 OK")) {
            // Only a 200 status line counts; a 404 answer and a refused connection both give false
            // rather than an exception.
            assertTrue(TCPHelpers.testIfItsMtxNetwork());
        }
        try (ProbeServer probe = new ProbeServer("HTTP/1.1 404 Not Found")) {
            assertFalse(TCPHelpers.testIfItsMtxNetwork());
        }
        // nothing listens on the port any more
        assertFalse(TCPHelpers.testIfItsMtxNetwork());
    }
}
