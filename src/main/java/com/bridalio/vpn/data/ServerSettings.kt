/*
 * Stores the server base URL and last test link in private preferences.
 */
package com.bridalio.vpn.data

import android.content.Context

class ServerSettings(
    context: Context,
    private val default: String,
) {
    private val prefs = context.getSharedPreferences("server", Context.MODE_PRIVATE)

    /**
     * Returns the constructor default until a URL has been saved.
     */
    var baseUrl: String
        get() = prefs.getString(KEY, null) ?: default
        set(value) = prefs.edit().putString(KEY, value).apply()

    /**
     * Reads as empty until a link is saved.
     */
    var lastTestLink: String
        get() = prefs.getString(KEY_LINK, null) ?: ""
        set(value) = prefs.edit().putString(KEY_LINK, value).apply()

    private companion object {
        const val KEY = "base_url"
        const val KEY_LINK = "last_test_link"
    }
}
