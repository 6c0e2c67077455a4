/*
 * A ChatError subclass holding just an optional message, null by default.
 */
package ru.weldalix.chat.chatsdk.model.errors

data class VideoCallError(override val message: String? = null) : ChatError(message)
