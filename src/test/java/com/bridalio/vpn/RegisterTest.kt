package com.bridalio.vpn

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import com.bridalio.vpn.stubs.ApiStandIn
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
        compose.onNodeWithText("Нет аккаунта? Зарегистрироваться").performClick()
        compose.onNodeWithText("Эл. почта").performTextInput(TestApp.EMAIL)
        compose.onNodeWithText("Пароль").performTextInput(TestApp.PASSWORD)
        compose.onNodeWithText("Зарегистрироваться").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Нет активной подписки")).fetchSemanticsNodes().isNotEmpty() }
        assertNotNull(ApiStandIn.account(TestApp.EMAIL))
    }
}
