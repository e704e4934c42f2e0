/*
 * Holds an order decoded from JSON; optional fields default to null when their keys are absent.
 */
package com.bridalio.vpn.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderResponse(
    val id: String,
    @SerialName("product_id") val productId: String,
    @SerialName("subscription_id") val subscriptionId: String? = null,
    val amount: String,
    val currency: String,
    val status: String,
    @SerialName("payment_provider") val paymentProvider: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("paid_at") val paidAt: String? = null
) {
    /**
     * Parsed again on each access; an unrecognized status string maps to UNKNOWN instead of
     * failing.
     */
    val orderStatus: OrderStatus get() = OrderStatus.from(status)
}
