/*
 * Connections live in a static map that is shared between the Telecom-created service instance and
 * the static stopConnection and setState entry points, which other code calls with a call uuid.
 * Telecom calls onCreateIncomingConnection, and the new Connection starts out ringing and is
 * stored. setState then moves it between active, held and ringing, while stopConnection removes
 * it, marks it locally disconnected and destroys it. User actions travel the other way, as local
 * broadcasts tagged with the uuid.
 */
package eu.calvinix.android;

import android.content.Context;
import android.content.Intent;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.melvetra.android.logging_lib.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Telecom's side of a background VoIP call: makes the Connection for each incoming call, keeps it
 * by call uuid, and turns the user's actions on it into the local broadcasts that
 * MtxVoipMessageHandling listens for.
 */
public class MtxVoipConnectionService extends ConnectionService {
    private static final String TAG = "MtxVoipConnectionService";
    public static final String EXTRA_CALL_UUID = "call_uuid";

    /**
     * Static, so the static methods can reach connections that the service instance made; a later
     * connection with the same uuid replaces the earlier entry.
     */
    private static final Map<String, MtxVoipConnection> connections = new ConcurrentHashMap<>();

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        String callUUID = request.getExtras().getString(EXTRA_CALL_UUID);
        Log.d(TAG, "incoming connection for " + callUUID);
        MtxVoipConnection connection = new MtxVoipConnection(getApplicationContext(), callUUID);
        // Only mute is offered to Telecom as a capability; holding is still reachable from the app
        // side through setState.
        connection.setConnectionCapabilities(Connection.CAPABILITY_MUTE);
        // A new incoming connection starts in the ringing state.
        connection.setRinging();
        // ConcurrentHashMap takes no null keys, so a request without the uuid extra makes this put
        // throw.
        connections.put(callUUID, connection);
        return connection;
    }

    /**
     * An unknown uuid, whether it was already stopped or never created, is logged and ignored, so
     * stopping the same call twice does nothing the second time.
     */
    public static void stopConnection(String callUUID) {
        MtxVoipConnection connection = connections.remove(callUUID);
        if (connection == null) {
            Log.w(TAG, "no connection to stop for " + callUUID);
            return;
        }
        // The entry is removed before the connection is disconnected, so a later setState for this
        // uuid finds nothing.
        connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        connection.destroy();
    }

    /**
     * state takes Connection.STATE_* values; only active, holding and ringing are mapped, and any
     * other value, such as STATE_DISCONNECTED, is logged and ignored.
     */
    public static void setState(String callUUID, int state) {
        MtxVoipConnection connection = connections.get(callUUID);
        if (connection == null) {
            Log.w(TAG, "no connection to set state " + state + " for " + callUUID);
            return;
        }
        switch (state) {
            case Connection.STATE_ACTIVE:
                connection.setActive();
                break;
            case Connection.STATE_HOLDING:
                connection.setOnHold();
                break;
            case Connection.STATE_RINGING:
                connection.setRinging();
                break;
            default:
                Log.w(TAG, "unhandled connection state " + state);
        }
    }

    private static class MtxVoipConnection extends Connection {
        private final Context context;
        private final String callUUID;
        /**
         * Null until the first audio callback; it holds the previous state so that only changes
         * are reported.
         */
        private CallAudioState lastAudioState;

        MtxVoipConnection(Context context, String callUUID) {
            this.context = context;
            this.callUUID = callUUID;
        }

        /**
         * Every broadcast carries the call uuid so the listener can tell which call it concerns;
         * LocalBroadcastManager keeps delivery inside the app process.
         */
        private void send(Intent intent) {
            intent.putExtra(EXTRA_CALL_UUID, callUUID);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void onAnswer() {
            send(new Intent("MTX_BACKGROUND_VOIP_ACTION_ANSWER_CALL"));
        }

        @Override
        public void onReject() {
            // Reject and disconnect send the same end-call action, so the listener cannot tell
            // them apart.
            send(new Intent("MTX_BACKGROUND_VOIP_ACTION_END_CALL"));
        }

        @Override
        public void onDisconnect() {
            send(new Intent("MTX_BACKGROUND_VOIP_ACTION_END_CALL"));
        }

        @Override
        public void onCallAudioStateChanged(CallAudioState state) {
            // The first state is where the call starts; only later changes are the user's.
            if (lastAudioState != null && lastAudioState.isMuted() != state.isMuted()) {
                send(new Intent(state.isMuted() ? "MTX_BACKGROUND_VOIP_ACTION_MUTE_CALL" : "MTX_BACKGROUND_ACTION_UNMUTE_CALL"));
            }
            // Only speaker and earpiece produce a broadcast: going from earpiece to Bluetooth
            // sends nothing, while a later change from Bluetooth to speaker sends SPEAKER.
            if (lastAudioState != null && lastAudioState.getRoute() != state.getRoute()) {
                if (state.getRoute() == CallAudioState.ROUTE_SPEAKER) {
                    send(new Intent("MTX_BACKGROUND_ACTION_DID_CHANGE_AUDIO_ROUTE").putExtra("output", "SPEAKER"));
                } else if (state.getRoute() == CallAudioState.ROUTE_EARPIECE) {
                    send(new Intent("MTX_BACKGROUND_ACTION_DID_CHANGE_AUDIO_ROUTE").putExtra("output", "EARPIECE"));
                }
            }
            // Stored after both comparisons, so the next callback is compared against this state.
            lastAudioState = state;
        }
    }
}
