package com.bridalio.vpn.data.auth

import com.bridalio.vpn.data.api.ApiProvider
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TokenAuthenticatorTest {
    private val signedIn = Tokens("a1", "r1")
    private val store = object : TokenStore {
        override val tokens = MutableStateFlow<Tokens?>(signedIn)
        override fun save(tokens: Tokens) { this.tokens.value = tokens }
        override fun clear() { tokens.value = null }
    }
    private var refreshes = 0

    /** An authenticator whose auth/refresh gets [answer] on this machine, nothing sent. */
    private fun authenticator(answer: (Interceptor.Chain) -> Response): TokenAuthenticator {
        val apis = ApiProvider(store, "https://service.example/") { it.addInterceptor { chain -> refreshes++; answer(chain) } }
        return TokenAuthenticator(store) { apis.current.auth }
    }

    private fun response(chain: Interceptor.Chain?, code: Int, access: String = "a1", prior: Response? = null) =
        Response.Builder()
            .request(chain?.request() ?: Request.Builder().url("https://service.example/api/v1/me").header("Authorization", "Bearer $access").build())
            .protocol(Protocol.HTTP_1_1).code(code).message("x").priorResponse(prior)
            .body("""{"error":{"code":"INVALID_TOKEN","message":"no"}}""".toResponseBody()).build()

    @Test
    fun refusedOrFailedRefreshNeverRetries() {
        // A network failure keeps the session for a later refresh.
        assertNull(authenticator { throw IOException("down") }.authenticate(null, response(null, 401)))
        assertEquals(signedIn, store.tokens.value)

        // A retried request refused again stops without another refresh.
        val refusing = authenticator { response(it, 401) }
        assertNull(refusing.authenticate(null, response(null, 401, prior = response(null, 401))))
        assertEquals(1, refreshes)

        // Another call already renewed the token: retry with it, no refresh.
        store.save(Tokens("a2", "r2"))
        assertEquals("Bearer a2", refusing.authenticate(null, response(null, 401))?.header("Authorization"))
        assertEquals(1, refreshes)

        // The server refuses the refresh token: the session is over.
        assertNull(refusing.authenticate(null, response(null, 401, access = "a2")))
        assertEquals(2, refreshes)
        assertNull(store.tokens.value)
        assertNull(refusing.authenticate(null, response(null, 401, access = "a2")))
        assertEquals(2, refreshes)
    }
}
