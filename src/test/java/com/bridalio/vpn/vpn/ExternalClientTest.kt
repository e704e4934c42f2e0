/*
 * Checks that each ExternalClient builds a VIEW intent flagged for a new task, carrying the
 * subscription link in its own URI form. v2rayNG gets the link and name percent-encoded as query
 * values, Hiddify gets the raw link with the name as fragment, and Happ gets only the raw link.
 */
package com.bridalio.vpn.vpn

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExternalClientTest {
    @Test
    fun importIntentsCarryTheSubscriptionInEachClientsForm() {
        val sub = "https://s.example/sub/a?b=1&c=2"
        fun data(client: ExternalClient) = client.importIntent(sub, "My VPN").let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, it.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
            it.dataString
        }
        assertEquals("v2rayng://install-sub?url=https%3A%2F%2Fs.example%2Fsub%2Fa%3Fb%3D1%26c%3D2&name=My%20VPN", data(ExternalClient.V2RAY_NG))
        assertEquals("hiddify://import/$sub#My%20VPN", data(ExternalClient.HIDDIFY))
        assertEquals("happ://add/$sub", data(ExternalClient.HAPP))
    }
}
