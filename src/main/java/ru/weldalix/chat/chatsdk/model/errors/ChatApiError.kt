/*
 * Sealed set of API failure kinds whose nested ServerError and UnknownError are distinct from this
 * package's same-named ChatError classes.
 */
package ru.weldalix.chat.chatsdk.model.errors

sealed class ChatApiError {
    object NetworkError : ChatApiError()
    data class ServerError(val errorCode: Int, val errorMessage: String?) : ChatApiError()
    data class ClientError(val errorCode: Int, val errorMessage: String?) : ChatApiError()
    data class UnknownError(val throwable: Throwable) : ChatApiError()
}
