/*
 * Chooses a HomeState, preferring the access response whenever it is present and using the
 * subscription only without one; both null give NoSubscription.
 */
package com.bridalio.vpn.domain

import com.bridalio.vpn.data.api.SubscriptionResponse
import com.bridalio.vpn.data.api.SubscriptionStatus
import com.bridalio.vpn.data.api.VpnAccessResponse
import java.time.Instant

fun resolveHomeState(access: VpnAccessResponse?, subscription: SubscriptionResponse?): HomeState {
    if (access != null) {
        // Instant.parse throws on a malformed expiry string, so bad input fails the whole call.
        val expiresAt = Instant.parse(access.expiresAt)
        return when (access.subscriptionStatus) {
            // An active subscription without configs is still shown as preparing, and any other
            // status, EXPIRED included, becomes Problem.
            SubscriptionStatus.ACTIVE -> if (access.configs.isNotEmpty()) {
                HomeState.Active(access, expiresAt)
            } else {
                HomeState.Preparing(expiresAt)
            }
            SubscriptionStatus.PENDING, SubscriptionStatus.WAITING_FOR_ALLOCATION -> HomeState.Preparing(expiresAt)
            else -> HomeState.Problem(access.subscriptionStatus)
        }
    }

    if (subscription == null) return HomeState.NoSubscription

    val expiresAt = Instant.parse(subscription.expiresAt)
    // Without access data even ACTIVE maps to Preparing, and only EXPIRED yields Expired.
    return when (subscription.subscriptionStatus) {
        SubscriptionStatus.ACTIVE,
        SubscriptionStatus.PENDING,
        SubscriptionStatus.WAITING_FOR_ALLOCATION -> HomeState.Preparing(expiresAt)

        SubscriptionStatus.EXPIRED -> HomeState.Expired(expiresAt)
        else -> HomeState.Problem(subscription.subscriptionStatus)
    }
}
