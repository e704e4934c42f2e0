/*
 * Each code is a compile-time String constant equal to its own name, so it can be used directly as
 * a when-branch label.
 */
package com.bridalio.vpn.data.api

/**
 * Error codes the backend returns in [ErrorBody.code].
 */
object ErrorCodes {
    const val VALIDATION_ERROR = "VALIDATION_ERROR"

    const val USER_BLOCKED = "USER_BLOCKED"

    const val PRODUCT_NOT_FOUND = "PRODUCT_NOT_FOUND"
    const val PRODUCT_INACTIVE = "PRODUCT_INACTIVE"

    const val ORDER_NOT_PAYABLE = "ORDER_NOT_PAYABLE"

    /**
     * Payment codes separate an unknown method, a method whose currency does not match, an unknown
     * provider and a provider failure.
     */
    const val UNKNOWN_PAYMENT_METHOD = "UNKNOWN_PAYMENT_METHOD"
    const val PAYMENT_METHOD_CURRENCY_MISMATCH = "PAYMENT_METHOD_CURRENCY_MISMATCH"
    const val UNKNOWN_PAYMENT_PROVIDER = "UNKNOWN_PAYMENT_PROVIDER"
    const val PAYMENT_PROVIDER_ERROR = "PAYMENT_PROVIDER_ERROR"

    const val NO_ACTIVE_SUBSCRIPTION = "NO_ACTIVE_SUBSCRIPTION"
    const val VPN_ACCESS_NOT_FOUND = "VPN_ACCESS_NOT_FOUND"

    /**
     * Identity codes cover an identity that already exists and rejected credentials or tokens.
     */
    const val IDENTITY_ALREADY_EXISTS = "IDENTITY_ALREADY_EXISTS"
    const val INVALID_CREDENTIALS = "INVALID_CREDENTIALS"
    const val INVALID_TOKEN = "INVALID_TOKEN"

    const val RATE_LIMITED = "RATE_LIMITED"
}
