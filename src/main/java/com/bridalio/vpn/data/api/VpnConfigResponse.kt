package com.bridalio.vpn.data.api

import kotlinx.serialization.Serializable

/**
 * VPN configuration response: the [protocol] and the [url] of the config.
 */
@Serializable
data class VpnConfigResponse(
    val protocol: String,
    val url: String
)
