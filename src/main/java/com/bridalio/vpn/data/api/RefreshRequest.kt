package com.bridalio.vpn.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of refresh and logout; the token is sent under the JSON key refresh_token.
 */
@Serializable
data class RefreshRequest(
    @SerialName("refresh_token")
    val refresh: String
)
