package com.example.bansosbekasi

// Respons wrapper untuk list provinsi
data class MasterProvinsiResponse(
    val status: String,
    val data: List<MasterProvinsi>
)
