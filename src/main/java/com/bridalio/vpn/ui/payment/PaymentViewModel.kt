/*
 * Polls the shop for one order's status and maps it to a payment screen phase exposed as a
 * StateFlow. onStart runs a loop that polls and waits Polling.ORDER_INTERVAL while the phase is
 * WAITING; onStop cancels it. Reaching PAID or FAILED ends the loop and clears the pending-payment
 * store.
 */
package com.bridalio.vpn.ui.payment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bridalio.vpn.data.PendingPaymentStore
import com.bridalio.vpn.data.ShopRepository
import com.bridalio.vpn.data.api.OrderStatus
import com.bridalio.vpn.domain.Polling
import com.bridalio.vpn.ui.common.toUiError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Поллинг статуса заказа, пока он не оплачен или не отклонён.
 */
class PaymentViewModel(
    private val orderId: String,
    private val shop: ShopRepository,
    private val pendingPayments: PendingPaymentStore,
) : ViewModel() {

    /**
     * A stored pending payment for another order gives null here, so URL and product name start
     * empty.
     */
    private val state = pendingPayments.pending.value?.takeIf { it.orderId == orderId }.let { pending ->
        MutableStateFlow(
            PaymentUiState(
                paymentUrl = pending?.paymentUrl,
                productName = pending?.productName,
            ),
        )
    }
    val uiState: StateFlow<PaymentUiState> = state.asStateFlow()

    private var pollJob: Job? = null

    fun onStart() {
        // Stops a second concurrent loop and any restart after a final phase.
        if (pollJob?.isActive == true || state.value.phase != PaymentPhase.WAITING) return
        pollJob = viewModelScope.launch {
            while (state.value.phase == PaymentPhase.WAITING) {
                poll()
                if (state.value.phase == PaymentPhase.WAITING) delay(Polling.ORDER_INTERVAL)
            }
        }
    }

    fun onStop() {
        pollJob?.cancel()
        pollJob = null
    }

    private suspend fun poll() {
        try {
            val order = shop.order(orderId)
            val phase = when (order.orderStatus) {
                OrderStatus.PAID -> PaymentPhase.PAID
                OrderStatus.FAILED, OrderStatus.CANCELED, OrderStatus.REFUNDED -> PaymentPhase.FAILED
                else -> PaymentPhase.WAITING
            }
            if (phase != PaymentPhase.WAITING) pendingPayments.clear()
            state.update { it.copy(phase = phase, order = order, error = null) }
        } catch (e: CancellationException) {
            // Rethrown so onStop's cancellation ends the loop instead of being caught as an error
            // below.
            throw e
        } catch (e: Exception) {
            // The phase stays WAITING, so the loop retries after the interval while showing the
            // error.
            state.update { it.copy(error = e.toUiError()) }
        }
    }
}
