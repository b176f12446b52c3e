package com.example.bansosbekasi

/**
 * One uploaded documentation photo. kecamatan is the related kecamatan row and may be null.
 */
data class DokumentasiItem(
    val id: Int,
    val url_foto: String,
    val kecamatan: MasterKecamatan?,
    val created_at: String,
    val keterangan: String?
)
