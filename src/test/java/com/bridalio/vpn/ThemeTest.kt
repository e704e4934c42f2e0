/*
 * Signs in, then starts MainActivity three times, and each start reports which theme toggle is
 * shown and whether the status bar icons are drawn for a light background. Together the starts
 * show that a tap switches the theme and that the choice survives a restart.
 */
package com.bridalio.vpn

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    /**
     * The empty rule launches nothing, so each start call opens its own activity through
     * ActivityScenario.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    private val light = TestApp.app.getString(R.string.theme_light)
    private val dark = TestApp.app.getString(R.string.theme_dark)

    /** Starts the app: the toggle's description, whether the bars' icons are drawn for a light theme. */
    private fun start(block: () -> Unit = {}): List<Any> = ActivityScenario.launch(MainActivity::class.java).use { s ->
        block()
        compose.waitForIdle()
        // single fails if both descriptions or neither are on screen, so exactly one toggle must
        // be shown.
        val toggle = listOf(light, dark).single { compose.onAllNodes(hasContentDescription(it)).fetchSemanticsNodes().isNotEmpty() }
        var bars = false
        // onActivity runs on the main thread, and bars is read after it returns.
        s.onActivity { bars = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
        listOf(toggle, bars)
    }

    @Test
    fun toggleSwitchesThemeAndKeepsItForNextStart() {
        TestApp.signIn()
        // Bars not light means the app starts in the dark appearance, with the toggle described by
        // theme_light.
        assertEquals(listOf(light, false), start())
        // The tap runs inside the same launch, before the toggle and bars are read.
        assertEquals(listOf(dark, true), start { compose.onNodeWithContentDescription(light).performClick() })
        // A plain restart must report the same result as after the tap, so the choice was stored.
        assertEquals(listOf(dark, true), start())
    }
}
