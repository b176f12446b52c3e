package com.example.bansosbekasi

import com.google.gson.annotations.SerializedName

// Bentuk Amplop/Respon dari server
data class TrackingResponse(
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: TrackingData?
)
