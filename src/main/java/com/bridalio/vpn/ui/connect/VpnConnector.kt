/*
 * Exposes a Compose-remembered suspend function that gets the notification permission on Android
 * 13 and later, then VPN consent, before starting the tunnel through VpnController.
 * Activity-result callbacks are bridged to the coroutine through one shared CompletableDeferred
 * held in state, so only one permission request can be in flight at a time. It returns true when
 * the connect call was made. A separate helper opens an IP-check page.
 */
package com.bridalio.vpn.ui.connect

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.bridalio.vpn.data.api.VpnAccessResponse
import com.bridalio.vpn.vpn.VpnController
import kotlinx.coroutines.CompletableDeferred

@Composable
fun rememberVpnConnector(onPermissionDenied: () -> Unit): suspend (String, VpnAccessResponse?) -> Boolean {
    val context = LocalContext.current
    // Holds the deferred of the request in flight; each launcher callback completes it.
    val pending = remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }

    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { pending.value?.complete(true) }

    val vpnLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> pending.value?.complete(result.resultCode == Activity.RESULT_OK) }

    // Rebuilt whenever the context, a launcher or the callback changes, so the function never
    // captures stale ones.
    return remember(context, notificationLauncher, vpnLauncher, onPermissionDenied) {
        val connector: suspend (String, VpnAccessResponse?) -> Boolean = connector@{ link, access ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !context.hasNotificationPermission()
            ) {
                val ok = awaitPermission(pending) {
                    notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                // Only reached as false when another request was already pending.
                if (!ok) return@connector false
            }

            // Null means consent was already given; otherwise this is the Intent for the system
            // consent dialog.
            val consent = VpnService.prepare(context)
            if (consent == null) {
                VpnController.connect(context, link, access)
                true
            } else {
                val ok = awaitPermission(pending) { vpnLauncher.launch(consent) }
                if (ok) {
                    VpnController.connect(context, link, access)
                } else {
                    // Also runs when a request was already pending, because awaitPermission then
                    // returns false.
                    onPermissionDenied()
                }
                ok
            }
        }
        connector
    }
}

private suspend fun awaitPermission(
    pending: MutableState<CompletableDeferred<Boolean>?>,
    launch: () -> Unit,
): Boolean {
    // A concurrent call fails at once instead of replacing the deferred that another caller
    // awaits.
    if (pending.value != null) return false
    val deferred = CompletableDeferred<Boolean>()
    pending.value = deferred
    return try {
        launch()
        deferred.await()
    } finally {
        // Cleared even on cancellation, so later requests are not blocked.
        pending.value = null
    }
}

private fun Context.hasNotificationPermission() =
    ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

/** Opens an external IP-check page in the browser. */
fun Context.openIpCheck() {
    // Swallows launch failures, such as no app being able to handle the URL; NEW_TASK lets a
    // non-Activity context start it.
    runCatching {
        startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://2ip.ru"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
