/*
 * Payment-creation request body; provider and method are optional and default to null.
 */
package com.bridalio.vpn.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PaymentCreateRequest(val provider: String? = null, val method: String? = null)
