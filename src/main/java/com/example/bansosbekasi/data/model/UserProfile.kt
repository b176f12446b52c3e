package com.example.bansosbekasi.data.model

import com.google.gson.annotations.SerializedName

/**
 * The logged-in officer as the server sends it. foto and pin may be null.
 */
data class UserProfile(
    @SerializedName("nippos") val nippos: String,
    @SerializedName("nama") val nama: String,
    @SerializedName("email") val email: String,
    @SerializedName("role") val role: String,
    @SerializedName("kode_kantor") val kodeKantor: String,
    @SerializedName("nama_kantor") val namaKantor: String,
    @SerializedName("foto") val foto: String?,
    @SerializedName("pin") val pin: String?
)
