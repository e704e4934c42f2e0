package com.bridalio.vpn.ui

import com.bridalio.vpn.AppContainer
import com.bridalio.vpn.data.api.VpnAccessResponse

import kotlinx.coroutines.delay

// Re-fetches VPN access every two seconds until the route is reported ready.
internal suspend fun awaitRouteReady(
    access: VpnAccessResponse,
    container: AppContainer,
): VpnAccessResponse {
    if (access.routeReady) return access
    // The passed-in value was already checked, so wait before the first re-fetch.
    delay(2_000)
    // Only readiness or cancellation ends this loop.
    while (true) {
        val refreshed = container.apis.current.vpn.vpnAccess()
        if (refreshed.routeReady) return refreshed
        delay(2_000)
    }
}
