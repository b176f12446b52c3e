package com.example.bansosbekasi

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Radar pesan global: polls the logged-in officer's unread helpdesk messages for the bell badge.
 * Each start replaces the running poller, so only one runs; it stops once the session is gone.
 */
object ChatNotifier {

    private val _unreadCountState = MutableStateFlow(0)
    val unreadCountState: StateFlow<Int> = _unreadCountState

    private var pollingJob: Job? = null

    fun startGlobalPolling(context: Context, sessionManager: SessionManager) {
        pollingJob?.cancel()
        pollingJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive && sessionManager.isUserLoggedIn()) {
                try {
                    val token = "Bearer ${sessionManager.fetchAuthToken()}"
                    val response = ApiConfig.apiService.getUnreadCount(token = token)
                    if (response.isSuccessful) {
                        _unreadCountState.value = response.body()?.unread ?: 0
                    }
                } catch (_: Exception) {
                    // Gagal polling diabaikan, dicoba lagi pada putaran berikutnya
                }
                delay(3000)
            }
            _unreadCountState.value = 0
        }
    }
}
