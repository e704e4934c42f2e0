/*
 * Hosts the Compose UI inside AppAppearance, whose dark flag restyles the transparent system bars
 * after each composition; AppRoot is drawn first and the update notice on top of it.
 */
package com.bridalio.vpn

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.SideEffect
import com.bridalio.vpn.ui.AppRoot
import com.bridalio.vpn.ui.theme.AppAppearance
import com.bridalio.vpn.ui.theme.LocalAppearance

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate with default styles; the SideEffect below calls it again with
        // bar styles that match the theme.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            AppAppearance {
                // Перекрашиваем иконки системных баров под тёмную/светлую тему.
                val dark = LocalAppearance.current.dark
                // SideEffect runs after every successful composition, so switching the theme
                // restyles the bars.
                SideEffect {
                    // Всегда прозрачные бары, а стиль иконок — по теме.
                    val barStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                    else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                    enableEdgeToEdge(statusBarStyle = barStyle, navigationBarStyle = barStyle)
                }
                AppRoot()
                // Оверлей апдейтера рисуется поверх всего.
                ClientUpdateNotice()
            }
        }
    }
}
