package com.bridalio.vpn.ui.common

import androidx.annotation.StringRes

/** Framework-free presentation of an error: a string resource plus optional payload. */
data class UiError(
    @StringRes val message: Int,
    /** Request id attached to the error, if any. */
    val requestId: String? = null,
    /** Substituted into [message] when it is a format string. */
    val formatArg: Int? = null,
)
