/*
 * Serializable pair of access and refresh tokens read from the access_token and refresh_token
 * keys.
 */
package com.bridalio.vpn.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenResponse(
    @SerialName("access_token")
    val accessToken: String,
    @SerialName("refresh_token")
    val refreshToken: String
)
