package com.bridalio.vpn.ui

import com.bridalio.vpn.AppContainer
import com.bridalio.vpn.data.api.VpnAccessResponse

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

// Re-fetches VPN access every two seconds until the route is reported ready.
internal suspend fun awaitRouteReady(
    access: Ref.ObjectRef<VpnAccessResponse>,
    container: AppContainer,
) {
    if (access.element.routeReady) return
    // The passed-in value was already checked, so wait before the first re-fetch.
    delay(2_000)
    // Only readiness or cancellation ends this loop.
    while (true) {
        access.element = container.apis.current.vpn.vpnAccess()
        if (access.element.routeReady) return
        delay(2_000)
    }
}
