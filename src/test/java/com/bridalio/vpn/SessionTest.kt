/*
 * Starts MainActivity on the login form and checks session behaviour. A wrong password is refused,
 * and tokens survive a fresh onCreate and an activity recreate. The entered server address is
 * normalised, used and remembered. An expired access token is refreshed once, and a refused
 * refresh signs the user out. Accounts are made through the API, so only the step under test runs
 * in the UI.
 */
package com.bridalio.vpn

import android.os.Build
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.bridalio.vpn.data.DeviceIdentity
import com.bridalio.vpn.data.api.CredentialsRequest
import com.bridalio.vpn.data.auth.KeystoreTokenStore
import com.bridalio.vpn.domain.HomeState
import com.bridalio.vpn.stubs.ApiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in, the server address and session upkeep, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    private val app get() = TestApp.app
    /**
     * This text marks Home without a subscription and serves as the signed-in landmark.
     */
    private val home = "Нет активной подписки"

    @Test
    fun signsInAfterAWrongPasswordAndStaysSignedInAfterARestart() {
        makeAccount()
        login(TestApp.EMAIL, "wrong-password")
        waitFor("Неверная почта или пароль")
        login(TestApp.EMAIL, TestApp.PASSWORD)
        waitFor(home)

        val saved = app.container.tokenStore.tokens.value
        // Running onCreate again must reload the same tokens, and the recreated activity must skip
        // the login form.
        app.onCreate()
        assertEquals(saved, app.container.tokenStore.tokens.value)
        compose.activityRule.scenario.recreate()
        waitFor(home)
        compose.onNodeWithText("Войти").assertDoesNotExist()
    }

    @Test
    fun sendsToTheEnteredServerAndStartsWithItNextTime() {
        makeAccount()
        compose.onNodeWithText("https://service.example/api/v1/").assertExists()
        // The surrounding spaces, missing scheme and missing path are normalised to the full https
        // address with the api/v1 path, as checked below.
        compose.onNodeWithText("Сервер").performTextReplacement(" updates.example/ ")
        login(TestApp.EMAIL, TestApp.PASSWORD)
        // The update server refuses a POST, so the request reached it rather than the API.
        waitFor("Что-то пошло не так")
        assertFalse("POST auth/login" in ApiStandIn.requests)
        val other = "https://updates.example/api/v1/"
        assertEquals(other, app.container.serverSettings?.baseUrl)

        // A fresh onCreate builds the API client with the saved address.
        app.onCreate()
        assertEquals(other, app.container.apis.current.baseUrl)
    }

    @Test
    fun refreshesAnExpiredTokenOnceAndSignsOutWhenRefreshIsRefused() {
        TestApp.signIn()
        waitFor(home)
        val store = app.container.tokenStore
        val old = store.tokens.value
        ApiStandIn.expireAccessTokens()
        // The expired token causes exactly one refresh. The new tokens replace the old ones, and a
        // new KeystoreTokenStore reads the same value, so they were persisted.
        assertEquals(HomeState.NoSubscription, runBlocking { app.container.vpn.homeState() })
        assertEquals(1, ApiStandIn.refreshCount)
        assertNotEquals(old, store.tokens.value)
        assertEquals(store.tokens.value, KeystoreTokenStore(app).tokens.value)
        // Each request carries the device id, the platform name and the device model.
        assertEquals(ApiStandIn.DeviceHeaders(DeviceIdentity.id(app), "Android", Build.MODEL), ApiStandIn.lastDevice)

        ApiStandIn.expireAccessTokens()
        ApiStandIn.failNext = "auth/refresh" to 401
        // With the refresh refused, homeState may throw, so the call is wrapped. The app then
        // returns to the login form and the stored tokens are cleared.
        runCatching { runBlocking { app.container.vpn.homeState() } }
        waitFor("Войти")
        assertEquals(null, KeystoreTokenStore(app).tokens.value)
    }

    private fun makeAccount() = runBlocking {
        app.container.apis.current.auth.register(CredentialsRequest(TestApp.EMAIL, TestApp.PASSWORD))
    }

    private fun login(email: String, password: String) {
        compose.onNodeWithText("Эл. почта").performTextReplacement(email)
        compose.onNodeWithText("Пароль").performTextReplacement(password)
        compose.onNodeWithText("Войти").performClick()
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
}
