package com.bridalio.vpn.data.auth

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the Bearer access token to every request while signed in; signed out, requests go as is.
 */
class AuthInterceptor(private val store: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val access = store.tokens.value?.access ?: return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("Authorization", "Bearer $access").build())
    }
}
