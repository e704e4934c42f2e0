/*
 * Turns a parsed VLESS link and a TUN file descriptor into one Xray JSON config string. build
 * assembles log, env, DNS, inbounds, outbounds and routing, and hands the proxy outbound to
 * proxyOutbound. proxyOutbound picks REALITY or TLS settings and asks realityFingerprint for the
 * REALITY fingerprint. Only constants are held, so each call yields a fresh string.
 */
package com.bridalio.vpn.vpn

import com.bridalio.vpn.domain.VlessLink
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds the Xray-core JSON configuration handed to LibXray.
 *
 * The TUN device is passed by fd through env, so the config only declares the
 * inbound with a name and MTU.
 */
object XrayConfig {

    /** TUN MTU. */
    const val TUN_MTU = 1500

    /**
     * Addressed by IP literal, so reaching these DoH endpoints needs no prior name lookup.
     */
    private val DOH_SERVERS = listOf("https://1.1.1.1/dns-query", "https://8.8.8.8/dns-query")

    /** Private / reserved destinations that must keep going direct (LAN stays usable). */
    private val PRIVATE_NETWORKS = listOf(
        "10.0.0.0/8",
        "172.16.0.0/12",
        "192.168.0.0/16",
        "100.64.0.0/10",
        "169.254.0.0/16",
        "fc00::/7",
        "fe80::/10",
    )

    /**
     * probePort, when non-null, adds a loopback SOCKS inbound ahead of the TUN one; logLevel is
     * written unchecked.
     */
    fun build(link: VlessLink, tunFd: Int, logLevel: String = "warning", probePort: Int? = null): String {
        val config = buildJsonObject {
            put("log", buildJsonObject { put("loglevel", logLevel) })

            // Pass the TUN fd to Xray via env.
            put("env", buildJsonObject { put("xray.tun.fd", tunFd.toString()) })

            // DoH servers for Xray's DNS.
            put("dns", buildJsonObject {
                put("servers", buildJsonArray {
                    DOH_SERVERS.forEach { add(JsonPrimitive(it)) }
                })
                // UseIPv4 limits Xray's lookups to A records.
                put("queryStrategy", JsonPrimitive("UseIPv4"))
            })

            put("inbounds", buildJsonArray {
                if (probePort != null) {
                    addJsonObject { // local SOCKS inbound for connection checks
                        put("tag", "connection-check")
                        put("listen", "127.0.0.1")
                        put("port", probePort)
                        put("protocol", "socks")
                        put("settings", buildJsonObject { put("auth", "noauth"); put("udp", JsonPrimitive(false)) })
                    }
                }
                addJsonObject {
                    put("tag", "tun")
                    put("protocol", "tun")
                    // Port 0 because the TUN inbound takes packets from the env descriptor instead
                    // of listening.
                    put("port", 0)
                    put("settings", buildJsonObject {
                        put("name", "xray0")
                        put("mtu", TUN_MTU)
                    })
                }
            })

            put("outbounds", buildJsonArray {
                // Xray sends traffic matching no rule to the first outbound, so placing proxy
                // first makes it the default route.
                add(proxyOutbound(link))
                addJsonObject { put("tag", "direct"); put("protocol", "freedom") }
                addJsonObject { put("tag", "block"); put("protocol", "blackhole") }
                addJsonObject { put("tag", "dns-out"); put("protocol", "dns") }
            })

            put("routing", buildJsonObject {
                // AsIs skips resolving domains before matching, so the ip rule below only catches
                // destinations already given as IPs.
                put("domainStrategy", "AsIs")
                // Rules match first to last, so TUN port-53 traffic reaches dns-out even when
                // aimed at a private address.
                put("rules", buildJsonArray {
                    // DNS from the TUN goes to the dns outbound.
                    addJsonObject {
                        put("type", "field")
                        putStrings("inboundTag", "tun")
                        put("port", "53")
                        put("outboundTag", "dns-out")
                    }
                    // QUIC -> block, so clients fall back to TCP.
                    addJsonObject {
                        put("type", "field")
                        put("network", "udp")
                        put("port", "443")
                        put("outboundTag", "block")
                    }
                    // Private/LAN stays direct.
                    addJsonObject {
                        put("type", "field")
                        put("ip", buildJsonArray {
                            PRIVATE_NETWORKS.forEach { add(JsonPrimitive(it)) }
                        })
                        put("outboundTag", "direct")
                    }
                })
            })
        }
        return config.toString()
    }

    /**
     * encryption falls back to none when the link params lack it; a blank flow is omitted, not
     * written empty.
     */
    internal fun proxyOutbound(link: VlessLink): JsonObject = buildJsonObject {
        put("tag", "proxy"); put("protocol", "vless")
        put("settings", buildJsonObject {
            put("address", link.host)
            put("port", link.port)
            put("id", link.uuid)
            put("encryption", link.params["encryption"] ?: "none")
            link.flow?.takeIf { it.isNotBlank() }?.let { put("flow", it) }
        })
        put("streamSettings", buildJsonObject {
            put("network", link.transport)
            // Missing security becomes none, which adds no settings block; any value besides
            // reality or tls is also written without one.
            val security = link.security ?: "none"
            put("security", security)
            when (security) {
                "reality" -> put("realitySettings", buildJsonObject {
                    link.sni?.let { put("serverName", it) }
                    // Unlike the tls branch, a fingerprint is always written here.
                    put("fingerprint", realityFingerprint(link.fingerprint))
                    link.publicKey?.let { put("publicKey", it) }
                    link.shortId?.let { put("shortId", it) }
                    // spiderX is copied from the spx link parameter only when present.
                    link.params["spx"]?.let { put("spiderX", it) }
                })
                "tls" -> put("tlsSettings", buildJsonObject {
                    link.sni?.let { put("serverName", it) }
                    link.fingerprint?.let { put("fingerprint", it) }
                })
            }
        })
    }

    /**
     * Uses the Safari fingerprint for REALITY when none or "chrome" is requested.
     */
    internal fun realityFingerprint(requested: String?): String =
        when (requested) {
            // The match is case-sensitive, so firefox or Chrome come back unchanged.
            null, "chrome" -> "safari"
            else -> requested
        }

    /**
     * Always writes an array, even for one value, as in inboundTag ["tun"].
     */
    private fun JsonObjectBuilder.putStrings(key: String, vararg values: String) {
        put(key, buildJsonArray { values.forEach { add(JsonPrimitive(it)) } })
    }
}
