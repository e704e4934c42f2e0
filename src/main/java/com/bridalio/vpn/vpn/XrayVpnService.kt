/*
 * Runs a VPN service that sends all device traffic except this app's own into a TUN interface,
 * starts Xray on its descriptor and confirms data flows by fetching a trace page through a
 * loopback SOCKS port. Commands arrive on the main thread in onStartCommand, but tunnel setup,
 * teardown and a 20-second health check all run on one single-threaded executor, so they never
 * overlap. A volatile generation counter, bumped by every command, revoke and destroy, lets queued
 * tasks and in-flight entry responses detect that they are stale. Depending on probe results and
 * the entry API's answer, the service reconnects to a different node or ends the session, and it
 * publishes every state change through VpnController.
 */
package com.bridalio.vpn.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.bridalio.vpn.BuildConfig
import com.bridalio.vpn.MainActivity
import com.bridalio.vpn.R
import com.bridalio.vpn.data.api.EntryRequest
import com.bridalio.vpn.domain.VlessLink
import com.bridalio.vpn.container
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.HttpException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Хозяин VPN-туннеля: Android VpnService → TUN-fd → Xray-core → проверка.
 *
 * Инварианты:
 *   • [Builder.addDisallowedApplication] собственного пакета — трафик самого
 *     приложения не попадает в туннель;
 *   • каждый сокет Xray защищается [VpnService.protect] — иначе петля routing.
 */
class XrayVpnService : VpnService() {

    companion object {
        const val ACTION_CONNECT = "com.bridalio.vpn.CONNECT"
        const val ACTION_DISCONNECT = "com.bridalio.vpn.DISCONNECT"
        const val EXTRA_LINK = "link"
        private const val TAG = "XrayVpnService"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
    }

    /**
     * One thread serializes connect, disconnect and monitoring, so pin, tun, failures and
     * probePort need no locking.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private var tun: ParcelFileDescriptor? = null
    /** Поколение команд: по нему отбрасываются устаревшие Connect-задачи и ответы мониторинга. */
    @Volatile private var generation = 0

    /**
     * proxy and ip are sent back to the entry API; node is the entry node currently in use,
     * compared with the API's answer.
     */
    private data class Pin(val proxy: String, val ip: String, val node: String)
    /** Привязка текущего туннеля (proxy, exit IP, entry-узел) для фонового мониторинга. */
    private var pin: Pin? = null
    /**
     * Count of consecutive failed health probes; reset by a healthy probe, a new Connect command
     * or a successful connect.
     */
    private var failures = 0
    /** Отдельный SOCKS-канал проверки: Android намеренно исключает само приложение из VPN. */
    private var probePort = 0

