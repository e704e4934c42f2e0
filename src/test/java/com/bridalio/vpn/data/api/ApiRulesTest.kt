/*
 * Tests the API error rules: apiCall turns HTTP and IO failures into app exceptions, toUiError
 * picks a message resource and request id, and normalizeBaseUrl completes base URLs. HTTP failures
 * are built from OkHttp and Retrofit response objects, with no network.
 */
package com.bridalio.vpn.data.api

import com.bridalio.vpn.R
import com.bridalio.vpn.ui.common.UiError
import com.bridalio.vpn.ui.common.toUiError
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class ApiRulesTest {
    /**
     * Builds an HttpException with the given status, body and optional X-Request-ID header, runs
     * it through apiCall and returns what apiCall throws. "Teapot" is the reason phrase that the
     * fallback message must reuse.
     */
    private fun failure(status: Int, body: String?, requestId: String? = null): Throwable = runCatching {
        val raw = okhttp3.Response.Builder().request(Request.Builder().url("https://service.example/").build())
            .protocol(Protocol.HTTP_1_1).code(status).message("Teapot")
            .apply { requestId?.let { header("X-Request-ID", it) } }.build()
        runBlocking { apiCall<Unit> { throw HttpException(Response.error<Unit>((body ?: "").toResponseBody(), raw)) } }
    }.exceptionOrNull()!!

    private fun api(status: Int, code: String, details: JsonObject? = null) = ApiException(status, code, "m", "req_1", details)

    @Test
    fun apiCallTurnsFailuresIntoAppErrors() {
        val body = """{"error":{"code":"VALIDATION_ERROR","message":"bad","request_id":"req_9",
            "details":{"errors":[{"loc":["body","email"]},{"loc":["body","password"]},{"msg":"no loc"}]}}}"""
        (failure(422, body, "req_header") as ApiException).run {
            assertEquals(listOf(422, "VALIDATION_ERROR", "422 VALIDATION_ERROR: bad", "req_9"), listOf(httpStatus, code, message, requestId))
            assertEquals(setOf("email", "password"), invalidFields)
        }
        // No body, an HTML body and JSON without an error object all fall back to code HTTP_502,
        // the reason phrase and the header's request id.
        for (missing in listOf(null, "<html>oops</html>", """{"detail":"x"}""")) {
            (failure(502, missing, "req_h") as ApiException).run {
                assertEquals(listOf(502, "HTTP_502", "502 HTTP_502: Teapot", "req_h"), listOf(httpStatus, code, message, requestId))
                assertEquals(emptySet<String>(), invalidFields)
            }
        }
        val io = IOException("reset")
        // An IOException becomes a NetworkException with the same exception as its cause, and an
        // ApiException passes through as the same instance.
        val network = runCatching { runBlocking { apiCall { throw io } } }.exceptionOrNull()
        assertSame(io, (network as NetworkException).cause)
        val own = api(400, "X")
        assertSame(own, runCatching { runBlocking { apiCall { throw own } } }.exceptionOrNull())
    }

    @Test
    fun toUiErrorMapsCodesAndStatuses() {
        val retry = JsonObject(mapOf("retry_after" to JsonPrimitive(30)))
        // retry_after 30 selects the message with seconds and passes 30 along, and without it the
        // short rate-limit message is used.
        assertEquals(UiError(R.string.error_rate_limited, "req_1", 30), api(429, "RATE_LIMITED", retry).toUiError())
        assertEquals(UiError(R.string.error_rate_limited_short, "req_1"), api(429, "RATE_LIMITED").toUiError())
        // Details are ignored outside rate limiting.
        assertEquals(UiError(R.string.error_validation, "req_1"), api(422, "VALIDATION_ERROR", retry).toUiError())
        // Both 503 and 500 map to the server message whatever the code, while 499 falls to the
        // generic message.
        assertEquals(UiError(R.string.error_server, "req_1"), api(503, "HTTP_503").toUiError())
        assertEquals(UiError(R.string.error_server, "req_1"), api(500, "INTERNAL_ERROR").toUiError())
        assertEquals(UiError(R.string.error_generic, "req_1"), api(499, "HTTP_499").toUiError())
        // Errors that are not ApiException carry no request id.
        assertEquals(UiError(R.string.error_network), NetworkException(IOException()).toUiError())
        assertEquals(UiError(R.string.error_generic), IllegalStateException().toUiError())
    }

    @Test
    fun normalizeBaseUrlAddsSchemeAndPathOnce() {
        val want = "https://vpn.example/api/v1/"
        // With or without a scheme, spaces, a trailing slash or the path, each input gives the
        // same URL, and the path is never doubled.
        for (input in listOf("vpn.example", " vpn.example/ ", "https://vpn.example/api/v1", want)) {
            assertEquals(input, want, ApiProvider.normalizeBaseUrl(input))
        }
        // An explicit http scheme and port are kept.
        assertEquals("http://10.0.0.1:8080/api/v1/", ApiProvider.normalizeBaseUrl("http://10.0.0.1:8080"))
    }
}
