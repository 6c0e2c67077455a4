/*
 * Pairs an optional showcase field with an optional attribute wrapper. Both properties are mutable
 * and default to null, so callers must handle either one being absent.
 */
package ru.weldalix.chat.chatsdk.chatapi.model

import java.io.Serializable

import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeWrapper
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcaseField

data class ChatInitField(
        var field: ChatShowcaseField? = null,
        var attribute: ChatAttributeWrapper? = null
): Serializable
