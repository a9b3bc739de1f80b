package eu.calvinix.android

import io.ktor.http.HeadersBuilder

class MtxVoipMessageHandlingFetchVoipTokenClosure2x1(
    private val accessToken: String
) : (HeadersBuilder) -> Unit {
    /**
     * Adds a bearer token and the fixed client user agent to each request's headers.
     */
    override fun invoke(headers: HeadersBuilder) {
        headers.apply {
            append("Authorization", "Bearer ${accessToken}")
            append("User-Agent", "mtxc_b2c_2.22.1")
        }
    }
}
