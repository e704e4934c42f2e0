/*
 * Closed set of outcomes resolveHomeState can return: only Active carries the access response, and
 * the rest hold a timestamp, a status or nothing.
 */
package com.bridalio.vpn.domain

import com.bridalio.vpn.data.api.SubscriptionStatus
import com.bridalio.vpn.data.api.VpnAccessResponse
import java.time.Instant

sealed interface HomeState {
    data class Active(val access: VpnAccessResponse, val expiresAt: Instant) : HomeState

    data class Preparing(val expiresAt: Instant) : HomeState

    data class Expired(val expiredAt: Instant) : HomeState

    data object NoSubscription : HomeState

    data class Problem(val status: SubscriptionStatus) : HomeState
}
