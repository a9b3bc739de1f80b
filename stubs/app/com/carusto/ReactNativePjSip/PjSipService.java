// Stand-in for react-native-pjsip's PjSipService, the SIP stack (npm only, on the native pjsua2
// library that cannot be had here). It takes the intents it is sent and keeps them for the host
// to read, binds locally, and keeps the calls the host puts in epController.currentCalls.
package com.carusto.ReactNativePjSip;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PjSipService extends Service {
    public final EndpointController epController = new EndpointController();
    public final List<Intent> receivedIntents = new CopyOnWriteArrayList<>();
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public PjSipService getService() {
            return PjSipService.this;
        }
    }

    public static class EndpointController {
        public final List<Call> currentCalls = new CopyOnWriteArrayList<>();
    }

    public static class Call {
        public final String xCallId;
        public final Integer id;

        public Call(String xCallId, Integer id) {
            this.xCallId = xCallId;
            this.id = id;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            receivedIntents.add(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
