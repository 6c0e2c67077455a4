package ru.weldalix.chat.chatsdk.model.errors

/**
 * Unlike ChatApiError.ServerError, this has no error code, only an optional message.
 */
data class ServerError(override val message: String? = null) : ChatError(message)
