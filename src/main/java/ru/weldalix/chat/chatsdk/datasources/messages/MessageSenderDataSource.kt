/*
 * Forwards three send operations (text message, attachment and voice message) to the matching
 * ChatApi call, passing the showcase ID, conversation ID and request through unchanged. The
 * success and error lambdas only relay ChatApi's result to the caller's callbacks, so when and on
 * which thread they run is up to ChatApi. No state is kept beyond the injected chatApi, so the
 * calls are independent and need no order.
 */
package ru.weldalix.chat.chatsdk.datasources.messages

import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatAttachmentRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatNewMessageRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent

/**
 * Реализация интерфейса для работы с сообщениями
 *
 * @constructor
 *
 * @param chatApi публичный интерфейс ЧатАПИ
 */
class MessageSenderDataSource(
    private val chatApi: ChatApi
) : IMessageSenderDataSource {
    /**
     * Text messages go to newMessage, and the response carrying a ChatDialogEvent reaches
     * onSuccess as is.
     */
    override fun sendMessage(showcaseId: Long, conversationId: Long, request: ChatNewMessageRequest, onSuccess: (ChatVisitorWebResponse<ChatDialogEvent>) -> Unit, onError: (ChatApi.ErrorResponse?, Throwable?) -> Unit) {
        chatApi.newMessage(
            showcaseId, conversationId, request,
            { res ->
                onSuccess(res)
            },
            { res, err ->
                onError(res, err)
            })
    }

    /**
     * Attachments take a ChatAttachmentRequest and are routed to newAttachment.
     */
    override fun sendAttachment(showcaseId: Long, conversationId: Long, request: ChatAttachmentRequest, onSuccess: (ChatVisitorWebResponse<ChatDialogEvent>) -> Unit, onError: (ChatApi.ErrorResponse?, Throwable?) -> Unit) {
        chatApi.newAttachment(
            showcaseId, conversationId, request,
            { res ->
                onSuccess(res)
            },
            { res, err ->
                onError(res, err)
            })
    }

    /**
     * Voice messages use the same ChatAttachmentRequest type as attachments but are routed to
     * newVoiceMessage instead.
     */
    override fun sendVoiceMessage(showcaseId: Long, conversationId: Long, request: ChatAttachmentRequest, onSuccess: (ChatVisitorWebResponse<ChatDialogEvent>) -> Unit, onError: (ChatApi.ErrorResponse?, Throwable?) -> Unit) {
        chatApi.newVoiceMessage(
            showcaseId, conversationId, request,
            { res ->
                onSuccess(res)
            },
            { res, err ->
                onError(res, err)
            })
    }

}
