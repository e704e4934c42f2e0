package com.bridalio.vpn

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.bridalio.vpn.data.api.RefreshRequest
import com.bridalio.vpn.stubs.ApiStandIn
import com.bridalio.vpn.ui.account.AccountUiState
import com.bridalio.vpn.ui.account.AccountViewModel
import com.bridalio.vpn.vpn.VpnController
import com.bridalio.vpn.vpn.VpnState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val compose = createEmptyComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    private val app get() = TestApp.app
    private val tokens get() = app.container.tokenStore.tokens.value
    private fun key() = ApiStandIn.account(TestApp.EMAIL)!!.credentialId!!
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun showsAccountRotatesKeyAndLogsOut() {
        TestApp.signIn()
        TestApp.activate()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription(app.getString(R.string.home_account)).performClick()
        compose.waitUntil(10_000) { shown("Сгенерировать новый ключ") }
        compose.onNodeWithText(TestApp.EMAIL).assertExists()
        compose.onNodeWithText(ApiStandIn.account(TestApp.EMAIL)!!.id).assertExists()
        compose.onNodeWithText(app.getString(R.string.account_version, BuildConfig.VERSION_NAME)).assertExists()
        repeat(2) {
            val old = key()
            compose.onNodeWithText("Сгенерировать новый ключ").performClick()
            compose.onNodeWithText("Продолжить").performClick()
            compose.waitUntil(10_000) { shown("Ключ обновлён") }
            assertTrue("POST vpn/access/$old/refresh" in ApiStandIn.requests)
            assertNotEquals(old, key())
        }

        val refresh = tokens!!.refresh
        VpnController.update(VpnState.Connected("de", 0))
        compose.onNodeWithText("Выйти").performScrollTo().performClick()
        compose.waitUntil(10_000) { shown("Войти") }
        assertEquals("com.bridalio.vpn.DISCONNECT", shadowOf(app).nextStartedService.action)
        assertNull(tokens)
        assertEquals(1, ApiStandIn.logoutCount)
        assertFalse(app.container.apis.current.auth.refreshBlocking(RefreshRequest(refresh)).execute().isSuccessful)
    }

    @Test
    fun rotateWithoutCredentialDoesNothing() {
        TestApp.signIn()
        val vm = AccountViewModel(app.container.auth, app.container.vpn)
        vm.askRotate()
        vm.rotate()
        assertEquals(AccountUiState(confirmRotate = true), vm.uiState.value.copy(email = null, userId = null, error = null))
        assertFalse(ApiStandIn.requests.any { it.startsWith("POST vpn/access/") })
    }

    @Test
    fun logoutClearsSessionWhenServerFailsOrIsUnreachable() {
        TestApp.signIn()
        ApiStandIn.failNext = "auth/logout" to 500
        runBlocking { app.container.auth.logout() }
        assertNull(tokens)
        assertTrue("POST auth/logout" in ApiStandIn.requests)
        TestApp.signIn("other@example.com")
        app.container.apis.setBaseUrl("https://down.example")
        runBlocking { app.container.auth.logout() }
        assertNull(tokens)
    }
}
