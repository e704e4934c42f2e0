/*
 * Runs one VPN connect attempt. It fetches access, switches to the proxy-selected connection when
 * an exit IP is set, and waits up to 90 s for awaitRouteReady. It then passes the first config URL
 * to connectVpn and, on success, waits up to 60 s for a VPN state newer than the start time. On
 * failure it shows a snackbar in the given scope, and it clears the connecting flag on every exit.
 */
package com.bridalio.vpn.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.bridalio.vpn.AppContainer
import com.bridalio.vpn.data.api.SelectProxyRequest
import com.bridalio.vpn.data.api.VpnAccessResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal class ConnectVpnCoroutine(
    private val container: AppContainer,
    private val connectVpn: suspend (String, VpnAccessResponse) -> Boolean,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val mainConnecting: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            var access = container.apis.current.vpn.vpnAccess()
            // If exitIp is set but proxyId is null, the first access is kept unchanged.
            if (access.exitIp != null) {
                access = access.proxyId
                    ?.let { container.apis.current.vpn.selectConnection(SelectProxyRequest(it)) }
                    ?: access
            }
            access = withTimeout(90_000) { awaitRouteReady(access, container) }
            val config = access.configs.firstOrNull()
                ?.url
                ?: error("Нет доступного маршрута")
            // This is taken before connectVpn so that only states produced by this attempt end the
            // wait.
            val connectStartedAt = System.currentTimeMillis()
            val connected = connectVpn(config, access)
            if (connected) withTimeout(60_000) { firstVpnStateAfter(connectStartedAt) }
        } catch (_: TimeoutCancellationException) {
            scope.launch { snackbar.showSnackbar("Подключение не ответило. Выберите другую страну.") }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            scope.launch { snackbar.showSnackbar("Не удалось подключиться. Обновите страны и повторите.") }
        } finally {
            mainConnecting.value = false
        }
    }
}
