package com.bridalio.vpn.ui.plans

import com.bridalio.vpn.data.PendingPayment
import com.bridalio.vpn.data.api.PaymentMethodResponse
import com.bridalio.vpn.data.api.ProductResponse
import com.bridalio.vpn.ui.common.UiError

/** UI states for the plan & payment purchase flow. */
data class PlansUiState(
    val loading: Boolean = true,
    val loadError: UiError? = null,
    val products: List<ProductResponse> = emptyList(),
    val methods: List<PaymentMethodResponse> = emptyList(),
    val selectedProductId: String? = null,
    val selectedMethod: PaymentMethodResponse? = null,
    val paying: Boolean = false,
    val payError: UiError? = null,
    /** Pending payment awaiting the user's choice. null = no prompt. */
    val confirmPending: PendingPayment? = null,
) {
    /**
     * Null when nothing is selected or the selected id is no longer in products; with duplicate
     * ids the first match wins.
     */
    val selectedProduct: ProductResponse?
        get() = products.firstOrNull { it.id == selectedProductId }

    /** Channels usable for the selected plan: those accepting its currency. */
    val availableMethods: List<PaymentMethodResponse>
        get() {
            // With no plan selected, no channel is offered.
            val product = selectedProduct ?: return emptyList()
            // Keeps the order of methods.
            return methods.filter { it.accepts(product.currency) }
        }
}
