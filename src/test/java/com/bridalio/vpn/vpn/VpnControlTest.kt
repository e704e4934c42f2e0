/*
 * Tests two parts of the VPN layer. XrayEngine.start turns the engine's JSON reply into an
 * exception message, and VpnController.disconnect acts according to the current state. The engine
 * reply comes from a Robolectric shadow of LibXray whose invoke returns whatever the test stored
 * in EngineReply.reply, so no native engine runs.
 */
package com.bridalio.vpn.vpn

import com.bridalio.vpn.TestApp
import libXray.LibXray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class VpnControlTest {
    @Test
    @Config(shadows = [EngineReply::class], instrumentedPackages = ["libXray"])
    fun engineFailuresCarryTheEngineErrorElseUnknownError() {
        fun failure(reply: String): String? {
            EngineReply.reply = reply
            // The callback passed always returns true; the result is the failure message, or null
            // when start returns normally.
            return runCatching { XrayEngine.start("{}") { true } }.exceptionOrNull()?.message
        }
        assertEquals("Xray runXray: bad config", failure("""{"success":false,"error":"bad config"}"""))
        assertEquals("Xray runXray: unknown error", failure("""{"success":false}"""))
        // A blank error string counts as missing, as does a reply with no success field at all.
        assertEquals("Xray runXray: unknown error", failure("""{"success":false,"error":" "}"""))
        assertEquals("Xray runXray: unknown error", failure("""{"data":{}}"""))
        assertNull(failure("""{"success":true}"""))
    }

    @Test
    fun disconnectResetsFailedIgnoresDisconnectedAndAsksTheServiceOtherwise() {
        val app = shadowOf(TestApp.app)
        VpnController.update(VpnState.Failed("x"))
        VpnController.disconnect(TestApp.app)
        assertEquals(VpnState.Disconnected, VpnController.state.value)
        // A second disconnect while already Disconnected starts no service.
        VpnController.disconnect(TestApp.app)
        assertNull(app.nextStartedService)
        // From Connecting or Connected, disconnect only sends ACTION_DISCONNECT to XrayVpnService
        // and leaves the state for the service to change.
        for (state in listOf(VpnState.Connecting, VpnState.Connected("h:1", 0))) {
            VpnController.update(state)
            VpnController.disconnect(TestApp.app)
            val intent = app.nextStartedService
            assertEquals(XrayVpnService::class.java.name to XrayVpnService.ACTION_DISCONNECT, intent.component!!.className to intent.action)
            assertEquals(state, VpnController.state.value)
        }
        // VpnController is shared, so its state is put back for the tests that follow.
        VpnController.update(VpnState.Disconnected)
    }

    @Implements(LibXray::class)
    class EngineReply {
        @Implementation
        fun invoke(request: String): String = reply

        companion object { @Volatile var reply = "" }
    }
}
