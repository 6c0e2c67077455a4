/*
 * Declares callback-based operations that post a text, attachment, location, voice or voice-helper
 * message into an existing conversation, addressed by showcaseId and conversationId. Results are
 * not returned: they reach onSuccess as a ChatDialogEvent or onError as a ChatError.
 */
package ru.weldalix.chat.chatsdk.interactors

import ru.weldalix.chat.chatsdk.chatapi.model.ChatLocation
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent
import ru.weldalix.chat.chatsdk.model.errors.ChatError

internal interface IMessageSenderInteractor {
    /**
     * buttonKey defaults to null but is followed by callbacks without defaults, so callers who
     * omit it must name onSuccess. Implementations inherit this default and cannot declare their
     * own.
     */
    fun sendMessageText(
        showcaseId: Long,
        conversationId: Long,
        messageId: String,
        messageText: String,
        byButton: Boolean,
        buttonKey: String? = null,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit
    )

    /**
     * Unlike the text and location senders, this takes no messageId, and messageText defaults to
     * empty.
     */
    fun sendAttach(
        showcaseId: Long,
        conversationId: Long,
        messageText: String = "",
        attachId: Long,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit
    )

    fun sendLocation(
        showcaseId: Long,
        conversationId: Long,
        messageId: String,
        messageText: String = "",
        location: ChatLocation,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit
    )

    fun sendVoiceHelperMessage(
        showcaseId: Long,
        conversationId: Long,
        messageId: String,
        messageText: String,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit
    )

    fun sendVoiceMessage(
        showcaseId: Long,
        conversationId: Long,
        attachVoiceId: Long,
        voiceMessageDuration: Long,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit
    )
}
