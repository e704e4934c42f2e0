/*
 * Decodes an identity as a provider string plus its JSON external_id field.
 */
package com.bridalio.vpn.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IdentityResponse(
    val provider: String,
    @SerialName("external_id") val externalId: String
)
