package com.example.bansosbekasi

// Data class utama untuk menangkap pembungkus JSON-nya
data class RiwayatDokumentasiResponse(
    val status: String,
    val data: List<DokumentasiItem>
)
