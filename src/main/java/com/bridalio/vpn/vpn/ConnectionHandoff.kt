package com.bridalio.vpn.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import androidx.core.net.toUri

/**
 * Hands links off to external clients: opens share links in a chooser, lists the installed
 * clients and copies secrets to the clipboard.
 */
object ConnectionHandoff {
    /** Opens a vless:// share link if the user has a client for it; returns whether it resolved. */
    fun openShareLink(context: Context, vlessUrl: String, chooserTitle: String): Boolean {
        // Without this check startActivity would throw ActivityNotFoundException when no installed
        // app handles the vless scheme.
        val intent = Intent(Intent.ACTION_VIEW, vlessUrl.toUri())
        if (intent.resolveActivity(context.packageManager) == null) return false
        // NEW_TASK is needed because the context may not be an Activity.
        context.startActivity(
            Intent.createChooser(intent, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        return true
    }

    fun installedClients(context: Context): List<ExternalClient> =
        ExternalClient.entries.filter { it.isInstalled(context) }

    /** Copies a value to the clipboard with the clip marked as sensitive. */
    fun copySecret(context: Context, label: String, value: String) {
        val clip = ClipData.newPlainText(label, value)
        clip.description.extras = PersistableBundle().apply {
            // Marks the clip as sensitive so the system UI can hide its preview.
            putBoolean("android.content.extra.IS_SENSITIVE", true)
        }
        // The !! throws if the clipboard service is unavailable.
        context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(clip)
    }
}
