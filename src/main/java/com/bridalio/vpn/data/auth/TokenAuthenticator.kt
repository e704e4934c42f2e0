package com.bridalio.vpn.data.auth

import com.bridalio.vpn.data.api.AuthApi
import com.bridalio.vpn.data.api.RefreshRequest
import java.io.IOException
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * On a 401 renews the session with the refresh token and retries the request once with the new
 * access token. authApi is a function so the current service is read at refresh time.
 */
class TokenAuthenticator(
    private val store: TokenStore,
    private val authApi: () -> AuthApi,
) : Authenticator {

    private val lock = Any()

    override fun authenticate(route: Route?, response: Response): Request? {
        // A 401 on a request that was already retried: the new token is refused too, so stop here
        // instead of looping.
        if (response.priorResponse?.code == 401) return null
        val sent = response.request.header(HEADER)?.removePrefix(BEARER)

        // One refresh at a time: concurrent 401s wait here and then reuse the renewed token.
        synchronized(lock) {
            val current = store.tokens.value ?: return null
            // Another call refreshed meanwhile: retry with the stored token, no second refresh.
            if (sent != current.access) return response.request.withBearer(current.access)

            val refreshed = try {
                authApi().refreshBlocking(RefreshRequest(current.refresh)).execute()
            } catch (e: IOException) {
                // Network failure: keep the session, the next request may refresh again.
                return null
            }
            if (!refreshed.isSuccessful) {
                // The server refused the refresh token: the session is over.
                store.clear()
                return null
            }
            val body = refreshed.body() ?: return null
            store.save(Tokens(body.accessToken, body.refreshToken))
            return response.request.withBearer(body.accessToken)
        }
    }

    private fun Request.withBearer(access: String): Request =
        newBuilder().header(HEADER, BEARER + access).build()

    private companion object {
        const val HEADER = "Authorization"
        const val BEARER = "Bearer "
    }
}
