/*
 * Binds one choice to a select callback, giving a no-argument action.
 */
package com.bridalio.vpn.ui.connect

import com.bridalio.vpn.data.api.ConnectionChoice

private class SelectChoiceAction(
    private val select: (ConnectionChoice) -> Unit,
    private val choice: ConnectionChoice,
) : () -> Unit {
    /**
     * Each call passes the same stored choice.
     */
    override fun invoke() = select(choice)
}
