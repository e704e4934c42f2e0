/*
 * Wraps HomeViewModel.retry as a plain no-argument function value for callers.
 */
package com.bridalio.vpn.ui

import com.bridalio.vpn.ui.home.HomeViewModel

internal class HomeRetryAction(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.retry()
}
