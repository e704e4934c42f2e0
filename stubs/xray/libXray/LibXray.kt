// Stand-in for the Xray-core library (libXray), for tests and the start on this machine: SOCKS inbounds piped to a vless outbound.
package libXray

import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.SocketChannel
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Call/response engine driven by JSON, like the real library. `runXray` opens a SOCKS5 server
 * (no auth, CONNECT only) for each `socks` inbound; each CONNECT dials the `vless` outbound's
 * address:port, sends the line `<settings.id>\n` and then pipes both ways. The `tun` inbound is
 * ignored. Entry-node wire protocol: see ApiStandIn in the test stand-ins.
 */
object LibXray {
    @Volatile private var dialer: ((Long) -> Boolean)? = null
    @Volatile private var dns: ((Long) -> Boolean)? = null
    private var running: Instance? = null
    // Used when the real descriptor number can't be read (java.base not opened to reflection).
    private val counter = AtomicLong(10_000)

    fun registerDialerController(controller: (Long) -> Boolean) {
        dialer = controller
    }

    fun setDNS(controller: (Long) -> Boolean, server: String) {
        // This stub ignores the server argument and only stores the controller, so lookups in
        // resolve go through the JVM's own resolver; the real library sends its DNS queries to
        // that server over sockets that it hands to the controller.
        dns = controller
    }

    fun resetDNS() {
        dns = null
    }

    fun invoke(request: String): String = try {
        val call = Json.parseToJsonElement(request).jsonObject
        val data: JsonElement? = when (val method = call.text("method")) {
            "runXray" -> start(
                (call["payload"] as? JsonObject)?.text("xrayJson") ?: throw IllegalArgumentException("payload.xrayJson is missing"),
            )
            "stopXray" -> stop()
            "xrayVersion" -> buildJsonObject { put("version", "stub") }
            else -> throw IllegalArgumentException("unknown method: $method")
        }
        buildJsonObject {
            put("success", true)
            if (data != null) put("data", data)
        }.toString()
    } catch (e: Exception) {
        buildJsonObject {
            put("success", false)
            put("error", e.message ?: e.javaClass.simpleName)
        }.toString()
    }

    private class Target(val address: String, val port: Int, val id: String)

    private class Instance(val target: Target) {
        private val open = HashSet<AutoCloseable>()
        @Volatile var closed = false

        fun track(c: AutoCloseable) = synchronized(open) {
            if (closed) c.close() else open += c
        }

        fun untrack(c: AutoCloseable) = synchronized(open) { open -= c }

        fun close() {
            val all = synchronized(open) { closed = true; open.toList().also { open.clear() } }
            all.forEach { runCatching { it.close() } }
        }
    }

    @Synchronized
    private fun start(xrayJson: String): JsonElement? {
        check(running == null) { "Xray is already running" }
        val config = try {
            Json.parseToJsonElement(xrayJson).jsonObject
        } catch (e: Exception) {
            throw IllegalArgumentException("invalid config: ${e.message}")
        }
        val proxy = config["outbounds"]?.jsonArray.orEmpty().map { it.jsonObject }
            .firstOrNull { it.text("protocol") == "vless" } ?: throw IllegalArgumentException("no vless proxy outbound")
        val settings = proxy["settings"] as? JsonObject ?: throw IllegalArgumentException("vless outbound has no settings")
        val target = Target(
            settings.text("address") ?: throw IllegalArgumentException("vless outbound has no address"),
            (settings["port"] as? JsonPrimitive)?.intOrNull ?: throw IllegalArgumentException("vless outbound has no port"),
            settings.text("id") ?: throw IllegalArgumentException("vless outbound has no id"),
        )
        val instance = Instance(target)
        try {
            config["inbounds"]?.jsonArray.orEmpty().map { it.jsonObject }.filter { it.text("protocol") == "socks" }.forEach { inbound ->
                val port = (inbound["port"] as? JsonPrimitive)?.intOrNull ?: throw IllegalArgumentException("socks inbound has no port")
                val server = ServerSocket()
                instance.track(server)
                server.bind(InetSocketAddress(InetAddress.getByName(inbound.text("listen") ?: "127.0.0.1"), port))
                thread(isDaemon = true, name = "xray-stub socks :$port") { accept(instance, server) }
            }
        } catch (e: Exception) {
            instance.close()
            throw IllegalStateException("cannot start inbounds: ${e.message}")
        }
        running = instance
        return null
    }

    @Synchronized
    private fun stop(): JsonElement? {
        running?.close()
        running = null
        return null
    }

    private fun accept(instance: Instance, server: ServerSocket) {
        while (!instance.closed) {
            val client = try { server.accept() } catch (_: IOException) { break }
            thread(isDaemon = true, name = "xray-stub conn") {
                instance.track(client)
                try {
                    serve(instance, client)
                } catch (_: IOException) {
                } finally {
                    runCatching { client.close() }
                    instance.untrack(client)
                }
            }
        }
    }

    private fun serve(instance: Instance, client: Socket) {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        if (input.readUnsignedByte() != 5) return
        val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
        if (0.toByte() !in methods) {
            output.write(byteArrayOf(5, 0xFF.toByte()))
            return
        }
        output.write(byteArrayOf(5, 0))
        val head = ByteArray(4).also { input.readFully(it) } // VER CMD RSV ATYP
        when (head[3].toInt()) {
            1 -> input.readFully(ByteArray(4))
            3 -> input.readFully(ByteArray(input.readUnsignedByte()))
            4 -> input.readFully(ByteArray(16))
            else -> return reply(output, 8)
        }
        input.readUnsignedShort() // destination port: the outbound carries everything to the entry node
        if (head[1].toInt() != 1) return reply(output, 7)
        val upstream = try {
            dial(instance.target)
        } catch (_: Exception) {
            return reply(output, 5)
        }
        instance.track(upstream)
        try {
            upstream.getOutputStream().write("${instance.target.id}\n".toByteArray())
            reply(output, 0)
            val back = thread(isDaemon = true, name = "xray-stub pipe") { copy(upstream, client) }
            copy(client, upstream)
            back.join()
        } finally {
            runCatching { upstream.close() }
            instance.untrack(upstream)
        }
    }

    private fun reply(output: OutputStream, code: Int) {
        output.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
        output.flush()
    }

    private fun copy(from: Socket, to: Socket) {
        try {
            from.getInputStream().copyTo(to.getOutputStream())
        } catch (_: IOException) {
        }
        runCatching { to.shutdownOutput() }
    }

    /** Opens the outbound socket, hands its descriptor to the dialer controller first, then connects. */
    private fun dial(target: Target): Socket {
        val channel = SocketChannel.open()
        try {
            val protect = dialer
            if (protect != null && !protect(descriptor(channel))) throw IOException("dialer controller refused the socket")
            val socket = channel.socket()
            socket.connect(InetSocketAddress(resolve(target.address), target.port), 10_000)
            return socket
        } catch (e: Exception) {
            channel.close()
            throw e
        }
    }

    private fun resolve(host: String): InetAddress {
        val literal = host.contains(':') || host.matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))
        if (!literal) {
            val protect = dns
            // The controller here gets a fresh counter value, not the descriptor of a real socket,
            // and it is asked only for host names that are not IP literals.
            if (protect != null && !protect(counter.incrementAndGet())) throw IOException("DNS controller refused the socket")
        }
        return InetAddress.getByName(host)
    }

    private fun descriptor(channel: SocketChannel): Long = runCatching {
        val field = channel.javaClass.getDeclaredField("fdVal")
        field.isAccessible = true
        field.getInt(channel).toLong()
    }.getOrElse { counter.incrementAndGet() }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
