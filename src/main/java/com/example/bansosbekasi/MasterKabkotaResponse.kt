package com.example.bansosbekasi

// Respons wrapper untuk list kabupaten/kota
data class MasterKabkotaResponse(
    val status: String,
    val data: List<MasterKabkota>
)
