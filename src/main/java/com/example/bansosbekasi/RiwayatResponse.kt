/*
 * Gson maps the status, message and RiwayatItem list reply; data may be null.
 */
package com.example.bansosbekasi

import com.google.gson.annotations.SerializedName

data class RiwayatResponse(
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: List<RiwayatItem>?
)
