/*
 * Runs the connect and disconnect jobs end to end for a signed-in user with a paid plan. The
 * Compose UI starts XrayVpnService by intent, and pump delivers those intents to a service built
 * with Robolectric, which does not run started services by itself. await polls in real time while
 * moving the compose clock, so the app's delays and the service's own threads both advance. The
 * checks read VpnController's state, the requests recorded by ApiStandIn, TunStandIn's TUN and the
 * service's foreground notification.
 */
package com.bridalio.vpn

import android.Manifest
import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.bridalio.vpn.stubs.ApiStandIn
import com.bridalio.vpn.stubs.TunStandIn
import com.bridalio.vpn.vpn.CoreProbe
import com.bridalio.vpn.vpn.VpnController
import com.bridalio.vpn.vpn.VpnState
import com.bridalio.vpn.vpn.XrayVpnService
import java.net.Socket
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VpnJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This rule runs after the StandInsRule reset and before the activity launches, so the app
     * opens already signed in with an active order.
     */
    private val active = object : ExternalResource() {
        override fun before() { TestApp.signIn(); TestApp.activate() }
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(active).around(compose)

    /**
     * Null while no service is running. pump creates it on the first intent and clears it after
     * the service stops itself, and the disconnect waits look for that null.
     */
    private var service: ServiceController<XrayVpnService>? = null
    /**
     * Serves as the startId, which rises by one for each delivered intent.
     */
    private var starts = 0

    /** The host's part: hands the intents the app started to XrayVpnService, and ends it once it stopped itself. */
    private fun pump() {
        while (true) {
            // Drains every queued start intent, so several starts in one tick all reach the same
            // instance.
            val intent = shadowOf(TestApp.app).nextStartedService ?: break
            val s = service ?: Robolectric.buildService(XrayVpnService::class.java).create().also { service = it }
            s.get().onStartCommand(intent, 0, ++starts)
        }
        // A service that called stopSelf is destroyed here, and its onDestroy runs as it would
        // after a real stop.
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); service = null }
    }

    /** Waits in real time, handing started intents to the service and moving the compose clock (the app's delays) along. */
    private fun await(ms: Long = 30_000, done: () -> Boolean) {
        // The deadline uses wall-clock time because the compose clock only moves when advanced
        // here.
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            // On timeout the message carries the budget, for example "not done in 30000 ms".
            check(System.currentTimeMillis() < end) { "not done in $ms ms" }
            pump()
            // ignoreFrameDuration moves the clock by exactly 50 ms instead of rounding up to whole
            // frames.
            compose.mainClock.advanceTimeBy(50, ignoreFrameDuration = true)
            // The real sleep gives the service's threads and sockets time to run, so each step
            // costs about 50 ms on both clocks.
            Thread.sleep(50)
        }
    }

    private fun awaitState(ms: Long = 30_000, check: (VpnState) -> Boolean) = await(ms) { check(VpnController.state.value) }

    private fun connectFromHome() {
        // A null prepare result means VPN consent is already given, so no consent dialog is
        // started.
        ShadowVpnService.setPrepareResult(null)
        // Granting notifications in advance means the click leads straight to connecting, without
        // a permission request.
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shown("Подключить")
        compose.onNodeWithText("Подключить").performScrollTo().performClick()
        awaitState { it is VpnState.Connected }
    }

    private fun shown(text: String) = await { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Disconnects through [action]: the service stops itself, the engine's SOCKS inbound and the TUN are closed. */
    private fun disconnectsBy(action: () -> Unit) {
        // probePort is a private field of the service, read by reflection. The local port it holds
        // is checked here for the SOCKS inbound.
        val port = ReflectionHelpers.getField<Int>(service!!.get(), "probePort")
        // This precondition makes sure the closing check proves something: the port listens and
        // the TUN is open before the action.
        assertTrue(listening(port) && TunStandIn.isOpen)
        action()
        // Waits for both the Disconnected state and pump destroying the service, so the closing
        // check runs after teardown.
        awaitState { it == VpnState.Disconnected && service == null }
        assertFalse(listening(port) || TunStandIn.isOpen)
    }

    /**
     * A plain TCP connect to localhost that succeeds counts as listening, and a refused connect
     * gives false.
     */
    private fun listening(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    /**
     * Destroys a service still running when a test ends or fails.
     */
    @After fun stopService() { service?.destroy() }

    @Test
    fun connectsFromHomeAfterNotificationPermissionAndVpnConsent() {
        val activity = compose.activity
        // Polls for the next activity-for-result request of the wanted kind, a permission request
        // when permission is true and otherwise any other request, such as VPN consent, and
        // answers it with result. A request of the other kind is consumed and dropped.
        fun answer(permission: Boolean, result: Int) {
            var request: ShadowActivity.IntentForResult? = null
            await {
                request = shadowOf(activity).nextStartedActivityForResult
                    ?.takeIf { (it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) == permission }
                request != null
            }
            val names = request!!.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
            // Only permission requests carry names. For those it grants them and builds the names
            // and grant results as data, while consent gets a null result intent.
            val granted = names?.let { shadowOf(TestApp.app).grantPermissions(*it); Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", it)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(it.size) { PackageManager.PERMISSION_GRANTED }) }
            shadowOf(activity).receiveResult(request!!.intent, result, granted)
        }
        shown("Подключить")
        compose.onNodeWithText("Подключить").performScrollTo()
        // A one-shot 500 on vpn/access makes the first click fail with the error message, and the
        // second click then proceeds.
        ApiStandIn.failNext = "vpn/access" to 500
        compose.onNodeWithText("Подключить").performClick()
        shown("Не удалось подключиться. Обновите страны и повторите.")
        compose.onNodeWithText("Подключить").performClick()
        answer(true, Activity.RESULT_OK)
        // The only permission asked for must be POST_NOTIFICATIONS.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Cancelling consent must leave the state Disconnected and show the prompt to allow the
        // VPN.
        answer(false, Activity.RESULT_CANCELED)
        shown("Разрешите VPN, чтобы подключиться")
        assertEquals(VpnState.Disconnected, VpnController.state.value)

        compose.onNodeWithText("Подключить").performScrollTo().performClick()
        // On the third click consent is accepted, and connecting must finish.
        answer(false, Activity.RESULT_OK)
        awaitState { it is VpnState.Connected }
        shown("Подключено")
        assertTrue("POST vpn/connections/select" in ApiStandIn.requests)
        // The app's own package must be listed in the TUN's last config packages.
        assertTrue(TunStandIn.isOpen && TestApp.app.packageName in TunStandIn.lastConfig!!.packages)
        // The node assigned to the account as its entry must hold at least one tunnel.
        assertTrue(ApiStandIn.node(ApiStandIn.account(TestApp.EMAIL)!!.entryNodeId).tunnels > 0)
        assertEquals("Подключено: Germany", shadowOf(service!!.get()).lastForegroundNotification.extras.getString("android.text"))
    }

    @Test
    fun disconnectsFromHomeAndFromTheNotification() {
        connectFromHome()
        disconnectsBy { compose.onNodeWithText("Отключить").performScrollTo().performClick() }
        shown("Отключено")
        connectFromHome()
        // The notification must carry exactly one action, and that action is used as the second
        // way to disconnect.
        val stop = shadowOf(service!!.get()).lastForegroundNotification.actions.single()
        assertEquals("Отключить", stop.title.toString())
        disconnectsBy { stop.actionIntent.send() }
    }

    @Test
    fun monitorReportsTheBindingFailsOverAfterTwoFailedChecksAndStopsOn403() {
        connectFromHome()
        val first = ApiStandIn.account(TestApp.EMAIL)!!.entryNodeId
        // Waits for the first entry report, so monitoring runs before the node is marked down.
        await { "POST vpn/connections/entry" in ApiStandIn.requests }
        ApiStandIn.setNodeDown(first, true)
        val downAt = System.currentTimeMillis()
        // A Connected state that began after downAt only comes from a new connection, and the test
        // allows 65 s for it.
        awaitState(65_000) { it is VpnState.Connected && it.sinceMillis > downAt }
        val second = ApiStandIn.account(TestApp.EMAIL)!!.entryNodeId
        assertTrue(second != first && ApiStandIn.node(second).tunnels > 0)
        // The switch must not come within 30 s of the node going down.
        assertTrue(System.currentTimeMillis() - downAt > 30_000)
        // The TUN is established twice: once for the first connection and once after the failover.
        assertEquals(2, TunStandIn.established)
        // A one-shot 403 on the next entry report must end the connection by itself, so the
        // disconnect action is empty.
        ApiStandIn.failNext = "vpn/connections/entry" to 403
        disconnectsBy { }
    }

    @Test
    @Config(shadows = [ProbeFinish::class])
    fun coreProbeChecksSocksPerFingerprintAndConnectsThroughTheService() {
        // Without a vpn argument the report is one line per fingerprint, in the order chrome,
        // firefox, safari, each with HTTP 200 and trace=true.
        assertEquals(listOf("chrome", "firefox", "safari").joinToString("") { "$it: HTTP 200, trace=true\n" }, probe(null))
        ShadowVpnService.setPrepareResult(null)
        // With vpn set and consent already given, the report starts with the Connected state, and
        // the service must then be gone.
        val report = probe("true")
        assertTrue(report, report.startsWith("VPN state: Connected(server=127.0.0.1:"))
        awaitState { it == VpnState.Disconnected && service == null }
    }

    /** Runs CoreProbe as the instrumentation runner would: the app as its target context, the report from finish(). */
    private fun probe(vpn: String?): String {
        // Cleared so the wait sees this run's finish and not an earlier one.
        ProbeFinish.results = null
        val probe = CoreProbe()
        // These fields would normally be set when the runner initializes the instrumentation. Here
        // both contexts are the app.
        ReflectionHelpers.setField(probe, "mAppContext", TestApp.app)
        ReflectionHelpers.setField(probe, "mInstrContext", TestApp.app)
        // The bundle carries "vpn" only when a value is given.
        probe.onCreate(Bundle().apply { vpn?.let { putString("vpn", it) } })
        await(60_000) { ProbeFinish.results != null }
        return ProbeFinish.results!!.getString("stream")!!
    }

    /**
     * The shadow replaces Instrumentation.finish so the report bundle is kept, and results is
     * volatile because finish may run on another thread.
     */
    @Implements(Instrumentation::class)
    class ProbeFinish : ShadowInstrumentation() {
        @Implementation
        fun finish(resultCode: Int, results: Bundle) { Companion.results = results }

        companion object { @Volatile var results: Bundle? = null }
    }
}
