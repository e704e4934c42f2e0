package com.bridalio.vpn.ui.home

import com.bridalio.vpn.vpn.ExternalClient

/**
 * Every home action bundled into one value; each defaults to a no-op.
 */
data class HomeActions(
    val onConnections: () -> Unit = {},
    val onAccount: () -> Unit = {},
    val onChoosePlan: () -> Unit = {},
    val onRetry: () -> Unit = {},
    val onContinuePayment: () -> Unit = {},
    val onVpnConnect: () -> Unit = {},
    val onVpnDisconnect: () -> Unit = {},
    val onCheckIp: () -> Unit = {},
    val onImport: (ExternalClient) -> Unit = {},
    val onShowQr: () -> Unit = {},
    val onCopySubscription: () -> Unit = {},
    val onCopyConfig: () -> Unit = {},
)
