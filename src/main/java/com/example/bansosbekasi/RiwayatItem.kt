package com.example.bansosbekasi

import com.google.gson.annotations.SerializedName

// Model data riwayat bantuan sosial dari JSON
data class RiwayatItem(
    @SerializedName("nokpm") val nokpm: String,
    @SerializedName("nama") val nama: String,
    @SerializedName("tanggal") val tanggal: String,
    @SerializedName("besaruang") val besaruang: Double,

    @SerializedName("status") val status: String,
    @SerializedName("fotokpm") val fotokpm: String?,
    @SerializedName("fotoktp") val fotoktp: String?,
    @SerializedName("fotopendukung") val fotopendukung: String?
)
