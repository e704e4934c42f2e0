/*
 * Models the VPN access payload decoded from JSON: snake_case keys map onto Kotlin properties, and
 * the raw status string is exposed as a parsed subscription status.
 */
package com.bridalio.vpn.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only subscriptionId, status and expiresAt must appear in the JSON, so a missing route_ready
 * decodes as true.
 */
@Serializable
data class VpnAccessResponse(
    val id: String? = null,
    @SerialName("subscription_id")
    val subscriptionId: String,
    val status: String,
    @SerialName("expires_at")
    val expiresAt: String,
    @SerialName("subscription_url")
    val subscriptionUrl: String? = null,
    val node: VpnNodeBrief? = null,
    val configs: List<VpnConfigResponse> = emptyList(),
    @SerialName("proxy_id")
    val proxyId: String? = null,
    @SerialName("route_ready")
    val routeReady: Boolean = true,
    @SerialName("entry_managed")
    val entryManaged: Boolean = false,
    @SerialName("exit_ip")
    val exitIp: String? = null,
) {
    /**
     * Recomputed from status on every read rather than stored.
     */
    val subscriptionStatus: SubscriptionStatus
        get() = SubscriptionStatus.from(status)
}
