package ru.weldalix.chat.chatsdk.model.errors

/**
 * ChatError carrying just an optional message, null when omitted.
 */
data class FileStorageError(override val message: String? = null) : ChatError(message)
