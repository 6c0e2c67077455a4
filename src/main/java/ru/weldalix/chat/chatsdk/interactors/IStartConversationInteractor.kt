/*
 * Declares operations that open a conversation in a showcase with a first message of one kind:
 * text, voice, voice-helper text, attachment, location, or text with prechat fields. None takes a
 * conversationId. Each reports a ChatConversationStartResult to onSuccess or a ChatError to
 * onError, matching the message sender's callback shape.
 */
package ru.weldalix.chat.chatsdk.interactors

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult
import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry
import ru.weldalix.chat.chatsdk.chatapi.model.ChatLocation
import ru.weldalix.chat.chatsdk.model.errors.ChatError

internal interface IStartConversationInteractor {
    fun startChatWithMessageText(
        showcaseId: Long,
        messageId: String,
        messageText: String,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit
    )

    fun startChatWithVoiceMessage(
        showcaseId: Long,
        messageId: String,
        attachVoiceId: Long,
        voiceMessageDuration: Long,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit
    )

    fun startChatWithVoiceHelperMessage(
        showcaseId: Long,
        messageId: String,
        messageText: String,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit
    )

    /**
     * Unlike sendAttach, this takes a messageId. messageText defaults to empty, and attachId after
     * it has no default, so callers who skip the text must name attachId and the callbacks.
     */
    fun startChatWithAttach(
        showcaseId: Long,
        messageId: String,
        messageText: String = "",
        attachId: Long,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit
    )

    fun startChatWithLocation(
        showcaseId: Long,
        messageId: String,
        messageText: String = "",
        location: ChatLocation,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit
    )

    /**
     * This is the only starter that takes prechat fields, given as a list of ChatKeyValueEntry.
     */
    fun startChatWithPrechatFields(
        showcaseId: Long,
        messageId: String,
        messageText: String,
        prechatFields: List<ChatKeyValueEntry>,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit
    )
}
