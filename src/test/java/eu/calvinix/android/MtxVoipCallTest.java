/*
 * Tests the incoming VoIP call path from push to SIP under Robolectric. A push starts the
 * background call service, Telecom's shadow makes the connection, and answering makes the app
 * fetch SIP credentials. Those credentials come from the MMKV token store or from a stub token
 * API, refreshing the stored session when it has expired. The app then sends intents to a
 * PjSipService stub that records them. SIP events arrive as broadcasts carrying the call's UUID
 * and SIP id, and the tests check the connection state, the intents sent and which services are
 * stopped.
 */
package eu.calvinix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import com.carusto.ReactNativePjSip.PjSipService;
import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;

import host.Services;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelecomManager;

import stubs.voipapi.VoipTokenApiServer;

@RunWith(RobolectricTestRunner.class)
public class MtxVoipCallTest {
    /**
     * MMKV key of the persisted app state; the session lives under login.sessionData inside it.
     */
    private static final String STATE_KEY = "eu.calvinix.persisted.state";
    /**
     * Token store key for user 123; "{}" there means no stored credentials.
     */
    private static final String TOKEN_KEY = "TokenStoreKeyPrefix-123";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    private VoipTokenApiServer api;
    private PjSipService pjsip;
    private MMKV kv;

    @Before
    public void setUp() throws Exception {
        // The stub API listens on 443, the port the app's requests are expected to use.
        api = new VoipTokenApiServer(443);
        api.addUser(123, "alice@voip.example", "s3cret");
        MMKV.initialize(app);
        kv = MMKV.defaultMMKV();
        kv.encode(TOKEN_KEY, "{}");
        // A fresh session valid for 3600 s from now, so no refresh is needed unless a test
        // replaces it.
        storeSession(api.newSession(123, System.currentTimeMillis() / 1000, 3600));
        pjsip = services.create(PjSipService.class);
        // Binding to PjSipService in the app yields this stub's binder, so intents the app sends
        // reach the recorded list.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PjSipService.class), pjsip.onBind(null));
    }

    @After
    public void tearDown() {
        services.destroyAll();
        api.close();
    }

