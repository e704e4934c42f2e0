/*
 * Lists external clients by URL scheme, detects whether each is installed and builds the deep link
 * that imports a subscription into it.
 */
package com.bridalio.vpn.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri
import com.bridalio.vpn.R

enum class ExternalClient(val title: Int, private val scheme: String) {
    V2RAY_NG(R.string.client_v2rayng, "v2rayng"),
    HIDDIFY(R.string.client_hiddify, "hiddify"),
    HAPP(R.string.client_happ, "happ");

    fun isInstalled(context: Context): Boolean =
        Intent(Intent.ACTION_VIEW, "$scheme://".toUri()).resolveActivity(context.packageManager) != null

    fun importIntent(subscriptionUrl: String, profileName: String): Intent {
        val encodedUrl = Uri.encode(subscriptionUrl)
        // Only v2rayNG gets the URL encoded as a query value. Hiddify and Happ embed it raw, and
        // Happ drops profileName.
        val uri = when (this) {
            V2RAY_NG -> "v2rayng://install-sub?url=$encodedUrl&name=${Uri.encode(profileName)}"
            HIDDIFY -> "hiddify://import/$subscriptionUrl#${Uri.encode(profileName)}"
            HAPP -> "happ://add/$subscriptionUrl"
        }
        return Intent(Intent.ACTION_VIEW, uri.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
