/*
 * Maps each answer entry to a ChatKeyValueEntry with the same key and value, in the map's
 * iteration order.
 */
package ru.weldalix.chat.chatsdk.datasources

import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry

internal class QuestionnaireAttributesAdapter : IQuestionnaireAttributesAdapter {
    override fun adaptAttributes(rawAnswers: Map<String, String>) : List<ChatKeyValueEntry> {
        return rawAnswers.map { mapEntry -> ChatKeyValueEntry(key = mapEntry.key, value = mapEntry.value) }
    }
}
