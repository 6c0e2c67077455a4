/*
 * Turns each kind of outgoing chat message into a request object and passes it to the data source.
 * The kinds are typed or button text, recognised speech, a voice recording, a file attachment and
 * a location. The data source's callbacks are then reduced to one success or error callback for
 * the caller. Text, recognised-speech and location sends share sendSimpleMessage with a
 * ChatNewMessageRequest, while recordings and attachments use their own helpers with a
 * ChatAttachmentRequest. All three helpers map results the same way: OK gives the dialog event,
 * ERROR gives a PrechatAttributesError, and anything else gives an UnknownError.
 */
package ru.weldalix.chat.chatsdk.interactors

import android.content.Context
import java.lang.ref.WeakReference
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatAttachmentRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatNewMessageRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse
import ru.weldalix.chat.chatsdk.chatapi.model.ChatLocation
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent
import ru.weldalix.chat.chatsdk.datasources.messages.IMessageSenderDataSource
import ru.weldalix.chat.chatsdk.model.errors.ChatError
import ru.weldalix.chat.chatsdk.model.errors.PrechatAttributesError
import ru.weldalix.chat.chatsdk.model.errors.UnknownError
import ru.weldalix.chat.chatsdk.util.ext.getTypeOfErrorByCode
import ru.weldalix.chat.chatsdk.util.ext.toChatError

/**
 * Класс, являющийся реализацией интерактора для взаимодействия с `ChatAPI`
 */
