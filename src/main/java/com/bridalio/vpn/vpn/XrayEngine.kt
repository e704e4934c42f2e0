package com.bridalio.vpn.vpn

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import libXray.LibXray

/**
 * Thin client for LibXray — Xray-core as a call/response library driven by a JSON API.
 *
 * All calls go through [LibXray.invoke]; the reply carries a `success` flag, plus
 * either `data` or `error`. We surface failures as exceptions so callers can set
 * `VpnState.Failed`.
 */
object XrayEngine {

    private const val API_VERSION = 3

    // Bootstrap resolver used by Xray when it needs an IP for a domain server
    // address. Its sockets go through the protect hook so the lookup uses the
    // real underlying network.
    private const val BOOTSTRAP_DNS = "1.1.1.1:53"

    // Every socket Xray dials is passed to the protect hook so it bypasses the tunnel.
    private var controllerRegistered = false
    /**
     * Read from the dialer callback on library threads while start and stop replace it. Once it is
     * cleared, dials are reported unprotected.
     */
    @Volatile private var socketProtector: ((Int) -> Boolean)? = null

    /**
     * Starts Xray with the TUN descriptor handed over by env.
     *
     * @param protect binds a raw socket fd like [android.net.VpnService.protect] —
     *   it is used by both the DNS hook and the dialer controller.
     */
    @Throws(Exception::class)
    fun start(xrayJson: String, protect: (Int) -> Boolean) {
        socketProtector = protect

        // The controller is registered only once per process. Later starts just swap
        // socketProtector, which the callback reads on every dial.
        if (!controllerRegistered) {
            LibXray.registerDialerController { fd ->
                socketProtector?.invoke(fd.toInt()) ?: false
            }
            controllerRegistered = true
        }

        // Unlike the dialer, the DNS hook captures this call's protect directly. stop() resets it.
        LibXray.setDNS({ fd -> protect(fd.toInt()) }, BOOTSTRAP_DNS)

        val payload = buildJsonObject {
            put("xrayJson", xrayJson)
        }
        call("runXray", payload)
    }

    /** Stops the running Xray instance. */
    fun stop() {
        // The DNS hook and protector are cleared even when stopXray fails. The failure still
        // propagates.
        try {
            call("stopXray", null)
        } finally {
            LibXray.resetDNS()
            socketProtector = null
        }
    }

    /**
     * Throws when the call fails. Gives "?" only when the reply has no version.
     */
    fun version(): String =
        call("xrayVersion", null)?.jsonObject?.get("version")?.jsonPrimitive?.content ?: "?"

    /**
     * Low-level invoke. Throws [IllegalStateException] if the library reports
     * `success: false`.
     */
    private fun call(method: String, payload: JsonObject?): JsonElement? {
        val req = buildJsonObject {
            put("apiVersion", API_VERSION)
            put("method", method)
            if (payload != null) put("payload", payload)
        }
        val raw = LibXray.invoke(req.toString())
        val resp = Json.parseToJsonElement(raw).jsonObject
        // A missing success field counts as failure.
        val success = resp["success"]?.jsonPrimitive?.boolean ?: false
        if (!success) {
            // A missing, non-primitive or blank error becomes "unknown error".
            val err = (resp["error"] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() } ?: "unknown error"
            throw IllegalStateException("Xray $method: $err")
        }
        // Null when the reply has no data.
        return resp["data"]
    }
}
