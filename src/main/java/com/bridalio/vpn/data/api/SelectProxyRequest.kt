/*
 * Serializable request body sending the chosen proxy id as proxy_id.
 */
package com.bridalio.vpn.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SelectProxyRequest(
    @SerialName("proxy_id")
    val proxyId: String
)
