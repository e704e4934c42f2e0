/*
 * Parses a vless URL into uuid, host, port, decoded query parameters and an optional name, or null
 * when a part is missing or invalid; the properties read fixed query keys, with transport
 * defaulting to tcp.
 */
package com.bridalio.vpn.domain

import java.net.URI
import java.net.URLDecoder

data class VlessLink(
    val uuid: String,
    val host: String,
    val port: Int,
    val params: Map<String, String>,
    val name: String?,
) {
    val security get() = params["security"]
    val sni get() = params["sni"]
    val flow get() = params["flow"]
    val publicKey get() = params["pbk"]
    val shortId get() = params["sid"]
    val fingerprint get() = params["fp"]
    val transport get() = params["type"] ?: "tcp"

    companion object {
        /**
         * runCatching turns URI syntax and decoding exceptions into null, and each early return
         * exits parse with null.
         */
        fun parse(url: String): VlessLink? = runCatching {
            val uri = URI(url)
            if (!uri.scheme.equals("vless", ignoreCase = true)) return null
            // userinfo = uuid; it may be URL-encoded, so it is decoded.
            val uuid = decode(uri.rawUserInfo ?: return null).ifBlank { return null }
            val host = uri.host?.removeSurrounding("[", "]") ?: return null  // IPv6 [host] support
            // URI reports -1 when no port is given, so such links are rejected.
            val port = uri.port.takeIf { it in 1..65535 } ?: return null
            val rawQuery = uri.rawQuery.orEmpty()
            // A pair without '=' gets an empty value and a repeated key keeps its last value:
            // 'a=1&a=2&b' gives {a=2, b=}.
            val params = rawQuery.split('&').filter { it.isNotEmpty() }.associate {
                decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
            }
            VlessLink(uuid, host, port, params, uri.rawFragment?.let { decode(it) }?.takeIf { it.isNotBlank() })
        }.getOrNull()

        // URLDecoder turns '+' into a space; escaped as %2B first, it stays '+'.
        private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)
    }
}
