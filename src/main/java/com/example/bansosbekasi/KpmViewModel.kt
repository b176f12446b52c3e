/*
 * Checks a KPM number against the remote API and publishes the outcome through cekKpmState.
 * cekKpmRealtime sets Loading, reads the stored token, calls the API, parses the raw JSON with
 * Gson and ends in Success or Error. resetState puts the flow back to Idle.
 */
package com.example.bansosbekasi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class KpmViewModel(private val sessionManager: SessionManager) : ViewModel() {

    private val _cekKpmState = MutableStateFlow<CekKpmState>(CekKpmState.Idle)
    val cekKpmState: StateFlow<CekKpmState> = _cekKpmState

    fun cekKpmRealtime(nokpm: String) {
        viewModelScope.launch {
            _cekKpmState.value = CekKpmState.Loading
            try {
                val token = sessionManager.fetchAuthToken()
                // Without a token no request is sent, and the state moves from Loading to Error.
                if (token == null) {
                    _cekKpmState.value = CekKpmState.Error("Sesi Anda telah habis. Silakan Login ulang.")
                    return@launch
                }

                // Menembak API cek KPM secara real-time; header pertama memakai nilai bawaan ApiService
                val response = ApiConfig.apiService.cekKpm(token = token, body = mapOf("nokpm" to nokpm))

                if (response.isSuccessful) {
                    val resultBodyString = response.body()?.string()
                    val result = Gson().fromJson(resultBodyString, CekKpmResponse::class.java)

                    // Success needs both status "success" and non-null data; otherwise the
                    // server's message is shown as the error.
                    if (result.status == "success" && result.data != null) {
                        _cekKpmState.value = CekKpmState.Success(result.message, result.data)
                    } else {
                        _cekKpmState.value = CekKpmState.Error(result.message)
                    }
                } else {
                    val errorString = response.errorBody()?.string()
                    val errorParsed = Gson().fromJson(errorString, CekKpmResponse::class.java)
                    // A null or unparsable error body falls back to the fixed text.
                    _cekKpmState.value = CekKpmState.Error(errorParsed?.message ?: "Gagal mengecek KPM. Nomor tidak valid.")
                }
            } catch (e: Exception) {
                // Network and parsing failures land here with the exception's message appended.
                _cekKpmState.value = CekKpmState.Error("Sistem Error / Sinyal Hilang: ${e.localizedMessage}")
            }
        }
    }

    fun resetState() {
        _cekKpmState.value = CekKpmState.Idle
    }
}
