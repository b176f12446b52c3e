/*
 * Screen states a tracking lookup moves through; Success carries the found record.
 */
package com.example.bansosbekasi

// Status Layar
sealed class TrackingState {
    object Idle : TrackingState()
    object Loading : TrackingState()
    data class Success(val data: TrackingData) : TrackingState()
    data class Error(val message: String) : TrackingState()
}
