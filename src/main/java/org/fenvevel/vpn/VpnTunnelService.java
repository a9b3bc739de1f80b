/*
 * Queues start and stop requests on one background thread, so tunnel setup and teardown run one
 * after another and off the main thread. A start first checks the network, then replaces any open
 * interface with a new one built from a fixed address and bypass routes; it saves the config and
 * status in VpnTunnelStore and goes foreground. A stop closes the interface and records
 * DISCONNECTED. Results go back as onServiceStart, onServiceStop, onStatusChange and
 * onIsActiveRequest broadcasts. A single notification id is shared by the foreground notice and
 * every alert, so each new one replaces the last.
 */
package org.fenvevel.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import eu.calvinix.android.R;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mtxc.outline.VpnTunnelHelpers;

/**
 * The Enhanced Security VPN. Driven by OutlineVPNModule through intents ("start" with a "config"
 * JSON text, "stop" and "is_active" with a "tunnel_id"), and by VpnServiceStarter at boot; it
 * answers with broadcasts that carry the app's package name as category.
 */
public class VpnTunnelService extends VpnService {
    private static final String TAG = "VpnTunnelService";
    private static final String CHANNEL_ID = "enhanced_security";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Every request is handled as tunnel 0 except a stop that names its own id, and that id is
     * only echoed back in the status broadcast.
     */
    private static final String DEFAULT_TUNNEL_ID = "0";
    /**
     * Device-side address of the tunnel, given a /24 prefix when the interface is built.
     */
    private static final String VPN_ADDRESS = "10.111.222.1";

    /**
     * The int values are what the status broadcast and VpnTunnelStore carry; INVALID is the
     * store's default when nothing was saved.
     */
    public enum TunnelStatus {
        INVALID(-1),
        CONNECTED(0),
        DISCONNECTED(1),
        RECONNECTING(2);

        public final int value;

        TunnelStatus(int value) {
            this.value = value;
        }
    }

    /**
     * value is sent as the error_code extra of the onServiceStart and onServiceStop replies.
     */
    public enum ErrorCode {
        NO_ERROR(0),
        VPN_PERMISSION_NOT_GRANTED(2),
        INVALID_SERVER_CREDENTIALS(3),
        VPN_START_FAILURE(6);

        public final int value;

        ErrorCode(int value) {
            this.value = value;
        }
    }

    /** Extra keys of the "onStatusChange" broadcast. */
    public enum MessageData {
        TUNNEL_ID("tunnelId"),
        PAYLOAD("payload");

        public final String value;

        MessageData(String value) {
            this.value = value;
        }
    }

    /**
     * A single thread, so start and stop tasks run in the order they were received.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private VpnTunnelStore tunnelStore;
    /**
     * Volatile because the executor thread writes it while the main thread reads it for is_active
     * and in onDestroy; non-null means an interface is open.
     */
    private volatile ParcelFileDescriptor tunnelInterface;

