/*
 * Backs the account screen with one state flow holding the signed-in user, the active credential
 * id, rotation flags and errors. Creating the model starts load. askRotate sets a confirm flag
 * that rotate clears before asking the VPN repository for a new key.
 */
package com.bridalio.vpn.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bridalio.vpn.data.AuthRepository
import com.bridalio.vpn.data.VpnRepository
import com.bridalio.vpn.domain.HomeState
import com.bridalio.vpn.ui.common.toUiError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AccountViewModel(
    private val auth: AuthRepository,
    private val vpn: VpnRepository,
) : ViewModel() {

    /**
     * Every change goes through update on this flow, so each change copies the latest state.
     */
    private val state = MutableStateFlow(AccountUiState())
    val uiState: StateFlow<AccountUiState> = state.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            try {
                val me = auth.me()
                state.update { it.copy(email = me.email, userId = me.id, error = null) }
                // Reached only if auth.me succeeds; an exception from either call keeps earlier
                // fields and sets only error.
                val home = vpn.homeState()
                state.update {
                    // Any HomeState other than Active stores null, which makes rotate return at
                    // once.
                    it.copy(credentialId = (home as? HomeState.Active)?.access?.id)
                }
            } catch (e: Exception) {
                state.update { it.copy(error = e.toUiError()) }
            }
        }
    }

    /**
     * Clearing rotated hides an earlier success while a new confirmation is pending.
     */
    fun askRotate() = state.update { it.copy(confirmRotate = true, rotated = false) }
    fun dismissRotate() = state.update { it.copy(confirmRotate = false) }

    fun rotate() {
        val id = state.value.credentialId ?: return
        state.update { it.copy(busy = true, confirmRotate = false, error = null) }
        viewModelScope.launch {
            try {
                val access = vpn.rotateKey(id)
                // Storing the returned id makes a later rotation target the new credential.
                state.update { it.copy(busy = false, credentialId = access.id, rotated = true) }
            } catch (e: Exception) {
                state.update { it.copy(busy = false, error = e.toUiError()) }
            }
        }
    }

    fun logout() {
        state.update { it.copy(busy = true) }
        viewModelScope.launch {
            auth.logout()
        }
    }
}
