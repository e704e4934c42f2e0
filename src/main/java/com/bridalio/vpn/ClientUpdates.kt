/*
 * Checks once, when the notice first enters composition, for a newer Android build and shows a
 * dialog offering it. The release metadata is fetched as JSON on the IO dispatcher and held in
 * release, and a null value hides the dialog. The confirm button works in steps across taps. The
 * first tap downloads and verifies the APK into downloaded; later taps either open the
 * unknown-sources setting or disconnect the VPN and hand the file to the system installer.
 * download checks digest, size, package name, build and signatures before exposing the file under
 * a fixed name in the cache.
 */
package com.bridalio.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider

import com.bridalio.vpn.vpn.VpnController
import com.bridalio.vpn.vpn.VpnState

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first

import org.json.JSONObject

@Composable
fun ClientUpdateNotice() {
    var release by remember { mutableStateOf<ClientRelease?>(null) }
    val context = LocalContext.current

    // Keyed on Unit, so the request runs once per entry into composition, and any failure leaves
    // release null.
    LaunchedEffect(Unit) {
        release = withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                connection = (URL("https://updates.example/api/v1/client-releases/android").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8_000
                    readTimeout = 8_000
                    // Redirects are not followed, so a 3xx answer fails the 200 check below and no
                    // release is offered.
                    instanceFollowRedirects = false
                }
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
                val value = connection.inputStream.bufferedReader().use { it.readText() }
                    .let { JSONObject(it).optJSONObject("release") }
                val downloadUri = value?.optString("download_url")?.let(Uri::parse)
                // A release is offered only if its build is above this app's version code and its
                // download URL is https with a host and no user info. Missing version or build
                // throws inside the try, so no dialog appears.
                if (
                    value == null ||
                    value.optInt("build") <= BuildConfig.VERSION_CODE ||
                    downloadUri?.scheme != "https" ||
                    downloadUri.host.isNullOrBlank() ||
                    downloadUri.userInfo != null
                ) null else ClientRelease(
                    version = value.getString("version"),
                    url = downloadUri.toString(),
                    notes = value.optString("notes"),
                    build = value.getInt("build"),
                    digest = value.optString("sha256"),
                )
            } catch (error: CancellationException) {
                // Cancellation, for example when the notice leaves composition, is rethrown so the
                // effect stops instead of being turned into a null result by the catch below.
                throw error
            } catch (_: Exception) {
                null
            } finally {
                connection?.disconnect()
            }
        }
    }

    val scope = rememberCoroutineScope()
    var downloaded by remember { mutableStateOf<File?>(null) }
    var working by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // The remembered state above is declared before this early return, so it is created on every
    // pass, including passes that render nothing.
    val current = release ?: return

    AlertDialog(
        onDismissRequest = { if (!working) release = null },
        title = { Text("OpenViax ${current.version}") },
        text = {
            Text(
                message.ifEmpty {
                    current.notes.ifEmpty { "Доступна новая версия приложения." }
                },
            )
        },
        confirmButton = {
            TextButton(enabled = !working, onClick = {
                scope.launch {
                    // working disables both buttons and outside dismissal until this step
                    // finishes, so a second tap cannot start a parallel download or install.
                    working = true
                    try {
                        val file = downloaded
                        // The step depends on what is held. With no file yet, the tap downloads.
                        // With a file but no install permission, it opens the settings. Otherwise
                        // it installs.
                        if (file == null) {
                            message = "Скачиваем и проверяем APK…"
                            downloaded = withContext(Dispatchers.IO) { download(context, current) }
                            message = "Файл проверен. VPN отключится при установке."
                        } else if (!context.packageManager.canRequestPackageInstalls()) {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${context.packageName}"),
                                ),
                            )
                            message = "Разрешите установку и нажмите «Установить» ещё раз."
                        } else {
                            val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
                            VpnController.disconnect(context)
                            // Waits up to 30 seconds for the controller to report Disconnected. A
                            // timeout throws and is shown through the message below, and the
                            // downloaded file is kept for another try.
                            withTimeout(30_000) { VpnController.state.first { it is VpnState.Disconnected } }
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            )
                            // Hides the dialog once the installer has been launched.
                            release = null
                        }
                    } catch (error: Exception) {
                        // If download throws, downloaded is never assigned and stays null, so the
                        // next tap starts the download again.
                        message = "Обновление не завершено: ${
                            error.localizedMessage ?: "повторите попытку"
                        }"
                    } finally {
                        working = false
                    }
                }
            }) { Text(if (downloaded == null) "Скачать" else "Установить") }
        },
        dismissButton = { TextButton(enabled = !working, onClick = { release = null }) { Text("Позже") } },
    )
}

private fun download(context: Context, release: ClientRelease): File {
    // The digest must be exactly 64 lowercase hex characters, so a missing sha256 (an empty
    // string) fails here before any file is created.
    require(Regex("[0-9a-f]{64}").matches(release.digest)) { "Нет контрольной суммы APK" }
    val directory = File(context.cacheDir, "updates").apply(File::mkdirs)
    // Each attempt writes to a unique temp file, which the finally block deletes if any later
    // check throws.
    val output = File.createTempFile("release-", ".apk", directory)
    val connection = URL(release.url).openConnection() as HttpURLConnection
    try {
        connection.apply {
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        check(connection.responseCode == HttpURLConnection.HTTP_OK) { "HTTP ${connection.responseCode}" }
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        connection.inputStream.use { input ->
            output.outputStream().use { out ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Caps the body at 256 MiB (268,435,456 bytes). The check runs after each
                    // read, so a longer body fails as soon as one buffer pushes the count past the
                    // cap.
                    require(total <= 256L * 1024L * 1024L)
                    digest.update(buffer, 0, read)
                    out.write(buffer, 0, read)
                }
            }
        }
        // Each byte is rendered as two lowercase hex digits, for example 10 becomes 0a, so the
        // 32-byte hash becomes 64 characters comparable with the announced value.
        require(digest.digest().joinToString("") { "%02x".format(it) } == release.digest) { "Контрольная сумма не совпадает" }

        // Accept only this app's package, of the announced build, signed like the installed app
        val packages = context.packageManager
        val archive = requireNotNull(packages.getPackageArchiveInfo(output.path, PackageManager.GET_SIGNATURES))
        val installed = packages.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        // Signatures are compared as sets, so their order does not matter. An archive with no
        // signatures is rejected even when the installed list is also empty.
        require(
            archive.packageName == context.packageName &&
                archive.versionCode == release.build &&
                archive.signatures?.isNotEmpty() == true &&
                archive.signatures?.toSet() == installed.signatures?.toSet()
        ) { "Неверный пакет, версия или подпись" }

        val ready = File(directory, "openviax.apk")
        // A failed rename throws and the temp file is deleted. After a successful rename the
        // delete in finally finds nothing at the old path, so the verified file survives.
        check(output.renameTo(ready))
        return ready
    } finally {
        connection.disconnect()
        output.delete()
    }
}
