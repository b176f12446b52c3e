/*
 * Sends a distribution record with its photos to the server in a coroutine and publishes the
 * result as a state flow for the screen to observe. kirimPenyaluran moves the state to Loading,
 * then to Success or Error, using the server's JSON message where it can. resetState returns it to
 * Idle.
 */
package com.example.bansosbekasi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject

class TransaksiViewModel(private val sessionManager: SessionManager) : ViewModel() {

    private val _transaksiState = MutableStateFlow<TransaksiState>(TransaksiState.Idle)
    val transaksiState: StateFlow<TransaksiState> = _transaksiState

    fun kirimPenyaluran(
        nokpm: RequestBody,
        kodeTahap: RequestBody,
        lat: RequestBody,
        lon: RequestBody,
        keteranganTambahan: RequestBody,
        fotoKpm: MultipartBody.Part,
        fotoKtp: MultipartBody.Part,
        fotoPendukung: MultipartBody.Part?
    ) {
        viewModelScope.launch {
            _transaksiState.value = TransaksiState.Loading
            try {
                val token = "Bearer ${sessionManager.fetchAuthToken()}"
                val apiService = ApiConfig.getApiService()

                // The first parameter of simpanTransaksi keeps its default value
                val response = apiService.simpanTransaksi(
                    token = token,
                    nokpm = nokpm,
                    kodeTahap = kodeTahap,
                    lat = lat,
                    lon = lon,
                    keteranganTambahan = keteranganTambahan,
                    fotoKpm = fotoKpm,
                    fotoKtp = fotoKtp,
                    fotoPendukung = fotoPendukung
                )

                if (response.isSuccessful) {
                    // With no body, the empty string makes JSONObject throw, and the outer catch
                    // reports that as an Error.
                    val responseBody = response.body()?.string() ?: ""
                    val json = JSONObject(responseBody)
                    val msg = json.optString("message", "Transaksi berhasil disimpan!")
                    _transaksiState.value = TransaksiState.Success(msg)
                } else {
                    val errorBody = response.errorBody()?.string() ?: ""
                    // A non-JSON error body is caught here, so the fixed fallback text is shown
                    // instead of the exception message.
                    val errorMsg = try { JSONObject(errorBody).optString("message", "Gagal mengirim data") } catch (e: Exception) { "Gagal mengirim data" }
                    _transaksiState.value = TransaksiState.Error(errorMsg)
                }
            } catch (e: Exception) {
                // Any thrown exception, including a JSON parse failure in the success branch, ends
                // in Error with its message appended.
                _transaksiState.value = TransaksiState.Error("Terjadi kesalahan jaringan/sistem: ${e.message}")
            }
        }
    }

    /**
     * If this is called while a request is running, that request later replaces Idle with its own
     * final state.
     */
    fun resetState() {
        _transaksiState.value = TransaksiState.Idle
    }
}
