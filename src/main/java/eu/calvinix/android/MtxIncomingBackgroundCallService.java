/*
 * Runs as a foreground service so that a VoIP call can be handed to the Android Telecom framework
 * while the app is in the background. The message handler is created and set up once in onCreate
 * and cleaned up in onDestroy, so it lives exactly as long as the service. Each start command only
 * reports the call whose uuid the intent carries, passing that uuid on in the extras that
 * MtxVoipConnectionService reads back under the same key.
 */
package eu.calvinix.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telecom.TelecomManager;

import eu.melvetra.android.logging_lib.Log;

/**
 * Handles a VoIP call that arrives while the app is in the background: started with the call's
 * uuid, it runs in the foreground and reports the call to Telecom through PhoneAccountHelper's
 * account; its MtxVoipMessageHandling then follows the call until it ends.
 */
public class MtxIncomingBackgroundCallService extends Service {
    private static final String TAG = "MtxIncomingBackgroundCallService";
    private static final String CHANNEL_ID = "voip_calls";
    private static final int NOTIFICATION_ID = 2;

    private MtxVoipMessageHandling messageHandling;

    @Override
    public void onCreate() {
        super.onCreate();
        messageHandling = new MtxVoipMessageHandling(this, getApplicationContext());
        messageHandling.setup();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground is entered before the uuid check, so even a start without a uuid puts up the
        // call notification.
        startForeground(NOTIFICATION_ID, notification());
        // A null intent is treated the same as an intent without the uuid extra and takes the
        // early return.
        String callUUID = intent != null ? intent.getStringExtra(MtxVoipConnectionService.EXTRA_CALL_UUID) : null;
        if (callUUID == null) {
            Log.w(TAG, "started without a call uuid");
            return START_NOT_STICKY;
        }
        Log.d(TAG, "reporting incoming call " + callUUID);
        // The phone account is registered before its handle is used, so Telecom knows the account
        // the call is added on.
        PhoneAccountHelper.INSTANCE.registerPhoneAccount(this);
        Bundle extras = new Bundle();
        extras.putString(MtxVoipConnectionService.EXTRA_CALL_UUID, callUUID);
        // Telecom then asks the ConnectionService behind this account for a Connection;
        // MtxVoipConnectionService reads the uuid back from these extras.
        getSystemService(TelecomManager.class).addNewIncomingCall(PhoneAccountHelper.INSTANCE.getPhoneAccount(this).getAccountHandle(), extras);
        // Not sticky, so the system does not restart the service to report the call again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        messageHandling.cleanup();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    private Notification notification() {
        Notification.Builder builder;
        // Notification channels exist from Android O; older versions use the builder without a
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel on every call is harmless, because the system reuses a channel
            // that already has this id.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(getString(R.string.channel_description));
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setCategory(Notification.CATEGORY_CALL)
                .build();
    }
}
