package com.bridalio.vpn.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With default Json settings, a null failedNode is left out of the body.
 */
@Serializable
data class EntryRequest(
    @SerialName("proxy_id") val proxyId: String,
    @SerialName("exit_ip") val exitIp: String,
    /** The entry node that failed; may be null. */
    @SerialName("failed_node") val failedNode: String? = null,
)
