/*
 * Handles call actions that arrive while the app runs in the background, and forwards them as
 * intents to PjSipService. Answer, decline, mute and audio-route actions come in as local
 * broadcasts. Answer and decline are stored as a single pending request, and that request is
 * resolved against the SIP call with the same call UUID as soon as the call shows up. That can
 * happen in the bound service's current calls or in a later call-received broadcast from PjSip.
 * Answering also starts the SIP stack and registers it with credentials read from MMKV, or fetched
 * over HTTPS after refreshing an expired session. setup must run before cleanup, because cleanup
 * unregisters both receivers unconditionally.
 */
package eu.calvinix.android

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.telecom.Connection
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.carusto.ReactNativePjSip.PjSipService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import eu.melvetra.android.logging_lib.Log
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.engine.android.AndroidEngineConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.URLProtocol
import io.ktor.http.contentType
import io.ktor.serialization.gson.gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Works on two contexts. All receivers, service starts and binding use context, while appContext
 * is stored but not read in this class.
 */
class MtxVoipMessageHandling(val context: Context, val appContext: Context) {
    /**
     * Public because the nested closure class logs with the owning instance's tag.
     */
    val TAG = "MtxVoipMessageHandling"

    /**
     * Set only by pjSipServiceConnection. It stays null until binding completes, so call lookups
     * return nothing before then.
     */
    private var pjSipService: PjSipService? = null

    /**
     * Guards unbindService in cleanup, since unbinding a connection that was never bound throws.
     */
    private var isBound = false
    /**
     * Registers the local call-action receiver and the PjSip event receiver. Both must be
     * registered before any call action can be handled.
     */
    fun setup() {
        registerConnectionEventsListener()
        registerPjSipEventsListener()

    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so this must follow setup.
     */
    fun cleanup() {
        Log.d(TAG, "cleanup")
        LocalBroadcastManager.getInstance(context).unregisterReceiver(callEventReceiver)
        context.unregisterReceiver(pjSipEventsListener)
        if (isBound) {
            context.unbindService(pjSipServiceConnection)
            isBound = false
        }
    }
    private fun registerConnectionEventsListener() {

        // LocalBroadcastManager delivers only in-process broadcasts, so only this app's own code
        // can send these actions.
        LocalBroadcastManager.getInstance(context).registerReceiver(callEventReceiver, IntentFilter().apply {
            addAction("MTX_BACKGROUND_VOIP_ACTION_ANSWER_CALL")
            addAction("MTX_BACKGROUND_VOIP_ACTION_END_CALL")
            addAction("MTX_BACKGROUND_VOIP_ACTION_MUTE_CALL")
            addAction("MTX_BACKGROUND_ACTION_UNMUTE_CALL")
            addAction("MTX_BACKGROUND_ACTION_DID_CHANGE_AUDIO_ROUTE")
        })
    }

    private fun registerPjSipEventsListener() {
        val intentFilter = IntentFilter().apply {
            addAction("com.carusto.account.started")
            addAction("com.carusto.call.received")
            addAction("com.carusto.call.terminated")
            addAction("com.carusto.call.changed")
        }
        // The RECEIVER_NOT_EXPORTED flag exists only from API 33. Older releases fall back to the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(pjSipEventsListener, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(pjSipEventsListener, intentFilter)
        }
    }

