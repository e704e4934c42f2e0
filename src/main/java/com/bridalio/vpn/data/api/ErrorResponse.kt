/*
 * Wraps the error payload, which the JSON carries under the top-level error key.
 */
package com.bridalio.vpn.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: ErrorBody
)
