package eu.calvinix.android

import com.google.gson.reflect.TypeToken

/**
 * Subclassed so Gson keeps the generic Map<String, Any?> type at runtime.
 */
class MtxVoipMessageHandlingJsonToMapTypeClosure: TypeToken<Map<String, Any?>>()
