/*
 * Holds an email and password as a kotlinx-serializable request body.
 */
package com.bridalio.vpn.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CredentialsRequest(
    val email: String,
    val password: String,
)
