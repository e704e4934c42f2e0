/*
 * Tests the registration screen, reached from the login form. A valid sign-up lands on Home, bad
 * fields are flagged without any request, and server refusals are shown, including a validation
 * error tied to a single field.
 */
package com.bridalio.vpn

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import com.bridalio.vpn.data.api.CredentialsRequest
import com.bridalio.vpn.stubs.ApiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    @Test
    fun registersAndLandsOnHomeWithoutSubscription() {
        // Switches from the login form to registration.
        compose.onNodeWithText("Нет аккаунта? Зарегистрироваться").performClick()
        compose.onNodeWithText("Эл. почта").performTextInput(TestApp.EMAIL)
        compose.onNodeWithText("Пароль").performTextInput(TestApp.PASSWORD)
        compose.onNodeWithText("Зарегистрироваться").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Нет активной подписки")).fetchSemanticsNodes().isNotEmpty() }
        // The account must exist on the server, not only appear on screen.
        assertNotNull(ApiStandIn.account(TestApp.EMAIL))
    }

    @Test
    fun flagsBadFieldsWithoutSendingAndShowsServerRefusals() {
        compose.onNodeWithText("Нет аккаунта? Зарегистрироваться").performClick()
        // Both values fail the app's own checks, and the empty request log proves that nothing was
        // sent.
        submit("user@example", "short77")
        compose.onNodeWithText("Введите корректный адрес почты").assertExists()
        compose.onNodeWithText("Пароль должен содержать от 8 до 128 символов").assertExists()
        assertEquals(emptyList<String>(), ApiStandIn.requests)

        // Creating the account through the API first turns the UI attempt into a duplicate. The
        // valid address also clears the earlier e-mail error.
        runBlocking { TestApp.app.container.apis.current.auth.register(CredentialsRequest(TestApp.EMAIL, TestApp.PASSWORD)) }
        submit(TestApp.EMAIL, TestApp.PASSWORD)
        waitFor("Аккаунт с такой почтой уже существует")
        compose.onNodeWithText("Введите корректный адрес почты").assertDoesNotExist()

        // Passes the app's e-mail check, fails the server's: only the field named in loc is flagged.
        submit("a@b.c@d.e", TestApp.PASSWORD)
        waitFor("Проверьте введённые данные")
        compose.onNodeWithText("Введите корректный адрес почты").assertExists()
        compose.onNodeWithText("Пароль должен содержать от 8 до 128 символов").assertDoesNotExist()
    }

    /**
     * Text replacement overwrites the previous attempt, and waitForIdle lets validation settle
     * before the caller checks.
     */
    private fun submit(email: String, password: String) {
        compose.onNodeWithText("Эл. почта").performTextReplacement(email)
        compose.onNodeWithText("Пароль").performTextReplacement(password)
        compose.onNodeWithText("Зарегистрироваться").performClick()
        compose.waitForIdle()
    }

    /**
     * Matches the whole text, unlike the substring search used elsewhere.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
}
