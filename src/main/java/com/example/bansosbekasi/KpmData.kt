/*
 * Holds one recipient record that Gson fills from the annotated JSON keys. The activity turns it
 * back into JSON for the payment form.
 */
package com.example.bansosbekasi

import com.google.gson.annotations.SerializedName

data class KpmData(
    @SerializedName("nokpm") val nokpm: String,
    @SerializedName("nik") val nik: String,
    @SerializedName("nama") val nama: String,
    @SerializedName("alamat") val alamat: String,
    @SerializedName("rt") val rt: String?,
    @SerializedName("rw") val rw: String?,
    @SerializedName("besaruang") val besaruang: Int,
    @SerializedName("kode_kec") val kodeKec: String,
    @SerializedName("nama_kec") val namaKec: String,
    @SerializedName("kode_kel") val kodeKel: String,
    @SerializedName("nama_kel") val namaKel: String,
    @SerializedName("logo_mitra") val logoMitra: String?,
    @SerializedName("logo_perusahaan") val logoPerusahaan: String?
)
