/*
 * Bundles an attribute with its allowed classifier values and an untyped current value, all
 * nullable.
 */
package ru.weldalix.chat.chatsdk.chatapi.model.attribute

import java.io.Serializable

data class ChatAttributeWrapper(
    var attribute: ChatAttribute? = null,
    var attributeAvailableValues: List<ChatAttributeClassifier>? = null,
    var valueObject: Any? = null
) : Serializable
