/*
 * Runs a plan purchase screen. It loads products and payment methods in parallel into one UI state
 * flow and tracks the chosen product and method. A purchase is two server steps, creating the
 * order and then the payment, and the result goes out once as a PlansEvent.OpenPayment through a
 * buffered channel. Before buying, a payment recorded in PendingPaymentStore is checked on the
 * server, and if it is still open the user chooses to continue, start anew or dismiss. A private
 * Attempt keeps the keys and the created order id across failures so that retries reuse them.
 */
package com.bridalio.vpn.ui.plans

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bridalio.vpn.data.PendingPayment
import com.bridalio.vpn.data.PendingPaymentStore
import com.bridalio.vpn.data.ShopRepository
import com.bridalio.vpn.data.api.OrderStatus
import com.bridalio.vpn.data.api.PaymentMethodResponse
import com.bridalio.vpn.ui.common.toUiError
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PlansViewModel(
    private val shop: ShopRepository,
    private val pendingPayments: PendingPaymentStore,
) : ViewModel() {

    /** A sale, resumable across failures: reopening with the same product +
     *  method retries the unfinished step with the same idempotency key (a
     *  double-tap or a slow network can't create a second order/payment);
     *  changing either restarts from a clean attempt. */
    private data class Attempt(
        val productId: String,
        val method: PaymentMethodResponse,
        val orderKey: String = UUID.randomUUID().toString(),
        val paymentKey: String = UUID.randomUUID().toString(),
        val orderId: String? = null,
    )

    private val _state = MutableStateFlow(PlansUiState())
    val uiState: StateFlow<PlansUiState> = _state.asStateFlow()

    /**
     * Buffered so an event sent while nothing collects is held rather than lost; receiveAsFlow
     * hands each event to a single collector.
     */
    private val _events = Channel<PlansEvent>(Channel.BUFFERED)
    val events = _events.receiveAsFlow()

    /**
     * Survives between startPayment calls and is cleared only once a payment is recorded, so a
     * failed run can be resumed.
     */
    private var attempt: Attempt? = null

    init {
        load()
    }

    fun load() {
        _state.update { it.copy(loading = true, loadError = null) }
        viewModelScope.launch {
            try {
                // Independent fetches in parallel: plans + methods.
                val (products, methods) = coroutineScope {
                    val p = async { shop.products() }
                    val m = async { shop.paymentMethods() }
                    p.await() to m.await()
                }
                // Keeps the current selection if the reloaded list still has it, else takes the
                // first product; an empty list leaves it null.
                _state.update { current ->
                    val selectedId = current.selectedProductId
                        ?.takeIf { id -> products.any { it.id == id } }
                        ?: products.firstOrNull()?.id
                    current.copy(
                        loading = false,
                        products = products,
                        methods = methods,
                        selectedProductId = selectedId,
                    ).withDefaultMethod()
                }
            } catch (e: Exception) {
                // Earlier products and methods stay in state on failure; only loading and the
                // error change.
                _state.update { it.copy(loading = false, loadError = e.toUiError()) }
            }
        }
    }

    fun selectProduct(id: String) {
        _state.update { it.copy(selectedProductId = id, payError = null).withDefaultMethod() }
    }

    fun selectMethod(method: PaymentMethodResponse) {
        _state.update { it.copy(selectedMethod = method, payError = null) }
    }

    /** Start the purchase — but not while a recorded unfinished payment is
     *  still open on the server (or its status is unknown); the user sees it
     *  first. */
    fun pay() {
        val state = _state.value
        // Blocks a second tap while a status check or payment is running.
        if (state.paying) return
        val pending = pendingPayments.pending.value
        if (pending != null) {
            // Set before the status check so a repeated pay() returns at the guard above.
            _state.update { it.copy(paying = true, payError = null) }
            viewModelScope.launch {
                val stillOpen = runCatching {
                    val status = shop.order(pending.orderId).orderStatus
                    status == OrderStatus.CREATED || status == OrderStatus.PENDING_PAYMENT
                }.getOrDefault(true) // err on prompting, not on paying twice
                // Any lookup failure counts as still open, so the user is asked instead of a new
                // order being made.
                if (stillOpen) {
                    _state.update { it.copy(paying = false, confirmPending = pending) }
                } else {
                    // The recorded order is finished or closed, so its record is dropped before a
                    // new purchase.
                    pendingPayments.clear()
                    startPayment()
                }
            }
        } else {
            startPayment()
        }
    }

    fun continuePending() {
        val pending = _state.value.confirmPending ?: return
        _state.update { it.copy(confirmPending = null) }
        // trySend does not suspend, and its result is ignored.
        _events.trySend(PlansEvent.OpenPayment(pending.orderId, pending.paymentUrl))
    }

    fun createNewDespitePending() {
        _state.update { it.copy(confirmPending = null) }
        pendingPayments.clear()
        startPayment()
    }

    fun dismissPending() {
        _state.update { it.copy(confirmPending = null) }
    }

    private fun startPayment() {
        val state = _state.value
        // Resets paying because pay() may have set it during the pending check; the update returns
        // Unit, which ends the function.
        val product = state.selectedProduct ?: return _state.update { it.copy(paying = false) }
        val method = state.selectedMethod ?: return _state.update { it.copy(paying = false) }
        // Example: createPayment fails for product A with method M, and the user taps again with A
        // and M, so the same Attempt with its orderId is reused and createOrder is skipped.
        // Switching to method N makes a fresh Attempt with new keys and a new order.
        val current = attempt?.takeIf { it.productId == product.id && it.method == method }
            ?: Attempt(product.id, method).also { attempt = it }
        _state.update { it.copy(paying = true, payError = null) }
        viewModelScope.launch {
            try {
                // Resume from the last successful step: no second order if one
                // was already created; the same keys are reused on retry.
                val orderId = current.orderId
                    ?: shop.createOrder(product.id, current.orderKey).id.also { id ->
                        attempt = current.copy(orderId = id)
                    }
                // Reuses paymentKey on a retry, so a repeated request carries the same key.
                val payment = shop.createPayment(orderId, method, current.paymentKey)
                pendingPayments.save(
                    PendingPayment(
                        orderId = orderId,
                        paymentUrl = payment.paymentUrl,
                        productName = product.name,
                        amount = product.price,
                        currency = product.currency,
                        methodTitle = method.title,
                    ),
                )
                // Cleared so the next purchase gets fresh keys and a new order.
                attempt = null
                _state.update { it.copy(paying = false) }
                _events.send(PlansEvent.OpenPayment(orderId, payment.paymentUrl))
            } catch (e: Exception) {
                // Keep the attempt so a retry continues the same order/key.
                _state.update { it.copy(paying = false, payError = e.toUiError()) }
            }
        }
    }

    /**
     * Falls back to the first entry of availableMethods when the selection is no longer in that
     * list, and to null when the list is empty.
     */
    private fun PlansUiState.withDefaultMethod(): PlansUiState {
        val methods = availableMethods
        val selected = selectedMethod
            ?.takeIf { s -> methods.any { it == s } }
            ?: methods.firstOrNull()
        return copy(selectedMethod = selected)
    }
}
