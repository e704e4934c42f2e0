package com.bridalio.vpn.ui

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

class HomeRouteStopOrDisposeResult(
    private val scope: LifecycleStartStopEffectScope,
) : LifecycleStopOrDisposeEffectResult {

    /**
     * Runs on both stop and dispose; nothing is released here.
     */
    override fun runStopOrDisposeEffect() {}
}
