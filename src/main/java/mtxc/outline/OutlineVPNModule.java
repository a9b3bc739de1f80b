/*
 * Bridges JavaScript calls to VpnTunnelService so that the app can start, stop and query a VPN
 * tunnel. Every bridge method first registers one broadcast receiver, and then sends the service
 * an intent whose action names the command. The service answers with "onServiceStart",
 * "onServiceStop" or "onIsActiveRequest" broadcasts, and each of these resolves the one stored
 * promise of its kind. "onStatusChange" broadcasts are forwarded to JavaScript as
 * "onVPNStatusUpdate" events. Starting may first go through the system VPN consent dialog, whose
 * answer comes back through onActivityResult.
 */
package mtxc.outline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Objects;

import org.json.JSONObject;
import org.fenvevel.vpn.VpnTunnelService;

public class OutlineVPNModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * Request code that onActivityResult matches to recognise the answer of the consent dialog
     * opened by start.
     */
    private static final int REQUEST_CODE_PREPARE_VPN = 100;

    /**
     * Set once the receiver is registered, so that it is registered at most once and only
     * unregistered if it was registered.
     */
    private boolean mInitialized;
    /**
     * Only the latest promise of each kind is kept, and a new call overwrites it; each invoke
     * helper resolves its promise once and then nulls it, so later or duplicate broadcasts do
     * nothing.
     */
    private Promise startPromise;
    private Promise stopPromise;
    private Promise isActivePromise;
    private final VpnTunnelBroadcastReceiver vpnTunnelBroadcastReceiver = new VpnTunnelBroadcastReceiver();

    /**
     * Kept in a field because, when consent is needed, the service is started later from
     * onActivityResult rather than from start.
     */
    private JSONObject configToSetup;

    /**
     * Registering here lets the consent dialog result reach onActivityResult.
     */
    OutlineVPNModule(ReactApplicationContext context) {
        super(context);
        context.addActivityEventListener(this);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this is skipped if no bridge method ever ran.
        if (!mInitialized) {
            return;
        }

        // Unregisters through the application context, where initializeIfNeeded registered it.
        getReactApplicationContext().unregisterReceiver(vpnTunnelBroadcastReceiver);
    }

    /**
     * Resolves, never rejects, with an ErrorCode value: a bad config resolves at once, while every
     * other outcome goes through the stored startPromise.
     */
    @ReactMethod
    public void start(ReadableMap configRaw, Promise promise) {
        // Registers the receiver before the service is contacted, so that the start broadcast
        // cannot arrive unheard.
        initializeIfNeeded();
        try {
            configToSetup = ReadableMapToJSONObjectHelpers.convertReadableMapToJson(configRaw);
        } catch (Exception e) {
            e.printStackTrace();
            addLog("Start: invalid config");
            // This promise is never stored, so a start call that is already pending keeps its own
            // promise.
            promise.resolve(VpnTunnelService.ErrorCode.INVALID_SERVER_CREDENTIALS.value);
            return;
        }
        // Stored before the permission check because every later branch, including
        // onActivityResult, reports through invokeStartPromiseWithResult.
        startPromise = promise;

        // prepare returns null once the user has granted VPN permission; otherwise it returns the
        // intent of the consent dialog.
        Intent intent = VpnService.prepare(getReactApplicationContext());
        if (intent == null) {
            addLog("Start: prepare vpn intent is null -> app already have permission");
            startEnhancedSecurityService();
            return;
        }

        Activity activity = getCurrentActivity();
        if (activity == null) {
            addLog("Start: no activity to ask for vpn permission");
            invokeStartPromiseWithResult(VpnTunnelService.ErrorCode.VPN_START_FAILURE);
            return;
        }
        addLog("Start: will start activity for prepare intent result");
        // The answer returns through onActivityResult with REQUEST_CODE_PREPARE_VPN.
        activity.startActivityForResult(intent, REQUEST_CODE_PREPARE_VPN);
    }

    /**
     * Sends "stop" for the given tunnel id; the promise resolves to a boolean when the
     * "onServiceStop" broadcast arrives.
     */
    @ReactMethod
    public void stop(String id, Promise promise) {
        initializeIfNeeded();
        stopPromise = promise;

        Context context = getReactApplicationContext();

        Intent intent = new Intent(context, VpnTunnelService.class);
        intent.setAction("stop");
        intent.putExtra("tunnel_id", id);

        context.startService(intent);
    }

    /**
     * Asks the service whether the tunnel is active; the answer arrives as an "onIsActiveRequest"
     * broadcast that carries "is_active_value".
     */
    @ReactMethod
    public void isActive(String id, Promise promise) {
        initializeIfNeeded();
        isActivePromise = promise;

        Context context = getReactApplicationContext();

        Intent intent = new Intent(context, VpnTunnelService.class);
        intent.setAction("is_active");
        intent.putExtra("tunnel_id", id);

        context.startService(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public String getName() {
        return "OutlineVPNModule";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The listener gets results for every request code, so any request code other than this
        // one is ignored.
        if (requestCode == REQUEST_CODE_PREPARE_VPN) {
            boolean isSuccess = resultCode == Activity.RESULT_OK;
            addLog("VPN permission activity result: is successful? -> " + isSuccess);
            if (isSuccess) {
                startEnhancedSecurityService();
            } else {
                invokeStartPromiseWithResult(VpnTunnelService.ErrorCode.VPN_PERMISSION_NOT_GRANTED);
            }
        }
    }

    /**
     * Registers on the application context and adds the package name as a category to the filter
     * of the four actions handled by the receiver.
     */
    private void initializeIfNeeded() {
        if (mInitialized) {
            return;
        }
        Context context = getReactApplicationContext();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("onStatusChange");
        intentFilter.addAction("onServiceStart");
        intentFilter.addAction("onServiceStop");
        intentFilter.addAction("onIsActiveRequest");
        intentFilter.addCategory(context.getPackageName());
        // The overload that takes flags exists from API 26; with RECEIVER_NOT_EXPORTED, broadcasts
        // from other apps do not reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(vpnTunnelBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(vpnTunnelBroadcastReceiver, intentFilter);
        }

        mInitialized = true;
    }

    /**
     * Needs configToSetup set by start; it sends the config as a JSON string in the "config"
     * extra, and the "onServiceStart" broadcast later resolves the start promise.
     */
    private void startEnhancedSecurityService() {

        // Start fails when there is no current activity, even though permission is already held.
        if (getCurrentActivity() == null) {
            addLog("Start: no current activity");
            invokeStartPromiseWithResult(VpnTunnelService.ErrorCode.VPN_START_FAILURE);
            return;
        }

        Context context = getReactApplicationContext();

        Intent intent = new Intent(context, VpnTunnelService.class);
        intent.setAction("start");
        // send json as string
        intent.putExtra("config", configToSetup.toString());

        context.startService(intent);
    }

    /**
     * Converts the status through updateStatusFromTunnelStatus before emitting it; for example,
     * CONNECTED is sent as status 3 together with the tunnel id.
     */
    private void sendEvent(String tunnelId, VpnTunnelService.TunnelStatus newStatus) {
        WritableMap eventParams = Arguments.createMap();
        int statusCode = VpnTunnelHelpers.updateStatusFromTunnelStatus(newStatus);

        eventParams.putInt("status", statusCode);
        eventParams.putString("tunnelId", tunnelId);
        Log.d("OutlineVPNModule", "will send event" + tunnelId + newStatus);
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onVPNStatusUpdate", eventParams);
    }

    /**
     * The null check turns repeat calls into no-ops, so only the first result for a pending start
     * is delivered.
     */
    private void invokeStartPromiseWithResult(VpnTunnelService.ErrorCode errorCode) {
        if (startPromise != null) {
            startPromise.resolve(errorCode.value);
            startPromise = null;
            addLog("invokeStartPromiseWithResult: " + errorCode.value);
        }
    }

    private void invokeStopPromiseWithSuccessResult(boolean success) {
        if (stopPromise != null) {
            stopPromise.resolve(success);
            stopPromise = null;
            addLog("invokeStopPromiseWithResult: " + success);

            // Reports tunnel id "0" as disconnected when the pending stop succeeded.
            if (success) {
                sendEvent("0", VpnTunnelService.TunnelStatus.DISCONNECTED);
            }
        }
    }

    /**
     * Resolves the pending isActive promise with the broadcast value and clears it.
     */
    private void invokeIsActivePromiseWithResult(boolean isActive) {
        if (isActivePromise != null) {
            isActivePromise.resolve(isActive);
            isActivePromise = null;
            addLog("invokeIsActivePromiseWithResult: " + isActive);
        }
    }

    private void addLog(String logMessage) {
        Log.d("OutlineVPNModule", logMessage);
    }

    /**
     * Dispatches on the intent action; an action that matches none of the four is ignored.
     */
    public class VpnTunnelBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            addLog("VpnTunnelBroadcastReceiver got intent with action: " + intent.getAction());
            if ("onStatusChange".equals(intent.getAction())) {
                handleStatusUpdateIntent(intent);
            } else if ("onServiceStart".equals(intent.getAction())) {
                handleServiceStartIntent(intent);
            } else if ("onServiceStop".equals(intent.getAction())) {
                handleServiceStopIntent(intent);
            } else if ("onIsActiveRequest".equals(intent.getAction())) {
                handleIsActiveCheckRequestIntent(intent);
            }
        }

        /**
         * A missing payload defaults to the value of INVALID, so it maps to INVALID; an update
         * without a tunnel id is logged and not emitted.
         */
        private void handleStatusUpdateIntent(Intent intent) {
            String tunnelId = intent.getStringExtra(VpnTunnelService.MessageData.TUNNEL_ID.value);
            int statusRawValue = intent.getIntExtra(VpnTunnelService.MessageData.PAYLOAD.value, VpnTunnelService.TunnelStatus.INVALID.value);
            VpnTunnelService.TunnelStatus newStatus = VpnTunnelHelpers.statusFromValue(statusRawValue);
            if (tunnelId == null) {
                addLog("Tunnel broadcast receiver: notification without tunnel id but the status is -> " + statusRawValue);
                return;
            }
            addLog("Tunnel broadcast receiver: update ->" + tunnelId + ", " + statusRawValue);
            sendEvent(tunnelId, newStatus);
        }

        /**
         * An error code that is absent or unknown resolves the start promise as VPN_START_FAILURE.
         */
        private void handleServiceStartIntent(Intent intent) {
            VpnTunnelService.ErrorCode errorCode = errorCodeFromIntent(intent);
            invokeStartPromiseWithResult(Objects.requireNonNullElse(errorCode, VpnTunnelService.ErrorCode.VPN_START_FAILURE));
        }

        /**
         * Only NO_ERROR counts as success; an unreadable code resolves false, just like any other
         * error code.
         */
        private void handleServiceStopIntent(Intent intent) {
            VpnTunnelService.ErrorCode errorCode = errorCodeFromIntent(intent);

            if (errorCode == null) {
                invokeStopPromiseWithSuccessResult(false);
                return;
            }
            boolean isSuccess = errorCode == VpnTunnelService.ErrorCode.NO_ERROR;
            invokeStopPromiseWithSuccessResult(isSuccess);
        }

        private void handleIsActiveCheckRequestIntent(Intent intent) {
            // A missing extra is read as not active.
            boolean isActive = intent.getBooleanExtra("is_active_value", false);
            invokeIsActivePromiseWithResult(isActive);
        }

        /**
         * If the extra is absent, the default -10 is looked up like any other value; a value that
         * matches no ErrorCode makes the lookup throw, and this returns null.
         */
        private VpnTunnelService.ErrorCode errorCodeFromIntent(Intent intent) {
            int newErrorCodeInt = intent.getIntExtra("error_code", -10);
            VpnTunnelService.ErrorCode errorCode;
            try {
                errorCode = VpnTunnelHelpers.vpnTunnelServiceErrorFromValue(newErrorCodeInt);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                addLog("invalid error code");
                return null;
            }
            return errorCode;
        }
    }
}
