/*
 * Four VPN connection states; Connected records server and start time, Failed a message.
 */
package com.bridalio.vpn.vpn

sealed interface VpnState {
    data object Disconnected : VpnState
    data object Connecting : VpnState
    data class Connected(val server: String, val sinceMillis: Long) : VpnState
    data class Failed(val message: String) : VpnState
}
