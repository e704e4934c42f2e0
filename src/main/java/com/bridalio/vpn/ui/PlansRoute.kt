/*
 * Argument-free serializable route; as a data object it has one instance with generated equals and
 * toString.
 */
package com.bridalio.vpn.ui

import kotlinx.serialization.Serializable

@Serializable
internal data object PlansRoute