    private val pjSipServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // The cast assumes the service returns its in-process LocalBinder. Any other binder
            // would throw ClassCastException here.
            val binder = service as PjSipService.LocalBinder
            pjSipService = binder.getService()
            isBound = true
            Log.d(TAG, "PjSipService is bounded")

        }

        // Called when the service process dies. Clearing the reference makes callIdForXCallUUID
        // and the pending-request check return early.
        override fun onServiceDisconnected(arg0: ComponentName?) {
            pjSipService = null
            isBound = false
        }
    }
    private val callEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val action = intent.action ?: return
            // A missing call_uuid becomes an empty string, so the handlers below always receive a
            // non-null UUID.
            val xCallUUID = intent.getStringExtra("call_uuid") ?: ""
            Log.d(TAG, "received event: $action with uuid: $xCallUUID")
            when (action) {
                "MTX_BACKGROUND_VOIP_ACTION_ANSWER_CALL" -> {
                    // The request is stored before the stack starts. Its setter checks current
                    // calls at once, which usually finds nothing yet, and the request then waits
                    // for the call-received broadcast from PjSip.
                    createCallPendingRequest(xCallUUID, PendingCallRequest.Action.ANSWER)
                    launchPjSipStack()
                }
                "MTX_BACKGROUND_VOIP_ACTION_END_CALL" -> {
                    // Decline does not start the stack. It is resolved only if the stack is
                    // already running or a matching call later arrives.
                    createCallPendingRequest(xCallUUID, PendingCallRequest.Action.DECLINE)
                }
                "MTX_BACKGROUND_VOIP_ACTION_MUTE_CALL" -> {
                    handleToggleMuteAction(xCallUUID, true)
                }
                "MTX_BACKGROUND_ACTION_UNMUTE_CALL" -> {
                    handleToggleMuteAction(xCallUUID, false)
                }
                "MTX_BACKGROUND_ACTION_DID_CHANGE_AUDIO_ROUTE" -> {
                    handleAudioRouteChange(xCallUUID, intent.extras)
                }
            }
        }
    }
    private val pjSipEventsListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            Log.d(TAG, "got pjsip event: $action ${intent?.extras}")
            // The data extra is a JSON string describing the call. Each handler parses it again
            // with jsonToMap.
            val data = intent?.getStringExtra("data")
            if (data != null) {
                Log.d(TAG, "data for event: $data")
            }

            // A null intent ends processing here. The logging above already used safe calls to
            // handle it.
            when(intent?.action ?: return) {

                "com.carusto.account.started" -> {
                    Log.d(TAG, "got started event from pjsip")
                }
                "com.carusto.call.received" -> {
                    Log.d(TAG, "got call event from pjsip")
                    handleCallReceiveEvent(intent)
                }

                "com.carusto.call.terminated" -> {
                    Log.d(TAG, "got call terminated from pjsip")
                    handleCallTerminated(intent)
                }

                "com.carusto.call.changed" -> {
                    Log.d(TAG, "call change event")
                    handleCallChangeEvent(intent)
                }

            }
        }
    }

    /**
     * Translates the route name in the output extra into a PjSipService action. A route other than
     * SPEAKER or EARPIECE yields null, and nothing is sent.
     */
    private fun handleAudioRouteChange(xCallUUID: String, extras: Bundle?) {
        val audioRoute = extras?.getString("output")
        val action = when (audioRoute) {
            "SPEAKER" -> "call_use_speaker"
            "EARPIECE" -> "call_use_earpiece"
            else -> null
        }
        Log.d(TAG, "action: $action")
        action?.let {
            Log.d(TAG, "will send intent with action: $action")
            val intent = Intent(context, PjSipService::class.java).apply {
                this.action = action
            }
            // The intent is still sent when no call matches; it just carries no call_id extra.
            callIdForXCallUUID(xCallUUID)?.let {
                intent.putExtra("call_id", it)
            }
            context.startService(intent)
        }
    }

    /**
     * Unlike audio routing, nothing is sent when the UUID has no matching call in the bound
     * service.
     */
    private fun handleToggleMuteAction(xCallUUID: String, mute: Boolean) {
        val callId = callIdForXCallUUID(xCallUUID)
        if (callId != null) {
            Log.d(TAG, "got call id: $callId for $xCallUUID -> will mute")
            val intent = Intent(context, PjSipService::class.java).apply {
                action = if (mute) "call_mute" else "call_unmute"
                putExtra("call_id", callId)
            }
            Log.d(TAG, "will sent ${intent.action} intent for $callId")
            context.startService(intent)
        }
    }

    private fun callIdForXCallUUID(xCallUUID: String): Int? {
        // Returns null if the service is not bound, its controller or call list is null, or no
        // call carries this UUID.
        return pjSipService?.epController?.currentCalls?.find { it.xCallId == xCallUUID }?.id
    }
    /**
     * Gson turns every JSON number in an untyped map into a Double. That is why callers convert
     * values with Int, Double and String branches.
     */
    fun jsonToMap(jsonString: String): Map<String, Any> {
        // Type definition for the map (TypeToken for generic type)
        val typeToken = JsonToMapTypeToken().type

        // Deserialize the JSON string to a Map<String, Any>
        return Gson().fromJson(jsonString, typeToken)
    }
    fun mapToJson(map: Map<String, Any?>): String {
        val gson = Gson()
        return gson.toJson(map)
    }

    /**
     * Reads the call state and call UUID from the change event. The state is normalised like other
     * numbers: a JSON state of 5 arrives as 5.0 and becomes 5, a string is parsed, and anything
     * else gives null.
     */
    private fun handleCallChangeEvent(intent: Intent?) {
        val callData = intent?.getStringExtra("data") ?: run {
            Log.d(TAG, "No call data in intent")
            return
        }

        val call = jsonToMap(callData)

        Log.v(TAG, "Will try to handle call change event: $call")

        val callState = when (val state = call["state"]) {
            is Int -> state
            is Double -> state.toInt()
            is String -> state.toIntOrNull()
            else -> null
        }

        val xCallUUID = call["xCallId"] as? String

    // TODO: is this necessary?
    if(xCallUUID == null || xCallUUID.isNullOrEmpty()) {
            Log.d(TAG, "x call uuid is null or empty")
        }
    }

