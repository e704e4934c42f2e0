package com.bridalio.vpn.ui.connect

import com.bridalio.vpn.data.api.VpnAccessResponse
import com.bridalio.vpn.data.api.VpnApi
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

// Polls the access endpoint every two seconds until the route is ready.
internal suspend fun awaitRouteReady(
    access: Ref.ObjectRef<VpnAccessResponse>,
    api: VpnApi,
) {
    // Checks before waiting, so an already ready response returns without any extra request.
    while (!access.element.routeReady) {
        delay(2000)
        access.element = api.vpnAccess()
    }
}
