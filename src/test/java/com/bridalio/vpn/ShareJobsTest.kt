/*
 * Covers the connected Home: choosing locations on Home and on the Connections screen, handing the
 * subscription to other client apps, and testing a single link from the Account screen. The active
 * rule runs between StandInsRule and the activity launch. It grants notifications, makes VPN
 * preparation need no consent, and sets up the client apps. Then it signs in and activates. pump
 * feeds started services to a single XrayVpnService controller, which stopService destroys after
 * each test.
 */
package com.bridalio.vpn

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.bridalio.vpn.TestApp.EMAIL
import com.bridalio.vpn.TestApp.app
import com.bridalio.vpn.stubs.ApiStandIn
import com.bridalio.vpn.stubs.TunStandIn
import com.bridalio.vpn.vpn.VpnController
import com.bridalio.vpn.vpn.VpnState
import com.bridalio.vpn.vpn.XrayVpnService
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ShareJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val active = object : ExternalResource() {
        override fun before() {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            ShadowVpnService.setPrepareResult(null)
            val pm = shadowOf(app.packageManager)
            val v2ray = ComponentName("com.v2ray.ang", "com.v2ray.ang.ui.MainActivity")
            // One client is a real activity with a VIEW filter for its scheme, so its install
            // intent resolves.
            pm.addActivityIfNotPresent(v2ray)
            pm.addIntentFilterForActivity(v2ray, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("v2rayng")
            })
            // Answers only the bare scheme, so its import intent finds no app.
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("hiddify://")), ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "app.hiddify.com"; name = "Main" }
            })
            TestApp.signIn()
            TestApp.activate()
        }
    }

    /**
     * The account must be signed in and active before the activity starts, which is why the rules
     * run in this order.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(active).around(compose)

    /**
     * Created on the first started service and then reused, so every intent reaches the same
     * service instance.
     */
    private var service: ServiceController<XrayVpnService>? = null

    @After fun stopService() { service?.destroy() }

    /** Runs the services the app started, as the system would. */
    private fun pump() {
        // Delivers queued start intents one at a time until none remain, with the recursion
        // draining the queue.
        val intent = shadowOf(app).nextStartedService ?: return
        val s = service ?: Robolectric.buildService(XrayVpnService::class.java, intent).create().also { service = it }
        s.get().onStartCommand(intent, 0, 1)
        pump()
    }

    /**
     * Each check first runs pending services, because the connection only changes once the service
     * handles its intent.
     */
    private fun until(cond: () -> Boolean) = compose.waitUntil(30_000) { pump(); cond() }
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun enabled(text: String) = compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    /**
     * Scrolls the node into view, then clicks it through the semantics action.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    private fun connected() = VpnController.state.value is VpnState.Connected
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)!!
    private fun clip(value: String) = clipboard.setPrimaryClip(ClipData.newPlainText("t", value))
    /**
     * Reads the access answer straight from the API and takes the first config URL.
     */
    private fun firstConfig() = runBlocking { app.container.apis.current.vpn.vpnAccess() }.configs.first().url

    private fun assertCopied(value: String) {
        val clip = clipboard.primaryClip!!
        assertEquals(value, clip.getItemAt(0).text.toString())
        // The copy must also be marked sensitive in the clip description.
        assertTrue(clip.description.extras.getBoolean("android.content.extra.IS_SENSITIVE"))
    }

    @Test
    fun picksLocationsOnHomeAndTheConnectionsScreen() {
        // Home shows the current location's latency, and tapping its address opens the picker with
        // recommendations.
        until { shown("38 мс") }
        compose.onNodeWithText("203.0.113.10").performClick()
        until { shown("Рекомендуемые") }
        assertTrue(shown("52 мс") && shown("61 мс") && !shown("198.51.100.50"))
        // Expanding a country lists its address, and collapsing it hides the address again.
        compose.onNodeWithText("Польша").performClick()
        compose.onNodeWithText("198.51.100.50").assertExists()
        compose.onNodeWithText("—").assertExists()
        compose.onNodeWithContentDescription("Свернуть").performClick()
        assertFalse(shown("198.51.100.50"))
        // The search narrows the list, and the wait holds until the matching address is enabled.
        compose.onNodeWithText("Поиск").performTextInput("jp")
        until { !shown("Нидерланды") && enabled("192.0.2.60") }
        compose.onAllNodes(hasText("192.0.2.60"))[0].performClick()
        until { !shown("Рекомендуемые") && shown("Япония") }
        assertTrue(connected())

        click("Подключение")
        until { shown("Назад") && shown("210 мс") }
        // A 409 on selection shows the busy message and keeps the current connection, and the next
        // attempt succeeds.
        ApiStandIn.failNext = "vpn/connections/select" to 409
        compose.onNodeWithText("192.0.2.60").performClick()
        until { shown("Рекомендуемые") && enabled("203.0.113.20") }
        compose.onNodeWithText("203.0.113.20").performClick()
        until { shown("Этот IP занят или недоступен. Выберите другой.") && enabled("203.0.113.20") }
        assertTrue(connected())
        compose.onNodeWithText("203.0.113.20").performClick()
        until { !shown("Рекомендуемые") && shown("Нидерланды") }
        assertTrue(connected())
        assertEquals("nl-ams", ApiStandIn.account(EMAIL)!!.proxyId)
        val log = ApiStandIn.requests
        // After the last selection, the connection list is fetched again.
        assertTrue("GET vpn/connections" in log.subList(log.lastIndexOf("POST vpn/connections/select"), log.size))
        assertEquals(2, TunStandIn.established)
    }

    @Test
    fun sharesTheConnectionWithOtherClients() {
        val sub = ApiStandIn.account(EMAIL)!!.subscriptionUrl
        // With activity checking on, a launch that nothing resolves fails. This is what sends the
        // second client to the copy fallback.
        shadowOf(app).checkActivities(true)
        until { shown("Добавить в v2rayNG") }
        click("Добавить в v2rayNG")
        val started = shadowOf(app).nextStartedActivity.dataString!!
        // The first client receives an install link carrying the URL-encoded subscription address.
        assertTrue(started, started.startsWith("v2rayng://install-sub?url=" + Uri.encode(sub)))

        click("Добавить в Hiddify")
        until { shown("Hiddify не найден. Ссылка подписки скопирована") }
        assertCopied(sub)

        click("QR-код")
        compose.onNodeWithText("Отсканируйте код", substring = true).assertExists()
        // Closes the QR dialog through its clickable node.
        compose.onNode(hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        assertFalse(shown("Отсканируйте код"))

        // Clearing the clipboard first proves that each copy really happened.
        clip("")
        click("Скопировать ссылку подписки")
        compose.onNodeWithText("Подписка").performClick()
        assertCopied(sub)
        clip("")
        click("Скопировать ссылку подписки")
        // The second choice in the copy dialog also pairs the device before copying.
        compose.onNodeWithText("Обновить серверы").performClick()
        until { shown("Ссылка для Happ скопирована") }
        assertCopied(sub)
        assertTrue("POST vpn/devices/pair" in ApiStandIn.requests)

        click("Скопировать конфигурацию")
        assertCopied(firstConfig())
    }

    @Test
    fun testsALinkFromTheAccountScreen() {
        val link = firstConfig()
        until { shown("Подключить") }
        compose.onNodeWithContentDescription("Аккаунт").performClick()
        click("Устройство для теста")
        val field = compose.onNode(hasSetTextAction())
        // A malformed link is flagged. A pasted valid one is parsed into its country, a local
        // address with the link's port, and its security details.
        field.performTextInput("vless://bad")
        until { shown("Некорректная vless-ссылка") }
        field.performTextClearance()
        clip(link)
        click("Вставить")
        until { shown("Germany") }
        assertTrue(shown("127.0.0.1:${URI(link).port}") && shown("reality · xtls-rprx-vision · www.example.com"))
        assertFalse(shown("Некорректная vless-ссылка"))

        click("Подключить")
        until { shown("Проверить IP") }
        assertTrue(connected())
        click("Проверить IP")
        // Checking the IP opens a web page in another app.
        assertEquals("https://2ip.ru", shadowOf(app).nextStartedActivity.dataString)
        click("Отключить")
        until { VpnController.state.value == VpnState.Disconnected && shown("Подключить") }
        // The tested link is saved and refills the field when the screen is opened again.
        assertEquals(link, app.container.serverSettings!!.lastTestLink)

        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        click("Устройство для теста")
        until { shown("Germany") }
        field.assert(hasText(link))
    }
}
