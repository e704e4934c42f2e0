/*
 * Keeps the VPN state in one process-wide flow and turns connect and disconnect calls into intents
 * for XrayVpnService. connect moves the state to Connecting before the service starts. update is
 * the only writer of the flow and is visible only inside the module.
 */
package com.bridalio.vpn.vpn

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.bridalio.vpn.data.api.VpnAccessResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnController {
    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    internal fun update(value: VpnState) {
        _state.value = value
    }

    fun connect(context: Context, vlessUrl: String, access: VpnAccessResponse? = null) {
        update(VpnState.Connecting)
        val intent = Intent(context, XrayVpnService::class.java)
            .setAction(XrayVpnService.ACTION_CONNECT)
            .putExtra(XrayVpnService.EXTRA_LINK, vlessUrl)
        // The managed-entry extras go only with an access whose entryManaged is set; a null node
        // gives a null entry extra.
        if (access != null && access.entryManaged) intent
            .putExtra("proxy_id", access.proxyId)
            .putExtra("exit_ip", access.exitIp)
            .putExtra("entry", access.node?.id)
        ContextCompat.startForegroundService(context, intent)
    }

    fun disconnect(context: Context) {
        // From a failed state only the state is reset; the service isn't started.
        if (_state.value is VpnState.Failed) return update(VpnState.Disconnected)
        // Disconnected is a no-op; any other state sends ACTION_DISCONNECT through startService
        // rather than a foreground start.
        if (_state.value is VpnState.Disconnected) return
        context.startService(Intent(context, XrayVpnService::class.java).setAction(XrayVpnService.ACTION_DISCONNECT))
    }
}
