/*
 * Holds one tracked record as Gson reads it from the server's JSON, with each property bound to
 * its JSON key by @SerializedName.
 */
package com.example.bansosbekasi

import com.google.gson.annotations.SerializedName

/**
 * Only the last four properties may be null in Kotlin; besaruang is parsed as a Double.
 */
data class TrackingData(
    @SerializedName("nokpm") val nokpm: String,
    @SerializedName("nik") val nik: String,
    @SerializedName("nama") val nama: String,
    @SerializedName("alamat") val alamat: String,
    @SerializedName("besaruang") val besaruang: Double,
    @SerializedName("status") val status: String,
    @SerializedName("tahap") val tahap: String,
    @SerializedName("tanggal_bayar") val tanggalBayar: String?,
    @SerializedName("fotokpm") val fotokpm: String?,
    @SerializedName("fotoktp") val fotoktp: String?,
    @SerializedName("fotopendukung") val fotopendukung: String?
)
