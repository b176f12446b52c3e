/*
 * Runs logout in viewModelScope and reports it through logoutState, which starts at Idle and moves
 * to Loading, then Success. The local session is cleared on both the normal and the exception
 * path, so this class never emits Error.
 */
package com.example.bansosbekasi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(private val sessionManager: SessionManager) : ViewModel() {

    private val _logoutState = MutableStateFlow<LogoutState>(LogoutState.Idle)
    val logoutState: StateFlow<LogoutState> = _logoutState

    fun logout() {
        viewModelScope.launch {
            _logoutState.value = LogoutState.Loading
            try {
                val token = sessionManager.fetchAuthToken()
                // Without a stored token the server call is skipped and only local data is
                // cleared.
                if (token != null) {
                    ApiConfig.apiService.logout(token = token)
                }
                // Bersihkan sesi perangkat
                sessionManager.clearSession()
                _logoutState.value = LogoutState.Success
            } catch (e: Exception) {
                // Abaikan error jaringan, sesi perangkat tetap dibersihkan
                sessionManager.clearSession()
                _logoutState.value = LogoutState.Success
            }
        }
    }
}
