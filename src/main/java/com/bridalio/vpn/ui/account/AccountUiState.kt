/*
 * Immutable account screen state; identity fields default to null, flags default to false, and
 * error stays null until set.
 */
package com.bridalio.vpn.ui.account

import com.bridalio.vpn.ui.common.UiError

data class AccountUiState(
    val email: String? = null,
    val userId: String? = null,
    val credentialId: String? = null,
    val confirmRotate: Boolean = false,
    val busy: Boolean = false,
    val rotated: Boolean = false,
    val error: UiError? = null,
)
