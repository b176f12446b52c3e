package com.example.bansosbekasi

/**
 * Representasi state dari proses pengecekan KPM
 */
sealed class CekKpmState {
    object Idle : CekKpmState() // Kondisi awal
    object Loading : CekKpmState() // Sedang mengambil data
    /**
     * Success always carries non-null KpmData, even though the response's data field may be null.
     */
    data class Success(val message: String, val kpmData: KpmData) : CekKpmState() // Data berhasil diambil
    data class Error(val message: String) : CekKpmState() // Gagal
}
