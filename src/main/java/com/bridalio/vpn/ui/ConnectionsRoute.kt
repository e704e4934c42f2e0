/*
 * Fieldless serializable singleton; as a data object, it compares and prints by name.
 */
package com.bridalio.vpn.ui

import kotlinx.serialization.Serializable

@Serializable
internal data object ConnectionsRoute
