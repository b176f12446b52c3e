/*
 * Drives the helpdesk chat screen by publishing HelpdeskState through one StateFlow. fetchChats
 * loads the chat history once, startPolling reloads it every three seconds until stopPolling, and
 * sendMessage posts a multipart message and then reloads. Each request builds a Bearer header from
 * the session token. All three paths write the same state, so a poll result can overwrite a
 * Loading or Error set by the other calls.
 */
package com.example.bansosbekasi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class HelpdeskViewModel(private val sessionManager: SessionManager) : ViewModel() {

    private val _state = MutableStateFlow<HelpdeskState>(HelpdeskState.Idle)
    val state: StateFlow<HelpdeskState> = _state.asStateFlow()

    /**
     * Kept so startPolling can skip starting a second loop and stopPolling can cancel the running
     * one.
     */
    private var pollingJob: Job? = null

    fun fetchChats() {
        // Set before the coroutine starts, so observers see Loading at once.
        _state.value = HelpdeskState.Loading
        viewModelScope.launch {
            try {
                val token = "Bearer ${sessionManager.fetchAuthToken()}"
                val response = ApiConfig.apiService.getChatRiwayat(token = token)
                // A null body counts as failure, while a body whose data is null gives an empty
                // list.
                if (response.isSuccessful && response.body() != null) {
                    _state.value = HelpdeskState.SuccessLoad(response.body()?.data ?: emptyList())
                } else {
                    _state.value = HelpdeskState.Error("Gagal sinkronisasi pesan.")
                }
            } catch (e: Exception) {
                _state.value = HelpdeskState.Error("Koneksi server terputus.")
            }
        }
    }

    // Reloads the chat history every 3 seconds; failed polls are ignored
    fun startPolling() {
        // A cancelled or finished job is no longer active, so polling can be started again after
        // stopPolling.
        if (pollingJob?.isActive == true) return
        pollingJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first reload arrives three seconds after start.
                // Unsuccessful responses also leave the state unchanged.
                delay(3000)
                try {
                    val token = "Bearer ${sessionManager.fetchAuthToken()}"
                    val response = ApiConfig.apiService.getChatRiwayat(token = token)
                    if (response.isSuccessful && response.body() != null) {
                        _state.value = HelpdeskState.SuccessLoad(response.body()?.data ?: emptyList())
                    }
                } catch (_: Exception) { }
            }
        }
    }

    fun stopPolling() {
        pollingJob?.cancel()
    }

    fun sendMessage(messageText: String, imageFile: File?) {
        _state.value = HelpdeskState.Loading
        viewModelScope.launch {
            try {
                val token = "Bearer ${sessionManager.fetchAuthToken()}"
                
                // Empty text is passed as null rather than as an empty part, which allows an
                // image-only message.
                val reqMessage: RequestBody? = if (messageText.isNotEmpty()) {
                    messageText.toRequestBody("text/plain".toMediaTypeOrNull())
                } else null

                var partImage: MultipartBody.Part? = null
                // A file that doesn't exist is dropped, and the message is still sent without an
                // attachment.
                if (imageFile != null && imageFile.exists()) {
                    // Labelled image/jpeg and sent under the form field "attachment" with the
                    // file's own name.
                    val reqFile = imageFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
                    partImage = MultipartBody.Part.createFormData("attachment", imageFile.name, reqFile)
                }

                val response = ApiConfig.apiService.sendChat(token = token, message = reqMessage, attachment = partImage)
                if (response.isSuccessful) {
                    // fetchChats replaces this with Loading right away, so a StateFlow collector
                    // may only see the later state.
                    _state.value = HelpdeskState.SuccessSend
                    fetchChats() // Refresh setelah send
                } else {
                    _state.value = HelpdeskState.Error("Gagal mengirim pesan.")
                }
            } catch (e: Exception) {
                // Unlike the other error paths, this one puts the exception's own message into the
                // error text.
                _state.value = HelpdeskState.Error("Gagal upload: ${e.message}")
            }
        }
    }
}