    @Override
    public void onCreate() {
        super.onCreate();
        tunnelStore = new VpnTunnelStore(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || SERVICE_INTERFACE.equals(intent.getAction())) {
            // Started by the system (always-on VPN), not by the app.
            showAlert(EnhancedSecurityAlertType.OpenApp);
            return START_NOT_STICKY;
        }
        // Autostart is checked before the action, so a boot start uses the saved config whatever
        // its action; with no saved config, nothing runs and no reply is sent.
        if (intent.getBooleanExtra(VpnServiceStarter.AUTOSTART_EXTRA, false)) {
            String config = tunnelStore.getTunnelConfig();
            if (config != null) {
                executor.execute(() -> startTunnel(config, DEFAULT_TUNNEL_ID));
            }
        } else if ("start".equals(intent.getAction())) {
            // The config text is not parsed here; it is only saved once the interface is up, for a
            // later autostart.
            String config = intent.getStringExtra("config");
            executor.execute(() -> startTunnel(config, DEFAULT_TUNNEL_ID));
        } else if ("stop".equals(intent.getAction())) {
            String tunnelId = intent.getStringExtra("tunnel_id");
            executor.execute(() -> stopTunnel(tunnelId != null ? tunnelId : DEFAULT_TUNNEL_ID));
        } else if ("is_active".equals(intent.getAction())) {
            // Answered at once instead of being queued, so the reply reflects the interface as it
            // is now, even while a queued start or stop is still pending.
            Intent reply = replyIntent("onIsActiveRequest");
            reply.putExtra("is_active_value", tunnelInterface != null);
            sendBroadcast(reply);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // When VPN rights are withdrawn, the tunnel is torn down as if stopped and reported as
        // tunnel 0.
        executor.execute(() -> stopTunnel(DEFAULT_TUNNEL_ID));
    }

    @Override
    public void onDestroy() {
        // The interface is closed on the main thread; shutdown lets already queued tasks finish
        // but accepts no new ones.
        closeInterface();
        executor.shutdown();
        super.onDestroy();
    }

    private void startTunnel(String config, String tunnelId) {
        // The network check comes first, so off that network no interface is built and any open
        // one stays open.
        if (!TCPHelpers.testIfItsMtxNetwork()) {
            Log.w(TAG, "not on the operator network");
            showAlert(EnhancedSecurityAlertType.Unavailable);
            sendServiceReply("onServiceStart", ErrorCode.VPN_START_FAILURE);
            return;
        }
        // Any open interface is closed first, so starting twice leaves just one interface.
        closeInterface();
        try {
            Builder builder = new Builder()
                    .setSession(getString(R.string.server_default_name_outline))
                    .addAddress(InetAddress.getByName(VPN_ADDRESS), 24);
            for (String subnet : getResources().getStringArray(R.array.reserved_bypass_subnets)) {
                String[] parts = subnet.split("/");
                builder.addRoute(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1]));
            }
            // establish returns null when the app lacks VPN permission, which leads to the failure
            // reply below.
            tunnelInterface = builder.establish();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "failed to establish the VPN interface", e);
        }
        // Also covers an exception in the try block, since closeInterface already left the field
        // null.
        if (tunnelInterface == null) {
            sendServiceReply("onServiceStart", ErrorCode.VPN_START_FAILURE);
            return;
        }
        // Config and status are saved only after the interface is up, so a failed start keeps the
        // previously saved config.
        tunnelStore.setTunnelConfig(config);
        tunnelStore.setTunnelStatus(TunnelStatus.CONNECTED);
        // Reusing NOTIFICATION_ID means the Connected notice replaces any earlier alert.
        startForeground(NOTIFICATION_ID, alert(EnhancedSecurityAlertType.Connected));
        sendStatusChange(tunnelId, TunnelStatus.CONNECTED);
        sendServiceReply("onServiceStart", ErrorCode.NO_ERROR);
    }

    /**
     * Has no branches, so every stop sends DISCONNECTED and onServiceStop with NO_ERROR, even when
     * no tunnel was open.
     */
    private void stopTunnel(String tunnelId) {
        closeInterface();
        tunnelStore.setTunnelStatus(TunnelStatus.DISCONNECTED);
        // The foreground notice is removed before the Disconnected alert is posted under the same
        // id.
        stopForeground(STOP_FOREGROUND_REMOVE);
        showAlert(EnhancedSecurityAlertType.Disconnected);
        sendStatusChange(tunnelId, TunnelStatus.DISCONNECTED);
        sendServiceReply("onServiceStop", ErrorCode.NO_ERROR);
    }

    private void closeInterface() {
        if (tunnelInterface == null) {
            return;
        }
        try {
            tunnelInterface.close();
        } catch (IOException e) {
            Log.e(TAG, "failed to close the VPN interface", e);
        }
        // Cleared even if close failed, so is_active reports false and the next start builds a
        // fresh interface.
        tunnelInterface = null;
    }

    private Intent replyIntent(String action) {
        // setPackage limits delivery to this app, and the category lets receivers match on the
        // package name.
        return new Intent(action).addCategory(getPackageName()).setPackage(getPackageName());
    }

    private void sendServiceReply(String action, ErrorCode errorCode) {
        sendBroadcast(replyIntent(action).putExtra("error_code", errorCode.value));
    }

    private void sendStatusChange(String tunnelId, TunnelStatus status) {
        Intent intent = replyIntent("onStatusChange");
        intent.putExtra(MessageData.TUNNEL_ID.value, tunnelId);
        // The status is sent as its int, for example 0 for CONNECTED and 1 for DISCONNECTED.
        intent.putExtra(MessageData.PAYLOAD.value, status.value);
        sendBroadcast(intent);
    }

    private void showAlert(EnhancedSecurityAlertType type) {
        // Posting under NOTIFICATION_ID replaces the foreground notice or the previous alert.
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, alert(type));
    }

    /**
     * Builds the notification without posting it; the title and text come from VpnTunnelHelpers
     * according to the alert type.
     */
    private Notification alert(EnhancedSecurityAlertType type) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getString(R.string.channel_description));
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(VpnTunnelHelpers.titleForAlertType(type))
                .setContentText(VpnTunnelHelpers.messageForAlertType(type))
                .build();
    }
}
