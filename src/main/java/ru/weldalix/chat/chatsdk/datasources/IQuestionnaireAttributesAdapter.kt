/*
 * Contract for turning raw questionnaire answers, keyed by string, into ChatKeyValueEntry items.
 */
package ru.weldalix.chat.chatsdk.datasources

import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry

internal interface IQuestionnaireAttributesAdapter {
    fun adaptAttributes(rawAnswers: Map<String, String>): List<ChatKeyValueEntry>
}
