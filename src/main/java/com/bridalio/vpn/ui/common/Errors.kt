/*
 * Turns exceptions from the API layer into UiError values that hold a string resource, and
 * resolves that resource to text during composition. Network failures, API errors keyed by their
 * code string and any other throwable each map to one resource. An API code with no match falls
 * back on its HTTP status. toUiError needs no composition, but text() is composable because
 * stringResource reads the current resources.
 */
package com.bridalio.vpn.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.bridalio.vpn.R
import com.bridalio.vpn.data.api.ApiException
import com.bridalio.vpn.data.api.NetworkException

/**
 * Maps any Throwable to the single user-facing error resource.
 * Never renders the server's raw English message.
 */
fun Throwable.toUiError(): UiError = when (this) {
    is NetworkException -> UiError(R.string.error_network)
    is ApiException -> {
        val code = this.code
        // An unmatched code picks by status: 503 gives error_server, while 404 gives
        // error_generic.
        val messageId = when (code) {
            "INVALID_CREDENTIALS"     -> R.string.error_invalid_credentials
            "INVALID_TOKEN"           -> R.string.error_session_expired
            "USER_BLOCKED"            -> R.string.error_user_blocked
            "DEVICE_REVOKED"          -> R.string.error_device_revoked
            "DEVICE_LIMIT_REACHED"    -> R.string.error_device_limit
            "RATE_LIMITED"            ->
                if (retryAfterSeconds != null) R.string.error_rate_limited else R.string.error_rate_limited_short
            "VALIDATION_ERROR"        -> R.string.error_validation
            "IDENTITY_ALREADY_EXISTS" -> R.string.error_identity_exists
            "PRODUCT_INACTIVE",
            "PRODUCT_NOT_FOUND" -> R.string.error_product_unavailable
            "UNKNOWN_PAYMENT_PROVIDER",
            "UNKNOWN_PAYMENT_METHOD",
            "PAYMENT_METHOD_CURRENCY_MISMATCH" -> R.string.error_payment_method
            "ORDER_NOT_PAYABLE"       -> R.string.error_order_not_payable
            "DEVICE_ID_REQUIRED"      -> R.string.error_device_required
            "PAYMENT_PROVIDER_ERROR"  -> R.string.error_payment_provider
            else -> if (httpStatus >= 500) R.string.error_server else R.string.error_generic
        }
        // The retry-after value is passed on only for RATE_LIMITED. When it is null, the short
        // message without a placeholder was chosen above, so no argument is needed.
        UiError(messageId, requestId, if (code == "RATE_LIMITED") retryAfterSeconds else null)
    }
    else -> UiError(R.string.error_generic)
}

/**
 * A non-null formatArg uses the formatting overload, so the chosen resource must contain a
 * matching placeholder.
 */
@Composable
fun UiError.text(): String = if (formatArg != null) stringResource(message, formatArg) else stringResource(message)
