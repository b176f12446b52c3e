package com.example.bansosbekasi.data.model

import com.google.gson.annotations.SerializedName

// ==========================================
// --- MODEL TRANSAKSI ---
// ==========================================
data class SimpanTransaksiResponse(
    @SerializedName("status")
    val status: String,

    @SerializedName("message")
    val message: String,

    @SerializedName("data")
    val data: TransaksiData?
)
