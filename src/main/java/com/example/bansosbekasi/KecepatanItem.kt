/*
 * Gson maps each annotated JSON key onto these three read-only fields.
 */
package com.example.bansosbekasi

import com.google.gson.annotations.SerializedName

data class KecepatanItem(
    @SerializedName("kpm_ke") val kpmKe: Int,
    @SerializedName("selisih_menit") val selisihMenit: Double,
    @SerializedName("waktu") val waktu: String
)
