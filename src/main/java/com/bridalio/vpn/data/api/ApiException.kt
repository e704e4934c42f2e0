package com.bridalio.vpn.data.api

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The message reads "status code: message", e.g. "404 HTTP_404: Not Found" when the body had no
 * error object. A non-primitive retry_after makes jsonPrimitive throw.
 */
class ApiException(
    val httpStatus: Int,
    val code: String,
    message: String,
    val requestId: String?,
    val details: JsonObject?,
) : AppError("$httpStatus $code: $message") {

    /** Names of invalid fields: the last element of each entry's "loc" path in details.errors. */
    val invalidFields: Set<String>
        get() = (details?.get("errors") as? JsonArray)
            .orEmpty()
            .mapNotNull { (it as? JsonObject)?.get("loc") as? JsonArray }
            .mapNotNull { it.lastOrNull()?.jsonPrimitive?.content }
            .toSet()

    /** Server-suggested retry delay in seconds, taken from details.retry_after. */
    val retryAfterSeconds: Int?
        get() = details?.get("retry_after")?.jsonPrimitive?.intOrNull
}
