/*
 * Suspends until a connection started at or after started appears, or any failure, skipping older
 * connected states.
 */
package com.bridalio.vpn.ui

import com.bridalio.vpn.vpn.VpnController
import com.bridalio.vpn.vpn.VpnState

import kotlinx.coroutines.flow.first

internal suspend fun firstVpnStateAfter(started: Long): VpnState {
    return VpnController.state.first { state ->
        (state is VpnState.Connected && state.sinceMillis >= started) || state is VpnState.Failed
    }
}
