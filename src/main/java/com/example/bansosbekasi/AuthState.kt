package com.example.bansosbekasi

// Status hasil eksekusi API
sealed class AuthState {
    /**
     * Idle is the starting and reset state; every request first sets Loading.
     */
    object Idle : AuthState()
    object Loading : AuthState()
    data class Success(val message: String) : AuthState()
    data class Error(val message: String) : AuthState()

    // Menandakan login butuh kode OTP
    data class RequiresOtp(val nippos: String, val message: String) : AuthState()
}
