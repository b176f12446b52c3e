package com.example.bansosbekasi.data.model

import com.google.gson.annotations.SerializedName

// ==========================================
// --- MODEL AUTENTIKASI ---
// ==========================================
data class AuthData(
    @SerializedName("user")
    val user: UserProfile,

    @SerializedName("token")
    val token: String
)
