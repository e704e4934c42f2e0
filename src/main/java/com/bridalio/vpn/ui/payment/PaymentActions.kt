package com.bridalio.vpn.ui.payment

/** Действия экрана оплаты: назад, открыть страницу оплаты, домой, попробовать снова. */
data class PaymentActions(
    val onBack: () -> Unit = {},
    val onOpenPaymentPage: () -> Unit = {},
    val onToHome: () -> Unit = {},
    val onTryAgain: () -> Unit = {},
)
