package com.bridalio.vpn.ui

import kotlinx.serialization.Serializable

/**
 * Serializable so orderId is encoded with the route; private keeps it file-local.
 */
@Serializable
private data class PaymentRoute(val orderId: String)
