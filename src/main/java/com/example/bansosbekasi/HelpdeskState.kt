/*
 * Screen states the helpdesk view model emits: idle, loading, loaded chats, message sent, or an
 * error.
 */
package com.example.bansosbekasi

// State Screen
sealed class HelpdeskState {
    object Idle : HelpdeskState()
    object Loading : HelpdeskState()
    data class SuccessLoad(val data: List<ChatItem>) : HelpdeskState()
    object SuccessSend : HelpdeskState()
    data class Error(val message: String) : HelpdeskState()
}
