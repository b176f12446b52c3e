package com.example.bansosbekasi

import com.google.gson.annotations.SerializedName

/**
 * One day of the daily trend: the date (yyyy-MM-dd) and how many KPM were paid that day.
 */
data class TrendItem(
    @SerializedName("tanggal") val tanggal: String,
    @SerializedName("jumlah") val jumlah: Int
)
