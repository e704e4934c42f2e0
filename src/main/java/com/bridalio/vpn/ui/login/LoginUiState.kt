/*
 * Holds the immutable form state for login or registration: the mode, the field text, the server
 * address, per-field invalid flags, the loading flag and the current error.
 */
package com.bridalio.vpn.ui.login

import com.bridalio.vpn.ui.common.UiError

data class LoginUiState(
    val isRegister: Boolean = false,
    val email: String = "",
    val password: String = "",
    val server: String? = null,
    val emailInvalid: Boolean = false,
    val passwordInvalid: Boolean = false,
    val loading: Boolean = false,
    val error: UiError? = null,
)
