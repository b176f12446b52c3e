/*
 * Looks up a record by nokpm and publishes the outcome through a StateFlow that starts at Idle.
 * cariKpm sets Loading, calls lacakKpm inside viewModelScope with the session token, then ends in
 * Success or Error.
 */
package com.example.bansosbekasi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TrackingViewModel(private val sessionManager: SessionManager) : ViewModel() {

    private val _trackingState = MutableStateFlow<TrackingState>(TrackingState.Idle)
    val trackingState: StateFlow<TrackingState> = _trackingState.asStateFlow()

    fun cariKpm(nokpm: String) {
        // Only an empty string is rejected here, so a blank one like " " still triggers a network
        // call.
        if (nokpm.isEmpty()) {
            _trackingState.value = TrackingState.Error("Masukkan Nomor KPM terlebih dahulu!")
            return
        }

        _trackingState.value = TrackingState.Loading
        viewModelScope.launch {
            try {
                val token = "Bearer ${sessionManager.fetchAuthToken()}"
                val body = mapOf("nokpm" to nokpm)

                // Tembak API pelacakan KPM (parameter pertama memakai nilai bawaan)
                val response = ApiConfig.getApiService().lacakKpm(token = token, body = body)

                // An HTTP failure and a missing body both end in this one generic Error.
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    // A successful reply still fails unless status is exactly "success" and data
                    // is present; otherwise the server's message is shown.
                    if (body.status == "success" && body.data != null) {
                        // Berhasil ditemukan!
                        _trackingState.value = TrackingState.Success(body.data)
                    } else {
                        // Server nyala, tapi data KPM tidak dikembalikan
                        _trackingState.value = TrackingState.Error(body.message)
                    }
                } else {
                    _trackingState.value = TrackingState.Error("KPM tidak ditemukan atau Server bermasalah.")
                }
            } catch (e: Exception) {
                // Any exception from the call or from parsing is reported as a connection problem.
                _trackingState.value = TrackingState.Error("Cek koneksi internet Anda.")
            }
        }
    }
}
