/*
 * Asks the API to select a connection by the choice's id and returns the access response it gives
 * back.
 */
package com.bridalio.vpn.ui.connect

import com.bridalio.vpn.data.api.ConnectionChoice
import com.bridalio.vpn.data.api.SelectProxyRequest
import com.bridalio.vpn.data.api.VpnAccessResponse
import com.bridalio.vpn.data.api.VpnApi

internal suspend fun selectChoice(
    api: VpnApi,
    choice: ConnectionChoice,
): VpnAccessResponse {
    // Only the choice's id goes into the request.
    return api.selectConnection(SelectProxyRequest(choice.id))
}
