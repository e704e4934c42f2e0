/*
 * Fetches a pairing link from the current VPN API, copies its subscription URL through
 * ConnectionHandoff under the given profile name, and reports success or failure in a snackbar
 * launched on the caller's scope.
 */
package com.bridalio.vpn.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.bridalio.vpn.AppContainer
import com.bridalio.vpn.vpn.ConnectionHandoff

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun copyPairingLink(
    container: AppContainer,
    context: Context,
    profileName: String,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    try {
        val pairing = container.apis.current.vpn.pairingLink()
        val url = pairing.subscriptionUrl
        ConnectionHandoff.copySecret(context, profileName, url)
        scope.launch { snackbar.showSnackbar("Ссылка для Happ скопирована. Добавьте её на этом телефоне в течение 5 минут.") }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the caller's coroutine still stops instead of being treated
        // as a failure.
        throw e
    } catch (_: Exception) {
        scope.launch { snackbar.showSnackbar("Не удалось подготовить привязку. Проверьте обновление сервера и доступ.") }
    }
}
