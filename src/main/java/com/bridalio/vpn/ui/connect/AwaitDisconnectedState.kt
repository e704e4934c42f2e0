/*
 * Suspends the caller until the VPN controller's state flow emits a disconnected state.
 */
package com.bridalio.vpn.ui.connect

import com.bridalio.vpn.vpn.VpnController
import com.bridalio.vpn.vpn.VpnState
import kotlinx.coroutines.flow.first

internal suspend fun awaitDisconnectedState(): VpnState {
    // `first` returns that matching state and stops collecting, ignoring every other state before
    // it.
    return VpnController.state.first { it is VpnState.Disconnected }
}
