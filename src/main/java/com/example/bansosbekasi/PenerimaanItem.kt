/*
 * A Gson-mapped record. Each SerializedName ties a property to the JSON key of the same name.
 */
package com.example.bansosbekasi

import com.google.gson.annotations.SerializedName

data class PenerimaanItem(
    @SerializedName("nokpm") val nokpm: String,
    @SerializedName("nama") val nama: String,
    @SerializedName("waktu") val waktu: String,
    @SerializedName("petugas") val petugas: String
)
