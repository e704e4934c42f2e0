/*
 * Clears the shown message, then reloads the panel's choices through refreshPanel, which shares
 * the same loading, choices and message states.
 */
package com.bridalio.vpn.ui.connect

import androidx.compose.runtime.MutableState
import com.bridalio.vpn.data.api.ConnectionChoice
import com.bridalio.vpn.data.api.VpnApi

private suspend fun refreshAfterSelect(
    message: MutableState<String?>,
    api: VpnApi,
    loading: MutableState<Boolean>,
    choices: MutableState<List<ConnectionChoice>>,
) {
    // Cleared before the reload so an old message is not left showing.
    message.value = null
    refreshPanel(api, loading, choices, message)
}
