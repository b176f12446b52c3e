/*
 * Holds today's dashboard figures as Gson reads them from the JSON data object: two totals and two
 * chart series.
 */
package com.example.bansosbekasi

import com.google.gson.annotations.SerializedName

data class DashboardRealData(
    @SerializedName("total_kpm_hari_ini") val totalKpm: Int,
    @SerializedName("total_uang_hari_ini") val totalUang: Double,
    @SerializedName("trend_harian") val trendHarian: List<TrendItem>,
    @SerializedName("kecepatan_layanan") val kecepatanLayanan: List<KecepatanItem>
)
