/*
 * Subscription states parsed from server strings, with UNKNOWN as the fallback.
 */
package com.bridalio.vpn.data.api

enum class SubscriptionStatus {
    PENDING,
    WAITING_FOR_ALLOCATION,
    ACTIVE,
    SUSPENDED,
    EXPIRED,
    CANCELED,
    REFUNDED,
    UNKNOWN;
    
    companion object {
        fun from(value: String): SubscriptionStatus {
            // The match is exact and case-sensitive, so "active" becomes UNKNOWN.
            return values().find { it.name == value } ?: UNKNOWN
        }
    }
}
