/*
 * Intercepts each OkHttp request and, when its encoded path contains "/vpn/" anywhere, rebuilds it
 * with device headers before passing it down the chain; all other requests proceed unchanged.
 */
package com.bridalio.vpn.data.api

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Adds the installation's HWID and the device model to every protected request
 * (those under the /vpn/ path).
 */
class DeviceHeadersInterceptor(
    private val deviceId: String,
    private val model: String,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val adapted =
            if (request.url.encodedPath.contains("/vpn/")) {
                // header() replaces earlier values; the model keeps only printable ASCII
                // (0x20–0x7E) before take(128), so "Pixel 8✓" becomes "Pixel 8".
                request
                    .newBuilder()
                    .header("X-HWID", deviceId)
                    .header("X-Device-OS", "Android")
                    .header(
                        "X-Device-Model",
                        model.filter { it.code in 0x20..0x7E }.take(128),
                    ).build()
            } else {
                request
            }
        return chain.proceed(adapted)
    }
}
