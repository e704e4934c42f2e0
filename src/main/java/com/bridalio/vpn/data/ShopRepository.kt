/*
 * Wraps the shop endpoints of the API client: every call goes through apiCall on apis.current.vpn,
 * so it uses whichever client the provider holds at that moment.
 */
package com.bridalio.vpn.data

import com.bridalio.vpn.data.api.ApiProvider
import com.bridalio.vpn.data.api.OrderCreate
import com.bridalio.vpn.data.api.OrderResponse
import com.bridalio.vpn.data.api.PaymentCreateRequest
import com.bridalio.vpn.data.api.PaymentCreateResponse
import com.bridalio.vpn.data.api.PaymentMethodResponse
import com.bridalio.vpn.data.api.ProductResponse
import com.bridalio.vpn.data.api.apiCall

class ShopRepository(private val apis: ApiProvider) {
    suspend fun products(): List<ProductResponse> = apiCall { apis.current.vpn.products() }
    suspend fun paymentMethods(): List<PaymentMethodResponse> = apiCall { apis.current.vpn.paymentMethods() }
    /**
     * The idempotency key is passed to the API unchanged, alongside the product id.
     */
    suspend fun createOrder(productId: String, idempotencyKey: String): OrderResponse =
        apiCall { apis.current.vpn.createOrder(OrderCreate(productId), idempotencyKey) }
    /**
     * Only the chosen method's provider and method fields are sent for the given order.
     */
    suspend fun createPayment(orderId: String, method: PaymentMethodResponse, idempotencyKey: String): PaymentCreateResponse =
        apiCall { apis.current.vpn.createPayment(orderId, PaymentCreateRequest(method.provider, method.method), idempotencyKey) }
    suspend fun order(id: String): OrderResponse = apiCall { apis.current.vpn.order(id) }
}
