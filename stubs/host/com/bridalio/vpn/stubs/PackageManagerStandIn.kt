// Stand-in for the host package manager's reading of package signatures (GET_SIGNATURES), as a Robolectric shadow.
package com.bridalio.vpn.stubs

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Robolectric reads a package file's manifest but no signatures (asked for them, it gives no
 * package at all), and its installed packages have none. Here both come from the package file's
 * JAR signature, verified by the JDK: the archive itself, or the installed package's sourceDir
 * (under Robolectric the app's packaged resources, which the build signs). The rest is Robolectric's.
 */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class PackageManagerStandIn : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
        super.getPackageArchiveInfo(archiveFilePath, flags and PackageManager.GET_SIGNATURES.inv())
            ?.withSignatures(flags, archiveFilePath)

    @Implementation
    override fun getPackageInfo(packageName: String, flags: Int): PackageInfo? =
        super.getPackageInfo(packageName, flags)?.let { it.withSignatures(flags, it.applicationInfo?.sourceDir) }

    private fun PackageInfo.withSignatures(flags: Int, path: String?) = apply {
        if (flags and PackageManager.GET_SIGNATURES != 0 && signatures == null && path != null) signatures = signaturesOf(path)
    }

    /** The certificates that sign every entry outside META-INF/; null when unsigned, mixed or altered. */
    private fun signaturesOf(path: String): Array<Signature>? = runCatching {
        JarFile(path, true).use { jar ->
            jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                jar.getInputStream(entry).use { it.readBytes() }
                entry.certificates?.map { Signature(it.encoded) }?.toSet()
            }.distinct().singleOrNull()?.toTypedArray()
        }
    }.getOrNull()
}
