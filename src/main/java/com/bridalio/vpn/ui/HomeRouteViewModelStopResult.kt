/*
 * Lifecycle effect result that forwards the stop-or-dispose callback to the home view model's
 * onStop; the stored effect scope goes unused.
 */
package com.bridalio.vpn.ui

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import com.bridalio.vpn.ui.home.HomeViewModel

class HomeRouteViewModelStopResult(
    private val scope: LifecycleStartStopEffectScope,
    private val vm: HomeViewModel,
) : LifecycleStopOrDisposeEffectResult {

    override fun runStopOrDisposeEffect() {
        vm.onStop()
    }
}
