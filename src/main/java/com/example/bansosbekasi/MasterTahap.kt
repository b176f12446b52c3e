/*
 * One tahap entry pairing kode_tahap with nama_tahap; MasterTahapResponse carries a list of them.
 */
package com.example.bansosbekasi

data class MasterTahap(
    val kode_tahap: String,
    val nama_tahap: String
)
