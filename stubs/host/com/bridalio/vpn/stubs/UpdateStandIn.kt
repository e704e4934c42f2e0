// Stand-in for the update server at https://updates.example/api/v1/ (client releases and their downloads), for tests and the start on this machine.
package com.bridalio.vpn.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Served by the same HTTPS server as [ApiStandIn] (requests whose Host is updates.example).
 * Holds no release until [publish]; the newest one is the one with the highest build.
 */
object UpdateStandIn {
    const val HOST = "updates.example"

    data class Release(val version: String, val build: Int, val file: File, val notes: String, val sha256: String) {
        val downloadUrl: String get() = "https://$HOST/downloads/${file.name}"
    }

    private val releases = ArrayList<Release>()
    private var downloadCount = 0

    /** Publishes [file] (served as it is on disk at download time); the SHA-256 is taken from the file now. */
    @Synchronized
    fun publish(version: String, build: Int, file: File, notes: String = ""): Release {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        val release = Release(version, build, file, notes, digest.digest().joinToString("") { "%02x".format(it) })
        releases.removeAll { it.file.name == file.name }
        releases += release
        return release
    }

    @Synchronized
    fun clear() {
        releases.clear()
        downloadCount = 0
        answer = null
    }

    /** When set, the release check answers 200 with this body as it is (e.g. a malformed release). */
    @Volatile var answer: String? = null

    @Synchronized
    fun releases(): List<Release> = releases.toList()

    /** Release checks answered. */
    @Volatile var checks = 0
        private set

    /** Successful downloads served. */
    val downloads: Int
        @Synchronized get() = downloadCount

    internal fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        when {
            ex.requestMethod != "GET" -> StandIns.replyError(ex, 405, "METHOD_NOT_ALLOWED", "Method not allowed")
            path == "/api/v1/client-releases/android" -> {
                checks++
                answer?.let { return StandIns.reply(ex, 200, it.toByteArray()) }
                val newest = synchronized(this) { releases.maxByOrNull { it.build } }
                    ?: return StandIns.replyError(ex, 404, "RELEASE_NOT_FOUND", "No release published")
                val body = buildJsonObject {
                    putJsonObject("release") {
                        put("version", newest.version)
                        put("build", newest.build)
                        put("download_url", newest.downloadUrl)
                        put("notes", newest.notes)
                        put("sha256", newest.sha256)
                    }
                }
                StandIns.reply(ex, 200, body.toString().toByteArray())
            }
            path.startsWith("/downloads/") -> {
                val release = synchronized(this) { releases.firstOrNull { it.file.name == path.removePrefix("/downloads/") } }
                if (release == null || !release.file.isFile) return StandIns.replyError(ex, 404, "NOT_FOUND", "No such file")
                ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
                ex.sendResponseHeaders(200, release.file.length().takeIf { it > 0 } ?: -1)
                ex.responseBody.use { out -> release.file.inputStream().use { it.copyTo(out) } }
                synchronized(this) { downloadCount++ }
            }
            else -> StandIns.replyError(ex, 404, "NOT_FOUND", "No such path")
        }
    }
}
