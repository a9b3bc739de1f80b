/*
 * Pairs each alert type with a fixed string key, returned by getConfigKey.
 */
package org.fenvevel.vpn;

public enum EnhancedSecurityAlertType {
    Connected("connected"),
    Disconnected("disconnected"),
    Unavailable("unavailable"),
    OpenApp("openApp"),
    Fail("fail");
    /**
     * Set once in the constructor; each constant's key is its own name with a lowercase first
     * letter.
     */
    private final String configKey;

    EnhancedSecurityAlertType(String configKey) {
        this.configKey = configKey;
    }
    public String getConfigKey() {
        return configKey;
    }

}
