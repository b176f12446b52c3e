/*
 * Runs a three-step sign-in (password login, an optional OTP check, then a face photo upload) and
 * reports each step through one StateFlow of AuthState. Each network call launches in
 * viewModelScope, sets Loading, calls ApiConfig's service, and ends in Success, Error or
 * RequiresOtp. A successful login or OTP check goes through saveLoginSession, which writes the
 * token and user data to SessionManager. uploadFaceVerification later reads that token back. The
 * UI observes authState and calls resetState to return it to Idle.
 */
package com.example.bansosbekasi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.bansosbekasi.data.model.AuthData
import com.example.bansosbekasi.data.model.LoginResponse
import com.google.gson.Gson

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONObject

class AuthViewModel(private val sessionManager: SessionManager) : ViewModel() {

    /**
     * Only this class writes the mutable flow; the UI gets the read-only view below and starts out
     * seeing Idle.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    val authState: StateFlow<AuthState> = _authState

    /**
     * Sends nippos, password and imei as a map body and ends in RequiresOtp, Success or Error; no
     * session is stored when the server asks for OTP.
     */
    fun login(nippos: String, password: String, imei: String) {
        viewModelScope.launch {
            _authState.value = AuthState.Loading
            try {
                val requestData = mapOf(
                    "nippos" to nippos,
                    "password" to password,
                    "imei" to imei
                )

                val response = ApiConfig.getApiService().login(requestData)

                if (response.isSuccessful) {
                    // The body is read once into a string because OkHttp response bodies can be
                    // consumed only once, and this text is parsed twice: first with JSONObject to
                    // check status and requires_otp, then with Gson into LoginResponse.
                    val jsonString = response.body()?.string()
                    val jsonObject = JSONObject(jsonString!!)

                    if (jsonObject.getString("status") == "success") {
                        val dataObj = jsonObject.getJSONObject("data")

                        // Cek apakah server meminta OTP
                        if (dataObj.has("requires_otp") && dataObj.getBoolean("requires_otp")) {
                            // The nippos comes from the server's data, so the OTP screen can hand
                            // it back to verifyOtp unchanged.
                            _authState.value = AuthState.RequiresOtp(
                                nippos = dataObj.getString("nippos"),
                                message = jsonObject.getString("message")
                            )
                            // Returning here skips saveLoginSession, so nothing is stored until
                            // verifyOtp succeeds.
                            return@launch // Keluar, biarkan user input OTP
                        }

                        // Tanpa OTP -> langsung simpan sesi
                        val loginResponse = Gson().fromJson(jsonString, LoginResponse::class.java)
                        saveLoginSession(loginResponse.data!!)

                        _authState.value = AuthState.Success("Login Berhasil!")

                    } else {
                        _authState.value = AuthState.Error(jsonObject.getString("message"))
                    }

                } else {
                    val errorBody = response.errorBody()?.string()
                    // The error body is read with the same LoginResponse shape; Gson returns null
                    // for a null string, so the fallback text is used when there is no body or no
                    // message.
                    val errorResponse = Gson().fromJson(errorBody, LoginResponse::class.java)
                    _authState.value = AuthState.Error(errorResponse?.message ?: "Login Gagal. Cek NIPPOS/Password.")
                }
            } catch (e: Exception) {
                // Network failures, JSON parse errors and null assertions all end up here, and the
                // full stack trace becomes the Error message.
                _authState.value = AuthState.Error("Sistem Error/Gangguan Jaringan:\n${e.stackTraceToString()}")
            }
        }
    }