internal class MessageSenderInteractor(
    context: Context,
    private val messageSenderDataSource: IMessageSenderDataSource,
) : IMessageSenderInteractor {
    /**
     * Held weakly so the interactor does not keep the Context alive. If the Context has been
     * collected when a failure arrives, the error callbacks fall back to an UnknownError instead
     * of translating the server error by its code.
     */
    private val context = WeakReference(context)

    override fun sendMessageText(
        showcaseId: Long,
        conversationId: Long,
        messageId: String,
        messageText: String,
        byButton: Boolean,
        buttonKey: String?,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit,
    ) {
        // Only guid, text and buttonKey are set, and every other request field takes its declared
        // default, so buttonKey may be null for ordinary typed text.
        sendSimpleMessage(
            showcaseId, conversationId,
            ChatNewMessageRequest(
                guid = messageId,
                text = messageText,
                buttonKey = buttonKey
            ),
            onSuccess, onError
        )
    }

    override fun sendVoiceHelperMessage(
        showcaseId: Long,
        conversationId: Long,
        messageId: String,
        messageText: String,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit,
    ) {
        // Same request shape as plain text, but with isVoiceRecognized set to true to mark text
        // that came from speech recognition.
        sendSimpleMessage(
            showcaseId, conversationId,
            ChatNewMessageRequest(
                guid = messageId,
                text = messageText,
                isVoiceRecognized = true
            ),
            onSuccess, onError
        )
    }

    override fun sendVoiceMessage(
        showcaseId: Long,
        conversationId: Long,
        attachVoiceId: Long,
        voiceMessageDuration: Long,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit,
    ) {
        // This resolves to the private overload below by its ChatAttachmentRequest argument, so it
        // is not recursive. The recording is referenced by file id and duration, and no message
        // guid is sent.
        sendVoiceMessage(
            showcaseId, conversationId,
            ChatAttachmentRequest(
                fileId = attachVoiceId,
                duration = voiceMessageDuration
            ),
            onSuccess, onError
        )
    }

    override fun sendAttach(
        showcaseId: Long,
        conversationId: Long,
        messageText: String,
        attachId: Long,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit,
    ) {
        // Unlike text messages, no client guid is passed; the caption and file id travel together
        // as an attachment request.
        sendAttachmentMessage(
            showcaseId, conversationId,
            ChatAttachmentRequest(
                text = messageText,
                fileId = attachId
            ),
            onSuccess, onError
        )
    }

    override fun sendLocation(
        showcaseId: Long,
        conversationId: Long,
        messageId: String,
        messageText: String,
        location: ChatLocation,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit,
    ) {
        // A location goes through the ordinary text path, with the ChatLocation attached next to
        // the text.
        sendSimpleMessage(
            showcaseId, conversationId,
            ChatNewMessageRequest(
                guid = messageId,
                text = messageText,
                location = location
            ),
            onSuccess, onError
        )
    }

    /**
     * Shared by text, recognised-speech and location sends. Each data source callback ends in
     * exactly one call to onSuccess or onError.
     */
    private fun sendSimpleMessage(
        showcaseId: Long,
        conversationId: Long,
        request: ChatNewMessageRequest,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit,
    ) {
        messageSenderDataSource.sendMessage(
            showcaseId = showcaseId,
            conversationId = conversationId,
            request = request,
            onSuccess = { response ->
                when (response.status) {
                    ChatVisitorWebResponse.Result.OK -> onSuccess(response.result)
                    // ERROR carries the server's error list, wrapped as a PrechatAttributesError.
                    // Any other status, including values not known here, becomes an UnknownError
                    // with no message.
                    ChatVisitorWebResponse.Result.ERROR -> onError(PrechatAttributesError(response.errors))
                    else -> onError(UnknownError())
                }
            },
            onError = { errorResponse, error ->
                context.get()?.let { context ->
                    if (errorResponse != null) {
                        // With a live Context and a server error body, the body is mapped by its
                        // code to an error type and then to a ChatError, and both steps need the
                        // Context. Without a body, the throwable's message, possibly null, is
                        // passed on. The trailing ?: runs only when the Context is gone, because
                        // the let block otherwise returns Unit.
                        onError(errorResponse.getTypeOfErrorByCode(context).toChatError(context))
                    } else {
                        onError(UnknownError(error?.message))
                    }
                } ?: onError(UnknownError(error?.message))
            }
        )
    }

    /**
     * Same status and error mapping as sendSimpleMessage, but it posts through the data source's
     * attachment call.
     */
    private fun sendAttachmentMessage(
        showcaseId: Long,
        conversationId: Long,
        request: ChatAttachmentRequest,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit,
    ) {
        messageSenderDataSource.sendAttachment(
            showcaseId = showcaseId,
            conversationId = conversationId,
            request = request,
            onSuccess = { response ->
                when (response.status) {
                    ChatVisitorWebResponse.Result.OK -> onSuccess(response.result)
                    ChatVisitorWebResponse.Result.ERROR -> onError(PrechatAttributesError(response.errors))
                    else -> onError(UnknownError())
                }
            },
            onError = { errorResponse, error ->
                context.get()?.let { context ->
                    if (errorResponse != null) {
                        onError(errorResponse.getTypeOfErrorByCode(context).toChatError(context))
                    } else {
                        onError(UnknownError(error?.message))
                    }
                } ?: onError(UnknownError(error?.message))
            }
        )
    }

    /**
     * Third copy of the same mapping, routed to the data source's voice-message call. A change to
     * the mapping must be repeated in all three helpers to keep message kinds consistent.
     */
    private fun sendVoiceMessage(
        showcaseId: Long,
        conversationId: Long,
        request: ChatAttachmentRequest,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit,
    ) {
        messageSenderDataSource.sendVoiceMessage(
            showcaseId = showcaseId,
            conversationId = conversationId,
            request = request,
            onSuccess = { response ->
                when (response.status) {
                    ChatVisitorWebResponse.Result.OK -> onSuccess(response.result)
                    ChatVisitorWebResponse.Result.ERROR -> onError(PrechatAttributesError(response.errors))
                    else -> onError(UnknownError())
                }
            },
            onError = { errorResponse, error ->
                context.get()?.let { context ->
                    if (errorResponse != null) {
                        onError(errorResponse.getTypeOfErrorByCode(context).toChatError(context))
                    } else {
                        onError(UnknownError(error?.message))
                    }
                } ?: onError(UnknownError(error?.message))
            }
        )
    }
}
