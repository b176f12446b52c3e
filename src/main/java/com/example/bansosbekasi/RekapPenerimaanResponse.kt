/*
 * Gson maps a status string and a list of PenerimaanItem entries.
 */
package com.example.bansosbekasi

import com.google.gson.annotations.SerializedName

data class RekapPenerimaanResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: List<PenerimaanItem>
)
