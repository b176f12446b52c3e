/*
 * Closed set of load states: Idle, Loading and Empty carry no data, Success holds the items and
 * Error holds a message.
 */
package com.example.bansosbekasi

// File: LaporanState.kt
sealed class LaporanState {
    object Idle : LaporanState()
    object Loading : LaporanState()
    object Empty : LaporanState()
    data class Success(val data: List<RiwayatItem>) : LaporanState()
    data class Error(val message: String) : LaporanState()
}
