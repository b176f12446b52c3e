/*
 * Loads the daily dashboard summary over the network and exposes it to observers as a StateFlow of
 * DashboardState. fetchRekapHarian first resets the state to Loading, then sends the stored
 * session token as a Bearer header. It then publishes either Success, carrying the four fields of
 * the response data, or Error with a readable message built from the failed response or the
 * exception.
 */
package com.example.bansosbekasi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class DashboardViewModel(private val sessionManager: SessionManager) : ViewModel() {

    /**
     * Starts as Loading, so collectors see a loading state even before the first fetch; only the
     * read-only view below is public.
     */
    private val _dashboardState = MutableStateFlow<DashboardState>(DashboardState.Loading)
    val dashboardState: StateFlow<DashboardState> = _dashboardState

    fun fetchRekapHarian() {
        viewModelScope.launch {
            _dashboardState.value = DashboardState.Loading
            try {
                val token = "Bearer ${sessionManager.fetchAuthToken()}"

                val response = ApiConfig.apiService.getDashboardData(token)

                // A successful code with a null body also takes the error branch, where Retrofit's
                // error body is absent and the message shows just the code.
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!.data
                    _dashboardState.value = DashboardState.Success(
                        result.totalKpm,
                        result.totalUang,
                        result.trendHarian,
                        result.kecepatanLayanan
                    )
                }else {

                    val errorBodyStr = response.errorBody()?.string() ?: ""

                    var finalErrorMessage = "Gagal memuat data (Kode: ${response.code()})\n\nBody: $errorBodyStr"

                    if (errorBodyStr.contains("<title>", ignoreCase = true)) {
                        // Respons berupa halaman HTML: ambil judulnya sebagai pesan error
                        val regex = "<title>(.*?)</title>".toRegex(RegexOption.IGNORE_CASE)
                        val matchResult = regex.find(errorBodyStr)

                        if (matchResult != null) {
                            finalErrorMessage = "Server Crash: ${matchResult.groupValues[1]}\n\nBody HTML Terdeteksi."
                        }
                    } else {
                        // Respons JSON: ambil field "message" jika ada
                        try {
                            // A body that is not valid JSON makes the parse throw, which keeps the
                            // code-plus-body message built above; JSON without a message field
                            // yields the fixed fallback text.
                            finalErrorMessage = JSONObject(errorBodyStr)
                                .optString("message", "Terjadi kesalahan pada server")
                        } catch (e: Exception) {
                        }
                    }

                    _dashboardState.value = DashboardState.Error(finalErrorMessage)
                }
            } catch (e: Exception) {
                // Exceptions from the token lookup, the network call or reading the body land
                // here, with the full stack trace used as the shown message.
                _dashboardState.value = DashboardState.Error("Terjadi kesalahan sistem:\n${e.stackTraceToString()}")
            }
        }
    }
}
