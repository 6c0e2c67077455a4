package ru.weldalix.chat.chatsdk.model.errors

/**
 * ChatError whose data-class equality compares only its optional message.
 */
data class ConnectionError(override val message: String? = null) : ChatError(message)
