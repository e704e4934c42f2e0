package com.bridalio.vpn.data.auth

import kotlinx.serialization.Serializable

/**
 * Session pair: the access token goes into requests, the refresh token renews it.
 */
@Serializable
data class Tokens(
    val access: String,
    val refresh: String,
)
