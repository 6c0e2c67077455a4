/*
 * Request body that starts the conversation identified by guid; every other field has a default,
 * so a start can carry text, form fields, an attachment with duration, a location or a
 * voice-recognition flag.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.request

import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry
import ru.weldalix.chat.chatsdk.chatapi.model.ChatLocation

public data class ChatConversationStartRequest(val guid: String, val text: String = "",
                                               val formFields: List<ChatKeyValueEntry>? = null,
                                               val attachId: Long? = null, val duration: Long? = null,
                                               val location: ChatLocation? = null,
                                               val isVoiceRecognized: Boolean = false)
