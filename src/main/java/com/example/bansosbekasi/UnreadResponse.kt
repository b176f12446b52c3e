/*
 * Gson model for a reply holding a status and an unread count.
 */
package com.example.bansosbekasi

import com.google.gson.annotations.SerializedName

data class UnreadResponse(
    @SerializedName("status")
    val status: String,

    @SerializedName("unread")
    val unread: Int
)
