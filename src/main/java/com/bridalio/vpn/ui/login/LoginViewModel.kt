/*
 * Drives a login or registration form by holding a single LoginUiState in a StateFlow that each
 * handler replaces with a copy. Edit handlers clear their field's invalid flag and any error.
 * submit checks the fields locally, applies the chosen server to ApiProvider and ServerSettings,
 * and then runs the auth call in viewModelScope. The outcome is written back into the same state.
 */
package com.bridalio.vpn.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bridalio.vpn.data.AuthRepository
import com.bridalio.vpn.data.ServerSettings
import com.bridalio.vpn.data.api.ApiException
import com.bridalio.vpn.data.api.ApiProvider
import com.bridalio.vpn.ui.common.toUiError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(
    private val auth: AuthRepository,
    private val apis: ApiProvider,
    private val serverSettings: ServerSettings?,
) : ViewModel() {
    /**
     * The server field starts from the saved base URL, or null when no ServerSettings was given.
     */
    private val state = MutableStateFlow(LoginUiState(server = serverSettings?.baseUrl))
    val uiState: StateFlow<LoginUiState> = state.asStateFlow()

    fun onEmail(value: String) = state.update { it.copy(email = value, emailInvalid = false, error = null) }
    fun onPassword(value: String) = state.update { it.copy(password = value, passwordInvalid = false, error = null) }
    fun onServer(value: String) = state.update { it.copy(server = value, error = null) }

    /**
     * The password flag is cleared because the length rule differs between modes, while the email
     * rule stays the same.
     */
    fun toggleMode() = state.update {
        it.copy(isRegister = !it.isRegister, passwordInvalid = false, error = null)
    }

    fun submit() {
        val s = state.value
        // Ignores a second tap while a request is still running.
        if (s.loading) return
        val emailBad = !isEmailLike(s.email)
        // Registration needs at least 8 characters, login at least 1; both are capped at 128
        val passBad = if (s.isRegister) s.password.length !in 8..128 else s.password.length !in 1..128
        if (emailBad || passBad) {
            state.update { it.copy(emailInvalid = emailBad, passwordInvalid = passBad) }
            return
        }

        val server = s.server
        // The base URL is set before the request so the auth call goes to the chosen server, and
        // it is stored in normalized form.
        if (server != null) {
            apis.setBaseUrl(server)
            serverSettings?.baseUrl = ApiProvider.normalizeBaseUrl(server)
        }
        state.update { it.copy(loading = true, error = null) }
        // Uses the snapshot s, so edits made after submitting do not change the request that is
        // sent.
        viewModelScope.launch {
            try {
                if (s.isRegister) auth.register(s.email, s.password) else auth.login(s.email, s.password)
                state.update { it.copy(loading = false) }
            } catch (e: Exception) {
                // Only server-side validation errors mark individual fields as invalid
                val invalid = (e as? ApiException)
                    ?.takeIf { it.code == "VALIDATION_ERROR" }
                    ?.invalidFields ?: emptySet()
                state.update {
                    it.copy(
                        loading = false,
                        emailInvalid = "email" in invalid,
                        passwordInvalid = "password" in invalid,
                        error = e.toUiError(),
                    )
                }
            }
        }
    }

    private fun isEmailLike(email: String): Boolean {
        val e = email.trim()
        val at = e.indexOf('@')
        return at > 0 && e.indexOf('.', startIndex = at) > at + 1 && !e.endsWith(".") && ' ' !in e
    }
}
