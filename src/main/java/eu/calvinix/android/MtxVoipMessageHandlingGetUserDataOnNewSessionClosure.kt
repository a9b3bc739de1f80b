package eu.calvinix.android

import com.tencent.mmkv.MMKV
import eu.melvetra.android.logging_lib.Log

class MtxVoipMessageHandlingGetUserDataOnNewSessionClosure(
    private val jsonMap: Map<String, Any?>,
    private val handling: MtxVoipMessageHandling,
    private val mmkv: MMKV
): (Map<String, Any?>) -> Unit {
    /**
     * Stores the new session under "login.sessionData" and writes the whole state back to MMKV as
     * JSON.
     */
    override fun invoke(session: Map<String, Any?>) {
        // A missing or non-map "login" entry starts a fresh map, so the session is still
        // persisted.
        val loginState = if (jsonMap["login"] is MutableMap<*, *>) {
            jsonMap["login"] as MutableMap<String, Any?>
        } else {
            mutableMapOf<String, Any?>()
        }
        loginState["sessionData"] = session

        // Copies the outer map so the updated "login" entry goes into the copy, not the original.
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
