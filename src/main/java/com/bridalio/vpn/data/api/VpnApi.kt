/*
 * Declares the Retrofit endpoints for account, catalogue, ordering, payment and VPN connection
 * data, each a suspend call decoded into a response type. Access, entry, select and refresh all
 * return VpnAccessResponse, so callers can treat any of them as the current access state.
 */
package com.bridalio.vpn.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Paths are relative and resolve against the base URL the Retrofit instance is built with. A
 * non-2xx reply makes a suspend call throw instead of returning.
 */
interface VpnApi {
    @GET("me")
    suspend fun me(): MeResponse

    @GET("subscriptions/current")
    suspend fun currentSubscription(): SubscriptionResponse

    @GET("products")
    suspend fun products(): List<ProductResponse>

    @GET("payments/methods")
    suspend fun paymentMethods(): List<PaymentMethodResponse>

    /**
     * The caller chooses the Idempotency-Key value; nothing here generates one.
     */
    @POST("orders")
    suspend fun createOrder(
        @Body body: OrderCreate,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): OrderResponse

    @POST("orders/{id}/payment")
    suspend fun createPayment(
        @Path("id") orderId: String,
        @Body body: PaymentCreateRequest,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): PaymentCreateResponse

    @GET("orders/{id}")
    suspend fun order(@Path("id") id: String): OrderResponse

    @GET("orders")
    suspend fun orders(): List<OrderResponse>

    @GET("vpn/access")
    suspend fun vpnAccess(): VpnAccessResponse

    @GET("vpn/connections")
    suspend fun connections(): ConnectionChoices

    @POST("vpn/connections/entry")
    suspend fun entry(@Body request: EntryRequest): VpnAccessResponse

    @POST("vpn/connections/select")
    suspend fun selectConnection(@Body request: SelectProxyRequest): VpnAccessResponse

    @POST("vpn/access/{id}/refresh")
    suspend fun refreshVpnAccess(@Path("id") credentialId: String): VpnAccessResponse

    @POST("vpn/devices/pair")
    suspend fun pairingLink(): PairingLink
}
