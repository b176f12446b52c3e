package com.example.bansosbekasi

// Respons wrapper untuk list kecamatan
data class MasterKecamatanResponse(
    val status: String,
    val data: List<MasterKecamatan>
)
