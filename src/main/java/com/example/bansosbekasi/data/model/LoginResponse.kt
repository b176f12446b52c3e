/*
 * Gson model for a login reply, whose nullable data carries the user and the token.
 */
package com.example.bansosbekasi.data.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("status")
    val status: String,

    @SerializedName("message")
    val message: String,

    @SerializedName("data")
    val data: AuthData?
)
