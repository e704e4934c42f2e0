package com.bridalio.vpn.ui.theme

import android.content.Context

/** Persists whether the user prefers the light or dark theme. */
class AppearanceSettings(context: Context) {

    private val preferences =
        context.applicationContext.getSharedPreferences("appearance", Context.MODE_PRIVATE)

    /**
     * Defaults to dark when nothing is stored; apply() saves in the background.
     */
    var dark: Boolean
        get() = preferences.getBoolean("dark", true)
        set(value) = preferences.edit().putBoolean("dark", value).apply()
}