// TODO: handle outgoing, late forked etc...
    private fun handleCallReceiveEvent(intent: Intent?) {
        // Missing data aborts the handler, so a call-received event without JSON is ignored.
        val callData = intent?.getStringExtra("data") ?: run {
            Log.d(TAG, "No call data in intent")
            return
        }

        val call = jsonToMap(callData)

        Log.v(TAG, "Will try to handle call receive event: $call")

        val xCallUUID = call["xCallId"] as? String
        // A JSON id of 3 arrives as the Double 3.0 and becomes 3. The string "3" also becomes 3,
        // and "abc" gives null.
        val callId = when (val rawCallId = call["id"]) {
            is Int -> rawCallId
            is Double -> rawCallId.toInt()
            is String -> rawCallId.toIntOrNull()
            else -> null
        }

        // Both identifiers are needed. The UUID matches the pending request, and the numeric id
        // addresses the call in PjSipService.
        if (xCallUUID == null || callId == null) {
            Log.w(TAG, "Attempt to handle call receive event but there's no x call uuid or call id: $call")
            return
        }

        // Without a pending request the user has not answered or declined yet, so the incoming
        // call is left untouched.
        val pendingCallRequest = this.pendingCallRequest ?: run {
            Log.w(TAG, "Attempt to handle call receive event but there's no pending call request")
            return
        }

        handleCallAction(callId, xCallUUID, pendingCallRequest)
    }
    /**
     * Tears down services for the call named in the termination event, even when the event has no
     * UUID.
     */
    private fun handleCallTerminated(intent: Intent?) {
        val callData = intent?.getStringExtra("data") ?: run {
            Log.d(TAG, "No call data in intent")
            return
        }
        val call = jsonToMap(callData)
        Log.d(TAG, "Will try to handle call termination event: $call")
        return stopServices(call["xCallId"] as? String)
    }

    /**
     * With a null UUID only the connection step is skipped. Both service stops still happen.
     */
    private fun stopServices(xCallUUID: String?) {
        if(xCallUUID != null) {
            Log.d(TAG, "will try to stop connection for $xCallUUID")
            MtxVoipConnectionService.stopConnection(xCallUUID)
        }
        Log.d(TAG, "will try to stop pjsip")
        // PjSipService is stopped only while React is not ready, so a running foreground app keeps
        // its SIP stack.
        if(!AppStateManager.getInstance().isReactReady()) {
            val intent = Intent(context, PjSipService::class.java)
            context.stopService(intent)
        }
        Log.d(TAG, "will try to stop incoming background call service")
        val intent = Intent(context, MtxIncomingBackgroundCallService::class.java)
        context.stopService(intent)
    }

    /**
     * Clears the pending request before checking anything, so even a mismatched request is
     * consumed. Assigning null does not trigger the setter's check, so this never re-enters
     * checkIfCallToResolveExistsAndResolveItIfNeeded.
     */
    private fun handleCallAction(callId: Int, xCallUUID: String, callActionRequest: PendingCallRequest) {
        pendingCallRequest = null

        if (xCallUUID != callActionRequest.xCallUUID) {
            Log.w(TAG, "Call's uuid does not match pending x call uuid to resolve. Are we supporting multiple calls? SIP call id: $xCallUUID and callkit call id: ${callActionRequest.xCallUUID}")
            return
        }

        val intent = Intent(context, PjSipService::class.java).apply {
            putExtra("call_id", callId)
        }

        when (callActionRequest.action) {
            PendingCallRequest.Action.ANSWER -> {
                intent.action = "call_answer"
                Log.d(TAG, "sending asnwer intent for call with: $xCallUUID $callId")
                Log.d(TAG, "will try to set current call to active")
                // Marks the matching telecom connection active when the answer is sent.
                MtxVoipConnectionService.setState(xCallUUID, Connection.STATE_ACTIVE)
            }
            PendingCallRequest.Action.DECLINE -> {
                intent.action = "call_decline"
                Log.d(TAG, "sending decline intent for call with: $xCallUUID $callId")
            }
        }
        Log.d(TAG, "sending answer intent to pjsip service")

        context.startService(intent)
        // Only a decline tears the services down. An answered call keeps PjSip and the background
        // service running.
        if(callActionRequest.action == PendingCallRequest.Action.DECLINE) {
            stopServices(xCallUUID)
        }
    }

    /**
     * Starts the stack in order: it starts PjSipService in the foreground with user-agent and
     * network settings, then binds so current calls can be looked up. It then sends a fixed codec
     * map keyed by codec name and finally loads credentials to register.
     */
    private fun launchPjSipStack() {
        Log.d(TAG, "handle call answered")
        val serviceIntent =  Intent(context, PjSipService::class.java).apply {
            action = "start"
            putExtra("service", hashMapOf(
                "ua" to "voipapp_b2c_2.21.0.4246036",
                "network" to hashMapOf("useWifi" to true, "useOtherNetworks" to true),
            ))
            putExtra("foreground", true)
        }
        Log.d(TAG, "starting pjsip service from background call service")
        context.startService(serviceIntent)

        Log.d(TAG, "about to bind pjsip service")
        val intent = Intent(context, PjSipService::class.java)
        // Binding completes asynchronously through onServiceConnected, so pjSipService may still
        // be null right after this call.
        context.bindService(intent, pjSipServiceConnection, Context.BIND_AUTO_CREATE)

        val intentCodecSettings = Intent(context, PjSipService::class.java).apply {
            action = "change_codec_settings"
            putExtra("iLBC/8000/1", 97);
            putExtra("opus/48000/2", 116);
            putExtra("PCMA/8000/1", 8);
            putExtra("PCMU/8000/1", 0);
            putExtra("G722/16000/1", 0);
            putExtra("GSM/8000/1", 0);
            putExtra("speex/16000/1", 0);
            putExtra("speex/32000/1", 0);
            putExtra("speex/8000/1", 0);
            putExtra("G729/8000/1", 0);
            putExtra("AMR/8000/1", 0);
            putExtra("AMR-WB/16000/1", 0);
        }
        context.startService(intentCodecSettings)


        // Registration happens last, once the start and codec intents are already queued to the
        // service.
        getUserData()
    }

    /**
     * Sends the account details to PjSipService. The username has every '@' replaced with '('
     * before sending.
     */
    private fun setCreds(voipToken: VoipToken) {

        val (username, password) = voipToken
        val serviceIntent =  Intent(context, PjSipService::class.java).apply {
            action = "set_crds"
            putExtra("name", "test name")
            putExtra("username", username.replace("@", "("))  //TODO: Is it really needed?
            putExtra("password", password)
            putExtra("domain", "203.0.113.10:7192")
            putExtra("contactUriParams", ";app-id=com.example.voipapp;pn-platform=android")
            putExtra("regContactParams", "")
            putExtra("transport", "UDP")
        }
        Log.d(TAG, "sending set creds intent to pjsip service from background call service")
        context.startService(serviceIntent)
    }

    /**
     * The destructuring in setCreds depends on username being first and password second.
     */
    data class VoipToken(val username: String, val password: String)

    /**
     * The shared conversion for Gson-parsed numbers: 7.9 becomes 7, "12" becomes 12, and "12.5" or
     * a map gives null.
     */
    private fun getIntFromAny(value: Any?): Int? {
        return when (value) {
            is Int -> value
            is Double -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }
    }

    /**
     * Both values are in seconds. For example, created_at 1000 and expires_in 3600 expire at 4600,
     * so at a current time of 5000 the session counts as expired.
     */
    private fun isSessionExpired(sessionData: Map<String, Any>?): Boolean {
        val createdAt = getIntFromAny(sessionData?.get("created_at"))
        val expiresIn = getIntFromAny(sessionData?.get("expires_in"))

        Log.d(TAG, "is session expired? $createdAt ${expiresIn}")

        // A null map or a missing field counts as expired. This also makes a failed refresh read
        // as expired.
        if (createdAt == null || expiresIn == null) {
            Log.d(TAG, "is session expired? one of the values is missing")
            return true
        }

        val sessionExpiresDate = createdAt + expiresIn
        // Converts milliseconds to seconds to match created_at.
        val now = System.currentTimeMillis() / 1000

        Log.d(TAG, "current: $now, expiratino: $sessionExpiresDate, diff: ${now - sessionExpiresDate}")
        // Comparing as Long keeps a large current time in seconds from being compared against a
        // narrower value.
        return now.toLong() > sessionExpiresDate.toLong()
    }

    /**
     * Reads the persisted app state JSON from MMKV, then finds login.sessionData.user_id. From
     * that it builds the key of the stored VoIP token. For example, user_id 42.0 or "42" gives the
     * key TokenStoreKeyPrefix-42. A missing id becomes the text null inside the key.
     */
    private fun getUserData() {
        // MMKV must be initialised with a context before defaultMMKV can be used.
        MMKV.initialize(context)
        val kv = MMKV.defaultMMKV()
        val state = kv.decodeString("eu.calvinix.persisted.state", "{}")
        val persistedState = jsonToMap(state ?: "{}")
       Log.d(TAG, "json map keys: ${persistedState.keys.toString().take(600)}")
        // Nested JSON objects come back from Gson as maps, so these casts yield null when a level
        // is missing or has another shape.
        val loginData = persistedState["login"] as? Map<String, Any>
        val sessionData =  loginData?.get("sessionData") as? Map<String, Any>
        Log.d(TAG, "session data keys: ${sessionData?.keys}")
        val rawUserId = sessionData?.get("user_id")
        val userId = when (val value = sessionData?.get("user_id")) {
            is Int -> value
            is Double -> value.toInt()
            is String -> value.toDoubleOrNull()?.toInt()
            else -> null
        }
        Log.d(TAG, "user id: $userId, $rawUserId")
        val tokenKey = "TokenStoreKeyPrefix-$userId"
        Log.d(TAG, "token key: $tokenKey")
        val jsonVoipTokenString = kv.decodeString(tokenKey, "{}")
        Log.d(TAG, "json voip token string length: ${jsonVoipTokenString?.length}")
        val voipTokenData = jsonToMap(jsonVoipTokenString ?: "{}")
        Log.d(TAG, "voip token data keys: ${voipTokenData.keys}")
        val tokenName = voipTokenData["username"] as? String
        val tokenPassword = voipTokenData["password"] as? String

        // Stores a refreshed session back into the persisted state
        val onNewSession = GetUserDataOnNewSessionClosure(persistedState, this, kv)


        // Stored credentials are sent straight away on the calling thread. Otherwise the token is
        // fetched on an IO coroutine, and any exception, such as a timeout or a non-2xx status, is
        // logged and leaves the stack unregistered.
        if(tokenName.isNullOrEmpty() || tokenPassword.isNullOrEmpty()) {
            Log.d(TAG, "no username $tokenName or password -> will fetch voip token")
            CoroutineScope(Dispatchers.IO).launch {
                val voipToken = try {
                    getVoipToken(sessionData, onNewSession)
                } catch (e: Exception) {
                    Log.d(TAG, "failed to fetch voip token: $e")
                    null
                }
                if(voipToken != null) {
                    setCreds(voipToken)
                } else {
                    Log.d(TAG, "no voip token data")
                }
            }
        } else {
            Log.d(TAG, "got voip token data from mmkv, name: $tokenName -> will try to reg in sip")
            setCreds(VoipToken(tokenName, tokenPassword))
        }
    }


    /**
     * expectSuccess makes any non-2xx response throw. Requests time out after 3000 ms, and Gson
     * content negotiation is installed through ClientClosure.
     */
    private val client = HttpClient(Android) {
        // Calls ClientClosure.invoke with this builder, which installs the Gson converter.
        ClientClosure(this)
        expectSuccess = true
        defaultRequest {
            url {
                protocol = URLProtocol.HTTPS
            }
        }
        install(HttpTimeout) { requestTimeoutMillis = 3000 }
    }
    // TODO: fix req interface etc
    private suspend fun getVoipToken(sessionData: Map<String, Any>?, refreshSessionHandler: (Map<String, Any>) -> Unit): VoipToken? {
        // Delegates the session check, the refresh and the HTTP call to fetchVoipToken, then
        // validates the result.
        val response = fetchVoipToken(sessionData, refreshSessionHandler)
        if(response == null) {
            Log.d(TAG, "failed to fetch voip token")
            return null
        }
        val name = response["username"] as? String
        // The token may come back as a number. A Double like 1234.0 becomes "1234".
        val password = when (val value = response["token"]) {
            is String -> value
            is Int -> value.toString()
            is Double -> value.toInt().toString()
            else -> null
        }
        Log.d(TAG, "fetched voip token data keys: ${response.keys}")
        // An empty name or password is treated like a failed fetch, so setCreds is never called
        // with blanks.
        if(name == null || name.isNullOrEmpty() || password == null || password.isNullOrEmpty()) {
            Log.d(TAG, "fetched voip token data is invalid: $name")
            return null
        }
        return VoipToken(name, password)
    }

    /**
     * If the session is expired, it refreshes the session, passes the new one to the handler for
     * persisting, and calls itself once more. The new session just passed the expiry check, so the
     * second call goes straight to the token request.
     */
    suspend fun fetchVoipToken(sessionData: Map<String, Any>?, refreshSessionHandler: (Map<String, Any>) -> Unit): Map<String, Any>? {

       if(isSessionExpired(sessionData)) {

           Log.d(TAG, "session is expired -> will try refresh it")
           val refreshedSession = refreshSession(sessionData)
           Log.d(TAG, "fetch new session keys: ${refreshedSession?.keys}")
           // A null refresh result also lands here, because isSessionExpired treats a null map as
           // expired.
           if(isSessionExpired(refreshedSession) == true) {
               Log.d(TAG, "failed to refresh session")
               return null
           }
           // Persists the refreshed session through the handler before it is used.
           refreshedSession?.let { refreshSessionHandler(it) }
           return fetchVoipToken(refreshedSession, refreshSessionHandler)
       }

        // user_id goes into the request path and access_token into the bearer header, so both must
        // be present.
        val userId = getIntFromAny(sessionData?.get("user_id"))
        val accessToken = sessionData?.get("access_token") as? String
        // TODO: check if valid session

        if(userId == null || accessToken == null) {
            Log.d(TAG, "failed to fetch voip token -> invalid session")
            return null
        }

        Log.d(TAG, "will actually fetch voip token")

        val route = "/selfcare/v3/users/$userId/voip/token"
        val url = "https://api.voip-provider.example$route"
        Log.d(TAG, "url: $url")

        // Headers come in two groups: cache and host are set here, and the authorization and
        // user-agent headers are added by FetchVoipTokenHeadersClosure.
        val response = client.get(url) {
            headers {
                append(HttpHeaders.CacheControl, "no-cache")
                append(HttpHeaders.Host, "api.voip-provider.example")
                FetchVoipTokenHeadersClosure(accessToken)(this)
            }
        }
        // Gson deserialises the response body. Numbers in the returned map arrive as Doubles.
        return response.body<Map<String, Any>>()
    }

    /**
     * Posts a refresh_token grant as JSON and returns the response map as the new session. That
     * map needs created_at and expires_in to pass the expiry check in fetchVoipToken.
     */
    suspend fun refreshSession(sessionData: Map<String, Any>?): Map<String, Any>? {
        val refreshToken = sessionData?.get("refresh_token") as? String
        // TODO: check if session is valid
        if(refreshToken.isNullOrEmpty()) {
            Log.d(TAG, "attempt to refresh session with no refresh token")
            return null
        }
        Log.d(TAG, "will refresh session with refresh token")
        val response: Map<String, Any> = client.post("https://api.voip-provider.example/oauth/token") {
            headers {
                append(HttpHeaders.CacheControl, "no-cache")
                append(HttpHeaders.Host, "api.voip-provider.example")
                // This request sends only a user-agent header and no bearer token; the refresh
                // token travels in the body.
                RefreshSessionHeadersClosure(this)
            }
            contentType(ContentType.Application.Json)
            setBody(mapOf(
                "grant_type" to "refresh_token",
                "refresh_token" to refreshToken
            ))
        }.body()

       return response
    }

    /**
     * Only one request is held at a time, so a newer action replaces an unresolved older one.
     * Assigning a non-null value immediately tries to resolve it against calls already known to
     * the service.
     */
    private var pendingCallRequest: PendingCallRequest? = null
        set(value) {
            field = value
            if (value != null) {
                checkIfCallToResolveExistsAndResolveItIfNeeded()
            }
        }

    data class PendingCallRequest(val xCallUUID: String, val action: Action) {
        enum class Action {
            ANSWER,
            DECLINE,
        }
    }

    /**
     * Assigning through the property runs the setter's resolution check.
     */
    private fun createCallPendingRequest(xCallUUID: String, action: PendingCallRequest.Action) {
        Log.v(TAG, "Will create pending call request for $action for uuid: $xCallUUID")
        pendingCallRequest = PendingCallRequest(xCallUUID, action)
    }

    /**
     * Resolves the pending request against the bound service's current calls. Each call whose UUID
     * matches is passed to handleCallAction, using the local copy of the request taken at the
     * start.
     */
    private fun checkIfCallToResolveExistsAndResolveItIfNeeded() {
        Log.v(TAG, "Attempt to check if there's a call to resolve...")

        val pendingCallRequest = this.pendingCallRequest ?: run {
            Log.w(TAG, "Attempt to check if there's a call to resolve but no pending request was found. This method was probably called by mistake")
            return
        }

        // Before binding completes, pjSipService is null, so the request stays pending until a
        // call-received broadcast arrives.
        val currentCalls = pjSipService?.epController?.currentCalls ?: run {
            Log.v(TAG, "Attempt to check if there's a call to resolve but there are no active calls")
            return
        }

        Log.v(TAG, "Iterating over the calls")
        for (call in currentCalls) {
            Log.v(TAG, "Iterating over call: $call")
            // Calls without a UUID or an id cannot be matched or addressed, so they are skipped.
            val xCallUUID = call.xCallId ?: continue
            val callId = call.id ?: continue

            if (xCallUUID != pendingCallRequest.xCallUUID) continue

                Log.v(TAG, "Found matching call")
                handleCallAction(callId, xCallUUID, pendingCallRequest)

        }
    }

    fun handleCallEnded(callUUID: String) {
    }

    /**
     * Used as a function object so the client builder can install Gson content negotiation with a
     * single call.
     */
    private object ClientClosure : (HttpClientConfig<AndroidEngineConfig>) -> Unit {
        override fun invoke(config: HttpClientConfig<AndroidEngineConfig>) {
            config.install(ContentNegotiation) {
                gson()
            }
        }
    }

    /**
     * Adds the bearer access token and a user-agent to the VoIP token request.
     */
    private class FetchVoipTokenHeadersClosure(
        private val accessToken: String
    ) : (HeadersBuilder) -> Unit {
        override fun invoke(headers: HeadersBuilder) {
            headers.apply {
                append("Authorization", "Bearer ${accessToken}")
                append("User-Agent", "mtxc_b2c_2.22.1")
            }
        }
    }

    /**
     * Writes a refreshed session back into the persisted app state in MMKV. It sets
     * login.sessionData, keeps all other top-level keys, and encodes the whole map as JSON.
     */
    private class GetUserDataOnNewSessionClosure(
        private val jsonMap: Map<String, Any?>,
        private val handling: MtxVoipMessageHandling,
        private val mmkv: MMKV
    ): (Map<String, Any?>) -> Unit {
        override fun invoke(session: Map<String, Any?>) {
            // A Gson-parsed login map passes this check and is mutated in place, keeping its other
            // fields. If there is no login map, a new map holding only sessionData is used.
            val loginState = if (jsonMap["login"] is MutableMap<*, *>) {
                jsonMap["login"] as MutableMap<String, Any?>
            } else {
                mutableMapOf<String, Any?>()
            }
            loginState["sessionData"] = session

            // Shallow-copies the top level so login can be replaced without changing the map
            // passed to the constructor.
            val byonStateWithSession = jsonMap.toMutableMap()
            byonStateWithSession["login"] = loginState

            val byonStateWithSessionJson = handling.mapToJson(byonStateWithSession)

            Log.d(handling.TAG, "will update mmkv value for persisted state")
            mmkv.encode(
                "eu.calvinix.persisted.state",
                byonStateWithSessionJson
            )
        }

    }

    /**
     * Subclassing TypeToken records the generic Map type, which Gson needs to deserialise into a
     * map.
     */
    private class JsonToMapTypeToken: TypeToken<Map<String, Any?>>()

    /**
     * Adds only the user-agent header to the session refresh request.
     */
    private object RefreshSessionHeadersClosure : (HeadersBuilder) -> Unit {
        override fun invoke(headers: HeadersBuilder) {
            headers.apply {
                append("User-Agent", "mtxc_b2c_2.22.1")
            }
        }
    }
}
