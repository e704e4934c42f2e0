/*
 * Sealed base for app API errors, letting callers catch them together.
 */
package com.bridalio.vpn.data.api

sealed class AppError(message: String, cause: Throwable? = null) : Exception(message, cause)
