/*
 * One kecamatan record, linked to its kabupaten/kota through kode_kabkota; MasterKecamatanResponse
 * carries a list of them.
 */
package com.example.bansosbekasi

data class MasterKecamatan(
    val kode_kec: String,
    val kode_kabkota: String,
    val nama_kec: String
)
