/*
 * Fetches transaction history for a date range and exposes the result as a read-only LaporanState
 * StateFlow. fetchRiwayat sets Loading at once, then a viewModelScope coroutine calls the API with
 * the session token and ends in Empty, Success or Error.
 */
package com.example.bansosbekasi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// File: LaporanViewModel.kt
class LaporanViewModel(private val sessionManager: SessionManager) : ViewModel() {

    private val _laporanState = MutableStateFlow<LaporanState>(LaporanState.Idle)
    val laporanState: StateFlow<LaporanState> = _laporanState.asStateFlow()

    fun fetchRiwayat(tglAwal: String, tglAkhir: String) {
        // Set before launching, so observers see Loading before the request starts.
        _laporanState.value = LaporanState.Loading

        viewModelScope.launch {
            try {
                val token = "Bearer ${sessionManager.fetchAuthToken()}"
                val response = ApiConfig.apiService.getRiwayatTransaksi(
                    token = token,
                    tglAwal = tglAwal,
                    tglAkhir = tglAkhir
                )

                if (response.isSuccessful && response.body() != null) {
                    val rs = response.body()!!

                    // An HTTP success can still carry a non-success status, and its message
                    // becomes the Error text.
                    if (rs.status == "success") {
                        val data = rs.data
                        // Null and empty lists both become Empty, so Success always holds at least
                        // one item.
                        if (data.isNullOrEmpty()) {
                            _laporanState.value = LaporanState.Empty
                        } else {
                            _laporanState.value = LaporanState.Success(data)
                        }
                    } else {
                        _laporanState.value = LaporanState.Error(rs.message)
                    }
                } else {
                    _laporanState.value = LaporanState.Error("Gagal ditarik (Kode: ${response.code()})")
                }

            } catch (e: Exception) {
                // Every exception thrown during the call ends with this same connection message.
                _laporanState.value = LaporanState.Error("Cek koneksi internet Anda.")
            }
        }
    }
}
