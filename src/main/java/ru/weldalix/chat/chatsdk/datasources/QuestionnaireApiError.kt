/*
 * Failure categories for questionnaire calls: no connectivity, HTTP 5xx or 4xx with optional code
 * and message, input errors listed by the server, or any other throwable.
 */
package ru.weldalix.chat.chatsdk.datasources

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebError

/**
 * Ошибки при работе с анкетой
 */
internal sealed class QuestionnaireApiError {
    object NetworkError : QuestionnaireApiError()
    data class ServerError(val errorCode: Int?, val errorMessage: String?) : QuestionnaireApiError()
    data class ClientError(val errorCode: Int?, val errorMessage: String?) : QuestionnaireApiError()
    data class InputError(val errorsList: List<ChatVisitorWebError>) : QuestionnaireApiError()
    data class UnknownError(val throwable: Throwable) : QuestionnaireApiError()
}
