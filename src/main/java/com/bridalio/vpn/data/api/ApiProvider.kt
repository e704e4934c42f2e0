/*
 * Builds an auth service and a VPN service that share one base URL and timeouts, and replaces both
 * together when the URL changes. The auth service uses the base client. The VPN client adds
 * AuthInterceptor and a TokenAuthenticator that refreshes through that same auth service. Readers
 * of current therefore see either the old set or the new one, never a mix.
 */
package com.bridalio.vpn.data.api

import com.bridalio.vpn.data.auth.AuthInterceptor
import com.bridalio.vpn.data.auth.TokenAuthenticator
import com.bridalio.vpn.data.auth.TokenStore
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds the Retrofit services and their OkHttpClients, and rebuilds them when the
 * base URL changes. [AuthApi] uses the plain client; [VpnApi] uses one with auth added.
 */
class ApiProvider(
    private val tokenStore: TokenStore,
    initialBaseUrl: String,
    private val clientCustomizer: (OkHttpClient.Builder) -> Unit = {},
) {
    // Volatile so a set made in setBaseUrl on one thread is visible to readers on other threads.
    @Volatile
    var current: Apis = build(initialBaseUrl)
        private set

    fun setBaseUrl(baseUrl: String) {
        val normalized = normalizeBaseUrl(baseUrl)
        // An unchanged normalized URL keeps the existing clients instead of rebuilding them.
        if (normalized == current.baseUrl) return
        current = build(normalized)
    }

    private fun build(baseUrl: String): Apis {
        val normalized = normalizeBaseUrl(baseUrl)
        val raw = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .apply(clientCustomizer)
            .build()

        val converter = apiJson.asConverterFactory("application/json".toMediaType())

        val authApi: AuthApi = Retrofit.Builder()
            .baseUrl(normalized)
            .client(raw)
            .addConverterFactory(converter)
            .build()
            .create(AuthApi::class.java)

        val client = raw.newBuilder()
            .addInterceptor(AuthInterceptor(tokenStore))
            .authenticator(TokenAuthenticator(tokenStore) { authApi })
            .build()

        val vpnApi: VpnApi = Retrofit.Builder()
            .baseUrl(normalized)
            .client(client)
            .addConverterFactory(converter)
            .build()
            .create(VpnApi::class.java)

        return Apis(authApi, vpnApi, normalized)
    }

    companion object {
        fun normalizeBaseUrl(input: String): String {
            var v = input.trim().trimEnd('/')
            if (!v.startsWith("http://") && !v.startsWith("https://")) v = "https://$v"
            if (!v.endsWith("/api/v1")) v = "$v/api/v1"
            return "$v/"
        }
    }
}
