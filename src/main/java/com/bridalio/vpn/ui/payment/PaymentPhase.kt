package com.bridalio.vpn.ui.payment

/** Фаза проверки оплаты. */
enum class PaymentPhase {
    /**
     * Only WAITING keeps polling; PAID and FAILED are final.
     */
    WAITING,
    PAID,
    FAILED,
}
