package com.bridalio.vpn.ui

import kotlinx.serialization.Serializable

/**
 * Navigation destination for the link test screen; it carries no arguments.
 */
@Serializable
internal data object LinkTestRoute
