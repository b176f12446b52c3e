/*
 * One province record; its kode_prov is the value that MasterKabkota rows point back to.
 */
package com.example.bansosbekasi

data class MasterProvinsi(
    val kode_prov: String,
    val nama_prov: String
)
