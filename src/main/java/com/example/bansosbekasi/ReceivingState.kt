/*
 * Scan and report states share one sealed hierarchy, so a single observer only ever sees whichever
 * operation set its state last.
 */
package com.example.bansosbekasi

sealed class ReceivingState {
    object Idle : ReceivingState()

    // State Scanner
    object LoadingScan : ReceivingState()
    data class ScanSuccess(val message: String) : ReceivingState()
    data class ScanError(val message: String) : ReceivingState()

    // State Laporan
    object LoadingLaporan : ReceivingState()
    /**
     * Report arrays are kept as JSON text rather than parsed objects.
     */
    data class LaporanSuccess(
        val total: Int,
        val rekapJsonArray: String,
        val detilJsonArray: String
    ) : ReceivingState()
    data class LaporanError(val message: String) : ReceivingState()
}
