// Stand-ins for the services the app talks to (backend API, update server, Android Keystore): one start for tests and the start on this machine.
package com.bridalio.vpn.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Security
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object StandIns {
    /** Installs the Android Keystore stand-in and starts the API and update server (idempotent). */
    @Synchronized
    fun start() {
        AndroidKeyStoreStandIn.install()
        ApiStandIn.start()
    }

    /**
     * Server TLS from the PKCS12 key store named by -Dstub.tls (password changeit), built with the
     * JDK providers because Robolectric may install Conscrypt as the default one.
     */
    internal val tls: SSLContext by lazy {
        val path = System.getProperty("stub.tls") ?: error("system property stub.tls (the stand-in PKCS12 key store) is not set")
        val password = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12", "SUN").apply { File(path).inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, password) }
        SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(keys.keyManagers, null, SecureRandom())
            withJdkProvidersOnly { createSSLEngine() }
        }
    }

    /**
     * Runs [block] with the non-JDK security providers (Robolectric's Conscrypt) taken out. The
     * first SSLEngine loads SunJSSE's tables of named groups, which fail under Conscrypt's EC
     * parameters; once loaded they stay for the JVM's life.
     */
    private fun withJdkProvidersOnly(block: () -> Unit) = synchronized(Security::class.java) {
        val platform = ClassLoader.getPlatformClassLoader()
        val foreign = Security.getProviders().withIndex()
            .filter { (_, p) -> p.javaClass.classLoader.let { it != null && it != platform } }
        foreign.forEach { Security.removeProvider(it.value.name) }
        try {
            block()
        } finally {
            foreign.forEach { (index, p) -> Security.insertProviderAt(p, index + 1) }
        }
    }

    internal fun reply(ex: HttpExchange, status: Int, body: ByteArray?, type: String = "application/json") {
        if (body == null || body.isEmpty()) {
            ex.sendResponseHeaders(status, -1)
            return
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /** Answers the app's error shape: {"error": {code, message, request_id, details}}. */
    internal fun replyError(ex: HttpExchange, status: Int, code: String, message: String, details: JsonObject? = null) {
        val requestId = "req_" + ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        ex.responseHeaders.set("X-Request-ID", requestId)
        val body = buildJsonObject {
            putJsonObject("error") {
                put("code", code)
                put("message", message)
                put("request_id", requestId)
                put("details", details ?: JsonNull)
            }
        }
        reply(ex, status, body.toString().toByteArray())
    }

    internal val random = SecureRandom()
}
