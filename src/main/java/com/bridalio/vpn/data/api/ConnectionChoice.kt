package com.bridalio.vpn.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A user-facing connection option returned by the backend. */
@Serializable
data class ConnectionChoice(
    val id: String,
    val label: String,
    val country: String? = null,
    val current: Boolean,
    @SerialName("load_percent") val loadPercent: Double? = null,
    @SerialName("latency_ms") val latencyMs: Double? = null,
    @SerialName("latency_checked_at") val latencyCheckedAt: String? = null,
    val ip: String? = null,
)
