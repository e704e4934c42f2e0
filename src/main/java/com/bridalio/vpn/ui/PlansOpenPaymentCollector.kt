/*
 * Flow collector that routes PlansEvent.OpenPayment events to onOpenPayment, passing the order id
 * and a payment URL that may be null.
 */
package com.bridalio.vpn.ui

import com.bridalio.vpn.ui.plans.PlansEvent
import kotlinx.coroutines.flow.FlowCollector

internal class PlansOpenPaymentCollector(
    private val onOpenPayment: (String, String?) -> Unit,
) : FlowCollector<PlansEvent> {

    override suspend fun emit(value: PlansEvent) {
        when (value) {
            is PlansEvent.OpenPayment -> onOpenPayment(value.orderId, value.paymentUrl)
        }
    }
}
