/*
 * Wraps the dashboard reply as a status string plus its data object.
 */
package com.example.bansosbekasi

import com.google.gson.annotations.SerializedName

data class DashboardResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: DashboardRealData
)
