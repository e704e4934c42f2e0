/*
 * Defines light and dark Material 3 color schemes and picks one in VpnTheme from a boolean. The
 * boolean defaults to the system setting, but AppAppearance always passes its saved choice. Any
 * color role left unset keeps the default of lightColorScheme or darkColorScheme.
 */
package com.bridalio.vpn.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Brand = Color(0xFF405DCB)

/**
 * Leaves onBackground, onSurface and outline at the library defaults. Background and surface share
 * one value.
 */
private val Light = lightColorScheme(
  primary = Brand,
  onPrimary = Color.White,
  primaryContainer = Color(0xFFDFE3FF),
  onPrimaryContainer = Color(0xFF00105C),
  secondary = Color(0xFF1B8A5A),
  secondaryContainer = Color(0xFFD3F5E3),
  onSecondaryContainer = Color(0xFF00391F),
  tertiaryContainer = Color(0xFFFFE8C7),
  onTertiaryContainer = Color(0xFF3D2600),
  background = Color(0xFFF3F6FC),
  surface = Color(0xFFF3F6FC),
  surfaceContainer = Color(0xFFFFFFFF),
  surfaceContainerHigh = Color(0xFFEFF1F8),
)

/**
 * Sets on-colors and outlines explicitly. Each on-container color reuses the matching light
 * container color, for example onPrimaryContainer equals the light primaryContainer.
 */
private val Dark = darkColorScheme(
  primary = Color(0xFF7B96FF),
  onPrimary = Color(0xFF0A1030),
  primaryContainer = Color(0xFF243253),
  onPrimaryContainer = Color(0xFFDFE3FF),
  secondary = Color(0xFF7FD9A8),
  secondaryContainer = Color(0xFF0F5235),
  onSecondaryContainer = Color(0xFFD3F5E3),
  tertiaryContainer = Color(0xFF5C3F00),
  onTertiaryContainer = Color(0xFFFFE8C7),
  background = Color(0xFF0A0E14),
  onBackground = Color(0xFFE7EDF5),
  surface = Color(0xFF0A0E14),
  onSurface = Color(0xFFE7EDF5),
  onSurfaceVariant = Color(0xFFA5B1C1),
  outline = Color(0xFF536176),
  outlineVariant = Color(0xFF222C3A),
  surfaceContainer = Color(0xFF131A24),
  surfaceContainerHigh = Color(0xFF19222F),
)

@Composable
fun VpnTheme(
  darkTheme: Boolean = isSystemInDarkTheme(),
  content: @Composable () -> Unit,
) {
  MaterialTheme(
    colorScheme = if (darkTheme) Dark else Light,
    content = content,
  )
}
