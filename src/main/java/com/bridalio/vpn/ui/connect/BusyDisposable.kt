/*
 * Compose effect result that clears the busy flag.
 */
package com.bridalio.vpn.ui.connect

import androidx.compose.runtime.DisposableEffectResult

class BusyDisposable(
    private val onBusy: (Boolean) -> Unit,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts, reporting false.
     */
    override fun dispose() {
        onBusy(false)
    }
}
