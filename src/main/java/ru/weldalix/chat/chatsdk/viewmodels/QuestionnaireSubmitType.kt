/*
 * Outcome of the questionnaire form: confirmed after a successful submit, or cancelled by the
 * user.
 */
package ru.weldalix.chat.chatsdk.viewmodels

sealed class QuestionnaireSubmitType {
    object Confirm : QuestionnaireSubmitType()
    object Cancel : QuestionnaireSubmitType()
}
