/*
 * Wraps suspend API calls so HTTP failures become ApiException, I/O failures become
 * NetworkException and AppError passes through, reading error bodies with the lenient apiJson.
 */
package com.bridalio.vpn.data.api

import java.io.IOException
import kotlinx.serialization.json.Json
import retrofit2.HttpException

val apiJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
}

suspend fun <T> apiCall(block: suspend () -> T): T {
    return try {
        block()
    } catch (e: HttpException) {
        throw e.toApiException()
    } catch (e: AppError) {
        throw e
    } catch (e: IOException) {
        throw NetworkException(e)
    }
}

fun HttpException.toApiException(): ApiException {
    val resp = response()
    // string() reads and closes the error body, so it can be consumed only once.
    val raw = resp?.errorBody()?.string()
    val err = raw?.let {
        runCatching { apiJson.decodeFromString(ErrorResponse.serializer(), it).error }
            .getOrNull()
    }
    // Each missing or unparseable part falls back, so an unparseable 502 still yields code
    // HTTP_502, the HTTP status message and the X-Request-ID header.
    return ApiException(
        httpStatus = code(),
        code = err?.code ?: "HTTP_${code()}",
        message = err?.message ?: message(),
        requestId = err?.requestId ?: resp?.headers()?.get("X-Request-ID"),
        details = err?.details,
    )
}

fun Throwable.isApiCode(code: String) = this is ApiException && this.code == code
