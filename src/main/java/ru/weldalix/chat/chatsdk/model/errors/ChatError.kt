/*
 * Sealed base for SDK errors; subclasses may override message, which defaults to null.
 */
package ru.weldalix.chat.chatsdk.model.errors

sealed class ChatError(open val message: String? = null)