    private void storeSession(Map<String, Object> session) {
        kv.encode(STATE_KEY, new Gson().toJson(Map.of("login", Map.of("sessionData", session))));
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Polls for up to 500 × 10 ms, settling the looper and services between checks.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            settle();
            Thread.sleep(10);
        }
        // what the app does once the condition holds
        Thread.sleep(200);
        settle();
    }

    private List<String> pjsipActions() {
        return pjsip.receivedIntents.stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private Intent lastPjsipIntent() {
        return pjsip.receivedIntents.get(pjsip.receivedIntents.size() - 1);
    }

    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Delivers intents queued for services; the looper alone does not run them.
        services.deliver();
    }

    private Connection answer(String callUUID) throws Exception {
        return answer(callUUID, () -> pjsipActions().contains("set_crds"));
    }

    /** A push handler starts the call service; Telecom makes the connection; the user answers. */
    private Connection answer(String callUUID, BooleanSupplier done) throws Exception {
        // Starting the service stands in for the push handler; the UUID ties the Telecom call and
        // SIP events together.
        app.startService(new Intent(app, MtxIncomingBackgroundCallService.class).putExtra("call_uuid", callUUID));
        services.deliver();
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        // Telecom must accept the incoming call before the connection exists and can be answered.
        Connection connection = telecom.allowIncomingCall(telecom.getLastIncomingCall());
        connection.onAnswer();
        waitFor(done);
        return connection;
    }

    private void sipEvent(String action, String callUUID, int callId) throws Exception {
        app.sendBroadcast(new Intent(action).putExtra("data", "{\"xCallId\":\"" + callUUID + "\",\"id\":" + callId + "}"));
        settle();
    }

    @Test
    public void answeredCallStartsSipWithFetchedCredentialsAndGoesActive() throws Exception {
        Connection connection = answer("uuid-answer");
        // Intents with no action are dropped before comparing, leaving start, codec settings and
        // credentials in that order.
        assertEquals(List.of("start", "change_codec_settings", "set_crds"), pjsipActions().stream().filter(a -> a != null).collect(Collectors.toList()));
        assertEquals(List.of("GET /selfcare/v3/users/123/voip/token"), api.requests);
        Intent credentials = lastPjsipIntent();
        // The '@' in the stored account name reaches SIP as '(' in the username.
        assertEquals("alice(voip.example", credentials.getStringExtra("username"));
        assertEquals("s3cret", credentials.getStringExtra("password"));
        // Answering alone leaves the connection ringing; it goes active only once SIP reports the
        // call.
        assertEquals(Connection.STATE_RINGING, connection.getState());

        // The SIP call 5 must be listed under the same UUID before the received event, or the app
        // does not answer it.
        pjsip.epController.currentCalls.add(new PjSipService.Call("uuid-answer", 5));
        sipEvent("com.carusto.call.received", "uuid-answer", 5);
        assertEquals("call_answer", lastPjsipIntent().getAction());
        assertEquals(5, lastPjsipIntent().getIntExtra("call_id", -1));
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
    }

    @Test
    public void storedCredentialsAreUsedWithoutTheApi() throws Exception {
        // Stored credentials are used directly, so the token API is never called.
        kv.encode(TOKEN_KEY, "{\"username\":\"bob@voip.example\",\"password\":\"stored\"}");
        answer("uuid-stored");
        assertEquals("bob(voip.example", lastPjsipIntent().getStringExtra("username"));
        assertTrue(api.requests.isEmpty());
    }

    @Test
    public void expiredSessionIsRefreshedAndStoredBack() throws Exception {
        // Created 7200 s ago with a 3600 s lifetime, so it expired 3600 s ago and must be
        // refreshed first.
        Map<String, Object> old = api.newSession(123, System.currentTimeMillis() / 1000 - 7200, 3600);
        storeSession(old);
        answer("uuid-expired");
        assertEquals(List.of("POST /oauth/token", "GET /selfcare/v3/users/123/voip/token"), api.requests);
        assertEquals("s3cret", lastPjsipIntent().getStringExtra("password"));
        Map<?, ?> stored = (Map<?, ?>) ((Map<?, ?>) new Gson().fromJson(kv.decodeString(STATE_KEY, null), Map.class).get("login")).get("sessionData");
        assertFalse(old.get("refresh_token").equals(stored.get("refresh_token")));
        assertTrue(((Number) stored.get("created_at")).longValue() > ((Number) old.get("created_at")).longValue());
        // No log line may contain the new refresh token.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains((String) stored.get("refresh_token"))));
    }

    @Test
    public void refusedRefreshOrInvalidTokenAnswerSetsNoCredentials() throws Exception {
        List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        // Errors on background threads would otherwise go unseen; they are collected and the
        // platform handler is restored afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        Map<String, Object> expired = new java.util.HashMap<>(api.newSession(123, 1000, 3600));
        // The API refuses the "revoked" refresh token, so the flow stops after the token POST.
        expired.put("refresh_token", "revoked");
        storeSession(expired);
        try {
            answer("uuid-refused", () -> !api.requests.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
        assertEquals(List.of("POST /oauth/token"), api.requests);
        assertFalse(pjsipActions().contains("set_crds"));
        assertEquals(List.of(), uncaught);

        api.requests.clear();
        // The user is re-added with an empty account name, which makes the token answer invalid;
        // no credentials are set from it.
        api.addUser(123, "", "s3cret");
        storeSession(api.newSession(123, System.currentTimeMillis() / 1000, 3600));
        answer("uuid-invalid", () -> !api.requests.isEmpty());
        assertEquals(List.of("GET /selfcare/v3/users/123/voip/token"), api.requests);
        assertFalse(pjsipActions().contains("set_crds"));
    }

    @Test
    public void callControlReachesSipAndEndingStopsTheServices() throws Exception {
        Connection connection = answer("uuid-control");
        pjsip.epController.currentCalls.add(new PjSipService.Call("uuid-control", 7));
        sipEvent("com.carusto.call.received", "uuid-control", 7);

        // Mute false then true sends call_mute; the next state unmutes and routes to the speaker,
        // sending call_unmute then call_use_speaker, each for SIP call 7.
        connection.onCallAudioStateChanged(new CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER));
        connection.onCallAudioStateChanged(new CallAudioState(true, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER));
        settle();
        assertEquals("call_mute", lastPjsipIntent().getAction());
        assertEquals(7, lastPjsipIntent().getIntExtra("call_id", -1));
        connection.onCallAudioStateChanged(new CallAudioState(false, CallAudioState.ROUTE_SPEAKER, CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER));
        settle();
        List<String> actions = pjsipActions();
        assertEquals(List.of("call_unmute", "call_use_speaker"), actions.subList(actions.size() - 2, actions.size()));
        assertEquals(7, lastPjsipIntent().getIntExtra("call_id", -1));

        // Disconnect declines the SIP call and stops PjSipService before the background call
        // service.
        connection.onDisconnect();
        settle();
        assertEquals("call_decline", lastPjsipIntent().getAction());
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertEquals(PjSipService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MtxIncomingBackgroundCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void sipTerminationStopsTheServicesButKeepsSipForReact() throws Exception {
        Connection connection = answer("uuid-ended");
        // With React ready, SIP termination still ends the call but leaves PjSipService running,
        // so only one service stop follows.
        AppStateManager.getInstance().setReactReady(true);
        try {
            sipEvent("com.carusto.call.terminated", "uuid-ended", 9);
        } finally {
            AppStateManager.getInstance().setReactReady(false);
        }
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertEquals(MtxIncomingBackgroundCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void sipCallOfAnotherUuidIsNotAnswered() throws Exception {
        Connection connection = answer("uuid-mine");
        pjsip.epController.currentCalls.add(new PjSipService.Call("uuid-other", 3));
        // An event for another UUID is not answered, and the connection keeps ringing.
        sipEvent("com.carusto.call.received", "uuid-other", 3);
        assertFalse(pjsipActions().contains("call_answer"));
        assertEquals(Connection.STATE_RINGING, connection.getState());
    }
}
