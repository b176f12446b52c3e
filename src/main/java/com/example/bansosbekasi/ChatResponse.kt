package com.example.bansosbekasi

import com.google.gson.annotations.SerializedName

// Riwayat percakapan helpdesk
data class ChatResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: List<ChatItem>?
)
