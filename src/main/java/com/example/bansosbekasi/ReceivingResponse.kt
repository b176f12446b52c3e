/*
 * Gson fills the status and message fields from a server reply.
 */
package com.example.bansosbekasi

import com.google.gson.annotations.SerializedName

data class ReceivingResponse(
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String
)
