/*
 * Contract for loading a questionnaire's fields and extra info for a showcase and conversation,
 * and for submitting answers. Results arrive only through callbacks: success, empty, or a
 * QuestionnaireApiError.
 */
package ru.weldalix.chat.chatsdk.datasources

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ExtraInfo
import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField
import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry

internal interface IQuestionnaireDataSource {
    fun getQuestionnaireAttributes(
        showcaseId: Long,
        conversationId: Long,
        onSuccess: (Pair<List<ChatInitField>, ExtraInfo>) -> Unit,
        onEmpty: () -> Unit,
        onError: (QuestionnaireApiError) -> Unit
    )

    fun submitQuestionnaire(
        showcaseId: Long,
        conversationId: Long,
        answers: List<ChatKeyValueEntry>,
        onComplete: () -> Unit,
        onError: (QuestionnaireApiError) -> Unit
    )
}
