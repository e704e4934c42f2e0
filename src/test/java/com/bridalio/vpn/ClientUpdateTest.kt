package com.bridalio.vpn

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.bridalio.vpn.stubs.UpdateStandIn
import com.bridalio.vpn.vpn.VpnController
import com.bridalio.vpn.vpn.VpnState
import java.io.File
import java.io.RandomAccessFile
import java.lang.reflect.InvocationTargetException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClientUpdateTest {
    private val compose = createEmptyComposeRule()
    private val temp = TemporaryFolder()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(temp).around(compose)

    private val app get() = TestApp.app
    private val apk = File("target/update-17.apk")
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Starts the app and tells whether it offers an update once the release check is answered. */
    private fun offered(): Boolean {
        val before = UpdateStandIn.checks
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) { UpdateStandIn.checks > before }
        return runCatching { compose.waitUntil(1_000) { shown("Скачать") } }.isSuccess
    }

    private fun download(text: String) {
        assertTrue(offered())
        compose.onNodeWithText("Скачать").performClick()
        compose.waitUntil(20_000) { shown(text) }
    }

    @Test
    fun downloadsChecksAndInstallsUpdateOnceVpnIsOff() {
        UpdateStandIn.publish("0.3.0", 17, apk, notes = "Новая версия")
        download("Установить")
        assertEquals(1, UpdateStandIn.downloads)
        val pm = shadowOf(app.packageManager)
        pm.setCanRequestPackageInstalls(false)
        compose.onNodeWithText("Установить").performClick()
        compose.waitForIdle()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        pm.setCanRequestPackageInstalls(true)
        VpnController.update(VpnState.Connected("de", 0))
        compose.onNodeWithText("Установить").performClick()
        compose.waitForIdle()
        assertEquals("com.bridalio.vpn.DISCONNECT", shadowOf(app).nextStartedService.action)
        assertNull(shadowOf(app).nextStartedActivity)
        VpnController.update(VpnState.Disconnected)
        compose.waitUntil(5_000) { !shown("Установить") }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        val ready = File(app.cacheDir, "updates").listFiles()!!.single()
        assertEquals("content://${app.packageName}.updates/updates/${ready.name}", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun rejectsAlteredFileOtherPackageOtherBuildOrSignerAndLaterCloses() {
        val altered = apk.copyTo(temp.newFile("altered.apk"), overwrite = true)
        UpdateStandIn.publish("0.3.0", 17, altered)
        altered.appendBytes(byteArrayOf(0))
        download("Обновление не завершено: Контрольная сумма не совпадает")
        for ((file, build) in listOf(File("target/other-17.apk") to 17, apk to 18, File("target/signer-17.apk") to 17)) {
            UpdateStandIn.clear()
            UpdateStandIn.publish("0.3.0", build, file)
            download("Обновление не завершено: Неверный пакет, версия или подпись")
        }
        compose.onNodeWithText("Позже").performClick()
        compose.waitUntil(5_000) { !shown("Неверный пакет") }
    }

    @Test
    fun offersOnlyNewerHttpsReleasesWithAllFields() {
        fun answer(build: Int = 17, url: String? = "https://updates.example/downloads/a.apk", version: String? = "0.3.0") =
            listOfNotNull(version?.let { "\"version\":\"$it\"" }, "\"build\":$build", url?.let { "\"download_url\":\"$it\"" })
                .joinToString(",", "{\"release\":{", "}}")
        val offers = listOf(
            answer(), answer(build = 16), answer(url = "http://updates.example/downloads/a.apk"),
            answer(url = "https://user@updates.example/downloads/a.apk"), answer(url = null), answer(version = null),
        ).map { UpdateStandIn.answer = it; offered() }
        assertEquals(listOf(true, false, false, false, false, false), offers)
    }

    @Test
    fun downloadRefusesMalformedDigestAndOversizedFile() {
        val method = Class.forName("com.bridalio.vpn.ClientUpdatesKt")
            .getDeclaredMethod("download", Context::class.java, ClientRelease::class.java).apply { isAccessible = true }
        fun fails(release: UpdateStandIn.Release, digest: String = release.sha256) = try {
            method.invoke(null, app, ClientRelease(release.version, release.downloadUrl, "", release.build, digest))
            null
        } catch (e: InvocationTargetException) {
            e.cause?.message
        }
        val release = UpdateStandIn.publish("0.3.0", 17, apk)
        assertEquals("Нет контрольной суммы APK", fails(release, release.sha256.uppercase()))
        assertEquals(0, UpdateStandIn.downloads)
        val big = temp.newFile("big.apk").also { RandomAccessFile(it, "rw").use { f -> f.setLength(256L * 1024 * 1024 + 1) } }
        assertEquals("Failed requirement.", fails(UpdateStandIn.publish("0.3.0", 17, big)))
        assertFalse(File(app.cacheDir, "updates").listFiles()!!.any())
    }
}
