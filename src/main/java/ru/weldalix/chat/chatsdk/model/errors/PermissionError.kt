package ru.weldalix.chat.chatsdk.model.errors

/**
 * Plain ChatError subclass with an optional message and no other state.
 */
data class PermissionError(override val message: String? = null) : ChatError(message)
