package com.bridalio.vpn.ui

import kotlinx.serialization.Serializable

/**
 * Navigation destination for the Account screen.
 */
@Serializable
internal data object AccountRoute
