package com.bridalio.vpn.ui.home

import com.bridalio.vpn.data.PendingPayment
import com.bridalio.vpn.domain.HomeState
import com.bridalio.vpn.ui.common.UiError

/**
 * One snapshot of everything the home screen renders. [home] is null until
 * it has been loaded.
 */
data class HomeUiState(
    val home: HomeState? = null,
    val loading: Boolean = true,
    val error: UiError? = null,
    val preparingSlow: Boolean = false,
    /** A payment the user still needs to finish, or null. */
    val pendingPayment: PendingPayment? = null,
)
