/*
 * States for a transaction screen; Success and Error each carry a message.
 */
package com.example.bansosbekasi

sealed class TransaksiState {
    object Idle : TransaksiState()
    object Loading : TransaksiState()
    data class Success(val message: String) : TransaksiState()
    data class Error(val message: String) : TransaksiState()
}
