package com.example.bansosbekasi

// Respons wrapper untuk list tahap
data class MasterTahapResponse(
    val status: String,
    val data: List<MasterTahap>
)
