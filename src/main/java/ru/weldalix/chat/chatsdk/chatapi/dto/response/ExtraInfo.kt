/*
 * Holds a single header string and implements Serializable for Java serialization.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.response

import java.io.Serializable

data class ExtraInfo(val header: String): Serializable
