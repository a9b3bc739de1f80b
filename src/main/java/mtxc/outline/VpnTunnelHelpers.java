/*
 * Static lookups between VpnTunnelService enums, their raw int values and the status codes sent to
 * JavaScript, plus notification title and message text for each alert type. The value lookups scan
 * the enum constants in order and throw IllegalArgumentException when none matches, so callers
 * must catch it or pass a known value.
 */
package mtxc.outline;

import org.fenvevel.vpn.EnhancedSecurityAlertType;
import org.fenvevel.vpn.VpnTunnelService;

public class VpnTunnelHelpers {

    /**
     * Returns the first constant whose value field equals statusValue; a value that no constant
     * carries throws instead of returning null.
     */
    public static VpnTunnelService.TunnelStatus statusFromValue(int statusValue) throws IllegalArgumentException {
        for (VpnTunnelService.TunnelStatus status : VpnTunnelService.TunnelStatus.values()) {
            if (status.value == statusValue) {
                return status;
            }
        }
        throw new IllegalArgumentException("Invalid TunnelStatus value: " + statusValue);
    }

    /**
     * Maps a status to the code emitted to JavaScript: INVALID 0, DISCONNECTED 1, CONNECTED 3,
     * RECONNECTING 4, and every other status 2.
     */
    public static int updateStatusFromTunnelStatus(VpnTunnelService.TunnelStatus status) {
        return switch (status) {
            case INVALID -> 0;
            case DISCONNECTED -> 1;
            case CONNECTED -> 3;
            case RECONNECTING -> 4;
            default -> 2;
        };
    }

    /**
     * Uses the same linear scan as statusFromValue; errorCodeFromIntent catches the exception and
     * turns it into null.
     */
    public static VpnTunnelService.ErrorCode vpnTunnelServiceErrorFromValue(int errorCodeValue) throws IllegalArgumentException {
        for (VpnTunnelService.ErrorCode errorCode : VpnTunnelService.ErrorCode.values()) {
            if (errorCode.value == errorCodeValue) {
                return errorCode;
            }
        }
        throw new IllegalArgumentException("Invalid ErrorCode value: " + errorCodeValue);
    }

    /**
     * Alert types without a case get an empty title; a null type throws NullPointerException at
     * the switch.
     */
    public static String titleForAlertType(EnhancedSecurityAlertType type) {
        return switch (type) {
            case Connected -> "Nimbus Enhanced Security is Active";
            case Unavailable -> "Nimbus Enhanced Security is Unavailable";
            case Disconnected -> "Nimbus Enhanced Security is Inactive";
            case OpenApp -> "Nimbus Enhanced Security Notification";
            default -> "";
        };
    }

    /**
     * Covers the same four cases as titleForAlertType, so each alert type gets a matching title
     * and message pair.
     */
    public static String messageForAlertType(EnhancedSecurityAlertType type) {
        return switch (type) {
            case Connected -> "Your online activity is protected";
            case Unavailable ->
                    "Please make sure you are connected to a cellular network with Nimbus eSIM or SIM for enhanced security";
            case Disconnected -> "Your online activity is not protected";
            case OpenApp ->
                    "Enhanced Security can only be initiated through the Nimbus for Business App";
            default -> "";
        };
    }
}
