package com.bridalio.vpn.ui.connect

/**
 * Callbacks for the link-test screen.
 */
data class LinkTestActions(
    val onBack: () -> Unit = {},
    val onLinkChange: (String) -> Unit = {},
    val onPaste: () -> Unit = {},
    val onConnect: () -> Unit = {},
    val onDisconnect: () -> Unit = {},
    val onCheckIp: () -> Unit = {},
)
