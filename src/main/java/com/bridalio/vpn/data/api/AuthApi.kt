/*
 * Retrofit auth endpoints, resolved relative to the normalized base URL.
 */
package com.bridalio.vpn.data.api

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {
    @POST("auth/register")
    suspend fun register(@Body body: CredentialsRequest): TokenResponse

    @POST("auth/login")
    suspend fun login(@Body body: CredentialsRequest): TokenResponse

    @POST("auth/logout")
    suspend fun logout(@Body body: RefreshRequest): Response<Unit>

    /**
     * Returns a Call instead of suspending, so it can run synchronously from non-suspending code.
     */
    @POST("auth/refresh")
    fun refreshBlocking(@Body body: RefreshRequest): Call<TokenResponse>
}
