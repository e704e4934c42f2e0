package com.bridalio.vpn.data

import com.bridalio.vpn.data.api.ApiProvider
import com.bridalio.vpn.data.api.CredentialsRequest
import com.bridalio.vpn.data.api.MeResponse
import com.bridalio.vpn.data.api.RefreshRequest
import com.bridalio.vpn.data.api.TokenResponse
import com.bridalio.vpn.data.api.apiCall
import com.bridalio.vpn.data.auth.TokenStore
import com.bridalio.vpn.data.auth.Tokens

/** Email + password sign-in against the auth API. */
class AuthRepository(
    private val apis: ApiProvider,
    private val tokens: TokenStore,
) {
    /** Creates the account and stores the returned session. */
    suspend fun register(email: String, password: String) =
        saveTokens(apiCall { apis.current.auth.register(CredentialsRequest(email.trim(), password)) })

    /** Signs in the existing account and stores the returned session. */
    suspend fun login(email: String, password: String) =
        saveTokens(apiCall { apis.current.auth.login(CredentialsRequest(email.trim(), password)) })

    /** Identity snapshot for the authenticated account. */
    suspend fun me(): MeResponse = apiCall { apis.current.vpn.me() }

    /** Best-effort remote logout, followed by always clearing local sessions. */
    suspend fun logout() {
        // Read the refresh token before clearing, because after tokens.clear() it is gone and the
        // server session could not be revoked.
        val refresh = tokens.tokens.value?.refresh
        if (refresh != null) {
            // Best-effort: a failed server logout must not block local sign-out.
            runCatching { apiCall { apis.current.auth.logout(RefreshRequest(refresh)) } }
        }
        // Reached whether the remote logout was skipped, failed or succeeded, so local sessions
        // are always cleared.
        tokens.clear()
    }

    /**
     * Only reached once apiCall has returned a response; the access and refresh tokens are stored
     * together as one pair.
     */
    private fun saveTokens(response: TokenResponse) =
        tokens.save(Tokens(response.accessToken, response.refreshToken))
}
