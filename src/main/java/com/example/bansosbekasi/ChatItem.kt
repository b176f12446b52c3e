package com.example.bansosbekasi

import com.google.gson.annotations.SerializedName

/**
 * One helpdesk message; senderType is "petugas" or "admin". message and attachment may be null.
 */
data class ChatItem(
    @SerializedName("sender_type") val senderType: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("tanggal") val tanggal: String,
    @SerializedName("waktu") val waktu: String,
    @SerializedName("attachment") val attachment: String?
)
