/*
 * On any broadcast it receives, starts VpnTunnelService with the autostart extra set to true, but
 * only when the stored tunnel status is CONNECTED.
 */
package org.fenvevel.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class VpnServiceStarter extends BroadcastReceiver {
    public static final String AUTOSTART_EXTRA = "autostart";

    @Override
    public void onReceive(Context context, Intent intent) {
        final VpnTunnelStore tunnelStore = new VpnTunnelStore(context);
        // Any other status returns early without starting anything, including null, since equals
        // is called on the constant.
        if (!VpnTunnelService.TunnelStatus.CONNECTED.equals(tunnelStore.getTunnelStatus())) {
            return;
        }
        final Intent localIntent = new Intent(context, VpnTunnelService.class);
        localIntent.putExtra(AUTOSTART_EXTRA, true);
        // From Android O on, the service is started as a foreground service; older releases use
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(localIntent);
        } else {
            context.startService(localIntent);
        }
    }
}
