package ru.weldalix.chat.chatsdk.datasources.messages

import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatAttachmentRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatNewMessageRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent

/**
 * Общий интерфейс для работы с сообщениями
 */
interface IMessageSenderDataSource {

    /**
     * Отправить сообщение
     *
     * @param showcaseId ID вытравки
     * @param conversationId ID диалога
     * @param request параметры сообщения
     * @param onSuccess коллбэк на успешное выполение
     * @param onError коллбэк на ошибку
     */
    fun sendMessage(
        showcaseId: Long,
        conversationId: Long,
        request: ChatNewMessageRequest,
        onSuccess: (ChatVisitorWebResponse<ChatDialogEvent>) -> Unit,
        onError: (ChatApi.ErrorResponse?, Throwable?) -> Unit)

    /**
     * Отправить вложение
     *
     * @param showcaseId ID вытравки
     * @param conversationId ID диалога
     * @param request параметры вложения
     * @param onSuccess коллбэк на успешное выполение
     * @param onError коллбэк на ошибку
     */
    fun sendAttachment(
        showcaseId: Long,
        conversationId: Long,
        request: ChatAttachmentRequest,
        onSuccess: (ChatVisitorWebResponse<ChatDialogEvent>) -> Unit,
        onError: (ChatApi.ErrorResponse?, Throwable?) -> Unit)

    /**
     * Отправить голосовое сообщение
     *
     * @param showcaseId ID вытравки
     * @param conversationId ID диалога
     * @param request параметры голосового сообщения
     * @param onSuccess коллбэк на успешное выполение
     * @param onError коллбэк на ошибку
     */
    fun sendVoiceMessage(
        showcaseId: Long,
        conversationId: Long,
        request: ChatAttachmentRequest,
        onSuccess: (ChatVisitorWebResponse<ChatDialogEvent>) -> Unit,
        onError: (ChatApi.ErrorResponse?, Throwable?) -> Unit)
}
