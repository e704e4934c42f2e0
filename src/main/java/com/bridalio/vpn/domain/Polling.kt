package com.bridalio.vpn.domain

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

object Polling {
    /** Poll interval for an open order. */
    val ORDER_INTERVAL: Duration = 3.seconds

    /**
     * Home refresh interval for the given state; null ⇒ do not poll.
     * Preparing: 5 s while [preparingFor] is under 2 min, 20 s from 2 min onwards.
     */
    fun homeInterval(state: HomeState, preparingFor: Duration): Duration? = when (state) {
        is HomeState.Preparing -> if (preparingFor < 2.minutes) 5.seconds else 20.seconds
        is HomeState.Active -> 10.minutes
        // States not listed here fall to null, so the home screen stops polling.
        HomeState.NoSubscription -> 30.seconds
        else -> null
    }
}
