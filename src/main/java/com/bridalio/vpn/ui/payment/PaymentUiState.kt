package com.bridalio.vpn.ui.payment

import com.bridalio.vpn.data.api.OrderResponse
import com.bridalio.vpn.ui.common.UiError

/** Состояние экрана оплаты. */
data class PaymentUiState(
    val phase: PaymentPhase = PaymentPhase.WAITING,
    val order: OrderResponse? = null,
    val paymentUrl: String? = null,
    val productName: String? = null,
    val error: UiError? = null,
)
