package ru.weldalix.chat.chatsdk.chatapi.model

/**
 * A key and its value; the property names are the JSON field names.
 */
data class ChatKeyValueEntry(val key: String, val value: String)
