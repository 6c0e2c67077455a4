/*
 * Request body that submits questionnaire answers as a list of key-value entries.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.request

import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry

public data class ChatQuestionnaireSubmitRequest(val answers: List<ChatKeyValueEntry>)
