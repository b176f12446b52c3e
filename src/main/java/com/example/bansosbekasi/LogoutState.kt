/*
 * Represents the stages of a logout request; only Error carries a message.
 */
package com.example.bansosbekasi

sealed class LogoutState {
    object Idle : LogoutState()
    object Loading : LogoutState()
    object Success : LogoutState()
    data class Error(val message: String) : LogoutState()
}
