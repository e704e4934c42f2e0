package com.bridalio.vpn.data.auth

import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the current session. Null tokens mean signed out.
 */
interface TokenStore {
    val tokens: StateFlow<Tokens?>
    fun save(tokens: Tokens)
    fun clear()
}
