package com.bridalio.vpn

import com.bridalio.vpn.data.AuthRepository
import com.bridalio.vpn.data.PendingPaymentStore
import com.bridalio.vpn.data.ServerSettings
import com.bridalio.vpn.data.ShopRepository
import com.bridalio.vpn.data.VpnRepository
import com.bridalio.vpn.data.api.ApiProvider
import com.bridalio.vpn.data.auth.TokenStore

/**
 * Манульный DI-контейнер уровня приложения: держит репозитории и хранилища, общие для
 * всех экранов. Создаётся в [VpnApp] и доступен композаблам через [container].
 */
class AppContainer(
    val tokenStore: TokenStore,
    val pendingPayments: PendingPaymentStore,
    val apis: ApiProvider,
    val serverSettings: ServerSettings?,
) {
    /**
     * Built once per container, so every screen shares these repository instances, which all use
     * the same ApiProvider.
     */
    val auth = AuthRepository(apis, tokenStore)
    val shop = ShopRepository(apis)
    val vpn = VpnRepository(apis)
}
