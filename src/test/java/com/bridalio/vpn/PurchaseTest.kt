/*
 * Exercises buying through MainActivity, step by step. It covers choosing a plan, filtering
 * payment methods by currency, the prompt about an unpaid order, following an order to paid or
 * failed, and reusing idempotency keys across lost responses. Helpers read orders and payments
 * from ApiStandIn, and the pending order from the container's store. opened pops the next activity
 * launch that Robolectric recorded, so each call consumes one. Tests also call it to discard the
 * launch that buy causes, which keeps later checks on the right intent.
 */
package com.bridalio.vpn

import android.os.Looper
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.espresso.Espresso
import com.bridalio.vpn.data.InMemoryPendingPaymentStore
import com.bridalio.vpn.data.ShopRepository
import com.bridalio.vpn.data.api.ApiProvider
import com.bridalio.vpn.stubs.ApiStandIn
import com.bridalio.vpn.ui.payment.PaymentViewModel
import com.bridalio.vpn.ui.plans.PlansViewModel
import java.io.IOException
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    private fun see(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Checks at once, without waiting.
     */
    private fun gone(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    private fun tap(text: String) {
        see(text)
        // Scrolling fails for nodes outside a scroll container, so that failure is ignored before
        // the click.
        compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
    }
    private fun back() = compose.onNodeWithContentDescription("Назад").performClick()
    /**
     * No real pause follows; screens are awaited with see instead.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun pending() = TestApp.app.container.pendingPayments.pending.value
    private fun orders() = ApiStandIn.orders(TestApp.EMAIL)
    private fun opened() = shadowOf(TestApp.app).nextStartedActivity
    private fun pageOf(orderId: String) = ApiStandIn.payments(orderId).single().url
    /**
     * Spins the main looper in 10 ms steps for up to 10 s of real time, then asserts, so a timeout
     * fails the test.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(done())
    }

    /** Signed in on Home without a subscription: choose plan, pay with the defaults, land on the Payment screen. */
    private fun buy(): String {
        tap("Выбрать тариф")
        tap("Оплатить")
        see("Ожидаем оплату")
        // The newest order is the one this purchase created.
        return orders().last().id
    }

    @Test
    fun choosesAPlanAndPaysOnThePaymentPage() {
        TestApp.signIn()
        tap("Выбрать тариф")
        see("Банковская карта")
        // The plan selected at first is priced in RUB, so only RUB methods and methods without a
        // currency show. Choosing the USD plan swaps them.
        assertTrue(gone("USDT"))
        tap("1 month")
        see("USDT")
        assertTrue(gone("Банковская карта") && gone("СБП"))
        tap("International card")
        tap("Оплатить")
        see("Ожидаем оплату")
        val order = orders().single()
        assertEquals("month-usd", order.productId)
        assertEquals("card", ApiStandIn.payments(order.id).single().method)
        assertEquals(order.id, pending()?.orderId)
        val page = opened()
        // The payment page opens as a Custom Tab: its data is the payment URL and it carries a
        // session extra.
        assertEquals(pageOf(order.id), page.dataString)
        assertTrue(page.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    @Test
    fun anOpenPendingPaymentPromptsBeforePayingAgain() {
        TestApp.signIn()
        val first = buy()
        // Discards the launch caused by the first purchase.
        opened()
        back()
        tap("Выбрать тариф")
        tap("Оплатить")
        see("Есть неоплаченный заказ")
        // System back dismisses the prompt without a choice, so paying again prompts again.
        Espresso.pressBack()
        compose.waitUntil(5_000) { gone("Есть неоплаченный заказ") }
        tap("Оплатить")
        tap("Продолжить оплату")
        see("Ожидаем оплату")
        // Continuing reuses the first order and its page, while Создать новый makes a second order
        // that becomes the pending one.
        assertEquals(listOf(first), orders().map { it.id })
        assertEquals(pageOf(first), opened().dataString)
        back()
        tap("Выбрать тариф")
        tap("Оплатить")
        tap("Создать новый")
        see("Ожидаем оплату")
        val second = orders().last().id
        assertNotEquals(first, second)
        assertEquals(second, pending()?.orderId)
        assertEquals(pageOf(second), opened().dataString)
    }

    @Test
    fun plansShowLoadAndPayErrors() {
        TestApp.signIn()
        ApiStandIn.failNext = "products" to 500
        tap("Выбрать тариф")
        see("Ошибка сервера")
        tap("Повторить")
        see("1 месяц")
        // Withdrawing the plan, and then the method, makes paying fail with the matching message.
        // After both are restored, only one order exists.
        ApiStandIn.withdrawn = setOf("month-rub")
        tap("Оплатить")
        see("Тариф недоступен")
        ApiStandIn.withdrawn = setOf("bank_card")
        tap("Оплатить")
        see("Способ оплаты недоступен")
        ApiStandIn.withdrawn = emptySet()
        tap("Оплатить")
        see("Ожидаем оплату")
        assertEquals(1, orders().size)
    }

    @Test
    fun paymentScreenFollowsTheOrderToPaidOrFailed() {
        TestApp.signIn()
        val first = buy()
        opened()
        tap("Открыть страницу оплаты")
        assertEquals(pageOf(first), opened().dataString)
        back()
        // Home shows the pending order with its plan and formatted price.
        see("Неоплаченный заказ: 1 месяц, 299 ₽")
        tap("Продолжить оплату")
        see("Ожидаем оплату")
        ApiStandIn.markFailed(first)
        // Three simulated seconds let the status poll see the change. A failed or a paid order
        // clears the pending entry.
        advance(3)
        see("Оплата не прошла")
        assertNull(pending())
        tap("Попробовать снова")
        tap("Оплатить")
        see("Ожидаем оплату")
        // An hour's allocation delay keeps the new subscription preparing. Once the delay is
        // removed, the 5 s Preparing poll brings in the days left.
        ApiStandIn.allocationDelay = Duration.ofHours(1)
        ApiStandIn.markPaid(orders().last().id)
        advance(3)
        see("Оплата прошла")
        assertNull(pending())
        tap("На главную")
        see("Готовим доступ")
        ApiStandIn.allocationDelay = Duration.ZERO
        advance(5)
        see("дн.")
    }

    @Test
    fun leavingDuringAStatusPollShowsNoError() = ServerSocket(0).use { silent ->
        TestApp.app.container.apis.setBaseUrl("http://127.0.0.1:${silent.localPort}/api/v1/")
        // This is the same silent-socket check as on Home, applied to the payment status poll.
        val vm = TestApp.app.container.let { PaymentViewModel("order", it.shop, it.pendingPayments) }
        vm.onStart()
        advance(1)
        vm.onStop()
        advance(0)
        assertNull(vm.uiState.value.error)
    }

    @Test
    fun homeReconcilesAStoredPaymentOnStart() {
        TestApp.signIn()
        val order = buy()
        back()
        see("Неоплаченный заказ")
        ApiStandIn.allocationDelay = Duration.ofHours(1)
        ApiStandIn.markPaid(order)
        // Stopping and resuming runs Home's start logic, which finds the stored order paid, clears
        // it and shows the preparing state.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        see("Готовим доступ")
        assertNull(pending())
        assertTrue(gone("Неоплаченный заказ"))
    }

    @Test
    fun payRetriesReuseTheKeysAndAChangeTakesNewOnes() {
        TestApp.signIn()
        val keys = mutableListOf<String>()
        var lose: String? = null
        // The interceptor records every Idempotency-Key sent. When the path ends with lose, it
        // lets the server handle the request, then closes the response and throws, so the client
        // sees a failure for work already done. It also clears lose, so the retry goes through.
        val apis = ApiProvider(TestApp.app.container.tokenStore, ApiStandIn.BASE_URL) { client ->
            client.addInterceptor { chain ->
                val request = chain.request()
                request.header("Idempotency-Key")?.let { keys += it }
                chain.proceed(request).also {
                    if (lose != null && request.url.encodedPath.endsWith(lose!!)) { lose = null; it.close(); throw IOException("lost") }
                }
            }
        }
        val store = InMemoryPendingPaymentStore()
        val vm = PlansViewModel(ShopRepository(apis), store)
        // Arms one loss, pays, and waits until paying ends.
        fun pay(lost: String?) { lose = lost; vm.pay(); until { !vm.uiState.value.paying } }
        until { vm.uiState.value.selectedMethod != null }
        // Trace of the keys: the lost order request is retried with key 0. That retry succeeds,
        // but its payment request, key 2, is lost. The third pay sends only the payment, again
        // with key 2. The server therefore keeps one order and one payment.
        pay("orders")
        pay("payment")
        pay(null)
        assertEquals(1, orders().size)
        assertEquals(1, ApiStandIn.payments().size)
        assertNotNull(store.pending.value)
        assertEquals(listOf(keys[0], keys[0], keys[2], keys[2]), keys)
        // Clearing the store forgets the order, so the next pay takes a new order key. Changing
        // the method takes yet another, which gives six keys with four distinct values.
        store.clear()
        pay("orders")
        vm.selectMethod(vm.uiState.value.availableMethods[1])
        pay("orders")
        assertEquals(6, keys.size)
        assertEquals(4, keys.toSet().size)
    }
}
