package com.bridalio.vpn.data

import com.bridalio.vpn.data.api.ApiProvider
import com.bridalio.vpn.data.api.SubscriptionResponse
import com.bridalio.vpn.data.api.VpnAccessResponse
import com.bridalio.vpn.data.api.apiCall
import com.bridalio.vpn.data.api.isApiCode
import com.bridalio.vpn.domain.HomeState
import com.bridalio.vpn.domain.resolveHomeState

class VpnRepository(private val apis: ApiProvider) {

    /**
     * Loads the [HomeState].
     *
     * The current subscription is only queried when there is no VPN access.
     * The "not found" API codes are treated as empty results; any other
     * failure is rethrown.
     */
    suspend fun homeState(): HomeState {
        val vpnAccess: VpnAccessResponse? =
            try {
                // Any failure other than the not-found code propagates here, before the
                // subscription request is made.
                apiCall { apis.current.vpn.vpnAccess() }
            } catch (error: Exception) {
                // No VPN access: treated as absent rather than a hard failure.
                if (error.isApiCode("VPN_ACCESS_NOT_FOUND")) null else throw error
            }

        // Skipped when access exists, so resolveHomeState never receives both a non-null access
        // and a subscription.
        val subscription: SubscriptionResponse? =
            if (vpnAccess != null) {
                null
            } else {
                try {
                    apiCall { apis.current.vpn.currentSubscription() }
                } catch (error: Exception) {
                    if (error.isApiCode("NO_ACTIVE_SUBSCRIPTION")) null else throw error
                }
            }

        // Both null means no access and no active subscription; that case is passed on rather than
        // thrown.
        return resolveHomeState(vpnAccess, subscription)
    }

    suspend fun rotateKey(credentialId: String): VpnAccessResponse =
        apiCall { apis.current.vpn.refreshVpnAccess(credentialId) }
}
