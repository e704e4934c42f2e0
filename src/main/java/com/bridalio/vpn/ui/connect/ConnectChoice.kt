package com.bridalio.vpn.ui.connect

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bridalio.vpn.data.api.ApiException
import com.bridalio.vpn.data.api.ConnectionChoice
import com.bridalio.vpn.data.api.VpnAccessResponse
import com.bridalio.vpn.data.api.VpnApi
import com.bridalio.vpn.data.api.apiCall
import com.bridalio.vpn.vpn.VpnController
import com.bridalio.vpn.vpn.VpnState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Switches the connection to [choice]: requests access, disconnects the current tunnel, waits for
 * the disconnect and for the proxy to become ready, then brings the tunnel up through [connect].
 * The sheet is closed only when [connect] started the tunnel and the connection did not fail;
 * errors are shown as a message. The list is refreshed after every attempt and the busy state
 * is always released.
 */
internal suspend fun connectChoice(
    context: Context,
    choice: ConnectionChoice,
    connect: suspend (link: String, access: VpnAccessResponse) -> Boolean,
    onChanged: () -> Unit,
    onBusy: (Boolean) -> Unit,
    api: VpnApi,
    choicesState: MutableState<List<ConnectionChoice>>,
    messageState: MutableState<String?>,
    openState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    switchingState: MutableState<Boolean>,
) {
    try {
        try {
            var access = apiCall { selectChoice(api, choice) }
            // Runs only after access was granted, so an API error keeps the current tunnel up.
            VpnController.disconnect(context)
            withTimeout(25_000) { awaitDisconnectedState() }
            access = withTimeout(90_000) { awaitRouteReady(access, api) }
            // The access must belong to the chosen entry.
            check(access.proxyId == null || access.proxyId == choice.id)
            val link = checkNotNull(access.configs.firstOrNull()?.url)
            // Mark the chosen entry as selected locally.
            choicesState.value = choicesState.value.map { it.copy(current = it.id == choice.id) }
            val connectStartedAt = System.currentTimeMillis() // start of the wait for the connection result
            // When connect returns false, no message is set and the sheet stays open.
            if (connect(link, access)) {
                // A timeout here is reported as the location not responding.
                when (withTimeout(60_000) { awaitResult(connectStartedAt) }) {
                    is VpnState.Failed ->
                        messageState.value = "Соединение не установлено. Выберите другой IP."
                    else -> openState.value = false
                }
            }
        } catch (e: TimeoutCancellationException) {
            messageState.value = "Локация не ответила. Попробуйте другой IP."
        } catch (e: CancellationException) {
            // TimeoutCancellationException is a subclass of CancellationException, so the timeout
            // catch must stay above this one or every timeout would be rethrown.
            throw e // never swallow cancellation
        } catch (e: ApiException) {
            messageState.value = when (e.httpStatus) {
                409, 404 -> "Этот IP занят или недоступен. Выберите другой."
                429 -> "Слишком много попыток. Попробуйте чуть позже."
                else -> "Не удалось выбрать IP. Проверьте доступ и повторите."
            }
        } catch (e: Exception) {
            messageState.value = "Не удалось подключиться. Проверьте интернет или выберите другой IP."
        } finally {
            // Reload the list after every attempt.
            refreshPanel(
                api = api,
                loading = loadingState,
                choices = choicesState,
                error = messageState,
            )
            onChanged()
        }
    } finally {
        // Release the busy state in every case.
        switchingState.value = false
        // The outer finally also runs when the refresh throws or cancellation is rethrown.
        onBusy(false)
    }
}
