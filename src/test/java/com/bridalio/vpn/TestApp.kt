package com.bridalio.vpn

import androidx.test.core.app.ApplicationProvider
import com.bridalio.vpn.stubs.ApiStandIn
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking

/** Shared steps of the job tests, run through the app's own container. */
object TestApp {
    const val EMAIL = "user@example.com"
    const val PASSWORD = "password123"

    val app: VpnApp get() = ApplicationProvider.getApplicationContext()

    /** Registers an account through AuthRepository, which stores the session as the login screen does. */
    fun signIn(email: String = EMAIL) = runBlocking { app.container.auth.register(email, PASSWORD) }

    /** Buys the first plan through ShopRepository, then marks the order paid as only test code may. */
    fun activate(email: String = EMAIL): String = runBlocking {
        ApiStandIn.allocationDelay = Duration.ZERO
        val shop = app.container.shop
        val product = shop.products().first()
        val method = shop.paymentMethods().first { it.accepts(product.currency) }
        val order = shop.createOrder(product.id, UUID.randomUUID().toString())
        shop.createPayment(order.id, method, UUID.randomUUID().toString())
        ApiStandIn.markPaid(order.id)
        checkNotNull(ApiStandIn.subscription(email)).let { order.id }
    }
}
