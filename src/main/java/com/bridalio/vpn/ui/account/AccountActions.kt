package com.bridalio.vpn.ui.account

/** Account screen navigation/event callbacks. */
data class AccountActions(
    val onBack: () -> Unit = {},
    val onRotate: () -> Unit = {},
    val onConfirmRotate: () -> Unit = {},
    val onDismissRotate: () -> Unit = {},
    val onLogout: () -> Unit = {},
    /** Optional callback; null by default. */
    val onLinkTest: (() -> Unit)? = null,
)
