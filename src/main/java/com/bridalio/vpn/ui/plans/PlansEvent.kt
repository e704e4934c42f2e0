package com.bridalio.vpn.ui.plans

/** One-shot events for the plans screen. */
sealed interface PlansEvent {
    /** Asks the screen to open the payment for an order. */
    data class OpenPayment(val orderId: String, val paymentUrl: String?) : PlansEvent
}
