package com.bridalio.vpn.data

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/**
 * Stable installation device key required by the auth API.
 *
 * The SHA-256 hash keeps the transmitted identifier deterministic and non-reversible.
 */
object DeviceIdentity {
    /**
     * Returns a deterministic opaque 64-hex-character identifier for this installation.
     */
    fun id(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A blank Android ID is treated like a missing one and uses the stored random value.
        val raw = androidId?.takeIf { it.isNotBlank() } ?: run {
            // Without an Android ID, a random identifier is generated once and persisted so the
            // hashed ID stays the same across process restarts.
            val preferences = context.getSharedPreferences("device_identity", Context.MODE_PRIVATE)
            preferences.getString("id", null) ?: UUID.randomUUID().toString().also { generated ->
                // Never hash a value that was not durable at the time it is used.
                check(preferences.edit().putString("id", generated).commit()) { "Cannot save device identity" }
            }
        }
        // The fixed prefix is part of the hashed input, so changing it changes every
        // installation's identifier.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("openviax:$raw".toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits: 32 bytes × 2 = 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
