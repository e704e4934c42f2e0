package com.bridalio.vpn.ui

import kotlinx.serialization.Serializable

/**
 * Serializable so orderId is encoded with the route.
 */
@Serializable
internal data class PaymentRoute(val orderId: String)
