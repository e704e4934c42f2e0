package com.bridalio.vpn

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    @Test
    fun startsSignedOutOnTheLoginScreen() {
        compose.onNodeWithText("Вход").assertExists()
        compose.onNodeWithText("Войти").assertExists()
    }
}
