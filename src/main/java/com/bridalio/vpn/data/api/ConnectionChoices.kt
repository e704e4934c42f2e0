/*
 * Holds the backend's connection choices plus a route readiness flag.
 */
package com.bridalio.vpn.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing route_ready decodes as false instead of failing.
 */
@Serializable
data class ConnectionChoices(
    val items: List<ConnectionChoice>,
    @SerialName("route_ready") val routeReady: Boolean = false,
)
