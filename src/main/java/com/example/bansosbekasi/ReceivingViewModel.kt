/*
 * Runs two server calls, a receipt scan and a date-range report, and publishes their progress as
 * ReceivingState values through one StateFlow. Each call launches in viewModelScope and sets a
 * loading state first. It then replaces that with a success or error state. Both flows write the
 * same field, so the one that finishes last wins. Bodies are read as raw text and parsed with
 * org.json.
 */
package com.example.bansosbekasi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ReceivingViewModel(private val sessionManager: SessionManager) : ViewModel() {

    /**
     * Starts at Idle. It is exposed below only through the read-only StateFlow type.
     */
    private val _state = MutableStateFlow<ReceivingState>(ReceivingState.Idle)
    val state: StateFlow<ReceivingState> = _state

    // Fungsi 1: Tembak Scan KPM
    fun prosesScanKwitansi(nokpm: String) {
        viewModelScope.launch {
            _state.value = ReceivingState.LoadingScan
            try {
                // The token is read on every call, so a session updated after construction is
                // picked up.
                val authHeader = "Bearer ${sessionManager.fetchAuthToken()}"
                val reqBody = mapOf("nokpm" to nokpm)

                // The first parameter of the API call keeps its default value
                val response = ApiConfig.apiService.scanKwitansi(token = authHeader, body = reqBody)

                if (response.isSuccessful) {
                    // An empty body becomes an empty string, which JSONObject rejects, so it ends
                    // in the outer catch.
                    val jsonString = response.body()?.string() ?: ""
                    val jsonObject = org.json.JSONObject(jsonString)
                    // A reply without a message field still counts as success and shows the
                    // default text.
                    val message = jsonObject.optString("message", "Berhasil disimpan!")
                    _state.value = ReceivingState.ScanSuccess(message)
                } else {
                    val errBody = response.errorBody()?.string() ?: ""
                    // An error body that cannot be parsed falls back to the generic text instead
                    // of reaching the outer catch.
                    val errMsg = try {
                        org.json.JSONObject(errBody).optString("message", "Gagal memproses.")
                    } catch (e: Exception) { "Gagal memproses." }
                    _state.value = ReceivingState.ScanError(errMsg)
                }
            } catch (e: Exception) {
                // Parse failures on a successful reply also land here, labelled as network errors.
                _state.value = ReceivingState.ScanError("Kesalahan jaringan: ${e.message}")
            }
        }
    }

    // Fungsi 2: Ambil Laporan
    fun fetchLaporan(startDate: String, endDate: String) {
        viewModelScope.launch {
            _state.value = ReceivingState.LoadingLaporan
            try {
                val authHeader = "Bearer ${sessionManager.fetchAuthToken()}"
                // The first parameter of the API call keeps its default value
                val response = ApiConfig.apiService.getLaporanKwitansi(
                    token = authHeader,
                    startDate = startDate,
                    endDate = endDate
                )

                if (response.isSuccessful) {
                    val jsonString = response.body()?.string() ?: ""
                    val jsonObject = org.json.JSONObject(jsonString)
                    // getJSONObject, getInt and getJSONArray throw on missing keys, so an
                    // incomplete payload becomes LaporanError through the catch.
                    val dataObj = jsonObject.getJSONObject("data")

                    val totalHariIni = dataObj.getInt("total_hari_ini")
                    val rekapArr = dataObj.getJSONArray("rekap_kelurahan").toString()
                    val detilArr = dataObj.getJSONArray("detil_scan").toString()

                    _state.value = ReceivingState.LaporanSuccess(totalHariIni, rekapArr, detilArr)
                } else {
                    // Unlike the scan flow, the server's error body is not read here.
                    _state.value = ReceivingState.LaporanError("Gagal memuat laporan.")
                }
            } catch (e: Exception) {
                _state.value = ReceivingState.LaporanError("Kesalahan jaringan: ${e.message}")
            }
        }
    }

    /**
     * Nothing in this class calls this, so a result state stays until a caller resets it.
     */
    fun resetState() {
        _state.value = ReceivingState.Idle
    }
}
