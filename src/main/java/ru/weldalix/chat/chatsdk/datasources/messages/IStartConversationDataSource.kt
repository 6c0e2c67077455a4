package ru.weldalix.chat.chatsdk.datasources.messages

import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatConversationStartRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse

/**
 * Contract for the step that submits pre-chat data and opens a conversation within one showcase;
 * the result arrives only through the callbacks, and either part of an error may be null.
 */
interface IStartConversationDataSource {

    /**
     * Отправляет данные для предчата и начинает чат
     *
     * @param showcaseId ID вытравки
     * @param request параметры диалога
     * @param onSuccess коллбэк на успешное выполение
     * @param onError коллбэк на ошибку
     */
    fun startConversation(
        showcaseId: Long,
        request: ChatConversationStartRequest,
        onSuccess: (ChatVisitorWebResponse<ChatConversationStartResult>) -> Unit,
        onError: (ChatApi.ErrorResponse?, Throwable?) -> Unit)
}
