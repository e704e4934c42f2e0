/*
 * Keeps the user's light or dark choice and shares it with every composable below AppAppearance.
 * AppAppearance reads the saved flag through AppearanceSettings, holds it in Compose state, and
 * provides an Appearance through LocalAppearance while wrapping content in VpnTheme and a Surface.
 * ThemeToggle reads that value and calls toggle, which flips the state and saves it. Outside
 * AppAppearance, readers get the default Appearance, whose toggle does nothing.
 */
package com.bridalio.vpn.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.bridalio.vpn.R

/** Current appearance plus the action to switch it. */
data class Appearance(
    val dark: Boolean = true,
    val toggle: () -> Unit = {},
)

/**
 * A new provided value recomposes the whole subtree under the provider, not only its readers.
 */
val LocalAppearance = staticCompositionLocalOf { Appearance() }

/** Holds the appearance choice and provides it to the whole tree. */
@Composable
fun AppAppearance(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // The settings object is created once. The saved flag is read only when `dark` is first
    // remembered.
    val settings = remember { AppearanceSettings(context) }
    var dark by remember { mutableStateOf(settings.dark) }

    // Rebuilt on each recomposition. Toggle updates the state, which redraws the UI, and then
    // writes the new value to preferences.
    val appearance = Appearance(
        dark = dark,
        toggle = {
            dark = !dark
            settings.dark = dark
        },
    )

    CompositionLocalProvider(LocalAppearance provides appearance) {
        VpnTheme(darkTheme = dark) {
            Surface { content() }
        }
    }
}

/** Icon button that flips between light and dark. */
@Composable
fun ThemeToggle() {
    val appearance = LocalAppearance.current
    IconButton(onClick = appearance.toggle) {
        // Shows the theme a tap switches to. When dark is true, it shows the LightMode icon and
        // the theme_light text.
        Icon(
            imageVector = if (appearance.dark) Icons.Outlined.LightMode else Icons.Outlined.DarkMode,
            contentDescription = stringResource(if (appearance.dark) R.string.theme_light else R.string.theme_dark),
        )
    }
}