    // Verifikasi kode OTP
    fun verifyOtp(nippos: String, otpCode: String) {
        viewModelScope.launch {
            _authState.value = AuthState.Loading
            try {
                val requestData = mapOf(
                    "nippos" to nippos,
                    "otp_code" to otpCode
                )

                // The OTP request carries only nippos and otp_code; the password is not sent
                // again.
                val response = ApiConfig.getApiService().verifyOtp(requestData)

                if (response.isSuccessful) {
                    val jsonString = response.body()?.string()
                    val loginResponse = Gson().fromJson(jsonString, LoginResponse::class.java)

                    // Both a "success" status and a non-null data object are required before the
                    // session is saved; otherwise the server's message is shown.
                    if (loginResponse.status == "success" && loginResponse.data != null) {
                        saveLoginSession(loginResponse.data) // Simpan token setelah OTP valid

                        _authState.value = AuthState.Success("Verifikasi OTP Berhasil! Silakan lanjut ke Face Verif.")
                    } else {
                        _authState.value = AuthState.Error(loginResponse.message)
                    }
                } else {
                    val errorBody = response.errorBody()?.string()
                    val errorResponse = Gson().fromJson(errorBody, LoginResponse::class.java)
                    _authState.value = AuthState.Error(errorResponse?.message ?: "OTP Salah atau Kadaluarsa.")
                }
            } catch (e: Exception) {
                _authState.value = AuthState.Error("Sistem Error/Gangguan Jaringan:\n${e.stackTraceToString()}")
            }
        }
    }

    /**
     * Uploads a face photo with the stored token; if both data and data.user are present, the
     * returned user overwrites the saved profile.
     */
    fun uploadFaceVerification(file: File) {
        viewModelScope.launch {
            _authState.value = AuthState.Loading
            try {
                // Ambil token, kosong jika belum ada
                val token = sessionManager.fetchAuthToken() ?: ""

                // The part is always labeled image/jpeg and sent under the field name foto_wajah
                // with the file's own name.
                val reqFile = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                val body = MultipartBody.Part.createFormData("foto_wajah", file.name, reqFile)

                val response = ApiConfig.getApiService().uploadFaceVerification(token, body)

                if (response.isSuccessful) {
                    val responseString = response.body()?.string() ?: ""
                    val jsonResponse = JSONObject(responseString)

                    // Ekstrak data "user" dari dalam JSON agar foto terbaru langsung disimpan
                    if (jsonResponse.has("data")) {
                        val dataObj = jsonResponse.getJSONObject("data")
                        if (dataObj.has("user")) {
                            val userObj = dataObj.getJSONObject("user")

                            // Missing fields become empty strings, except the office name, which
                            // becomes "-". For example, a user object with no nama_kantor is saved
                            // with kantor "-".
                            val newPhoto = userObj.optString("foto", "")
                            val nippos = userObj.optString("nippos", "")
                            val nama = userObj.optString("nama", "")
                            val email = userObj.optString("email", "")
                            val kantor = userObj.optString("nama_kantor", "-")

                            // Simpan data user terbaru
                            sessionManager.saveUserData(nama, email, nippos, kantor, newPhoto)
                        }
                    }

                    // getString throws if message is absent, so a 2xx reply without it lands in
                    // the catch and ends as Error.
                    val message = jsonResponse.getString("message")
                    _authState.value = AuthState.Success(message)
                } else {
                    _authState.value = AuthState.Error("Gagal verifikasi wajah ke server.")
                }
            } catch (e: Exception) {
                // Unlike login and verifyOtp, only the exception message is shown here, not the
                // stack trace.
                _authState.value = AuthState.Error("Terjadi Kesalahan: ${e.message}")
            }
        }
    }
    // Fungsi pembantu agar tidak ngetik ulang
    private fun saveLoginSession(authData: AuthData) {
        // The token is stored with a "Bearer " prefix. Name, email, nippos, office name and photo
        // are then written again through saveUserData, the same method the face upload uses to
        // refresh them.
        sessionManager.saveAuthSession(
            token = "Bearer ${authData.token}",
            nippos = authData.user.nippos,
            nama = authData.user.nama,
            email = authData.user.email,
            role = authData.user.role,
            kodeKantor = authData.user.kodeKantor,
            namaKantor = authData.user.namaKantor,
            photo = authData.user.foto,
            pin = authData.user.pin
        )

        // Simpan juga lewat saveUserData
        sessionManager.saveUserData(
            authData.user.nama,
            authData.user.email,
            authData.user.nippos,
            authData.user.namaKantor,
            authData.user.foto
        )
    }

    // Kembalikan state ke Idle
    fun resetState() {
        // Callers reset the flow after handling Success or Error, so the same result is not
        // handled twice on the next collection.
        _authState.value = AuthState.Idle
    }
}
