/*
 * Decodes an error payload: JSON request_id maps to requestId, and absent optional fields become
 * null.
 */
package com.bridalio.vpn.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ErrorBody(
    val code: String,
    val message: String,
    @SerialName("request_id") val requestId: String? = null,
    val details: JsonObject? = null
)
