/*
 * Keeps at most one pending payment in a MutableStateFlow, exposed read-only so that collectors
 * see each save and clear.
 */
package com.bridalio.vpn.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** In-memory store of the pending payment. */
class InMemoryPendingPaymentStore(initial: PendingPayment? = null) : PendingPaymentStore {
    private val state = MutableStateFlow(initial)
    override val pending: StateFlow<PendingPayment?> = state.asStateFlow()
    /**
     * Saving replaces any earlier payment rather than queueing it.
     */
    override fun save(payment: PendingPayment) { state.value = payment }
    override fun clear() { state.value = null }
}
