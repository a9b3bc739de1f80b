/*
 * Wraps one private SharedPreferences file that holds two keys: the last TunnelStatus, stored as
 * its int value, and the last config text. Writes use apply, so they return at once and reach disk
 * in the background, while reads see the new value straight away. With nothing stored, the status
 * goes through statusFromValue(-1) and the config comes back null.
 */
package org.fenvevel.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import mtxc.outline.VpnTunnelHelpers;

/**
 * Keeps the tunnel's last status and config across restarts, so the tunnel can come up again at
 * boot.
 */
public class VpnTunnelStore {
    private static final String PREFERENCES_NAME = "vpn_tunnel_store";
    private static final String STATUS_KEY = "tunnel_status";
    private static final String CONFIG_KEY = "tunnel_config";

    private final SharedPreferences preferences;

    public VpnTunnelStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public VpnTunnelService.TunnelStatus getTunnelStatus() {
        return VpnTunnelHelpers.statusFromValue(preferences.getInt(STATUS_KEY, VpnTunnelService.TunnelStatus.INVALID.value));
    }

    public void setTunnelStatus(VpnTunnelService.TunnelStatus status) {
        preferences.edit().putInt(STATUS_KEY, status.value).apply();
    }

    public String getTunnelConfig() {
        return preferences.getString(CONFIG_KEY, null);
    }

    public void setTunnelConfig(String config) {
        preferences.edit().putString(CONFIG_KEY, config).apply();
    }
}
