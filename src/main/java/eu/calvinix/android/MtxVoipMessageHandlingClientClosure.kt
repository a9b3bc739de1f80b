package eu.calvinix.android

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.android.AndroidEngineConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.gson.gson

/**
 * Ktor client setup hook for the Android engine; installs content negotiation so request and
 * response bodies go through Gson.
 */
object MtxVoipMessageHandlingClientClosure : (HttpClientConfig<AndroidEngineConfig>) -> Unit {
    override fun invoke(config: HttpClientConfig<AndroidEngineConfig>) {
        config.install(ContentNegotiation) {
            gson()
        }
    }
}
