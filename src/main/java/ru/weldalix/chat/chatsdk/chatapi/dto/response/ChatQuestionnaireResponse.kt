/*
 * Pairs a sheet header with its fields, which default to an empty list.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.response

import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField

data class ChatQuestionnaireResponse(val sheet: ExtraInfo, val fields: List<ChatInitField> = emptyList())
