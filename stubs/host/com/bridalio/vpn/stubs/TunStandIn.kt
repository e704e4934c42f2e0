// Stand-in for the TUN device: Robolectric shadows of VpnService.Builder (establish and the calls the JVM can't run) and VpnService (protect).
package com.bridalio.vpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

/**
 * establish() hands out a descriptor of a fresh temp file opened read-write, which the service
 * can read, write and close like a TUN device that carries nothing. The String forms of
 * addAddress/addRoute/addDnsServer (Android-only InetAddress.parseNumericAddress) and the package
 * check of add(Dis)allowedApplication (the system package service) are replaced; the rest is the
 * real Builder.
 */
@Implements(VpnService.Builder::class)
class TunStandIn {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val config = Config()

    /** What the service asked of the last established TUN. */
    data class Config(
        val addresses: MutableList<String> = ArrayList(),
        val routes: MutableList<String> = ArrayList(),
        val dnsServers: MutableList<String> = ArrayList(),
        val packages: MutableList<String> = ArrayList(),
    )

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(numeric(address), prefixLength).also { config.addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(numeric(address), prefixLength).also { config.routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(numeric(address)).also { config.dnsServers += address }

    /** The real one asks the system package service; here the app's package manager answers. */
    @Implementation
    fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        config.packages += packageName
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (refuse) return null
        val file = File.createTempFile("tun-", ".dev").apply { deleteOnExit() }
        val tun = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        synchronized(TunStandIn) {
            established++
            current = tun
            lastConfig = config.copy(
                addresses = config.addresses.toMutableList(), routes = config.routes.toMutableList(),
                dnsServers = config.dnsServers.toMutableList(), packages = config.packages.toMutableList(),
            )
        }
        return tun
    }

    private fun numeric(address: String): InetAddress {
        require(address.contains(':') || address.matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))) { "Not a numeric address: $address" }
        return InetAddress.getByName(address)
    }

    companion object {
        /** When true, establish() returns null, as without the VPN permission. */
        @Volatile var refuse = false

        /** How many TUN descriptors were handed out. */
        @Volatile var established = 0
            private set

        /** Addresses, routes, DNS servers and (dis)allowed packages of the last established TUN. */
        @Volatile var lastConfig: Config? = null
            private set

        /** The last descriptor handed out. */
        @Volatile var current: ParcelFileDescriptor? = null
            private set

        /** Whether the last descriptor is still open (the service has not closed it). */
        val isOpen: Boolean
            get() = current?.let { runCatching { it.fileDescriptor.valid() }.getOrDefault(false) } ?: false

        private val protectedList = ArrayList<Int>()

        /** Descriptors passed to VpnService.protect(int). */
        val protectedSockets: List<Int> get() = synchronized(protectedList) { protectedList.toList() }

        internal fun protected(fd: Int) = synchronized(protectedList) { protectedList += fd }

        fun reset() {
            synchronized(TunStandIn) {
                refuse = false
                established = 0
                current = null
                lastConfig = null
            }
            synchronized(protectedList) { protectedList.clear() }
        }
    }
}

/** VpnService.protect(int) always succeeds (the JVM has no VPN routing to escape); the rest is Robolectric's ShadowVpnService. */
@Implements(VpnService::class)
class VpnServiceStandIn : ShadowVpnService() {
    @Implementation
    fun protect(socket: Int): Boolean {
        TunStandIn.protected(socket)
        return true
    }
}
