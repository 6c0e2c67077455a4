/*
 * Carries the ids and server timestamp returned when a conversation starts, along with its first
 * dialog event; the numeric fields default to 0, but firstEvent has no default and must always be
 * supplied.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.response

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent

data class ChatConversationStartResult(
        val visitorId: Long = 0,
        val conversationId: Long = 0,
        val serverTimestamp: Long = 0,
        val firstEvent: ChatDialogEvent
)
