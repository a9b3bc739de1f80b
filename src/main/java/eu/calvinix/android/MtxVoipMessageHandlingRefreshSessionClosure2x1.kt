package eu.calvinix.android

import io.ktor.http.HeadersBuilder

object MtxVoipMessageHandlingRefreshSessionClosure2x1 : (HeadersBuilder) -> Unit {
    /**
     * Only the user agent is set here; unlike the token fetch, no Authorization header is added.
     */
    override fun invoke(headers: HeadersBuilder) {
        headers.apply {
            append("User-Agent", "mtxc_b2c_2.22.1")
        }
    }
}
