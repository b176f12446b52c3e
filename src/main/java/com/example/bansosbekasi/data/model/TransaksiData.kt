/*
 * Gson model for a saved transaction's numeric id and its time string.
 */
package com.example.bansosbekasi.data.model

import com.google.gson.annotations.SerializedName

data class TransaksiData(
    @SerializedName("transaksi_id")
    val transaksiId: Int,

    @SerializedName("waktu")
    val waktu: String
)
