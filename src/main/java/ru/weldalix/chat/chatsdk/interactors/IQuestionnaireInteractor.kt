/*
 * Declares callback contracts for fetching questionnaire fields with extra info and for submitting
 * answers keyed by string. On fetch, an empty result (onEmpty) is kept apart from a failure
 * (onError).
 */
package ru.weldalix.chat.chatsdk.interactors

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ExtraInfo
import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField
import ru.weldalix.chat.chatsdk.datasources.QuestionnaireApiError

internal interface IQuestionnaireInteractor {
    fun getQuestionnaireAttributes(
        onSuccess: (Pair<List<ChatInitField>, ExtraInfo>) -> Unit,
        onEmpty: () -> Unit,
        onError: (QuestionnaireApiError) -> Unit
    )

    fun submitQuestionnaire(answers: Map<String, String>, onComplete: () -> Unit, onError: (QuestionnaireApiError) -> Unit)
}
