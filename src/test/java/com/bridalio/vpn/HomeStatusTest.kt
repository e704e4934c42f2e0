/*
 * Drives MainActivity under Robolectric through the Home screen's subscription states, how often
 * it polls, and what it does when stopped. Tests sign in through TestApp and shape server answers
 * through ApiStandIn. They wait for on-screen text with see, while advance runs the main looper's
 * scheduled work so polls fire on simulated time. The last two tests build HomeViewModel straight
 * from the app container and read uiState without the UI.
 */
package com.bridalio.vpn

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.bridalio.vpn.domain.HomeState
import com.bridalio.vpn.stubs.ApiStandIn
import com.bridalio.vpn.ui.home.HomeViewModel
import java.net.ServerSocket
import java.time.Duration
import java.time.Instant
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TestTimeSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeStatusTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    /**
     * Waits up to 10 s for any node containing the text. waitUntil throws on timeout, so this also
     * serves as the assertion.
     */
    private fun see(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun advance(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        // The real 300 ms pause leaves time for work the looper does not drive before the caller
        // checks results.
        Thread.sleep(300)
    }
    private fun accessCalls() = ApiStandIn.requests.count { it == "GET vpn/access" }
    /**
     * The extra hour keeps the whole-day count at 30 even though seconds pass before Home reads
     * it, because remaining time is floored.
     */
    private fun subscription(status: String, expires: Duration = Duration.ofDays(30).plusHours(1)) =
        ApiStandIn.setSubscription(TestApp.EMAIL, status, Instant.now().plus(expires))

    @Test
    fun homeShowsEachSubscriptionState() {
        // The first access load fails with 500, so Home opens on its error with a retry button.
        ApiStandIn.failNext = "vpn/access" to 500
        TestApp.signIn()
        see("Ошибка сервера")
        tap("Повторить")
        see("Нет активной подписки")
        subscription("WAITING_FOR_ALLOCATION")
        tap("Обновить")
        see("Готовим доступ")
        subscription("ACTIVE")
        // There is no tap here: Preparing polls every 5 s, so five simulated seconds bring in the
        // ACTIVE status.
        advance(5)
        see("30 дн.")
        tap("30 дн.")
        see("Доступ до")
        tap("Продлить")
        see("Тарифы")
        subscription("EXPIRED", Duration.ofDays(-1))
        compose.onNodeWithContentDescription("Назад").performClick()
        // Returning to Home reloads it, whereas Active on its own would wait 10 min for the next
        // poll.
        see("Подписка закончилась")
        subscription("SUSPENDED")
        tap("Продлить")
        see("Тарифы")
        compose.onNodeWithContentDescription("Назад").performClick()
        see("Статус подписки: SUSPENDED")
    }

    @Test
    fun homePollsPerIntervalAndStopsWithTheScreen() {
        TestApp.signIn()
        see("Нет активной подписки")
        val calls = accessCalls()
        // NoSubscription polls every 30 s, so 29 s adds no call and the 30th second adds one.
        advance(29)
        assertEquals(calls, accessCalls())
        advance(1)
        compose.waitUntil(10_000) { accessCalls() == calls + 1 }
        compose.waitForIdle()
        // Stopping the activity must halt polling: four full intervals pass with no new call, and
        // resuming fetches at once.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        repeat(4) { advance(30) }
        assertEquals(calls + 1, accessCalls())
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(10_000) { accessCalls() == calls + 2 }
    }

    @Test
    fun leavingDuringAFetchShowsNoError() = ServerSocket(0).use { silent ->
        TestApp.app.container.apis.setBaseUrl("http://127.0.0.1:${silent.localPort}/api/v1/")
        // ServerSocket(0) listens on a free port but never answers, so the fetch hangs until
        // onStop cancels it, and that cancellation must not surface as an error.
        val vm = TestApp.app.container.let { HomeViewModel(it.vpn, it.shop, it.pendingPayments) }
        vm.onStart()
        advance(1)
        vm.onStop()
        // Zero seconds still runs the tasks that are already due.
        advance(0)
        assertNull(vm.uiState.value.error)
    }

    @Test
    fun preparingTurnsSlowAfterTwoMinutes() {
        TestApp.signIn()
        subscription("WAITING_FOR_ALLOCATION")
        val clock = TestTimeSource()
        val vm = TestApp.app.container.let { HomeViewModel(it.vpn, it.shop, it.pendingPayments, clock) }
        // Each load retries, then spins the looper until loading clears or 10 s of real time pass.
        // It then stops the model so no poll runs between checks.
        fun load() = vm.run {
            retry()
            val end = System.currentTimeMillis() + 10_000
            while (uiState.value.loading && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            uiState.value.also { onStop() }
        }
        assertTrue(load().run { home is HomeState.Preparing && !preparingSlow })
        // The slow flag turns on at exactly 120 s of preparing, measured on the test clock: 119 s
        // is not enough and 120 s is.
        clock += 119.seconds
        assertFalse(load().preparingSlow)
        clock += 1.seconds
        assertTrue(load().preparingSlow)
        subscription("ACTIVE")
        assertTrue(load().home is HomeState.Active)
        // Passing through Active restarts the count, so Preparing is not slow again even though
        // the clock stands at 120 s.
        subscription("WAITING_FOR_ALLOCATION")
        assertFalse(load().preparingSlow)
    }
}
