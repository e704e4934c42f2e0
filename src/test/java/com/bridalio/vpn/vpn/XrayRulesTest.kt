/*
 * Checks XrayConfig.build and VlessLink.parse on the plain JVM. A vless link is parsed and built
 * into Xray JSON with tun fd 7, log level "info" and an optional probe port, then parsed back and
 * read through small JsonObject helpers. The tests pin the proxy outbound's settings and stream
 * security blocks, the probe inbound, the order of outbounds and routing rules, the fingerprint
 * rule for reality, and which links parse.
 */
package com.bridalio.vpn.vpn

import com.bridalio.vpn.domain.VlessLink
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class XrayRulesTest {
    /**
     * The query goes after a fixed user, host and port; the !! makes a link that fails to parse
     * fail the test at once.
     */
    private fun config(query: String, probePort: Int? = null) = Json.parseToJsonElement(
        XrayConfig.build(VlessLink.parse("vless://id-1@203.0.113.5:8443?$query#Node")!!, 7, "info", probePort),
    ).jsonObject

    private fun JsonObject.obj(key: String) = getValue(key).jsonObject
    private fun JsonObject.list(key: String) = getValue(key).jsonArray.map { it.jsonObject }
    private fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.content
    /**
     * Every value becomes text, so numbers such as the port 8443 compare as the string "8443".
     */
    private fun JsonObject.texts() = mapValues { it.value.jsonPrimitive.content }

    @Test
    fun buildWritesRealityOrTlsSettingsDropsBlankFlowAddsProbeInboundOnlyWithPortAndOrdersRouting() {
        val reality = config("security=reality&sni=a.example&fp=firefox&pbk=PK&sid=ab&spx=%2Fx&flow=xtls-rprx-vision", 1080)
        val proxy = reality.list("outbounds").first()
        assertEquals("vless", proxy.text("protocol"))
        assertEquals(
            mapOf("address" to "203.0.113.5", "port" to "8443", "id" to "id-1", "encryption" to "none", "flow" to "xtls-rprx-vision"),
            proxy.obj("settings").texts(),
        )
        val stream = proxy.obj("streamSettings")
        assertEquals(listOf("tcp", "reality"), listOf(stream.text("network"), stream.text("security")))
        assertEquals(
            mapOf("serverName" to "a.example", "fingerprint" to "firefox", "publicKey" to "PK", "shortId" to "ab", "spiderX" to "/x"),
            stream.obj("realitySettings").texts(),
        )
        // With reality only realitySettings is written, and with tls only tlsSettings.
        assertNull(stream["tlsSettings"])
        assertEquals("7", reality.obj("env").text("xray.tun.fd"))
        val probe = reality.list("inbounds").first()
        // Given a probe port, a SOCKS inbound tagged connection-check on loopback comes first.
        assertEquals(listOf("connection-check", "127.0.0.1", "1080", "socks"), listOf("tag", "listen", "port", "protocol").map { probe.text(it) })
        // Rules go DNS, then block, then direct, and the proxy outbound leads the outbounds list.
        assertEquals(listOf("dns-out", "block", "direct"), reality.obj("routing").list("rules").map { it.text("outboundTag") })
        assertEquals(listOf("proxy", "direct", "block", "dns-out"), reality.list("outbounds").map { it.text("tag") })

        // An empty flow is left out of settings, and with no probe port the only inbound is tun.
        val tls = config("security=tls&sni=b.example&flow=")
        val tlsProxy = tls.list("outbounds").first()
        assertFalse("flow" in tlsProxy.obj("settings"))
        assertEquals(mapOf("serverName" to "b.example"), tlsProxy.obj("streamSettings").obj("tlsSettings").texts())
        assertNull(tlsProxy.obj("streamSettings")["realitySettings"])
        assertEquals(listOf("tun"), tls.list("inbounds").map { it.text("tag") })
    }

    @Test
    fun realityFingerprintTurnsNoneAndChromeIntoSafari() {
        // A missing fingerprint and chrome both become safari; firefox and safari pass through
        // unchanged.
        assertEquals(listOf("safari", "safari", "firefox", "safari"), listOf(null, "chrome", "firefox", "safari").map(XrayConfig::realityFingerprint))
    }

    @Test
    fun parseReadsIpv6HostsAndEncodedUsersAndRejectsMissingPortsAndBadEscapes() {
        // Brackets are stripped from an IPv6 host and the name after # is percent-decoded.
        val v6 = VlessLink.parse("vless://u@[2001:db8::1]:443?security=tls&sni=x.example#My%20Node")!!
        assertEquals(listOf("2001:db8::1", 443, "My Node", "x.example"), listOf(v6.host, v6.port, v6.name, v6.sni))
        // %40 in the user part decodes to @, while + stays a plus.
        assertEquals("us@er+1", VlessLink.parse("vless://us%40er+1@h.example:443")!!.uuid)
        // A missing port, a bad escape (%zz), a cut-off escape (%4) and a non-vless scheme each
        // give null.
        assertNull(VlessLink.parse("vless://u@h.example?security=tls"))
        assertNull(VlessLink.parse("vless://u@h.example:443?sni=%zz"))
        assertNull(VlessLink.parse("vless://u%4@h.example:443"))
        assertNull(VlessLink.parse("https://u@h.example:443"))
    }
}
