package com.example.bansosbekasi

import com.google.gson.annotations.SerializedName

/**
 * Model ini merepresentasikan struktur response dari API cek KPM
 */
data class CekKpmResponse(
    @SerializedName("status") val status: String,

    @SerializedName("message") val message: String,

    // Bisa null
    @SerializedName("data") val data: KpmData?
)
