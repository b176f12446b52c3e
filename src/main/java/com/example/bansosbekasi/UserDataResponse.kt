/*
 * Gson model for a user's name and nippos, with a photo that may be null.
 */
package com.example.bansosbekasi

import com.google.gson.annotations.SerializedName

data class UserDataResponse(
    @SerializedName("nama")
    val nama: String,

    @SerializedName("nippos")
    val nippos: String,

    @SerializedName("foto")
    val foto: String?
)
