/*
 * Serializable record of one in-progress payment order; its payment link may be null.
 */
package com.bridalio.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class PendingPayment(
    val orderId: String,
    val paymentUrl: String?,
    val productName: String,
    val amount: String,
    val currency: String,
    val methodTitle: String,
)
