package com.bridalio.vpn.ui.connect

import com.bridalio.vpn.data.api.VpnAccessResponse
import com.bridalio.vpn.data.api.VpnApi
import kotlinx.coroutines.delay

// Polls the access endpoint every two seconds until the route is ready.
internal suspend fun awaitRouteReady(
    access: VpnAccessResponse,
    api: VpnApi,
): VpnAccessResponse {
    var current = access
    // Checks before waiting, so an already ready response returns without any extra request.
    while (!current.routeReady) {
        delay(2000)
        current = api.vpnAccess()
    }
    return current
}
