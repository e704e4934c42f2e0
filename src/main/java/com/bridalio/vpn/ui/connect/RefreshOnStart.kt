/*
 * Resets the message and reloads the choices panel through refreshPanel, passing the same shared
 * loading, choices and message states.
 */
package com.bridalio.vpn.ui.connect

import androidx.compose.runtime.MutableState
import com.bridalio.vpn.data.api.ConnectionChoice
import com.bridalio.vpn.data.api.VpnApi

internal suspend fun refreshOnStart(
    message: MutableState<String?>,
    api: VpnApi,
    loading: MutableState<Boolean>,
    choices: MutableState<List<ConnectionChoice>>,
) {
    // Cleared first; refreshPanel receives the same state.
    message.value = null
    refreshPanel(api, loading, choices, message)
}
