/*
 * Fetches and submits the pre-chat questionnaire for one conversation, using the showcase and
 * conversation ids fixed at construction. Reads go straight to the data source. Answers are first
 * reshaped by the attributes adapter, and an empty answer map is rejected locally without reaching
 * the data source.
 */
package ru.weldalix.chat.chatsdk.interactors

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ExtraInfo
import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField
import ru.weldalix.chat.chatsdk.datasources.IQuestionnaireAttributesAdapter
import ru.weldalix.chat.chatsdk.datasources.IQuestionnaireDataSource
import ru.weldalix.chat.chatsdk.datasources.QuestionnaireApiError

/**
 * Класс, являющийся реализацией интерактора для взаимодействия с `ChatAPI`
 */
internal class QuestionnaireInteractor(
    private val showcaseId: Long,
    private val conversationId: Long,
    private val questionnaireDataSource: IQuestionnaireDataSource,
    private val questionnaireAttributesAdapter: IQuestionnaireAttributesAdapter,
) : IQuestionnaireInteractor {
    /**
     * Pure pass-through: the data source chooses between onSuccess with the fields and extra info,
     * onEmpty, and onError.
     */
    override fun getQuestionnaireAttributes(
        onSuccess: (Pair<List<ChatInitField>, ExtraInfo>) -> Unit,
        onEmpty: () -> Unit,
        onError: (QuestionnaireApiError) -> Unit,
    ) {
        questionnaireDataSource.getQuestionnaireAttributes(
            showcaseId = showcaseId,
            conversationId = conversationId,
            onSuccess = onSuccess,
            onEmpty = onEmpty,
            onError = onError
        )
    }

    override fun submitQuestionnaire(
        answers: Map<String, String>,
        onComplete: () -> Unit,
        onError: (QuestionnaireApiError) -> Unit,
    ) {
        // An empty map never reaches the data source, and the caller gets onError with an
        // UnknownError wrapping a plain Exception instead of onComplete. For example, mapOf() ends
        // in onError, while mapOf("a" to "b") is adapted and sent.
        if (answers.isNotEmpty()) {
            questionnaireDataSource.submitQuestionnaire(
                showcaseId = showcaseId,
                conversationId = conversationId,
                answers = questionnaireAttributesAdapter.adaptAttributes(answers),
                onComplete = onComplete,
                onError = onError
            )
        } else {
            onError(QuestionnaireApiError.UnknownError(Exception("Questionnaire has no answers to submit")))
        }
    }
}
