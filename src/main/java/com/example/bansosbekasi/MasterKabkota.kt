/*
 * One kabupaten/kota record, linked to its province through kode_prov; MasterKabkotaResponse
 * carries a list of them.
 */
package com.example.bansosbekasi

data class MasterKabkota(
    val kode_kabkota: String,
    val kode_prov: String,
    val nama_kabkota: String
)