    override fun onCreate() {
        super.onCreate()
        worker.scheduleWithFixedDelay({
            try {
                // Without a pin, for example after a Connect lacking the proxy_id, exit_ip or
                // entry extras, the tunnel is never monitored.
                val current = pin ?: return@scheduleWithFixedDelay
                // Captured before the blocking API call, so a command that arrives during the
                // request makes its answer stale.
                val epoch = generation
                // Any exception from the probe, or no open TUN, counts as unhealthy.
                val tunnelHealthy = tun != null && runCatching {
                    verifyTunnel(probePort, current.ip)
                }.isSuccess
                failures = if (tunnelHealthy) 0 else failures + 1
                // Healthy probes query the API with a null node. After two consecutive failures
                // (at about 40 seconds) the current node is passed instead, and it is passed again
                // on every later failed check.
                if (tunnelHealthy || failures >= 2) {
                    val api = container.apis.current.vpn
                    val access = runBlocking {
                        runCatching {
                            api.entry(EntryRequest(current.proxy, current.ip, if (tunnelHealthy) null else current.node))
                        }.getOrElse { error ->
                            if (tunnelHealthy || error !is HttpException || error.code() != 409) throw error
                            api.entry(EntryRequest(current.proxy, current.ip, null))
                        }
                    }
                    // Ответ применяется, только если он относится к текущей сессии
                    // и поколение за время запроса не сменилось.
                    if (epoch == generation && access.routeReady &&
                        access.proxyId == current.proxy && access.exitIp == current.ip
                    ) {
                        // Reconnect when unhealthy and any node came back, or when healthy but the
                        // node changed: healthy on A with answer B reconnects, answer A does
                        // nothing.
                        val entry = access.node?.id
                        if (entry != null && (!tunnelHealthy || entry != current.node)) {
                            // Only the first config is used; a missing or unparseable URL leaves
                            // the tunnel and pin as they are.
                            val link = access.configs.firstOrNull()?.url?.let { VlessLink.parse(it) }
                            if (link != null) {
                                // The pin is updated before connect, so verification keeps the
                                // same exit IP and a failed connect stays monitored.
                                pin = current.copy(node = entry)
                                connect(link)
                            }
                        }
                    }
                }
            } catch (error: HttpException) {
                // This also catches 401 or 403 from the 409 retry; other HTTP codes are ignored
                // without a log line.
                if (error.code() in setOf(401, 403)) {
                    pin = null; disconnect(); stopSelf()
                }
            } catch (error: Exception) {
                // Прочие ошибки Entry считаются временными: туннель не трогаем.
                Log.w(TAG, "Entry temporarily unavailable: ${error.javaClass.simpleName}")
            }
        }, 20, 20, TimeUnit.SECONDS)
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not restart the service with a
     * null intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = when (intent?.action) {
        ACTION_CONNECT -> {
            // A missing extra and an unparseable link are both reported as Failed.
            val link = intent.getStringExtra(EXTRA_LINK)?.let { VlessLink.parse(it) }
            if (link == null) {
                VpnController.update(VpnState.Failed("Некорректная vless://-ссылка"))
                stopSelf()
                START_NOT_STICKY
            } else {
                // startForeground сразу, а само поднятие туннеля уходит на
                // worker-поток, чтобы не блокировать main.
                startForegroundCompat(getString(R.string.vpn_notification_connecting))
                // Новое поколение отменяет ещё не выполненные Connect-задачи worker-а.
                val epoch = ++generation
                // All three extras are optional; the pin is built only when every one is present.
                val proxyId = intent.getStringExtra("proxy_id")
                val exitIp = intent.getStringExtra("exit_ip")
                val entryId = intent.getStringExtra("entry")
                worker.execute {
                    if (generation != epoch) return@execute
                    pin = if (proxyId != null && exitIp != null && entryId != null) Pin(proxyId, exitIp, entryId) else null
                    failures = 0
                    connect(link)
                }
                START_NOT_STICKY
            }
        }
        ACTION_DISCONNECT -> {
            // Drops any queued Connect task and makes an in-flight entry answer stale before
            // teardown runs.
            ++generation
            worker.execute {
                pin = null
                disconnect()
                stopSelf()
            }
            START_NOT_STICKY
        }
        else -> { stopSelf(); START_NOT_STICKY }
    }

    private fun connect(link: VlessLink) {
        disconnect() // идемпотентный повторный Connect начинается с чистого листа
        VpnController.update(VpnState.Connecting)
        try {
            // The /30 holds addresses .0 to .3, so the DNS server .2 lies inside the TUN subnet;
            // the two zero-length routes send all IPv4 and IPv6 traffic into the TUN.
            val builder = Builder()
                .setSession(link.name ?: getString(R.string.app_name))
                .setMtu(XrayConfig.TUN_MTU)
                .addAddress("10.10.14.1", 30)
                .addAddress("fd66:6c65:7861::1", 126)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .addDnsServer("10.10.14.2")
                .addDisallowedApplication(packageName) // собственный трафик приложения мимо туннеля
                .setConfigureIntent(openAppIntent())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
            // establish returns null when VPN consent is missing; the error is handled by the
            // catch below like any other failure.
            val pfd = builder.establish()
                ?: error("Нет разрешения на VPN (establish вернул null)")
            tun = pfd

            // Gets a free loopback port from the OS and closes the socket at once so Xray can bind
            // that port for the probe.
            probePort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
            val config = XrayConfig.build(
                link = link,
                tunFd = pfd.fd,
                logLevel = if (BuildConfig.DEBUG) "info" else "warning",
                probePort = probePort,
            )
            // Each socket Xray opens is passed to protect; a false result is only logged.
            XrayEngine.start(config) { fd ->
                protect(fd).also { ok -> if (!ok) Log.e(TAG, "Cannot protect Xray socket") }
            }
            // With no pin any ip= line is accepted; a failure throws into the catch below.
            verifyTunnel(probePort, pin?.ip)
            failures = 0

            val server = "${link.host}:${link.port}"
            VpnController.update(VpnState.Connected(server, System.currentTimeMillis()))
            startForegroundCompat(getString(R.string.vpn_notification_connected, link.name ?: server))
            Log.i(TAG, "connected to $server")
        } catch (e: Exception) {
            Log.e(TAG, "connect failed", e)
            disconnect()
            VpnController.update(VpnState.Failed(e.message ?: e.javaClass.simpleName))
            // A monitored session is published as Connecting again, so the health check, now
            // seeing no TUN, keeps counting failures and can reconnect.
            if (pin == null) stopSelf() else VpnController.update(VpnState.Connecting)
        }
    }

    /**
     * Repeated calls are harmless: stop and close errors are swallowed and tun is cleared.
     * onDestroy passes false so a Failed state stays visible.
     */
    private fun disconnect(announceDisconnected: Boolean = true) {
        runCatching { XrayEngine.stop() }.onFailure { Log.w(TAG, "stop xray", it) }
        runCatching { tun?.close() }
        tun = null
        if (announceDisconnected) VpnController.update(VpnState.Disconnected)
    }

    /**
     * Проверяет, что HTTPS действительно проходит через Xray (SOCKS-порт [port]):
     * Cloudflare trace должен вернуть строку `ip=`, совпадающую с [expectedIp], если он задан.
     */
    private fun verifyTunnel(port: Int, expectedIp: String?) {
        // A new client per probe, routed only through Xray's SOCKS port.
        val client = OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .build()
        try {
            client.newCall(Request.Builder().url("https://1.1.1.1/cdn-cgi/trace").build())
                .execute().use { response ->
                    val delivered = response.isSuccessful && response.body.string().lineSequence().any { line ->
                        // Сравниваются только значения `ip=` из Cloudflare trace.
                        line.startsWith("ip=") && (expectedIp == null ||
                            InetAddress.getByName(line.substringAfter("=")) ==
                                InetAddress.getByName(expectedIp))
                    }
                    if (!delivered) {
                        error("VPN: проверка передачи данных не пройдена (HTTP ${response.code})")
                    }
                }
            Log.i(TAG, "HTTPS through Xray verified; core=${XrayEngine.version()}")
        } catch (e: Exception) {
            // Every failure, including the undelivered-data error above, reaches callers as
            // IllegalStateException with the cause attached.
            throw IllegalStateException("VPN не передаёт данные: ${e.message}", e)
        } finally {
            // Одноразовый клиент probe не должен накапливать сокеты/executor-потоки
            // на протяжении всего жизненного цикла tunnel service.
            client.connectionPool.evictAll()
            client.dispatcher.executorService.shutdown()
        }
    }

    /** Пользователь отозвал VPN из системной UI или другое VPN захватило TUN. */
    override fun onRevoke() {
        // Same teardown as ACTION_DISCONNECT.
        ++generation
        worker.execute {
            pin = null
            disconnect()
            stopSelf()
        }
    }

    override fun onDestroy() {
        ++generation
        // Queued before shutdown, so this teardown still runs. shutdown stops the periodic health
        // check but lets the queued tasks finish.
        worker.execute { pin = null; disconnect(announceDisconnected = VpnController.state.value !is VpnState.Failed) }
        worker.shutdown()
        super.onDestroy()
    }

    private fun startForegroundCompat(text: String) {
        // Called for both the connecting and the connected text; the same notification id replaces
        // the notification, and re-creating an existing channel has no effect.
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.vpn_channel), NotificationManager.IMPORTANCE_LOW)
        )
        // Request code 1 keeps this service PendingIntent apart from the activity intent built
        // with code 0.
        val stop = PendingIntent.getService(
            this, 1, Intent(this, XrayVpnService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn_key)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(openAppIntent())
            .addAction(0, getString(R.string.vpn_disconnect), stop)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        // The special-use type is passed only on Android 14 and later; older versions get 0.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0,
        )
    }

    private fun openAppIntent(): PendingIntent = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE,
    )
}
