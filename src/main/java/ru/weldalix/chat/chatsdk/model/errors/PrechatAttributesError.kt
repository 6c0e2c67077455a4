package ru.weldalix.chat.chatsdk.model.errors

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebError

/**
 * startChat builds this from an ERROR-status response's errors list; its message is always null.
 */
data class PrechatAttributesError(val errors: List<ChatVisitorWebError>) : ChatError(null)
