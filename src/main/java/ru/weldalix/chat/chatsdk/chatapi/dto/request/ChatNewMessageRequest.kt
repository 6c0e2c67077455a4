/*
 * Request body for a new message in the conversation given by guid; buttonKey and isButton
 * describe a button press, and location and isVoiceRecognized are optional extras.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.request

import ru.weldalix.chat.chatsdk.chatapi.model.ChatLocation

public data class ChatNewMessageRequest(val guid: String, val text: String,
                                        val buttonKey: String? = null,
                                        val isButton: Boolean? = null,
                                        val location: ChatLocation? = null,
                                        val isVoiceRecognized: Boolean = false)
