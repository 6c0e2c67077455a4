/*
 * A ChatError subclass whose only field is an optional message, null by default.
 */
package ru.weldalix.chat.chatsdk.model.errors

data class UnknownError(override val message: String? = null) : ChatError(message)
