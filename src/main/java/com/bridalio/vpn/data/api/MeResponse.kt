package com.bridalio.vpn.data.api

import kotlinx.serialization.Serializable

/** Current user's account, with the identities linked to it. */
@Serializable
data class MeResponse(
    val id: String,
    val status: String,
    val role: String,
    val identities: List<IdentityResponse> = emptyList(),
) {
    /** External id of the first identity whose provider is "email", or null if there is none. */
    val email: String?
        get() = identities.firstOrNull { it.provider == "email" }?.externalId
}
