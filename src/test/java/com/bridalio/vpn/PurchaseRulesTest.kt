/*
 * Plain JVM checks of the domain rules. They cover how access and subscription answers become a
 * HomeState, the poll interval for each state, which payment methods a selected plan allows, money
 * formatting and remaining time. The access and sub builders share one timestamp, so every
 * expected state carries the same parsed expires.
 */
package com.bridalio.vpn

import com.bridalio.vpn.data.api.PaymentMethodResponse
import com.bridalio.vpn.data.api.ProductResponse
import com.bridalio.vpn.data.api.SubscriptionResponse
import com.bridalio.vpn.data.api.SubscriptionStatus
import com.bridalio.vpn.data.api.VpnAccessResponse
import com.bridalio.vpn.data.api.VpnConfigResponse
import com.bridalio.vpn.domain.HomeState
import com.bridalio.vpn.domain.Polling
import com.bridalio.vpn.domain.Remaining
import com.bridalio.vpn.domain.formatMoney
import com.bridalio.vpn.domain.remainingUntil
import com.bridalio.vpn.domain.resolveHomeState
import com.bridalio.vpn.ui.plans.PlansUiState
import java.time.Instant
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PurchaseRulesTest {
    private val at = "2030-01-02T03:04:05Z"
    private val expires = Instant.parse(at)
    private fun access(status: String, configs: Int = 1) =
        VpnAccessResponse(subscriptionId = "s", status = status, expiresAt = at, configs = List(configs) { VpnConfigResponse("vless", "vless://x") })
    private fun sub(status: String) = SubscriptionResponse("s", "p", status, at, at)

    @Test
    fun resolveHomeStateLetsAccessWinThenReadsTheSubscription() {
        val active = access("ACTIVE")
        // An access answer with configs decides the state even when the subscription says EXPIRED.
        assertEquals(HomeState.Active(active, expires), resolveHomeState(active, sub("EXPIRED")))
        // ACTIVE with zero configs is not yet usable, so it counts as Preparing.
        assertEquals(HomeState.Preparing(expires), resolveHomeState(access("ACTIVE", configs = 0), null))
        assertEquals(HomeState.Preparing(expires), resolveHomeState(access("WAITING_FOR_ALLOCATION"), null))
        assertEquals(HomeState.Problem(SubscriptionStatus.SUSPENDED), resolveHomeState(access("SUSPENDED"), null))
        assertEquals(HomeState.NoSubscription, resolveHomeState(null, null))
        // Without access, an ACTIVE subscription still shows Preparing. Matching is
        // case-sensitive, so a lowercase active falls to UNKNOWN.
        assertEquals(HomeState.Preparing(expires), resolveHomeState(null, sub("ACTIVE")))
        assertEquals(HomeState.Expired(expires), resolveHomeState(null, sub("EXPIRED")))
        assertEquals(HomeState.Problem(SubscriptionStatus.REFUNDED), resolveHomeState(null, sub("REFUNDED")))
        assertEquals(HomeState.Problem(SubscriptionStatus.UNKNOWN), resolveHomeState(null, sub("active")))
    }

    @Test
    fun homeIntervalFollowsTheState() {
        val preparing = HomeState.Preparing(expires)
        // Preparing polls every 5 s until 2 minutes have passed and every 20 s after that. Expired
        // and Problem return null, which means no polling.
        assertEquals(5.seconds, Polling.homeInterval(preparing, 119.seconds))
        assertEquals(20.seconds, Polling.homeInterval(preparing, 2.minutes))
        assertEquals(10.minutes, Polling.homeInterval(HomeState.Active(access("ACTIVE"), expires), 0.seconds))
        assertEquals(30.seconds, Polling.homeInterval(HomeState.NoSubscription, 0.seconds))
        assertNull(Polling.homeInterval(HomeState.Expired(expires), 0.seconds))
        assertNull(Polling.homeInterval(HomeState.Problem(SubscriptionStatus.CANCELED), 0.seconds))
    }

    @Test
    fun methodsAreFilteredByTheSelectedPlansCurrency() {
        // A method passes when its currency list holds the selected product's currency, or when it
        // was built without such a list. With no selection, or with an unknown product id, the
        // list is empty.
        val rub = PaymentMethodResponse("a", "card", "Card", listOf("RUB"))
        val usd = PaymentMethodResponse("b", "usdt", "USDT", listOf("USD", "EUR"))
        val any = PaymentMethodResponse("c", "intl", "Intl")
        val state = PlansUiState(
            products = listOf(ProductResponse("m", "Month", "1", "RUB", 30), ProductResponse("y", "Year", "9", "EUR", 365)),
            methods = listOf(rub, usd, any),
        )
        assertEquals(emptyList<PaymentMethodResponse>(), state.availableMethods)
        assertEquals(listOf(rub, any), state.copy(selectedProductId = "m").availableMethods)
        assertEquals(listOf(usd, any), state.copy(selectedProductId = "y").availableMethods)
        assertEquals(emptyList<PaymentMethodResponse>(), state.copy(selectedProductId = "gone").availableMethods)
    }

    @Test
    fun formatMoneyAndRemainingTime() {
        // Amounts use a no-break space between thousands and a comma for decimals. A zero fraction
        // is dropped and a single digit is padded to two. The currency code is case-insensitive,
        // an unknown code is appended, and a non-number passes through unchanged.
        assertEquals("1\u00a0500 ₽", formatMoney("1500.00", "RUB"))
        assertEquals("$1\u00a0500,50", formatMoney("1500.5", "usd"))
        assertEquals("€4,99", formatMoney("4.99", "EUR"))
        assertEquals("12 GBP", formatMoney("12", "GBP"))
        assertEquals("free RUB", formatMoney("free", "RUB"))
        val now = Instant.parse("2030-01-01T00:00:00Z")
        // 1565 min 59 s is 1 day (1440 min), 2 h (120 min) and 5 min, with the 59 s dropped. An
        // instant in the past clamps to zero.
        assertEquals(Remaining(1, 2, 5), remainingUntil(now.plusSeconds(1565 * 60 + 59), now))
        assertEquals(Remaining(0, 0, 0), remainingUntil(now.minusSeconds(60), now))
    }
}
