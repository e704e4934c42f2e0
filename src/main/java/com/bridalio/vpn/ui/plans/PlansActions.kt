package com.bridalio.vpn.ui.plans

import com.bridalio.vpn.data.api.PaymentMethodResponse

/** All plan & payment screen actions in one bundle. */
data class PlansActions(
    val onBack: () -> Unit = {},
    val onRetry: () -> Unit = {},
    val onSelectProduct: (String) -> Unit = {},
    val onSelectMethod: (PaymentMethodResponse) -> Unit = {},
    val onPay: () -> Unit = {},
    val onContinuePending: () -> Unit = {},
    val onCreateNew: () -> Unit = {},
    val onDismissPending: () -> Unit = {},
)
