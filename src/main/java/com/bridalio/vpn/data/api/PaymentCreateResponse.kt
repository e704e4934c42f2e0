/*
 * Payment-creation response mapped from snake_case JSON keys; only payment_url may be absent, and
 * it is then null.
 */
package com.bridalio.vpn.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentCreateResponse(
    @SerialName("payment_id") val paymentId: String,
    @SerialName("external_payment_id") val externalPaymentId: String,
    val status: String,
    @SerialName("payment_url") val paymentUrl: String? = null
)
