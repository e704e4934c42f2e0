/*
 * Serializable subscription record mapping snake_case JSON keys; the timestamps stay as raw
 * strings.
 */
package com.bridalio.vpn.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionResponse(
    val id: String,
    @SerialName("product_id")
    val productId: String,
    val status: String,
    @SerialName("started_at")
    val startedAt: String,
    @SerialName("expires_at")
    val expiresAt: String
) {
    /**
     * Has no backing field, so it is not serialized; an unrecognised status string maps to
     * UNKNOWN.
     */
    val subscriptionStatus: SubscriptionStatus
        get() = SubscriptionStatus.from(status)
}
