/*
 * Errors the questionnaire screen can show. InvalidInputError maps each field name to its message,
 * built from API input errors.
 */
package ru.weldalix.chat.chatsdk.viewmodels

sealed class QuestionnaireViewError {
    object NetworkError: QuestionnaireViewError()
    data class InvalidInputError(val errors: Map<String, String>): QuestionnaireViewError()
    object UnknownError: QuestionnaireViewError()
    object EmptyQuestionnaireError: QuestionnaireViewError()
}
