/*
 * Holds the subscription URL decoded from a JSON subscription_url key.
 */
package com.bridalio.vpn.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairingLink(
    @SerialName("subscription_url")
    val subscriptionUrl: String
)
