/*
 * Models the dashboard screen as exactly one of: loading, a successful totals-and-lists result, or
 * an error message.
 */
package com.example.bansosbekasi

sealed class DashboardState {
    object Loading : DashboardState()
    data class Success(
        val totalKpm: Int, 
        val totalUang: Double, 
        val trend: List<TrendItem>, 
        val kecepatan: List<KecepatanItem>) : DashboardState()
    data class Error(val message: String) : DashboardState()
}
