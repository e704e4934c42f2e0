package com.bridalio.vpn.ui.connect

import com.bridalio.vpn.vpn.VpnController
import com.bridalio.vpn.vpn.VpnState
import kotlinx.coroutines.flow.first

// Waits for a failure or for a connection established at or after `started`.
internal suspend fun awaitResult(
    started: Long,
): VpnState {
    return VpnController.state.first {
        // A Connected state from before started is ignored; any Failed state ends the wait.
        it is VpnState.Failed || (it is VpnState.Connected && it.sinceMillis >= started)
    }
}
