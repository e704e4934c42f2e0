package com.bridalio.vpn.data.api

import kotlinx.serialization.Serializable

/**
 * Lightweight data class representing a VPN node with only the basic information.
 */
@Serializable
data class VpnNodeBrief(
    val id: String,
    val name: String,
    val country: String? = null,
    val region: String? = null
)
