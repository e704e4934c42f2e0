/*
 * Runs as a shell-started instrumentation on its own thread and takes the URL of the first config
 * from the app's current access. With the vpn argument it starts the real VPN service, samples
 * VpnController's state once and disconnects. Otherwise it runs the Xray engine with a SOCKS-only
 * config for each fingerprint in turn and fetches a trace through it. Every path ends in finish
 * with result code 0.
 */
package com.bridalio.vpn.vpn

import android.app.Instrumentation
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.bridalio.vpn.VpnApp
import com.bridalio.vpn.container
import com.bridalio.vpn.domain.VlessLink
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Diagnostic instrumentation, runnable from the shell; the report is returned under "stream".
 *
 * `-e vpn true` — connects through [XrayVpnService], reports the VPN state after 18 seconds and
 * disconnects. `-e fp <name>` replaces the chrome fingerprint in the link used on this path.
 *
 * Without `vpn` it runs a SOCKS smoke test against 1.1.1.1 for each of the chrome, firefox and
 * safari fingerprints.
 */
class CoreProbe : Instrumentation() {

    private var vpn = false
    private var fingerprintOverride: String? = null

    /**
     * Both fields are set before start(), which runs onStart on a new thread, so onStart always
     * sees the parsed arguments.
     */
    override fun onCreate(arguments: Bundle?) {
        vpn = arguments?.getString("vpn") == "true"
        fingerprintOverride = arguments?.getString("fp")
        super.onCreate(arguments)
        start()
    }

    override fun onStart() {
        val report = StringBuilder()
        try {
            // If the container isn't initialised yet, run Application.onCreate first.
            val app = targetContext.applicationContext as VpnApp
            runCatching { app.container }.onFailure { callApplicationOnCreate(app) }

            // Blocks this thread on the API call; an empty configs list makes first() throw into
            // the outer catch.
            val link = runBlocking { targetContext.container.apis.current.vpn.vpnAccess() }.configs.first().url
            val parsed = requireNotNull(VlessLink.parse(link))

            if (vpn) {
                // prepare returns null only when VPN consent is already granted; otherwise check
                // throws into the outer catch.
                check(VpnService.prepare(targetContext) == null) { "VPN permission required" }
                // The override is a plain text replace. With -e fp firefox, a link containing
                // fp=chrome gets fp=firefox, while a link with any other fp value goes out
                // unchanged.
                val intent = Intent(targetContext, XrayVpnService::class.java)
                    .setAction(XrayVpnService.ACTION_CONNECT)
                    .putExtra(XrayVpnService.EXTRA_LINK, fingerprintOverride
                        ?.let { link.replace("fp=chrome", "fp=$it") } ?: link)
                ContextCompat.startForegroundService(targetContext, intent)
                // The state is read once, after a fixed 18-second wait; the return below skips the
                // SOCKS loop and the final finish.
                Thread.sleep(18_000)
                report.appendLine("VPN state: ${VpnController.state.value}")
                VpnController.disconnect(targetContext)
                Thread.sleep(1_000)
                Bundle().apply { putString("stream", report.toString()) }.let { finish(0, it); return }
            }

            // SOCKS smoke test per fingerprint: request a trace from 1.1.1.1 by IP through a
            // local SOCKS inbound.
            for (fingerprint in listOf("chrome", "firefox", "safari")) {
                // Port 0 lets the OS pick a free port; the socket closes at once so the engine can
                // bind that port.
                val port = ServerSocket(0).use { it.localPort }
                // Map plus replaces any existing fp entry, so the passes differ only in the
                // fingerprint.
                val variant = parsed.copy(params = parsed.params + ("fp" to fingerprint))
                val loopbackConfig = Json
                    .parseToJsonElement(XrayConfig.build(variant, 0, "info", port))
                    .jsonObject.let { json ->
                        json.toMutableMap().apply {
                            // Drops env and keeps only inbounds whose protocol is socks, so the
                            // engine listens just on the chosen port.
                            remove("env")
                            put("inbounds", JsonArray(
                                json["inbounds"]!!.jsonArray.filter {
                                    it.jsonObject["protocol"]!!.jsonPrimitive.content == "socks"
                                },
                            ))
                        }.let(::JsonObject)
                    }
                val client = OkHttpClient.Builder()
                    .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)))
                    .callTimeout(12, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build()
                try {
                    XrayEngine.start(loopbackConfig.toString()) { true }
                    client.newCall(Request.Builder().url("https://1.1.1.1/cdn-cgi/trace").build())
                        .execute().use { response ->
                            val body = response.body.string()
                            report.appendLine(
                                "$fingerprint: HTTP ${response.code}, trace=${body.contains("ip=")}",
                            )
                        }
                } catch (error: Exception) {
                    // A failure for one fingerprint becomes its report line, and the loop
                    // continues with the next.
                    report.appendLine("$fingerprint: ${error.javaClass.simpleName}: ${error.message}")
                } finally {
                    // Runs even after a failure, so each pass starts the engine fresh and releases
                    // its own client.
                    XrayEngine.stop()
                    client.connectionPool.evictAll()
                    client.dispatcher.executorService.shutdown()
                }
            }
        } catch (error: Exception) {
            // Setup failures end the probe here; lines already written stay in the report ahead of
            // this one.
            report.appendLine("Diagnostic failed: ${error.javaClass.simpleName}: ${error.message}")
        }
        Bundle().apply { putString("stream", report.toString()) }.let { finish(0, it) }
    }
}
