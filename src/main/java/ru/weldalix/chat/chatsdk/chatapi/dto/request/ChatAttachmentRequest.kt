/*
 * Request body for sending an attachment by file id, with optional text and duration.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.request

public data class ChatAttachmentRequest(val text: String = "", val fileId: Long, val duration: Long = 0)
