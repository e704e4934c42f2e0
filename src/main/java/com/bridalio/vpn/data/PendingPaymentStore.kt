package com.bridalio.vpn.data

import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps track of the payment currently in progress, if any.
 */
interface PendingPaymentStore {
    /**
     * Null when no payment is in progress; holds at most one payment.
     */
    val pending: StateFlow<PendingPayment?>
    fun save(payment: PendingPayment)
    fun clear()
}
