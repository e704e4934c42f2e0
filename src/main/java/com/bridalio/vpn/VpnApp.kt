package com.bridalio.vpn

import android.app.Application
import android.content.Context
import android.os.Build
import com.bridalio.vpn.data.DeviceIdentity
import com.bridalio.vpn.data.PrefsPendingPaymentStore
import com.bridalio.vpn.data.ServerSettings
import com.bridalio.vpn.data.api.ApiProvider
import com.bridalio.vpn.data.api.DeviceHeadersInterceptor
import com.bridalio.vpn.data.auth.KeystoreTokenStore

class VpnApp : Application() {
    /**
     * Set only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // The same instance goes to ApiProvider and AppContainer, so AuthRepository and the API
        // layer share one TokenStore.
        val tokenStore = KeystoreTokenStore(this)
        // The saved server address, if the user entered one at sign-in, wins over the default.
        val serverSettings = ServerSettings(this, BuildConfig.API_BASE_URL)
        // The ID is read once per process, and the interceptor reuses it for every request.
        val deviceId = DeviceIdentity.id(this)
        container = AppContainer(
            tokenStore = tokenStore,
            pendingPayments = PrefsPendingPaymentStore(this),
            apis = ApiProvider(tokenStore, serverSettings.baseUrl) {
                // Каждый запрос несёт идентификатор устройства и его модель.
                it.addInterceptor(
                    DeviceHeadersInterceptor(deviceId, Build.MODEL),
                )
            },
            serverSettings = serverSettings,
        )
    }
}

/** Быстрый доступ к контейнеру из композаблов. */
val Context.container: AppContainer
    get() = (applicationContext as VpnApp).container
